package com.cylazo.mobireader.glTurntable;

public class TurnTableItem {
	public static final int NORMAL = 0;
	public static final int PRESS = 1;
	
	private int mResIconNormal;
	private int mResIconPress;
	private int mResNameString;
	
	/**
	 * Read directly by RectangleCanvasRenderer.performClick.
	 */
	OnItemSelectedListener mOnItemSelected;
	
	/**
	 * Define an item of turntable.
	 * @param resIconNormal: resource id of normal image of icon.
	 * @param resIconPress: resource id of highlight image of icon.
	 * @param resNameString: resource id of title of icon.
	 */
	public TurnTableItem(int resIconNormal, int resIconPress, int resNameString){
		mResIconNormal = resIconNormal;
		mResIconPress = resIconPress;
		mResNameString = resNameString;
	}
	
	/**
	 * @param normalorpress NORMAL or PRESS
	 * @return normal or press resource id for rendering.
	 */
	public int getResIcon(int normalorpress){
		// Any value other than NORMAL or PRESS yields 0.
		return ((normalorpress == NORMAL) ? mResIconNormal : (normalorpress == PRESS) ? mResIconPress : 0);
	}
	
	/**
	 * @return title resource id.
	 */
	public int getResName(){
		return mResNameString;
	}
	
	/**
	 * Must be set before the item can be clicked through the renderer.
	 */
	public void setOnItemSelectedListener(OnItemSelectedListener li){
		mOnItemSelected = li;
	}
	
	public static interface OnItemSelectedListener{
		void OnItemPressed();
	}	
}
