package com.cylazo.mobireader.host;

import static org.robolectric.util.reflector.Reflector.reflector;

import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * Stands in for the device's MediaStore.Images.Media.getBitmap, which Robolectric replaces with a blank 100x100
 * bitmap: runs the platform's own code, which decodes what the uri's provider opens (with HostMediaProvider, the
 * file in the row's _data). Register it with {@code @Config(shadows = HostMediaBitmaps.class)}.
 */
@Implements(value = MediaStore.Images.Media.class, isInAndroidSdk = false)
public class HostMediaBitmaps {

	@Implementation
	protected static Bitmap getBitmap(ContentResolver cr, Uri url) throws IOException {
		return reflector(MediaReflector.class).getBitmap(cr, url);
	}

	@ForType(MediaStore.Images.Media.class)
	interface MediaReflector {
		@Static
		@Direct
		Bitmap getBitmap(ContentResolver cr, Uri url) throws IOException;
	}
}
