// Stand-in for the device camera behind android.hardware.Camera (hardware a Robolectric run does not
// have): a Robolectric shadow, extending Robolectric's ShadowCamera, that looks at a picture file. It
// offers the picture sizes, preview sizes, focus and flash modes a phone camera has, answers autofocus
// (focused), hands the JPEG of the picture (at the chosen picture size) as the taken picture and
// delivers preview frames of it in the preview format (NV21, or YUY2 when that is set). Its
// callbacks arrive on the main looper, as on a device whose camera was opened on a thread without a
// looper. showPreview(view) does the display's part: the preview surface is created and sized.
// Use it with @Config(shadows = ShadowDeviceCamera.class) and setPicture(file).
package com.cylazo.standin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import static org.robolectric.Shadows.shadowOf;

@Implements(Camera.class)
public class ShadowDeviceCamera extends ShadowCamera {
	/** The picture sizes of a 3-megapixel phone camera. */
	public static final String PICTURE_SIZES = "2048x1536,1600x1200,1280x960,640x480";

	private static volatile File picture;
	private static volatile String pictureSizes = PICTURE_SIZES;
	private static volatile ShadowDeviceCamera lastStarted;

	@RealObject
	private Camera camera;
	private final Handler main = new Handler(Looper.getMainLooper());
	private boolean configured;

	/** The scene in front of the lens: a picture file (JPEG or PNG). */
	public static void setPicture(File file) {
		picture = file;
	}

	/** The picture sizes the camera offers, e.g. "1280x960,640x480" for a small sensor. */
	public static void setPictureSizes(String sizes) {
		pictureSizes = sizes;
	}

	/** Whether the camera whose preview was started last is showing it (the user sees the scene). */
	public static boolean isShowingPreview() {
		ShadowDeviceCamera camera = lastStarted;
		return camera != null && camera.isPreviewing() && !camera.isReleased();
	}

	/** Creates the view's surface and sizes it, calling the callbacks its holder was given. */
	public static void showPreview(SurfaceView view) {
		final Surface surface = new Surface();
		SurfaceHolder holder = new ShadowSurfaceView.FakeSurfaceHolder() {
			@Override
			public Surface getSurface() {
				return surface;
			}
		};
		for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(holder);
			callback.surfaceChanged(holder, android.graphics.PixelFormat.OPAQUE, view.getWidth(), view.getHeight());
		}
	}

	@Implementation
	@Override
	protected Camera.Parameters getParameters() {
		Camera.Parameters p = super.getParameters();
		if (!configured) {
			configured = true;
			p.set("picture-size-values", pictureSizes);
			p.set("picture-size", pictureSizes.split(",")[0]);
			p.set("preview-size-values", "640x480,352x288,320x240,176x144");
			p.set("focus-mode-values", "auto,macro,infinity");
			p.set("focus-mode", "auto");
			p.set("flash-mode-values", "off,auto,on");
			p.set("flash-mode", "off");
		}
		return p;
	}

	@Implementation
	@Override
	protected void startPreview() {
		super.startPreview();
		lastStarted = this;
	}

	@Implementation
	@Override
	protected void autoFocus(Camera.AutoFocusCallback callback) {
		super.autoFocus(callback);
		main.post(() -> {
			if (hasRequestedAutoFocus()) {
				invokeAutoFocusCallback(true, camera);
			}
		});
	}

	@Implementation
	@Override
	protected void setOneShotPreviewCallback(final Camera.PreviewCallback callback) {
		main.post(() -> {
			if (callback != null && isPreviewing()) {
				callback.onPreviewFrame(previewFrame(), camera);
			}
		});
	}

	@Implementation
	@Override
	protected void takePicture(final Camera.ShutterCallback shutter, final Camera.PictureCallback raw,
			final Camera.PictureCallback jpeg) {
		stopPreview();
		main.post(() -> {
			if (shutter != null) {
				shutter.onShutter();
			}
			if (raw != null) {
				raw.onPictureTaken(null, camera);
			}
			if (jpeg != null) {
				jpeg.onPictureTaken(jpegPicture(), camera);
			}
		});
	}

	/** The picture file scaled to width x height. */
	private static Bitmap scene(int width, int height) {
		Bitmap bitmap = BitmapFactory.decodeFile(picture.getPath());
		if (bitmap.getWidth() == width && bitmap.getHeight() == height) {
			return bitmap;
		}
		return Bitmap.createScaledBitmap(bitmap, width, height, true);
	}

	/** The JPEG bytes of the picture at the picture size: the file itself when it already fits. */
	private byte[] jpegPicture() {
		Camera.Size size = getParameters().getPictureSize();
		try {
			BitmapFactory.Options bounds = new BitmapFactory.Options();
			bounds.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(picture.getPath(), bounds);
			if ("image/jpeg".equals(bounds.outMimeType) && bounds.outWidth == size.width && bounds.outHeight == size.height) {
				return Files.readAllBytes(picture.toPath());
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		scene(size.width, size.height).compress(Bitmap.CompressFormat.JPEG, 95, out);
		return out.toByteArray();
	}

	/** One preview frame: luma plane, then chroma (NV21: V,U per 2x2 block; YUY2: Y U Y V per pixel pair). */
	private byte[] previewFrame() {
		Camera.Parameters p = getParameters();
		int w = p.getPreviewSize().width, h = p.getPreviewSize().height;
		int[] argb = new int[w * h];
		scene(w, h).getPixels(argb, 0, w, 0, 0, w, h);
		boolean yuy2 = p.getPreviewFormat() == ImageFormat.YUY2;
		byte[] frame = new byte[yuy2 ? w * h * 2 : w * h * 3 / 2];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int c = argb[y * w + x], r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, b = c & 0xff;
				byte luma = (byte) ((66 * r + 129 * g + 25 * b + 128 >> 8) + 16);
				byte u = (byte) ((-38 * r - 74 * g + 112 * b + 128 >> 8) + 128);
				byte v = (byte) ((112 * r - 94 * g - 18 * b + 128 >> 8) + 128);
				if (yuy2) {
					int i = (y * w + x) * 2;
					frame[i] = luma;
					frame[i + 1] = (x & 1) == 0 ? u : v;
				} else {
					frame[y * w + x] = luma;
					if ((x & 1) == 0 && (y & 1) == 0) {
						int i = w * h + (y / 2) * w + x;
						frame[i] = v;
						frame[i + 1] = u;
					}
				}
			}
		}
		return frame;
	}
}
