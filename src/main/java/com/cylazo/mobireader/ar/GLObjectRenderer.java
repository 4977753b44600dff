/*
 * Renders augmented-reality card markers with OpenGL ES 1.x. Each frame it eases the compass,
 * pitch and tilt toward targets set by callers, then places the camera either at eye height
 * looking outward or, in laid mode, looking straight down. It then draws a floor and one textured
 * item plus name label per card, at the card's bearing and scaled distance. Lists passed to
 * setData are copied and given label textures on the GL thread at the start of the next frame.
 * Touch or screen-centre hit tests project each card's last drawn position to the screen, report
 * the match to an IFindObjectObserver, and then disable the observer until it is re-enabled.
 */
package com.cylazo.mobireader.ar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;
import android.opengl.GLUtils;
import android.util.FloatMath;
import android.view.Surface;

import com.cylazo.mobireader.engine.recogdata.Bizcard;
import com.cylazo.mobireader.pro.R;
import com.cylazo.mobireader.util.SafetyBitmapFactory;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

/**
 * The 3D Render used by AR View This class renders augmented reality object
 * using Open GL.
 */
public class GLObjectRenderer implements GLSurfaceView.Renderer {

	/**
	 * Interpolation divisor and floor grid spacing
	 */
	private static final float FRAME = 10.0f;
	/**
	 * TEXTURE_ITEM_NOR : 0
	 */
	private static final int TEXTURE_ITEM_NOR = 0;
	/**
	 * TEXTURE_ITEM_SEL : 1
	 */
	private static final int TEXTURE_ITEM_SEL = 1;
	/**
	 * TEXTURE_ITEM_MAX : 2
	 */
	private static final int TEXTURE_ITEM_MAX = 2;

	/**
	 * The centre hit test compares the old counter value, so values 0..5 fail and 6 passes, giving
	 * one check every seventh frame in standing view.
	 */
	private static final int SKIP_FRAME = 5;

	/**
	 * In standing view the eye sits 8 units up and looks at a point 20 units out; items are pushed
	 * out by twice that distance.
	 */
	private static final float CAMERA_LOCATION_Y = 8.0f;
	private static final float CAMERA_LOOK_DISTANCE = 20f;

	/**
	 * List of Bizcards being rendered
	 */
	private List<ARableBizcard> mArAbleBizcardList;

	/**
	 * Holds the normal and selected marker texture names, indexed by TEXTURE_ITEM_NOR and
	 * TEXTURE_ITEM_SEL, generated in onSurfaceCreated.
	 */
	private int[] mItemTextureID = new int[TEXTURE_ITEM_MAX];
	private GLItemObject mItemObject;
	private GLLabelObject mLabelObject;
	private GLGridFloorObject mFloorObject;
	private GLCircleFloorObject mCircleFloorObject;

	/**
	 * Reporting disables the observer in containObjectByPoint, so it fires once until
	 * enableFindObjectObserver(true) or setFindObjectObserver is called again.
	 */
	private IFindObjectObserver mIFindObjectObserver = null;
	private boolean mEnableFindObjectObserver = true;

	private Context mContext;

	/**
	 * A non-null value means a new list waits for loadData; it is cleared under the lock only if
	 * it was not replaced meanwhile.
	 */
	private List<ARableBizcard> mReferenceData;

	// ViewAngle
	private float mYAngle, mXViewAngle, mYViewAngle;
	/**
	 * Targets written by the setters; onDrawFrame moves the current angles toward them a tenth of
	 * the gap per frame.
	 */
	private float mNextYAngle, mXNextViewAngle, mYNextViewAngle;

	// Compass Moment
	private double mCompass;
	/**
	 * Target heading in degrees, wrapped once into 0..360 by setCompas.
	 */
	private double mNextCompass;

	/**
	 * Gets the selected texture and, in standing view, a bounce; matched against items with
	 * equals.
	 */
	private ARableBizcard mArAbleFocusedItem;

