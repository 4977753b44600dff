package com.cylazo.mobireader.engine.recogdata;

/**
 * This is the data class for mobiReader engine input gray raw image.
 *
 */
public class GrayRawImage {
	
	/** The mWidth. */
	private int mWidth = 0;
	/** The Height. */
	private int mHeight = 0;

	/** The Data. */
	private byte[] mRawData = null;

	/**
	 * Instantiates a new gray raw image.
	 */
	public GrayRawImage() {

	}

	/**
	 * Instantiates a new gray raw image.
	 * 
	 * @param width the mWidth
	 * @param height the Height
	 * @param data the Data
	 */
	public GrayRawImage(int width, int height, byte[] data) {
		mWidth = width;
		mHeight = height;
		// The array is stored by reference, not copied.
		mRawData = data;
	}

	/**
	 * Sets the image size.
	 * 
	 * @param width the width
	 * @param height the height
	 */
	public void setImageSize(int width, int height) {
		mWidth = width;
		mHeight = height;
	}

	/**
	 * Sets the image data.
	 * 
	 * @param data the image data
	 */
	public void setImageData(byte[] data) {
		mRawData = data;
	}

	/**
	 * Gets the mWidth.
	 * 
	 * @return the mWidth
	 */
	public int getWidth() {
		return mWidth;
	}

	/**
	 * Gets the Height.
	 * 
	 * @return the Height
	 */
	public int getHeight() {
		return mHeight;
	}

	/**
	 * Gets the image data.
	 * 
	 * @return the image data
	 */
	public byte[] getImageData() {
		return mRawData;
	}
	
	/**
	 * Valid means positive dimensions and at least one byte per pixel; extra bytes are allowed.
	 * For example, 640x480 needs 307200 bytes or more.
	 */
	public boolean isValid() {
		if (mWidth <= 0) return false;
		if (mHeight <= 0) return false;
		if (mRawData == null) return false;
		if (mRawData.length < (mWidth * mHeight)) {
			return false;
		}
		return true;
	}
}
