package com.cylazo.mobireader.engine.recogdata;

/**
 * Poi class for engine data exchanger.
 *
 */
public class Poi {
	
	/** Implements the INVALID_VALUE for latitude value validation. */
	public static final double INVALID_VALUE = Double.MAX_VALUE;
	/** The INVALI_VALUE_E6. */
	public static final int INVALID_VALUE_E6 = Integer.MAX_VALUE;

	/** The Latitude e6. */
	private int mLatitudeE6 = INVALID_VALUE_E6;
	/** The Longitude e6. */
	private int mLongitudeE6 = INVALID_VALUE_E6;

	/** The Latitude. */
	private double mLatitude = INVALID_VALUE;
	/** The Longitude. */
	private double mLongitude = INVALID_VALUE;

	/**
	 * Instantiates a new poi.
	 * 
	 * @param latitudeE6 the Latitude e6 value
	 * @param longitudeE6 the Longitude e6 value
	 */
	public Poi(int latitudeE6, int longitudeE6) {
		// The double fields are derived from the E6 values, so both forms stay in step.
		setE6(latitudeE6, longitudeE6);
	}

	/**
	 * @param latitude the Latitude double value
	 * @param longitude the Longitude double value
	 */
	public Poi(double latitude, double longitude) {
		set(latitude, longitude);
	}

	/**
	 * Instantiates a new poi.
	 */
	public Poi() {

	}

	/**
	 * Sets the coordinate with degree value.
	 * 
	 * @param latitude the Latitude double value
	 * @param longitude the Longitude double value
	 */
	public void set(double latitude, double longitude) {
		setLatitude(latitude);
		setLongitude(longitude);
	}

	/**
	 * Sets the e6.
	 * 
	 * @param latitudeE6 the latitude e6 value
	 * @param longitudeE6 the longitude e6 value
	 */
	public void setE6(int latitudeE6, int longitudeE6) {
		setLatitudeE6(latitudeE6);
		setLongitudeE6(longitudeE6);
	}

	/**
	 * Sets the latitude with degree value
	 * do not set longitude behavior automatically.
	 * 
	 * @param latitude the Latitude
	 */
	public void setLatitude(double latitude) {
		mLatitude = latitude;
		// Keeps the E6 form in step. The int cast truncates toward zero, so -0.0000015 gives -1,
		// not -2.
		mLatitudeE6 = getE6FromDouble(latitude);
	}

	/**
	 * Sets the longitude.
	 * 
	 * @param longitude the Longitude
	 */
	public void setLongitude(double longitude) {
		mLongitude = longitude;
		mLongitudeE6 = getE6FromDouble(longitude);
	}

	/**
	 * Sets the latitude e6.
	 * 
	 * @param latitudeE6 the Latitude e6
	 */
	public void setLatitudeE6(int latitudeE6) {
		mLatitudeE6 = latitudeE6;
		mLatitude = getDoubleFromE6(latitudeE6);
	}

	/**
	 * Sets the longitude e6.
	 * 
	 * @param longitudeE6 the Longitude e6
	 */
	public void setLongitudeE6(int longitudeE6) {
		mLongitudeE6 = longitudeE6;
		mLongitude = getDoubleFromE6(longitudeE6);
	}

	/**
	 * Compare poi.
	 * 
	 * @param poi the poi to compare
	 * @return true, if equals
	 */
	public boolean equals(Poi poi) {
		// This overloads rather than overrides Object.equals, so List.contains and hash-based
		// collections do not use it. Only the double forms are compared, with exact ==. A null poi
		// throws NullPointerException.
		if (getLatitude() == poi.getLatitude()) {
			if (getLongitude() == poi.getLongitude()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Gets the latitude double value.
	 * 
	 * @return the Latitude 
	 */
	public double getLatitude() {
		return mLatitude;
	}

	/**
	 * Gets the longitude double value.
	 * 
	 * @return the Longitude
	 */
	public double getLongitude() {
		return mLongitude;
	}

	/**
	 * Gets the latitude e6.
	 * 
	 * @return the Latitude value
	 */
	public int getLatitudeE6() {
		return mLatitudeE6;
	}

	/**
	 * Gets the longitude e6.
	 * 
	 * @return the Longitude value
	 */
	public int getLongitudeE6() {
		return mLongitudeE6;
	}

	/**
	 * Gets the e6 value from double value.
	 * 
	 * @return the e6 value
	 */
	public int getE6FromDouble(double doubleValue) {
		// A narrowing cast clamps, so INVALID_VALUE maps to INVALID_VALUE_E6.
		return (int) (doubleValue * 1E6);
	}

	/**
	 * Gets the double value from e6 value.
	 * 
	 * @return the double value
	 */
	public double getDoubleFromE6(int e6Value) {
		// For example, 37566535 gives 37.566535. INVALID_VALUE_E6 gives 2147.483647, not
		// INVALID_VALUE.
		return (double) e6Value / 1E6;
	}

}