	private int mWidth;
	private int mHeight;

	private boolean mIsLaid = false;

	/**
	 * Up vector of the top-down camera for the current screen rotation; a zero Z also switches
	 * which pan axis setDx and setDy move.
	 */
	private float mLandCameraX = 0.f;
	private float mLandCameraZ = 1.0f;

	private Paint mLabelPaint;
	/**
	 * Set by findItemByPoint and consumed by the next frame's hit test.
	 */
	private Point mTouchPoint = null;

	private static final int DB_STATE_IDLE = 0;
	private static final int DB_STATE_LOADING = 0;

	int mDbState = DB_STATE_IDLE;
	long last1SecFrameTime = 0;
	int frameCounter = 0;

	/**
	 * Laid-mode camera pan on the ground plane: mX is world x, mY is world z, each clamped to plus
	 * or minus mMaxLaidRadius.
	 */
	float mX = 0.0f;
	float mY = 0.0f;

	// Bounce phase of the focused item in degrees
	float mLastY;

	/**
	 * Visible range: distances are multiplied by 200/mRadius, so a card at mRadius lands 200 units
	 * out; kept within 300..2000 by setRadius.
	 */
	int mRadius = 300;
	int mFrameCount = 0;

	private static final float ZNEAR = 0.01f;
	private static final float ZFAR = 450.01f;
	private static final float VIEW_ANGLE = 50.08f;

	/**
	 * The pan limit shrinks as the camera rises; both values are recomputed in setHeight.
	 */
	private float mMaxLaidRadius = 100.0f;
	private float mLandCameraHeight = 100.0f;

	/**
	 * Constructor
	 * 
	 * @param c
	 *            Application Context
	 */
	public GLObjectRenderer(Context c) {
		mArAbleBizcardList = new ArrayList<ARableBizcard>();
		mContext = c;

		mItemObject = new GLItemObject();
		mLabelObject = new GLLabelObject();
		mFloorObject = new GLGridFloorObject(GLConfigure.GL_FLOOR_RADIUS, FRAME);
		mCircleFloorObject = new GLCircleFloorObject(GLConfigure.GL_FLOOR_RADIUS);

		// One paint is shared by all labels: 26 px bold white text with a black shadow; its
		// alignment is reset per label.
		mLabelPaint = new Paint();
		mLabelPaint.setAntiAlias(true);
		mLabelPaint.setFakeBoldText(true);
		mLabelPaint.setTextSize(26);
		mLabelPaint.setColor(Color.WHITE);
		mLabelPaint.setShadowLayer(3, 1, 1, Color.BLACK);

	}

