/*
 * Maps a method type to a new loader instance for local thumbnails or full images.
 */
package com.cylazo.imageviewer;

import android.content.Context;

public class ImageLoaderFactory {

	/**Type of the method for loading images
	 */
	public enum MethodType
	{
		LOCAL_THUMBNAIL, LOCAL_FULLIMAGE
	};
	
	public static ImageLoader getImageLoadMethod(MethodType method, Context context)
	{
		ImageLoader imgLoader = null;
		
		if(MethodType.LOCAL_THUMBNAIL == method)
			imgLoader = new LoadLocalThumbnail(context);
		else if(MethodType.LOCAL_FULLIMAGE == method)
			imgLoader = new LoadLocalFullImage(context);
		
		// A null method matches neither branch, so null is returned.
		return imgLoader;
	}
}
