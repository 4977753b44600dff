/*
 * Maps an integer scale-method constant to a new scaler instance.
 */
package com.cylazo.imageviewer;

public class ImageScalerFactory {
	public static final int FIT_XY = 1;
	public static final int ABSOLUTE_XY = 0;
	
	public static ImageScaler getScaler(int scaleMethod)
	{
		ImageScaler scaler = null;
		switch (scaleMethod)
		{
		case FIT_XY :
			scaler = new XYFitImageScaler();
			break;
		case ABSOLUTE_XY :
			scaler = new AbsoluteXYImageScaler();
			break;
		}
		
		// Any value other than the two constants leaves this null.
		return scaler;
	}
}
