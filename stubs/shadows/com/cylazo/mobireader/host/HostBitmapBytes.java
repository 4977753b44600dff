package com.cylazo.mobireader.host;

import static org.robolectric.util.reflector.Reflector.reflector;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowNativeBitmap;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import android.graphics.Bitmap;

/**
 * Stands in for the device's byte order of ARGB_8888 pixel memory as Bitmap.copyPixelsToBuffer and
 * copyPixelsFromBuffer pass it through a byte buffer, under Robolectric's NATIVE graphics: a device keeps the bytes
 * R, G, B, A, the host's graphics library (seen on x86-64) B, G, R, A (Robolectric issue 10700), so where the host
 * keeps blue first, red and blue are swapped on the way out and in. Register it with
 * {@code @Config(shadows = HostBitmapBytes.class)} on a NATIVE graphics test.
 */
@Implements(value = Bitmap.class, isInAndroidSdk = false, callNativeMethodsByDefault = true)
public class HostBitmapBytes extends ShadowNativeBitmap {

	@RealObject
	Bitmap bitmap;

	@Implementation
	protected void copyPixelsToBuffer(Buffer dst) {
		int start = dst.position();
		reflector(BitmapReflector.class, bitmap).copyPixelsToBuffer(dst);
		if (dst instanceof ByteBuffer && bitmap.getConfig() == Bitmap.Config.ARGB_8888 && hostKeepsBlueFirst()) {
			swapRedBlue((ByteBuffer) dst, start, dst.position());
		}
	}

	@Implementation
	protected void copyPixelsFromBuffer(Buffer src) {
		if (!(src instanceof ByteBuffer) || bitmap.getConfig() != Bitmap.Config.ARGB_8888 || !hostKeepsBlueFirst()) {
			reflector(BitmapReflector.class, bitmap).copyPixelsFromBuffer(src);
			return;
		}
		ByteBuffer copy = ByteBuffer.allocate(src.remaining()).put(((ByteBuffer) src).duplicate());
		swapRedBlue(copy, 0, copy.capacity());
		copy.rewind();
		reflector(BitmapReflector.class, bitmap).copyPixelsFromBuffer(copy);
		src.position(src.position() + copy.position());
	}

	private static boolean hostKeepsBlueFirst() {
		Bitmap probe = Bitmap.createBitmap(new int[] { 0xFF0000FF }, 1, 1, Bitmap.Config.ARGB_8888);
		ByteBuffer bytes = ByteBuffer.allocate(4);
		reflector(BitmapReflector.class, probe).copyPixelsToBuffer(bytes);
		probe.recycle();
		return bytes.get(0) == (byte) 0xFF;
	}

	private static void swapRedBlue(ByteBuffer pixels, int start, int end) {
		for (int i = start; i + 3 < end; i += 4) {
			byte first = pixels.get(i);
			pixels.put(i, pixels.get(i + 2)).put(i + 2, first);
		}
	}

	@ForType(Bitmap.class)
	interface BitmapReflector {
		@Direct
		void copyPixelsToBuffer(Buffer dst);

		@Direct
		void copyPixelsFromBuffer(Buffer src);
	}
}
