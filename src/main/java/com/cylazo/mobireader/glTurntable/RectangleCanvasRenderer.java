package com.cylazo.mobireader.glTurntable;

import android.content.Context;
import android.opengl.GLU;
import android.os.Handler;

import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class RectangleCanvasRenderer extends AbstractSingleTexturedRenderer{
	public static float mAngle = 0;
	private int mCurrentMainIcon = 0;
	private int mRotateUnit = 5;

	// main buffers
	private FloatBuffer mFVertexBuffer;
	private ShortBuffer mIndexBuffer;
	private FloatBuffer mFTextureBuffer;
	private FloatBuffer mFBackgroundVertexBuffer;

	// item
	public List<TurnTableItem> gItems = new ArrayList<TurnTableItem>();

	// touch related variables
	private int mCurrentTouchMode = TOUCHMODE_UP;
	public static final int TOUCHMODE_DOWN = 0;
	public static final int TOUCHMODE_UP = 1;
	public static final int TOUCHMODE_MOVE = 2;
	public static final int TOUCHMODE_INIT = 3;

	// notified when the turn animation has ended
	OnTurnAnimationEndedListener mOnTurnAnimationEndedListener;
	
	// camera variables
	private float mCameraX = 0.0f;
	private float mCameraY = 0.0f;
	private float mCameraZ = 1.5f;

	private float mCenterX = 0.0f;
	private float mCenterY = 0.0f;
	private float mCenterZ = 0.0f;

	private float mCameraDistance = 8.0f;

	private float[] mAngleArray; 

	private float mAngleUnit = 0.0f;

	// turntable variables
	private float mTurnTableRadius = 3.0f;
	private float mCalibrator = 1.5f;

	private float mPolygonLineLength = 2.5f;

	// resource id of the background image
	private int mResBackground = 0;

	// to prepare the rendering buffers only once
	private boolean mRunOneTime = false;
	
	public final int DEFAULT_DOWN_BTN_ID = -10000;

	private int mDownBtnArea = DEFAULT_DOWN_BTN_ID;
	
	private Handler mFirstDrawCallback;

	public RectangleCanvasRenderer(Context context, Handler firstDrawCallback) {
		super(context);
		mContext = context;
		mFirstDrawCallback = firstDrawCallback;		
	}
	
	/**
	 * @param ResBackground
	 * Define a resource id of user customized background
	 */
	public void setBackground(int ResBackground){
		mResBackground = ResBackground;
	}
	
	public static int[][] m2DCoordinate;

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig eglConfig) {
		super.onSurfaceCreated(gl, eglConfig);
	}

	/**
	 * Touch event is called here, touch listener in this function will be called
	 *
	 * @param index=index which item will be pressed
	 */
	public void performClick(int index){
		gItems.get(index).mOnItemSelected.OnItemPressed();
	}

	@Override
	public void onSurfaceChanged(GL10 gl,int width, int height) {
		// Two ids per item, normal then press. The array is rebuilt on every call.
		int[] ResIdArray = new int[gItems.size() * 2];
		
		// get normal/press resource id to set textures of icons.
		for(int i=0;i<gItems.size();i++){
			ResIdArray[i*2] = gItems.get(i).getResIcon(TurnTableItem.NORMAL);
			ResIdArray[i*2+1] = gItems.get(i).getResIcon(TurnTableItem.PRESS);
		}
		
		// to set triangle rendering buffers and items's images only on first time.
		if (mScreenWidth == 0 && mScreenHeight == 0) {
			mScreenWidth = width;
			mScreenHeight = height;
			
			if (!mRunOneTime) {
				// prepareBuffers should be called only once.
				mRunOneTime = true;
				prepareBuffers(ResIdArray);
			}
			
			m2DCoordinate = new int[mAngleArray.length][4];

			// calculates x,y for hitTest for each item.
			for (int i = 0; i < mAngleArray.length; i++) {
				m2DCoordinate[i] = calc2DCoordinates(mAngleArray[i]);
			}
		}
		
		super.onSurfaceChanged(gl, width, height, ResIdArray, mResBackground);		
		mFBackgroundVertexBuffer = TurnTableUtil.getBackgroundVertexBuffer(
				mFrustumUnit, mZFar / 2, mZNear, mCameraZ,
				mCameraDistance, mScreenWidth, mScreenHeight);
		mFBackgroundVertexBuffer.position(0);		
	}	

	/**
	 * DEFAULT_DOWN_BTN_ID as selected_icon means nothing is highlighted.
	 */
	public void setTouchMode(final int mode, int selected_icon) {
		mCurrentTouchMode = mode;
		mDownBtnArea = selected_icon;
	}

	/**
	 * @param item: Item Class
	 * Define new menu item.
	 */
	public void addItem(TurnTableItem item){
		gItems.add(item);
	}

	/**
	 * prepare to draw items with texture with rendering buffers.
	 * @param ResIdArray: normal/press resource id of items(normal, press, normal, press...) 
	 */
	private void prepareBuffers(int[] ResIdArray) {
		// set main buffers
		final CanvasPolygon cp = new CanvasPolygon(mPolygonLineLength, mPolygonLineLength, mCameraZ, mCameraDistance , mCenterZ);

		mFVertexBuffer = cp.getVertexBuffer();
		mIndexBuffer = cp.getIndexBuffer();
		mFTextureBuffer = cp.getTextureBuffer();

		mFVertexBuffer.position(0);
		mIndexBuffer.position(0);
		mFTextureBuffer.position(0);		

		// Degrees per item: 6 items (12 ids) give 60.
		mAngleUnit = 360.0f / (ResIdArray.length / 2);

		mAngleArray = TurnTableUtil.calcSideAngles(ResIdArray);
		m2DCoordinate = new int[mAngleArray.length][4];

		// calculates x,y for hitTest for each item.
		for (int i = 0; i < mAngleArray.length; i++) {
			m2DCoordinate[i] = calc2DCoordinates(mAngleArray[i]);
		}
	}

	/**
	 * @param angle: An angle from onTouchEvent.
	 */
	public void addAngle(float angle) {
		// Drag angles are applied at one third.
		mAngle += angle / 3.0f;
	}

	@Override
	protected void draw(GL10 gl) {

		// Java's % keeps the sign, so the result lies in (-360, 360).
		mAngle = mAngle % 360.0f;

		gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);

		// mAngle can still be negative here, because wrapping to [0, 360] happens afterwards;
		// hence the sign checks. Each frame moves 5 degrees toward the nearer slot: back if under
		// half a unit past it, forward otherwise.
		if (mCurrentTouchMode == TOUCHMODE_UP) {
			// Within 5 degrees past a slot the angle snaps to that slot. Example: unit 60,
			// angle 62.5 becomes 60. The mode changes to TOUCHMODE_INIT only when a listener is
			// set; without one this branch runs again every frame.
			if (Math.abs(mAngle % mAngleUnit) < mRotateUnit) {
				mAngle -= mAngle % mAngleUnit;
				if (mOnTurnAnimationEndedListener != null) {
					mOnTurnAnimationEndedListener.OnTurnAnimationEnded();
					mCurrentTouchMode = TOUCHMODE_INIT;
				}
			} else if (Math.abs(mAngle % mAngleUnit) < mAngleUnit / 2) {
				if (mAngle < 0) {
					mAngle += mRotateUnit;
				} else {
					mAngle -= mRotateUnit;
				}
			} else {
				if (mAngle < 0) {
					mAngle -= mRotateUnit;
				} else {
					mAngle += mRotateUnit;
				}

			}
		}

		if (mAngle < 0)
			mAngle += 360.0f;

		if (mAngle > 360)
			mAngle -= 360.0f;

		// angle change with circle radian
		mCameraX = (float) (mCameraDistance * Math.sin((mAngle / 180 * Math.PI)));
		mCameraY = (float) (mCameraDistance * Math.cos((mAngle / 180 * Math.PI)));

		// draw background image.
		if ( mResBackground != 0) {
			gl.glLoadIdentity();
			// The background uses a fixed eye at (0, -D, Cz), so it does not turn with the items.
			GLU.gluLookAt(gl, 0, -mCameraDistance, mCameraZ, 0, 0, 0, 0, 0, 1);
			gl.glEnable(GL10.GL_TEXTURE_2D);
			gl.glVertexPointer(3, GL10.GL_FLOAT, 0, mFBackgroundVertexBuffer);
			gl.glBindTexture(GL10.GL_TEXTURE_2D, mTextureID[mTextureID.length-1]); // last image is background image
			gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, mFTextureBuffer);
			gl.glDrawElements(GL10.GL_TRIANGLES, 6,
					GL10.GL_UNSIGNED_SHORT, mIndexBuffer);
		}
		
		// Part of drawing item's images with texture from below

		int[] order = new int[mAngleArray.length];
		float[] anglecopy = new float[mAngleArray.length];
		for (int i = 0; i < mAngleArray.length; i++) {
			// Each slot i stands for item order[i], which is n - i for i > 0, at angle 360 -
			// mAngleArray[i]. So the key measures how far that item is from the camera side.
			// Example with 4 items at 0/90/180/270: order starts [0,3,2,1]. At mAngle 0, item 0
			// gets 180 and item 2 gets 0, so item 2 (farthest) is drawn first and item 0 last.
			anglecopy[i] = Math.abs(180 - ((mAngleArray[i] + mAngle) % 360));
			if (i == 0)
				order[i] = i;
			else
				order[i] = mAngleArray.length - i;
		}

		// re-arrange image order for displaying items by their angles.
		for (int i = 0; i < mAngleArray.length - 1; i++) {
			for (int j = i + 1; j < mAngleArray.length; j++) {
				if (anglecopy[i] > anglecopy[j]) {
					float tmpangle;
					int tmpindex;
					tmpangle = anglecopy[i];
					anglecopy[i] = anglecopy[j];
					anglecopy[j] = tmpangle;

					tmpindex = order[i];
					order[i] = order[j];
					order[j] = tmpindex;
				}
			}
		}
		
		for (int i = 0; i < mAngleArray.length; i++) {
			gl.glLoadIdentity();
			// glLoadIdentity clears the view, so it is rebuilt per item. mCalibrator raises both
			// eye and target by the same height.
			GLU.gluLookAt(gl, mCameraX, -mCameraY, mCalibrator + mCameraZ,
					mCenterX, mCenterY, mCalibrator + mCenterZ, 0, 0, 1);

			// move polygon to its position on the turntable rim
			gl.glTranslatef(
					(float) (mTurnTableRadius * Math.sin((mAngleArray[order[i]] / 180 * Math.PI))),
					(float) (-mTurnTableRadius * Math.cos((mAngleArray[order[i]] / 180 * Math.PI))),
					0);
			
			// turn polygon.
			gl.glRotatef(mAngle, 0, 0, 1);

			gl.glEnable(GL10.GL_TEXTURE_2D);
			gl.glVertexPointer(3, GL10.GL_FLOAT, 0, mFVertexBuffer);

			// A float compare, so the match happens only when mAngle is an exact multiple of
			// mAngleUnit, as after snapping. Example: 6 items, mAngle 120, unit 60, area 1 gives
			// (1 + 2) % 6 = 3, so item 3 is highlighted.
			if(mDownBtnArea != DEFAULT_DOWN_BTN_ID && order[i] == (mDownBtnArea + (mAngle / mAngleUnit))%mAngleArray.length)
				// draw highlight image to touched item so that user would know which item is selected. 
				gl.glBindTexture(GL10.GL_TEXTURE_2D, mTextureID[order[i] * 2 + 1]);
			else
				gl.glBindTexture(GL10.GL_TEXTURE_2D, mTextureID[order[i] * 2]);

			gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, mFTextureBuffer);
			gl.glDrawElements(GL10.GL_TRIANGLES, 6,
					GL10.GL_UNSIGNED_SHORT, mIndexBuffer);
		}

		// Truncates, while getSelectedItem rounds.
		mCurrentMainIcon = (int) (mAngle / mAngleUnit);
		
		// Notifies the handler once, after the first frame is drawn.
		if(mFirstDrawCallback != null){
			mFirstDrawCallback.sendEmptyMessage(0);
			mFirstDrawCallback = null;
		}
	}

	/**
	 * Returns which item is at the center of circle.
	 *
	 * @return center item's index.
	 */
	public int getCurrentMainIcon() {
		// Computes the unit from the item count if draw setup has not run yet.
		if(mAngleUnit == 0.0f) mAngleUnit = 360.0f/gItems.size();
		return (int) ((mAngle / mAngleUnit) % gItems.size());
	}

	/**
	 * Returns selected item's index considering currently touched(selected) icon.
	 * @param selectedArea: touched icon's index.
	 *
	 * @return selected item's index.
	 */
	public int getSelectedItem(int selectedArea) {
		// Needs prepareBuffers to have run so that mAngleArray exists. Example: 6 items, mAngle
		// 118, area 1 gives (2 + 1) % 6 = 3.
		return (Math.round(mAngle / mAngleUnit) + selectedArea) % mAngleArray.length;
	}

	/**
	 * Returns the screen rectangle of a rim icon.
	 *
	 * @param angle: An angle of where the icon exists.
	 * @return left, top, right and bottom of the icon on screen.
	 */
	public int[] calc2DCoordinates(float angle) {
		// Result is left, top, right, bottom. The box is obj_height square, centred on x_distance,
		// with its bottom at bottom_distance.
		int retint[] = new int[4];
		
		// adds calibrated value by angle to y of rim icon's position.
		float calibrated_value = (mCalibrator * mZNear * mCameraDistance * mScreenHeight)
				/ (mFrustumUnit * 
						(mCameraZ * mCameraZ + mCameraDistance
								* mCameraDistance - mCameraDistance
								* mTurnTableRadius
								* (float) Math.cos(Math.toRadians(angle))));
		
		//adjust icon's height by angle.
		int obj_height = (int) (mScreenHeight * mZNear
				* Math.sqrt((mCameraZ * mCameraZ + mCameraDistance
						* mCameraDistance)) * mPolygonLineLength
				/ (mFrustumUnit * 
						(mCameraZ * mCameraZ + mCameraDistance
								* mCameraDistance - mCameraDistance
								* mTurnTableRadius
								* Math.cos(Math.toRadians(angle)))));
		
		// y distance from screen center(camera) of Rim icon position.
		int bottom_distance = (int) (mScreenHeight
				* mZNear
				* mCameraZ
				* mTurnTableRadius
				* Math.cos(Math.toRadians(angle))
				/ (mFrustumUnit * 
						(mCameraZ * mCameraZ + mCameraDistance
								* mCameraDistance - mCameraDistance
								* mTurnTableRadius
								* Math.cos(Math.toRadians(angle)))));

		int x_distance = (int) (mScreenHeight
				* mZNear
				* Math.sqrt((mCameraZ * mCameraZ + mCameraDistance
						* mCameraDistance))
						* mTurnTableRadius
						* Math.sin(Math.toRadians(angle)) / (mFrustumUnit * 
						(mCameraZ * mCameraZ + mCameraDistance
								* mCameraDistance - mCameraDistance
								* mTurnTableRadius
								* Math.cos(Math.toRadians(angle)))));

		retint[0] = (mScreenWidth >> 1) + x_distance - (obj_height >> 1);
		retint[1] = (mScreenHeight >> 1) + bottom_distance - obj_height + (int) calibrated_value;
		retint[2] = (mScreenWidth >> 1) + x_distance + (obj_height >> 1);
		retint[3] = (mScreenHeight >> 1) + bottom_distance + (int) calibrated_value;

		return retint;
	}

	/**
	 * Listener for animation is ended.
	 *
	 */
	public interface OnTurnAnimationEndedListener{
		void OnTurnAnimationEnded();
	}

	public void setOnAnimationEndedListener(final OnTurnAnimationEndedListener li){
		mOnTurnAnimationEndedListener = li;
	}
}
