package com.cylazo.mobireader.ar;

/**
 * When the button on the AR view is clicked, Observer used to notify the information
 * of the clicked button is used to convey.
 *
 */
public interface IFindObjectObserver {
	/**
	 * Found by the periodic screen-center check.
	 */
	public static final int TYPE_CENTER = 0;
	public static final int TYPE_POINT = 1;
	/**
	 * arableObject is null when nothing was hit.
	 */
	public void findObject(int findType, ARableBizcard arableObject);
}
