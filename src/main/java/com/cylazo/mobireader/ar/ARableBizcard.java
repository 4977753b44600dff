/*
 * Wraps a business card with the AR state the views need: its default point of interest, distance,
 * bearing, a texture label id, a 3D position and a selected flag. Distance is stored only in
 * kilometres, and the metre setter and getter convert by 1000. Construction fails unless the
 * default point-of-interest lookup succeeds. clone copies the card and all of this state into a
 * new instance.
 */
package com.cylazo.mobireader.ar;

import com.cylazo.mobireader.engine.recogdata.Bizcard;
import com.cylazo.mobireader.engine.recogdata.Poi;

public class ARableBizcard implements Cloneable {
	private Bizcard mBizcard;
	private Poi mPoi;
	/**
	 * The single stored distance; the metre accessors derive from it.
	 */
	private double mDistanceKM;
	private double mBearing;
	private int mTexLabelId;
	private ARObj3DPoint mObjPoint;
	private boolean mIsSelected = false;

	public ARableBizcard(Bizcard bizcard) {
		mBizcard = bizcard;
		try {
			mPoi = mBizcard.getDefaultPoi();
		} catch (IndexOutOfBoundsException e) {
			// An out-of-bounds default-POI lookup is turned into an argument error for the caller.
			throw new IllegalArgumentException("poi must need");
		}
	}

	public void setDistance(double distnace) {
		// Metres in, kilometres stored: 1500 becomes 1.5.
		mDistanceKM = distnace / 1000;
	}

	public void setDistanceKM(double distanceKM) {
		mDistanceKM = distanceKM;
	}

	public void setBearing(double bearing) {
		mBearing = bearing;
	}

	public Bizcard getBizcard() {
		return mBizcard;
	}

	public Poi getPoi() {
		return mPoi;
	}

	public double getDistance() {
		// Converts back to metres: 1.5 km returns 1500.0.
		return mDistanceKM * 1000;
	}

	public double getDistanceKM() {
		return mDistanceKM;
	}

	public double getBearing() {
		return mBearing;
	}

	public void setTexLabelId(int labelId) {
		mTexLabelId = labelId;
	}

	public int getTexLabelId() {
		return mTexLabelId;
	}

	public void setSelected(boolean select) {
		mIsSelected = select;
	}

	public boolean isSelected() {
		return mIsSelected;
	}

	public void setPoint(float x, float y, float z) {
		setPoint(new ARObj3DPoint(x, y, z));
	}

	public void setPoint(ARObj3DPoint a3dPoint) {
		mObjPoint = a3dPoint;
	}

	public ARObj3DPoint getPoint() {
		return mObjPoint;
	}

	/**
	 * A non-static inner class, so each point keeps a reference to its enclosing card.
	 */
	public class ARObj3DPoint {
		public float x, y, z;

		public ARObj3DPoint(float x, float y, float z) {
			this.x = x;
			this.y = y;
			this.z = z;
		}
	}

	@Override
	protected Object clone() throws CloneNotSupportedException {

		// The constructor re-reads the POI from the cloned card, so a clone can fail the same way
		// the constructor does.
		ARableBizcard object = new ARableBizcard(getBizcard().clone());

		object.setDistanceKM(mDistanceKM);
		object.setBearing(mBearing);
		object.setTexLabelId(mTexLabelId);
		object.setSelected(mIsSelected);
		// The coordinates go into a fresh point, so the clone shares no point object with the
		// original; a missing point stays null.
		if (mObjPoint != null)
			object.setPoint(mObjPoint.x, mObjPoint.y, mObjPoint.z);

		return object;
	}

}
