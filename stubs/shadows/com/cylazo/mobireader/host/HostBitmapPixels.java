package com.cylazo.mobireader.host;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLegacyBitmap;

import android.graphics.Bitmap;

/**
 * Stands in for the device's pixel memory as Bitmap.copyPixelsToBuffer hands it to a byte buffer, under Robolectric's
 * LEGACY graphics (which writes each pixel as one big-endian ARGB int, and which, unlike NATIVE graphics, runs on
 * Linux Arm too): ARGB_8888 as the bytes R, G, B, A with the colours premultiplied, RGB_565 as little-endian 16-bit
 * words. Register it with {@code @Config(shadows = HostBitmapPixels.class)}.
 */
@Implements(value = Bitmap.class, isInAndroidSdk = false)
public class HostBitmapPixels extends ShadowLegacyBitmap {

	@Override
	@Implementation
	protected void copyPixelsToBuffer(Buffer dst) {
		if (!(dst instanceof ByteBuffer)) {
			super.copyPixelsToBuffer(dst);
			return;
		}
		ByteBuffer out = (ByteBuffer) dst;
		int width = getWidth(), height = getHeight();
		int[] colors = new int[width * height];
		getPixels(colors, 0, width, 0, 0, width, height);
		boolean rgb565 = getConfig() == Bitmap.Config.RGB_565;
		for (int c : colors) {
			int a = c >>> 24, r = (c >> 16) & 255, g = (c >> 8) & 255, b = c & 255;
			if (rgb565) {
				int v = ((r >> 3) << 11) | ((g >> 2) << 5) | (b >> 3);
				out.put((byte) v).put((byte) (v >> 8));
			} else {
				out.put((byte) (r * a / 255)).put((byte) (g * a / 255)).put((byte) (b * a / 255)).put((byte) a);
			}
		}
	}
}
