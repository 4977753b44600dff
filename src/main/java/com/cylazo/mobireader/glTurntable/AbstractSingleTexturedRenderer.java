package com.cylazo.mobireader.glTurntable;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Base of the GL ES 1.x renderers that draw textured quads. It sets the GL state and the
 * perspective projection and loads one texture per resource id; the subclass draws in draw(GL10).
 */
public abstract class AbstractSingleTexturedRenderer implements GLSurfaceView.Renderer {
	protected Context mContext;

	// set by the subclass on its first onSurfaceChanged
	protected int mScreenWidth = 0;
	protected int mScreenHeight = 0;

	// height of the near plane in world units; it spans the view's height in pixels
	protected float mFrustumUnit = 1.4f;
	protected float mZNear = 1.0f;
	protected float mZFar = 40.0f;

	// texture names: mTextureID[k] belongs to resIds[k], the background (if any) is last
	protected int[] mTextureID;

	public AbstractSingleTexturedRenderer(Context context) {
		mContext = context;
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig eglConfig) {
		// a new GL context has no textures yet
		mTextureID = null;

		gl.glDisable(GL10.GL_DITHER);
		gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_NICEST);
		gl.glClearColor(0, 0, 0, 1);
		gl.glShadeModel(GL10.GL_SMOOTH);
		// items are drawn back to front, so the depth test stays off and blending shows the
		// transparent parts of the icons
		gl.glDisable(GL10.GL_DEPTH_TEST);
		gl.glEnable(GL10.GL_BLEND);
		gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_REPLACE);
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
	}

	/**
	 * Sets the viewport and the projection, and loads the textures once per GL context.
	 *
	 * @param resIds drawable ids of the textures, in the order of mTextureID
	 * @param resBackground drawable id of the background, 0 for none; its texture is the last one
	 */
	public void onSurfaceChanged(GL10 gl, int width, int height, int[] resIds, int resBackground) {
		gl.glViewport(0, 0, width, height);

		float halfHeight = mFrustumUnit / 2;
		float halfWidth = halfHeight * width / height;
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
		gl.glFrustumf(-halfWidth, halfWidth, -halfHeight, halfHeight, mZNear, mZFar);
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();

		if (mTextureID == null) {
			int count = resIds.length + (resBackground != 0 ? 1 : 0);
			int[] textures = new int[count];
			gl.glGenTextures(count, textures, 0);
			for (int i = 0; i < count; i++) {
				loadTexture(gl, textures[i], i < resIds.length ? resIds[i] : resBackground);
			}
			mTextureID = textures;
		}
	}

	private void loadTexture(GL10 gl, int texture, int resId) {
		gl.glBindTexture(GL10.GL_TEXTURE_2D, texture);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);

		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inScaled = false;
		Bitmap bitmap = BitmapFactory.decodeResource(mContext.getResources(), resId, opts);
		if (bitmap == null)
			return;
		// GL ES 1.x wants power-of-two texture sides
		int w = Integer.highestOneBit(bitmap.getWidth() * 2 - 1);
		int h = Integer.highestOneBit(bitmap.getHeight() * 2 - 1);
		if (w != bitmap.getWidth() || h != bitmap.getHeight()) {
			Bitmap scaled = Bitmap.createScaledBitmap(bitmap, w, h, true);
			bitmap.recycle();
			bitmap = scaled;
		}
		GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
		bitmap.recycle();
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		draw(gl);
	}

	protected abstract void draw(GL10 gl);
}
