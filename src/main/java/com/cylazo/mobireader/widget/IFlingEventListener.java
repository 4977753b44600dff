/*
 * Callback for a fling from one position to another and for a single tap at a position.
 */
package com.cylazo.mobireader.widget;

import android.view.MotionEvent;
import android.view.View;

public interface IFlingEventListener {
	public void onFlingEvent(int oldPosition, int newPosition);
	public void onSingleTap(int position, View view, MotionEvent e);
}
