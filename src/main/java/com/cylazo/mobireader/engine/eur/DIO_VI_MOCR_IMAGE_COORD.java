package com.cylazo.mobireader.engine.eur;

/**
 * Class for DIO_VI_MOCR_IMAGE_COORD type struct in native function 
 */
public class DIO_VI_MOCR_IMAGE_COORD {
	/**
	 * Two rectangles as start and end corners: the whole image first, then the selected part.
	 */
	public int full_image_start_x;
	public int full_image_start_y;
	public int full_image_end_x;
	public int full_image_end_y;
	public int selected_image_start_x;
	public int selected_image_start_y;
	public int selected_image_end_x;
	public int selected_image_end_y;
}
