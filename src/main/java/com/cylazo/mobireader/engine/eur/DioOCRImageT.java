package com.cylazo.mobireader.engine.eur;

/**
 * DioOCRImageT class member is only Bitmap image data.
 **/
public class DioOCRImageT {
	/**
	 * Plain holder; width and height go with the bytes in bmpImage.
	 */
	public int width;			/** image width  	    */
	public int height;			/** image height  	    */
	public byte[] bmpImage;	/** bitmap image data   */
}
