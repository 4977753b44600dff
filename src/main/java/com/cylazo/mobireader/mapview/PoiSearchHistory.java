/*
 * Holds one remembered POI search: its keyword, address, coordinate in integer microdegrees,
 * database row id and date in milliseconds.
 */
package com.cylazo.mobireader.mapview;

public class PoiSearchHistory {
	private long id;
	private String keyWord;
	private String Address;
	/**
	 * Latitude times 1E6. The getters below divide it back into degrees.
	 */
	private int latitudeE6;
	private int longitudeE6;
	private long date;
	
	
	public void setId(long id) {
		this.id = id;
	}


	public void setKeyWord(String keyWord) {
		this.keyWord = keyWord;
	}


	public void setAddress(String address) {
		Address = address;
	}


	public void setLatitudeE6(int latitudeE6) {
		this.latitudeE6 = latitudeE6;
	}


	public void setLongitudeE6(int longitudeE6) {
		this.longitudeE6 = longitudeE6;
	}


	public void setDate(long date) {
		this.date = date;
	}


	public long getId() {
		return id;
	}


	public String getKeyWord() {
		return keyWord;
	}


	public String getAddress() {
		return Address;
	}


	public double getLatitude() {
		// Dividing by a double keeps the fraction, e.g. 35123456 gives 35.123456.
		return latitudeE6/1000000.0;
	}


	public int getLatitudeE6() {
		return latitudeE6;
	}


	public double getLongitude() {
		return longitudeE6/1000000.0;
	}


	public int getLongitudeE6() {
		return longitudeE6;
	}


	public long getDate() {
		return date;
	}
}