	/**
	 * When onDrawFrame do, rendering function is called per 1 frame
	 */
	@Override
	public void onDrawFrame(GL10 gl) {

		// Loading runs here because deleting and creating label textures needs the GL context,
		// which only this thread holds.
		if (null != mReferenceData) {
			loadData(gl);
		}

		if (null == mArAbleBizcardList) {
			return;
		}

		// AR Focus
		if (null != mIFindObjectObserver && mEnableFindObjectObserver) {

			// Touched point
			if (null != mTouchPoint) {
				// In laid mode items are drawn inside a compass rotation, so the hit test applies
				// the same rotation for projected positions to match.
				if (mIsLaid) {
					gl.glPushMatrix();
					gl.glRotatef((float) mCompass, 0.0f, 1.0f, 0.0f);
				}

				containObjectByPoint(gl, mIFindObjectObserver,
						IFindObjectObserver.TYPE_POINT, mTouchPoint);

				if (mIsLaid) {
					gl.glPopMatrix();
				}
			} else if (!mIsLaid && mFrameCount++ > SKIP_FRAME) { // Screen center
				mFrameCount = 0;
				containObjectByPoint(gl, mIFindObjectObserver,
						IFindObjectObserver.TYPE_CENTER,
						new Point(mWidth / 2, mHeight / 2));
			}
		}

		// Interpolation
		float offset = mYAngle - mNextYAngle;
		// Uses the shortest signed turn, so the heading eases across the 0/360 seam the short way.
		double offsetCompass = getInternalAngle(mCompass, mNextCompass);

		float offsetX = mXViewAngle - mXNextViewAngle;
		float offsetY = mYViewAngle - mYNextViewAngle;

		// Each frame closes a tenth of the gap, then snaps once the gap is small (0.2 for pitch,
		// 0.02 otherwise); e.g. current 0, target 10 gives 1, then 1.9, then 2.71.
		mYAngle -= Math.abs(offset) > 0.2f ? offset / FRAME : offset;
		mXViewAngle -= Math.abs(offsetX) > 0.02f ? offsetX / FRAME : offsetX;
		mYViewAngle -= Math.abs(offsetY) > 0.02f ? offsetY / FRAME : offsetY;
		mCompass += Math.abs(offsetCompass) > 0.02f ? offsetCompass / FRAME
				: offsetCompass;

		// Wraps after the step; e.g. 359.5 plus a step of 1 gives 360.5, then 0.5.
		if (mCompass > 360) {
			mCompass -= 360;
		} else if (mCompass < 0) {
			mCompass += 360;
		}

		// The negated heading sets the look direction: at compass 0 the camera looks along +z, and
		// at 90, sin(-90°) = -1 makes it look along -x.
		float mCompassRad = (float) Math.toRadians(-mCompass);
		float s = FloatMath.sin(mCompassRad);
		float c = FloatMath.cos(mCompassRad);

		gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();

		// Laid: the eye hangs mLandCameraHeight above the pan point looking straight down, with
		// the up vector from setScreenOrientation.
		if (mIsLaid) {
			GLU.gluLookAt(gl, mX, mLandCameraHeight, mY, mX, 0.0f, mY, mLandCameraX,
					0.0f, mLandCameraZ);
		} else {
			// Standing: the look target is raised by mYAngle (pitch times 4), and the up vector is
			// tilted sideways by mXViewAngle across the heading.
			GLU.gluLookAt(gl, 0.0f, CAMERA_LOCATION_Y, 0.0f, CAMERA_LOOK_DISTANCE * s,
					CAMERA_LOCATION_Y + mYAngle, CAMERA_LOOK_DISTANCE * c, mXViewAngle * c, mYViewAngle,
					-mXViewAngle * s);
		}

		if (mIsLaid) {

			// Scaling by height/200 keeps the grid under the pan point, so at height 100 the grid
			// is drawn at half size; the circle floor stays fixed at the origin.
			float scale = mLandCameraHeight / 200.0f;

			gl.glPushMatrix();
			gl.glTranslatef(mX, 0.0f, mY);
			gl.glScalef(scale, 1.0f, scale);
			mFloorObject.draw(gl);
			gl.glPopMatrix();

			mCircleFloorObject.draw(gl);
		} else {
			mFloorObject.draw(gl);
		}

		drawItems(gl, mArAbleBizcardList);
	}

	/**
	 * Sets a view port, matrix, and projection
	 */
	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		mWidth = width;
		mHeight = height;

		float aspectRatio = (float) width / height;

		gl.glViewport(0, 0, width, height);
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();

