package com.cylazo.mobireader.widget;

import android.view.MotionEvent;
import android.view.View;

/**
 * Callback for fling gestures and single taps reported by a view.
 */
public interface IFlingEventListener {
	public void onFlingEvent(int direction, int cmdType);
	public void onSingleTap(int x, View view, MotionEvent e);
}
