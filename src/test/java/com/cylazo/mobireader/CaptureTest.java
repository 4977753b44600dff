package com.cylazo.mobireader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.SurfaceView;

import com.cylazo.mobireader.contacts.ContactEditorActivity;
import com.cylazo.mobireader.engine.OcrEngineHolder;
import com.cylazo.mobireader.engine.recogdata.Bizcard;
import com.cylazo.mobireader.engine.recogdata.Document;
import com.cylazo.mobireader.pro.R;
import com.cylazo.standin.ShadowDeviceCamera;

/** Scan jobs: camera capture, review, partial crop, recognition into the contact or text editor. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land", shadows = ShadowDeviceCamera.class)
public class CaptureTest {
	private ActivityController<CameraPreview> camera;

	@Before
	public void setUp() {
		Host.mountStorage();
		org.robolectric.shadows.ShadowLog.stream = System.out;
		ShadowDeviceCamera.setPictureSizes(ShadowDeviceCamera.PICTURE_SIZES);
	}

	@After
	public void closeCamera() {
		if (camera != null) {
			camera.pause().stop().destroy();
		}
	}

	static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 2000 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(10);
		}
		assertTrue(done.getAsBoolean());
	}

	/** A picture w x h: a white card on a dark table, or a white page; lines of dark text, turned for a portrait shot. */
	static File picture(String name, int w, int h, boolean card, boolean portrait, String... lines) throws Exception {
		Bitmap page = Bitmap.createBitmap(portrait ? h : w, portrait ? w : h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(page);
		canvas.drawColor(card ? Color.rgb(60, 60, 60) : Color.WHITE);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.WHITE);
		canvas.drawRect(150, 110, page.getWidth() - 150, page.getHeight() - 110, paint);
		paint.setColor(Color.BLACK);
		paint.setTextSize(56);
		for (int i = 0; i < lines.length; i++) {
			canvas.drawText(lines[i], 450, 420 + i * 130, paint);
		}
		if (portrait) {
			Matrix turn = new Matrix();
			turn.setRotate(-90);
			page = Bitmap.createBitmap(page, 0, 0, page.getWidth(), page.getHeight(), turn, true);
		}
		File f = new File(Interfaces.mobiTmpFolder, name);
		try (FileOutputStream out = new FileOutputStream(f)) {
			page.compress(Bitmap.CompressFormat.JPEG, 95, out);
		}
		return f;
	}

	/** The camera screen as the main menu's scan item opens it (mode preference written, no extras), previewing. */
	CameraPreview openCamera(int mode, File scene) throws Exception {
		ShadowDeviceCamera.setPicture(scene);
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putInt("recognize_mode", mode).commit();
		camera = Robolectric.buildActivity(CameraPreview.class,
				new Intent(RuntimeEnvironment.getApplication(), CameraPreview.class)).setup();
		CameraPreview preview = camera.get();
		ShadowDeviceCamera.showPreview((SurfaceView) preview.findViewById(R.id.camera_preview));
		return preview;
	}

	static Intent nextStarted(Activity activity) throws InterruptedException {
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		return shadowOf(activity).getNextStartedActivity();
	}

	static <T extends Activity> T start(Class<T> type, Intent intent) {
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	@Test
	public void cardIsCapturedAutomaticallyAndEndsInContactEditor() throws Exception {
		CameraPreview preview = openCamera(0, picture("card.jpg", 1600, 1200, true, false,
				"Jane Doe", "Sales Manager", "Mobile +1 555 0100", "jane.doe@acme.com"));
		Thread.sleep(1500);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		android.hardware.Camera cam = CameraHolder.instance().open();
		CameraHolder.instance().release();
		android.hardware.Camera.Size ps = cam.getParameters().getPreviewSize();
		System.out.println("DBG previewing=" + ((ShadowDeviceCamera) org.robolectric.shadow.api.Shadow.extract(cam)).isPreviewing() + " size=" + ps.width + "x" + ps.height + " pic=" + cam.getParameters().getPictureSize().width + " display=" + preview.getWindowManager().getDefaultDisplay().getWidth());
		for (int id : new int[] {R.id.edge_left_top, R.id.edge_top_left, R.id.edge_right_top, R.id.edge_bottom_left})
			System.out.println("DBG color " + Integer.toHexString(((ColorDrawable) preview.findViewById(id).getBackground()).getColor()));
		Bitmap sc = Bitmap.createScaledBitmap(android.graphics.BitmapFactory.decodeFile(new File(Interfaces.mobiTmpFolder, "card.jpg").getPath()), 320, 240, true);
		byte[] y = new byte[320*240]; int[] px = new int[320*240]; sc.getPixels(px, 0, 320, 0, 0, 320, 240);
		for (int i = 0; i < px.length; i++) y[i] = (byte) (px[i] & 0xff);
		System.out.println("DBG edges " + com.cylazo.mobireader.util.MobiNativeUtil.mobiEdgeDetection(y, 320, 240, 25, 15, 295, 225, 24, 24, 0x2D, 4) + " lib " + com.cylazo.mobireader.util.MobiNativeUtil.getLastErr());
		Intent review = nextStarted(preview);
		assertEquals(0, review.getIntExtra("extra_rec_mode", -1));
		assertTrue(new File(review.getData().getPath()).isFile());
		int snap = preview.getResources().getColor(R.color.edge_snap);
		assertEquals(snap, ((ColorDrawable) preview.findViewById(R.id.edge_left_top).getBackground()).getColor());

		CaptureReviewActivity reviewScreen = start(CaptureReviewActivity.class, review);
		reviewScreen.findViewById(R.id.capture_review_v_btn_rec_all).performClick();
		assertTrue(reviewScreen.isFinishing());
		RecognitionViewActivity recognition = start(RecognitionViewActivity.class, nextStarted(reviewScreen));
		Intent editor = nextStarted(recognition);
		assertEquals(ContactEditorActivity.class.getName(), editor.getComponent().getClassName());
		assertEquals(review.getData().getPath(), editor.getStringExtra("path"));
		Bizcard card = (Bizcard) OcrEngineHolder.instance(2).getResult();
		assertEquals("Jane", card.getName(Bizcard.ETypeFirstName));
		assertEquals("Doe", card.getName(Bizcard.ETypeLastName));
		System.out.println(card.getAllFields());
		assertEquals("jane.doe@acme.com", card.getFieldsByType(Bizcard.ETypeEMailOffice).get(0).getFieldText());
	}

	@Test
	public void documentShotOnSmallSensorEndsInTextEditor() throws Exception {
		ShadowDeviceCamera.setPictureSizes("1280x960,640x480");
		CameraPreview preview = openCamera(50397187, picture("page.jpg", 1280, 960, false, true,
				"The quick brown fox", "jumps over the lazy dog"));
		waitFor(() -> preview.findViewById(R.id.btCamera).isEnabled() && preview.findViewById(R.id.btCamera).hasOnClickListeners());
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		preview.findViewById(R.id.btCamera).performClick();
		CaptureReviewActivity review = start(CaptureReviewActivity.class, nextStarted(preview));
		review.findViewById(R.id.capture_review_v_btn_rec_all).performClick();
		RecognitionViewActivity recognition = start(RecognitionViewActivity.class, nextStarted(review));
		Intent editor = nextStarted(recognition);
		assertEquals(TextEditor.class.getName(), editor.getComponent().getClassName());
		Document doc = (Document) OcrEngineHolder.getCurrentEngine().getResult();
		System.out.println(doc.getTextOnly());
		assertEquals(doc.getDocumentImagePath(), editor.getStringExtra("imagePath"));
	}
}