		GLU.gluPerspective(gl, VIEW_ANGLE, aspectRatio, ZNEAR, ZFAR);
		// Alpha blending lets the transparent parts of labels and markers show the floor; vertex
		// and normal arrays stay enabled for all later draws.
		gl.glEnable(GL10.GL_BLEND);
		gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);

		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_NORMAL_ARRAY);
	}

	/**
	 * Sets a perspective hint, clear color, shading, and item textures
	 */
	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		/* Set hint */
		gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_NICEST);
		/* Backcolor */
		gl.glClearColor(0, 0, 0, 0);
		/* Color setting */
		gl.glShadeModel(GL10.GL_SMOOTH);

		// Set texture
		gl.glGenTextures(TEXTURE_ITEM_MAX, mItemTextureID, 0);

		// Marker textures are rebuilt each time the surface is created, because a new GL context
		// starts with no textures.
		setTexture(gl, mItemTextureID[TEXTURE_ITEM_NOR],
				R.drawable.ar_object_nor);
		setTexture(gl, mItemTextureID[TEXTURE_ITEM_SEL],
				R.drawable.ar_object_sel);
	}

	/**
	 * Calculated an angle
	 * 
	 * @param start
	 *            angle
	 * @param target
	 *            angle
	 * @return calcualted angle
	 */
	private double getInternalAngle(double start, double target) {
		// E.g. start 350, target 10: 10 - 350 = -340 becomes +20, a 20-degree forward turn.
		double offsetCompass = target - start;

		if (offsetCompass > 180) {
			offsetCompass -= 360;
		} else if (offsetCompass < -180) {
			offsetCompass += 360;
		}

		return offsetCompass;
	}

	/**
	 * Sets compass angle
	 * 
	 * @param compass
	 *            angle
	 */
	public void setCompas(double compass) {
		// One wrap only: -30 becomes 330 and 370 becomes 10.
		if (compass > 360) {
			compass -= 360;
		} else if (compass < 0) {
			compass += 360;
		}
		mNextCompass = compass;
	}

	/**
	 * Sets View angle
	 * 
	 * @param y
	 *            axis angle
	 * @param z
	 *            axis angle
	 */
	public void setViewAngle(float y, float z) {
		this.mXNextViewAngle = y;
		this.mYNextViewAngle = z;
	}

	/**
	 * Sets pitch
	 * 
	 * @param pitch
	 *            angle
	 */
	public void setPitch(float pitch) {
		mNextYAngle = pitch * 4.0f;
	}

	public void setLaid(boolean laid) {
		mIsLaid = laid;
	}

	/**
	 * Pans only in laid mode, along the screen's horizontal. With Z up (rotation 0 or 180) it
	 * moves the z coordinate against mLandCameraZ; in landscape it moves x directly. Each axis is
	 * clamped separately.
	 */
	public void setDx(float dx) {
		if (mIsLaid) {
			if (mLandCameraZ != 0.0f) {
				mY -= mLandCameraZ * dx;
				if (Math.abs(mY) > mMaxLaidRadius) {
					mY = mY > 0 ? mMaxLaidRadius : -mMaxLaidRadius;
				}
			} else {
				mX += dx;
				if (Math.abs(mX) > mMaxLaidRadius) {
					mX = mX > 0 ? mMaxLaidRadius : -mMaxLaidRadius;
				}
			}
		}
	}

	/**
	 * Vertical counterpart of setDx: with Z up it moves x by mLandCameraZ times dy; otherwise it
	 * moves z directly.
	 */
	public void setDy(float dy) {
		if (mIsLaid) {
			if (mLandCameraZ != 0.0f) {
				mX += mLandCameraZ * dy;
				if (Math.abs(mX) > mMaxLaidRadius) {
					mX = mX > 0 ? mMaxLaidRadius : -mMaxLaidRadius;
				}
			} else {
				mY += dy;
				if (Math.abs(mY) > mMaxLaidRadius) {
					mY = mY > 0 ? mMaxLaidRadius : -mMaxLaidRadius;
				}
			}
		}
	}

	/**
	 * Sets the pan position directly with no clamping, and only in laid mode.
	 */
	public void setXY(float x, float y) {
		if (mIsLaid) {
			mX = x;
			mY = y;
		}
	}

	/**
	 * Adds the delta, clamps the height, then sets the pan limit to 200 × (MAX - height)/MAX, so
	 * the limit is 200 at height 0 and 0 at the maximum; the pan is re-clamped to it.
	 */
	public void setHeight(float height) {
		if (mIsLaid) {

			mLandCameraHeight += height;
			if (mLandCameraHeight < GLConfigure.LAID_VIEW_CAMERA_HEIGHT_MIN) {
				mLandCameraHeight = GLConfigure.LAID_VIEW_CAMERA_HEIGHT_MIN;
			}

			if (mLandCameraHeight > GLConfigure.LAID_VIEW_CAMERA_HEIGHT_MAX) {
				mLandCameraHeight = GLConfigure.LAID_VIEW_CAMERA_HEIGHT_MAX;
			}
			float levels = GLConfigure.LAID_VIEW_CAMERA_HEIGHT_MAX - mLandCameraHeight;

			levels = levels / GLConfigure.LAID_VIEW_CAMERA_HEIGHT_MAX;
			mMaxLaidRadius = 200f * levels;

			if (Math.abs(mX) > mMaxLaidRadius) {
				mX = mX > 0 ? mMaxLaidRadius : -mMaxLaidRadius;
			}
			if (Math.abs(mY) > mMaxLaidRadius) {
				mY = mY > 0 ? mMaxLaidRadius : -mMaxLaidRadius;
			}
		}
	}

	/**
	 * Sets texture
	 * 
	 * @param gl
	 *            GL interface
	 * @param texID
	 *            texture ID
	 * @param ID
	 *            Resource ID
	 */
	private void setTexture(GL10 gl, int texID, int ID) {
		// The bitmap is recycled right after upload, since texImage2D has already copied its
		// pixels into GL.
		Bitmap bitmap = SafetyBitmapFactory.decodeResource(
				mContext.getResources(), ID);
		setTexture(gl, texID, bitmap);
		bitmap.recycle();
	}

	/*
	 * Set Screen Orientation
	 */
	public void setScreenOrientation(int rotation) {
		// Maps display rotation to the laid camera's up vector: 0 gives +z, 90 gives -x, 180 gives
		// -z, 270 gives +x; unknown values act like 0.
		switch (rotation) {
		case Surface.ROTATION_90:
			mLandCameraX = -1.0f;
			mLandCameraZ = 0.0f;
			break;
		case Surface.ROTATION_180:
			mLandCameraX = 0.0f;
			mLandCameraZ = -1.0f;
			break;
		case Surface.ROTATION_270:
			mLandCameraX = 1.0f;
			mLandCameraZ = 0.0f;
			break;
		case Surface.ROTATION_0:
		default:
			mLandCameraX = 0.0f;
			mLandCameraZ = 1.0f;
			break;
		}
	}

	/**
	 * Sets texture
	 * 
	 * @param gl
	 *            GL interface
	 * @param texID
	 *            texture ID
	 * @param bitmap
	 *            texture's bitmap
	 */
	private void setTexture(GL10 gl, int texID, Bitmap bitmap) {
		// Linear filtering, edge clamping and REPLACE mode show texture colours unlit and
		// unrepeated.
		gl.glBindTexture(GL10.GL_TEXTURE_2D, texID);
		gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER,
				GL10.GL_LINEAR);
		gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER,
				GL10.GL_LINEAR);
		gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S,
				GL10.GL_CLAMP_TO_EDGE);
		gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T,
				GL10.GL_CLAMP_TO_EDGE);
		gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE,
				GL10.GL_REPLACE);

		GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
	}

	/**
	 * Callable from any thread: it only swaps the pending reference under the lock, and the copy
	 * happens on the next frame.
	 */
	public void setData(List<ARableBizcard> list) {
		setDbState(DB_STATE_LOADING);
		synchronized (this) {
			mReferenceData = list;
		}
		setDbState(DB_STATE_IDLE);
	}

	/**
	 * E.g. 100 becomes 300 and 5000 becomes 2000.
	 */
	public void setRadius(int proper) {
		mRadius = proper;

		if (mRadius < 300) {
			mRadius = 300;
		}
		if (mRadius > 2000) {
			mRadius = 2000;
		}
	}

	private synchronized void setDbState(int state) {
		mDbState = state;
	}

	private synchronized int getDbState() {
		return mDbState;
	}

	private void loadData(GL10 gl) {
		// Snapshot of the pending list; if setData replaces it during loading, the identity check
		// below leaves the newer list pending.
		List<ARableBizcard> data = mReferenceData;
		// Label textures of the previous copies are deleted before the list is cleared, so their
		// GPU memory is released.
		for (ARableBizcard old : mArAbleBizcardList) {
			int oldId = old.getTexLabelId();
			if (oldId != 0) {
				gl.glDeleteTextures(1, new int[] { oldId }, 0);
			}
		}
		mArAbleBizcardList.clear();

		try {
			// Drawing works on clones rather than the caller's objects; an item whose clone fails
			// is dropped.
			int count = data.size();
			for (int i = 0; i < count; i++) {
				try {
					mArAbleBizcardList.add((ARableBizcard) data.get(i)
							.clone());
				} catch (CloneNotSupportedException e) {
				}
			}
		} catch (ArrayIndexOutOfBoundsException e) {
			// Returns with the pending list still set and no labels built, so the next frame
			// retries.
			return;
		}

		loadLabel(gl, mArAbleBizcardList);

		synchronized (this) {
			if (mReferenceData == data) {
				mReferenceData = null;
			}
		}
	}

	/**
	 * Indexes the loaded copy, not a pending list; an out-of-range index clears focus and returns
	 * false.
	 */
	public boolean setFocusedPositon(int index) {
		boolean valid = true;
		try {
			mArAbleFocusedItem = mArAbleBizcardList.get(index);
		} catch (IndexOutOfBoundsException e) {
			mArAbleFocusedItem = null;
			valid = false;
		}

		return valid;
	}

	/**
	 * Load Buttons' label
	 * 
	 * @param data
	 *            contains name and texture's ID
	 */
	private void loadLabel(GL10 gl, List<ARableBizcard> data) {
		if (null == gl || null == data) {
			return;
		}

		final int size = data.size();

		if (size <= 0) {
			return;
		}

		// Each label is a 256×32 ARGB_4444 bitmap; one texture name is generated per list item,
		// and cards without a bizcard are skipped.
		int width = 256;
		int height = 32;
		int[] textureIds = new int[size];

		gl.glGenTextures(size, textureIds, 0);

		int count = 0;

		for (ARableBizcard arableBizcard : data) {
			Bizcard bizcard = arableBizcard.getBizcard();

			if (null == bizcard) {
				continue;
			}

			String name = bizcard.getCompositeName(Bizcard.ELastNameFirst);

			Bitmap textBitmap = Bitmap.createBitmap(width, height,
					Bitmap.Config.ARGB_4444);
			Canvas canvas = new Canvas(textBitmap);
			canvas.drawColor(Color.TRANSPARENT);

			float len = 0;

			len = mLabelPaint.measureText(name);
			float x = 0;

			int i = name.length();

			// Over-wide names lose four characters at a time, with "..." appended, until they fit;
			// e.g. a 30-character name is tried at 26, then 22, and so on.
			if (len > width) {
				name = name + "...";
			}

			while (len > width) {
				i = i - 4;
				name = name.substring(0, i) + "...";
				len = mLabelPaint.measureText(name);
			}

			if (len > width) {
				x = 0;
				mLabelPaint.setTextAlign(Paint.Align.LEFT);
			} else {
				x = width / 2;

				mLabelPaint.setTextAlign(Paint.Align.CENTER);
			}

			// Baseline at 32 - 7 = 25 px leaves room for descenders; centred text is drawn at x =
			// 128.
			canvas.drawText(name, x, height - 7, mLabelPaint);
			// Each card records its own label texture, which drawItems binds and loadData later
			// deletes.
			setTexture(gl, textureIds[count], textBitmap);
			textBitmap.recycle();

			arableBizcard.setTexLabelId(textureIds[count]);

			count++;
		}
	}

	/**
	 * Draw Items
	 */
	private void drawItems(final GL10 gl, final List<ARableBizcard> list) {
		float scale = 0.0f;
		// Texturing is switched on only for items; wrap mode is set on whichever texture is
		// currently bound.
		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glTexEnvx(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE,
				GL10.GL_REPLACE);
		gl.glActiveTexture(GL10.GL_TEXTURE0);
		gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S,
				GL10.GL_REPEAT);
		gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T,
				GL10.GL_REPEAT);

		if (getDbState() == DB_STATE_IDLE) {

			if (mIsLaid) {
				gl.glPushMatrix();
				// In laid mode the whole set turns with the heading; the matching pop follows the
				// loop.
				gl.glRotatef((float) mCompass, 0.0f, 1.0f, 0.0f);
			}

			try {

				gl.glEnable(GL10.GL_NORMALIZE);

				float check_dis = 0.0f;
				float angle = 0.0f;
				float s = 0.0f;
				float c = 0.0f;
				float IconAngle = 0.0f;
				float trfZ = 0.0f;
				float trfX = 0.0f;
				float Y = 0.0f;

				// E.g. mRadius 300 gives 0.667, so a card 150 away sits 100 units out, or 140 in
				// standing view after adding 40.
				float normalized_div = 200f / mRadius;

				boolean selectedCheck = false;
				for (ARableBizcard arableBizcard : list) {
					int labelID = arableBizcard.getTexLabelId();

					// A card without a label texture has not been loaded and is not drawn.
					if (labelID == 0) {
						continue;
					}

					check_dis = (float) arableBizcard.getDistance()
							* normalized_div;
					if (!mIsLaid) {
						check_dis += CAMERA_LOOK_DISTANCE * 2.0f;
					}

					// Bearing plus 180 is the angle about Y; e.g. bearing 0 gives 180, placing the
					// card at x = 0, z = -distance.
					angle = (float) arableBizcard.getBearing() + 180;

					Y = 0.0f;

					gl.glPushMatrix();

					// A focused card bounces in standing view. Its phase advances 6 degrees once
					// per frame, with selectedCheck stopping equal duplicates from advancing it
					// twice. Height is |sin| × 3, reaching 3 units every 30 frames.
					if (null != mArAbleFocusedItem
							&& mArAbleFocusedItem.equals(arableBizcard)) {
						gl.glBindTexture(GL10.GL_TEXTURE_2D,
								mItemTextureID[TEXTURE_ITEM_SEL]);

						if (!mIsLaid) {
							if (!selectedCheck) {
								mLastY += 6.0f;
								if (mLastY > 360.0f) {
									mLastY -= 360.0f;
								}
							}
							Y = Math.abs(FloatMath.sin((float) Math.toRadians(mLastY))) * 3.0f;
						}

						selectedCheck = true;

					} else {
						gl.glBindTexture(GL10.GL_TEXTURE_2D,
								mItemTextureID[TEXTURE_ITEM_NOR]);
					}

					IconAngle = angle;
					angle = (float) Math.toRadians(IconAngle);

					s = FloatMath.sin(angle);
					c = FloatMath.cos(angle);

					trfX = check_dis * s;
					trfZ = check_dis * c;

					gl.glTranslatef(trfX, Y, trfZ);

					// Laid items lie flat (90 degrees about X) and turn with the compass about
					// their own axis; standing items turn to face back along their bearing.
					if (mIsLaid) {
						gl.glRotatef(90, 1, 0, 0);
						gl.glRotatef((float) mCompass, 0, 0, 1);

					} else {
						gl.glRotatef(IconAngle, 0, 1, 0);
					}

					// Depth is not scaled. Laid size follows camera height (height 100 gives 2.5);
					// standing size grows with distance (100 units gives 2.5), so far cards stay
					// legible.
					if (mIsLaid) {
						scale = (mLandCameraHeight / 200.f) * 5.0f;
					} else {
						scale = (check_dis / 200f) * 5.0f;
					}

					gl.glScalef(scale, scale, 1.0f);

					mItemObject.draw(gl);

					gl.glBindTexture(GL10.GL_TEXTURE_2D, labelID);
					// The label is drawn 3.1 units above the marker, in the item's scaled space.
					gl.glTranslatef(0, 3.1f, 0);

					mLabelObject.draw(gl);

					// Stores the ground position with y = 0, excluding the bounce, for
					// containObjectByPoint to project.
					arableBizcard.setPoint(trfX, 0.0f, trfZ);

					gl.glPopMatrix();
				}
			} catch (ConcurrentModificationException e) {
			}

			if (mIsLaid) {
				gl.glPopMatrix();
			}

			// Restores state so the next frame's floor is drawn untextured.
			gl.glDisable(GL10.GL_NORMALIZE);
			gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
			gl.glDisable(GL10.GL_TEXTURE_2D);
		}
	}

	/**
	 * Called before onDrawFrame resets the modelview, so it projects with the previous frame's
	 * camera, which is the one the user saw.
	 */
	private void containObjectByPoint(GL10 gl,
			IFindObjectObserver findObjectObserver, int type, Point point) {
		if (null == mIFindObjectObserver) {
			return;
		}

		if (null == mArAbleBizcardList) {
			return;
		}

		// Focus is cleared first; when boxes overlap, the last matching card in list order wins.
		mArAbleFocusedItem = null;

		// Matrix queries need GL11; without it nothing matches and the observer receives null.
		if (gl instanceof GL11) {
			GL11 gl_11 = (GL11) gl;
			int[] view = new int[4];
			float scr[] = new float[3];
			float proj[] = new float[16];
			float model[] = new float[16];
			gl_11.glGetIntegerv(GL11.GL_VIEWPORT, view, 0);
			gl_11.glGetFloatv(GL11.GL_PROJECTION_MATRIX, proj, 0);
			gl_11.glGetFloatv(GL11.GL_MODELVIEW_MATRIX, model, 0);

			for (ARableBizcard arableBizcard : mArAbleBizcardList) {
				ARableBizcard.ARObj3DPoint obj = arableBizcard.getPoint();

				Rect rect = new Rect();

				if (null == obj) {
					// A card never drawn stops the search without notifying or clearing the touch
					// point, so the next frame tries again.
					return;
				}

				GLU.gluProject(obj.x, obj.y, obj.z, model, 0, proj, 0,
						view, 0, scr, 0);

				// A window depth above 1 lies outside the depth range, so the card cannot be hit.
				if (scr[2] > 1.f) {
					continue;
				}

				// GL window y counts from the bottom and touch y from the top; e.g. with height
				// 1000, GL y 300 becomes 700.
				scr[1] = view[3] - scr[1];

				// Hit box is 80×80 px centred on the projected point.
				rect.left = (int) scr[0] - 40;
				rect.top = (int) scr[1] - 40;
				rect.right = (int) scr[0] + 40;
				rect.bottom = (int) scr[1] + 40;

				if (rect.contains(point.x, point.y)) {
					mArAbleFocusedItem = arableBizcard;
				}
			}
		}

		// The observer is disabled before notification, so it can re-enable itself from
		// findObject.
		enableFindObjectObserver(false);
		mIFindObjectObserver.findObject(type, mArAbleFocusedItem);
		mTouchPoint = null;
	}

	/**
	 * Returns the live list that the GL thread draws and replaces, not a copy.
	 */
	public List<ARableBizcard> getData() {
		return this.mArAbleBizcardList;
	}

	public void findItemByPoint(Point point) {
		mTouchPoint = point;
	}

	public void setFindObjectObserver(IFindObjectObserver observer) {
		this.mIFindObjectObserver = observer;
		this.mEnableFindObjectObserver = true;
	}

	public void enableFindObjectObserver(boolean enable) {
		this.mEnableFindObjectObserver = enable;
	}
}
