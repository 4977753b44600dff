/*
 * Drives the scan flows end to end under Robolectric in landscape, with a camera shadow that hands
 * back a prepared JPEG and a view animator shadow. The camera screen starts the capture review,
 * the review starts recognition or the crop screen, and recognition starts the contact or text
 * editor. Each next screen's intent is taken from the shadow of the previous activity with
 * nextStarted and then built with start, so the chain advances one screen at a time while waitFor
 * pumps the main looper. Pictures are drawn on the fly, and OCR results are read back from
 * OcrEngineHolder once the editor's intent has appeared.
 */
package com.cylazo.mobireader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cylazo.imageviewer.ImageCropActivity;
import com.cylazo.imageviewer.ImageCropFrame;
import com.cylazo.imageviewer.ImageViewerActivity;
import com.cylazo.imageviewer.TouchableImageView;
import com.cylazo.mobireader.contacts.ContactEditorActivity;
import com.cylazo.mobireader.engine.OcrEngineHolder;
import com.cylazo.mobireader.engine.recogdata.Bizcard;
import com.cylazo.mobireader.engine.recogdata.Document;
import com.cylazo.mobireader.pro.R;
import com.cylazo.standin.ShadowDeviceCamera;
import com.cylazo.standin.ShadowPlainViewAnimator;

/** Scan jobs: camera capture, review, partial crop, recognition into the contact or text editor. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land", shadows = { ShadowDeviceCamera.class, ShadowPlainViewAnimator.class })
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CaptureTest {
	// Kept so closeCamera can end the camera activity after the test; it stays null in tests that
	// never open the camera.
	private ActivityController<CameraPreview> camera;

	@Before
	public void setUp() {
		// Host mounts storage before any picture is written; the storage test changes this state
		// afterwards on its own.
		Host.mountStorage();
		// Restores the default size list, which the small-sensor test narrows to 1280x960 and
		// 640x480.
		ShadowDeviceCamera.setPictureSizes(ShadowDeviceCamera.PICTURE_SIZES);
	}

	@After
	public void closeCamera() {
		if (camera != null) {
			// Runs the remaining lifecycle steps so the camera screen has ended before the next
			// test.
			camera.pause().stop().destroy();
		}
	}

	// Polls at most 2000 times. Each round advances the paused main looper by 20 ms of virtual
	// time and sleeps 10 ms of real time so work on other threads can move on. The limit is
	// therefore about 20 s real and 40 s virtual.
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		// The condition is tested before each round, so a condition that is already true costs no
		// looper time.
		for (int i = 0; i < 2000 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(10);
		}
		// Checked once more after the loop, so a timeout fails the test instead of letting it go
		// on.
		assertTrue(done.getAsBoolean());
	}

	/** A picture: a white card on a dark table or a white page, with lines of dark text; turned for a portrait shot. */
	static File picture(String name, int w, int h, boolean card, boolean portrait, String... lines) throws Exception {
		// For a portrait shot the sides are swapped first, so 1280x960 portrait draws on a
		// 960x1280 canvas.
		Bitmap page = Bitmap.createBitmap(portrait ? h : w, portrait ? w : h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(page);
		// A card gets a dark grey table so the white rectangle below shows as the card's edges; a
		// page is white throughout, so the same rectangle blends in.
		canvas.drawColor(card ? Color.rgb(60, 60, 60) : Color.WHITE);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.WHITE);
		// Margins are 150 px at the sides and 110 px at top and bottom; on a 1600x1200 card the
		// rectangle runs from 150,110 to 1450,1090.
		canvas.drawRect(150, 110, page.getWidth() - 150, page.getHeight() - 110, paint);
		paint.setColor(Color.BLACK);
		paint.setTextSize(56);
		for (int i = 0; i < lines.length; i++) {
			// Line i has its baseline at 420 + i * step, where step is 130 on a card and 300 on a
			// page, so the third line of a page sits at 1020. Card text starts at x 450 and page
			// text at x 120.
			canvas.drawText(lines[i], card ? 450 : 120, 420 + i * (card ? 130 : 300), paint);
		}
		if (portrait) {
			Matrix turn = new Matrix();
			turn.setRotate(-90);
			// Turning by -90 degrees brings the bitmap back to w x h, with the text running
			// vertically; the last argument turns on filtering.
			page = Bitmap.createBitmap(page, 0, 0, page.getWidth(), page.getHeight(), turn, true);
		}
		// The picture goes into the temporary folder. Tests pass it to the camera shadow or
		// straight to the review and recognition screens by its path.
		File f = new File(Interfaces.mobiTmpFolder, name);
		try (FileOutputStream out = new FileOutputStream(f)) {
			page.compress(Bitmap.CompressFormat.JPEG, 95, out);
		}
		return f;
	}

	/** The camera screen as the main menu's scan item opens it (mode preference written, no extras), its surface shown. */
	CameraPreview openCamera(int mode, File scene) throws Exception {
		// The camera shadow returns this file as the picture taken.
		ShadowDeviceCamera.setPicture(scene);
		// commit writes synchronously, so the mode is stored before setup runs onCreate, where the
		// camera screen reads it.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putInt("recognize_mode", mode).commit();
		// setup runs create, start, resume and the remaining steps; the controller goes into the
		// field for teardown.
		camera = Robolectric.buildActivity(CameraPreview.class,
				new Intent(RuntimeEnvironment.getApplication(), CameraPreview.class)).setup();
		CameraPreview preview = camera.get();
		// The preview surface is handed to the shadow by hand; shoot then waits for
		// isShowingPreview.
		ShadowDeviceCamera.showPreview((SurfaceView) preview.findViewById(R.id.camera_preview));
		return preview;
	}

	/** Once the preview shows: presses the shutter button, or the camera key half (focus) and then fully. */
	static void shoot(CameraPreview preview, boolean key) throws InterruptedException {
		// Waits for the preview and also for the shutter button's listener, because performClick
		// does nothing on a view without one.
		waitFor(() -> ShadowDeviceCamera.isShowingPreview() && preview.findViewById(R.id.btCamera).hasOnClickListeners());
		if (key) {
			// The focus key goes first, then the main looper runs what it posted, then the camera
			// key takes the shot.
			preview.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_FOCUS));
			shadowOf(Looper.getMainLooper()).idle();
			preview.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CAMERA));
		} else {
			preview.findViewById(R.id.btCamera).performClick();
		}
	}

	static Intent nextStarted(Activity activity) throws InterruptedException {
		// peek leaves the intent queued while polling; get then removes it, so a later call sees
		// the next start.
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		return shadowOf(activity).getNextStartedActivity();
	}

	static <T extends Activity> T start(Class<T> type, Intent intent) {
		// Fails early when the intent names a different activity than the one about to be built.
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** The review as the camera opens it after a shot. */
	static CaptureReviewActivity review(int mode, File image) {
		// The image goes as a bare file path parsed into a Uri, the same form the card test reads
		// back from the camera's intent with getPath.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CaptureReviewActivity.class)
				.setData(Uri.parse(image.getPath())).putExtra("extra_rec_mode", mode);
		return start(CaptureReviewActivity.class, intent);
	}

	static String recognizedText() {
		// The cast throws ClassCastException if the current engine holds a result that is not a
		// Document.
		return ((Document) OcrEngineHolder.getCurrentEngine().getResult()).getTextOnly();
	}

	@Test
	public void cardIsCapturedAutomaticallyAndEndsInContactEditor() throws Exception {
		// No shoot call follows: in mode 0 the shot must happen by itself once the card's edges
		// are found.
		CameraPreview preview = openCamera(0, picture("card.jpg", 1600, 1200, true, false,
				"Jane Doe", "Sales Manager", "Mobile +1 555 0100", "jane.doe@acme.com"));
		Intent review = nextStarted(preview);
		assertEquals(0, review.getIntExtra("extra_rec_mode", -1));
		File captured = new File(review.getData().getPath());
		// The shot is saved as lastCaptured.jpg in the app's files folder, not under the scene
		// file's name.
		assertEquals(new File(preview.getFilesDir(), "lastCaptured.jpg"), captured);
		int snap = preview.getResources().getColor(R.color.edge_snap);
		// The top-left edge marker in the snap color shows that the card's edges were locked
		// before the capture.
		assertEquals(snap, ((ColorDrawable) preview.findViewById(R.id.edge_left_top).getBackground()).getColor());

		CaptureReviewActivity reviewScreen = start(CaptureReviewActivity.class, review);
		reviewScreen.findViewById(R.id.capture_review_v_btn_rec_all).performClick();
		// Recognizing all finishes the review before recognition starts.
		assertTrue(reviewScreen.isFinishing());
		RecognitionViewActivity recognition = start(RecognitionViewActivity.class, nextStarted(reviewScreen));
		Intent editor = nextStarted(recognition);
		assertEquals(ContactEditorActivity.class.getName(), editor.getComponent().getClassName());
		assertEquals(captured.getPath(), editor.getStringExtra("path"));
		// The card result is read from engine instance 2, while the text tests read the current
		// engine.
		Bizcard card = (Bizcard) OcrEngineHolder.instance(2).getResult();
		assertEquals("Jane", card.getName(Bizcard.ETypeFirstName));
		assertEquals("Doe", card.getName(Bizcard.ETypeLastName));
		// The number comes back without spaces: "+1 555 0100" is read as "+15550100".
		assertEquals("+15550100", card.getFieldsByType(Bizcard.ETypePhoneMobile).get(0).getFieldText());
		assertEquals("jane.doe@acme.com", card.getFieldsByType(Bizcard.ETypeEMailOffice).get(0).getFieldText());
		assertEquals(captured.getPath(), card.getBizcardImagePath().get(0));
	}

	/** Portrait document on a camera whose 4:3 sizes are all below 1600x1200 (the preview used to never start). */
	@Test
	public void documentShotOnSmallSensorEndsInTextEditor() throws Exception {
		// Both offered sizes are 4:3 and below 1600x1200; the preview must still start and take
		// the shot.
		ShadowDeviceCamera.setPictureSizes("1280x960,640x480");
		CameraPreview preview = openCamera(50397187, picture("page.jpg", 1280, 960, false, true,
				"The quick brown fox", "jumps over the lazy dog"));
		shoot(preview, false);
		CaptureReviewActivity review = start(CaptureReviewActivity.class, nextStarted(preview));
		review.findViewById(R.id.capture_review_v_btn_rec_all).performClick();
		RecognitionViewActivity recognition = start(RecognitionViewActivity.class, nextStarted(review));
		Intent editor = nextStarted(recognition);
		assertEquals(TextEditor.class.getName(), editor.getComponent().getClassName());
		// The progress bar stands at 100 by the time the editor's intent exists.
		assertEquals(100, ((ProgressBar) recognition.findViewById(R.id.title_v_progress_bar)).getProgress());
		assertEquals(new File(preview.getFilesDir(), "lastCaptured.jpg").getPath(), editor.getStringExtra("imagePath"));
		// Whitespace is collapsed because the two lines may come back with a line break or extra
		// spaces between them.
		assertEquals("The quick brown fox jumps over the lazy dog", recognizedText().replaceAll("\\s+", " ").trim());
	}

	static MotionEvent touch(int action, float x, float y) {
		// Down time and event time are the same and the meta state is 0, giving a single pointer
		// at x,y.
		return MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
	}

	/** Whether the frame draws its anchor on the bottom edge, just inside the frame. */
	static boolean anchorShown(ImageCropFrame frame) {
		// The frame is drawn into an offscreen bitmap, which relies on the NATIVE graphics mode
		// declared on the class.
		Bitmap drawn = Bitmap.createBitmap(frame.getWidth(), frame.getHeight(), Bitmap.Config.ARGB_8888);
		frame.draw(new Canvas(drawn));
		// One pixel is sampled 15 px left of the centre and 15 px above the bottom edge; any alpha
		// other than 0 there counts as the anchor being drawn.
		return Color.alpha(drawn.getPixel((int) frame.getCenterX() - 15, (int) frame.getRectBottom() - 15)) != 0;
	}

	@Test
	public void partialCropRecognizesOnlyTheCroppedLines() throws Exception {
		// On this 900x1200 page the three baselines are at 420, 720 and 1020 px.
		File page = picture("part.jpg", 900, 1200, false, false, "Heading of the page", "Middle words only", "Footer of the page");
		CaptureReviewActivity review = review(1, page);
		review.findViewById(R.id.capture_review_v_btn_rec_partial).performClick();
		Intent cropping = nextStarted(review);
		// The partial crop is free-form, so fix_ratio must be false.
		assertFalse(cropping.getBooleanExtra("fix_ratio", true));
		ImageCropActivity crop = start(ImageCropActivity.class, cropping);
		ViewGroup frames = crop.findViewById(R.id.frame_container);
		// The frame is added on a later looper pass, so the test waits until exactly one is
		// present.
		waitFor(() -> frames.getChildCount() == 1);
		ImageCropFrame frame = (ImageCropFrame) frames.getChildAt(0);
		View image = crop.getCurrentView();
		// The bottom edge is dragged up from its middle by 35% of the frame's on-screen height;
		// how many image pixels that removes depends on how the page is scaled to the view.
		float x = frame.getCenterX(), bottom = frame.getRectBottom(), cut = frame.getHeightLength() * 0.35f;
		image.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, x, bottom));
		image.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, x, bottom - cut));
		// The anchor shows only while dragging; after the up event and the settling animation it
		// must be hidden again.
		assertTrue(anchorShown(frame));
		image.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, x, bottom - cut));
		waitFor(() -> !crop.getCurrentView().isAnimating());
		assertFalse(anchorShown(frame));
		crop.findViewById(R.id.crop_choose).performClick();
		Intent result = shadowOf(crop).getResultIntent();
		Rect area = result.getParcelableExtra("CroppedRect");
		// The rectangle is the failure message. The crop must start below the top and end above
		// 1200, the page height.
		assertTrue(area.toString(), area.top > 0 && area.bottom < 1200);

		// Feeds the crop result back as the system would, using the request's own intent so that
		// it matches the pending request.
		shadowOf(review).receiveResult(cropping, Activity.RESULT_OK, result);
		RecognitionViewActivity recognition = start(RecognitionViewActivity.class, nextStarted(review));
		Intent editor = nextStarted(recognition);
		// Recognition runs on a .crop file beside the source picture.
		assertEquals(page.getPath() + ".crop", editor.getStringExtra("imagePath"));
		assertEquals("Middle words only", recognizedText().trim());
	}

	@Test
	public void retryDeletesThePicture() throws Exception {
		// A bare card with no lines of text; only the file's deletion matters here.
		File shot = picture("shot.jpg", 640, 480, true, false);
		CaptureReviewActivity review = review(0, shot);
		// The partial-recognition button is hidden in mode 0.
		assertEquals(View.GONE, review.findViewById(R.id.capture_review_v_btn_rec_partial).getVisibility());
		review.findViewById(R.id.capture_review_v_btn_retry).performClick();
		assertFalse(shot.exists());
		assertTrue(review.isFinishing());
	}

	@Test
	public void unmountedOrFullStorageIsRefused() throws Exception {
		File scene = picture("scene.jpg", 1600, 1200, false, false, "Text");
		// The storage state is set before the camera opens, so the screen shows its toast and
		// finishes right away.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		CameraPreview preview = openCamera(50397187, scene);
		assertEquals(preview.getString(R.string.c_err_need_sdcard), ShadowToast.getTextOfLatestToast());
		assertTrue(preview.isFinishing());
		// This first camera is ended now, because openCamera below replaces the field and only the
		// last controller is closed in teardown.
		camera.pause().stop().destroy();

		// Mounted again; this time the refusal must come at the shot, not at start.
		Host.mountStorage(100);
		preview = openCamera(50397187, scene);
		// This run uses the focus and camera keys instead of the shutter button.
		shoot(preview, true);
		String full = preview.getString(R.string.preview_err_not_enough_internal_storage_space);
		waitFor(() -> full.equals(ShadowToast.getTextOfLatestToast()));
		// A refused shot starts no review and leaves the camera screen open.
		assertNull(shadowOf(preview).getNextStartedActivity());
		assertFalse(preview.isFinishing());
	}

	@Test
	public void recognitionShowsEngineErrorsAndCancels() throws Exception {
		// A white page with no lines: recognition in mode 1 must fail with the no-text message.
		Intent blank = new Intent(RuntimeEnvironment.getApplication(), RecognitionViewActivity.class)
				.setData(Uri.parse(picture("blank.jpg", 800, 600, false, false).getPath())).putExtra("extra_rec_mode", 1);
		RecognitionViewActivity recognition = start(RecognitionViewActivity.class, blank);
		waitFor(recognition::isFinishing);
		assertEquals(recognition.getString(R.string.c_err_recognition_failed_no_text), ShadowToast.getTextOfLatestToast());

		// Several lines keep the engine running long enough to be cancelled.
		File text = picture("long.jpg", 1600, 1200, false, false, "Several lines of text", "to keep the engine", "busy for a while");
		recognition = start(RecognitionViewActivity.class, new Intent(blank).setData(Uri.parse(text.getPath())));
		View cancel = recognition.findViewById(R.id.recognition_v_btn_cancel);
		// Waits until cancel is enabled before pressing it.
		waitFor(cancel::isEnabled);
		cancel.performClick();
		waitFor(recognition::isFinishing);
		assertEquals(recognition.getString(R.string.c_err_recognition_canceled), ShadowToast.getTextOfLatestToast());
		// A cancelled run starts no editor.
		assertNull(shadowOf(recognition).getNextStartedActivity());

		File broken = new File(Interfaces.mobiImagesFolder, "broken.jpg");
		// Three bytes do not decode as an image, which gives the invalid-image error.
		Files.write(broken.toPath(), new byte[] { 1, 2, 3 });
		recognition = start(RecognitionViewActivity.class, new Intent(blank).setData(Uri.parse(broken.getPath())));
		waitFor(recognition::isFinishing);
		assertEquals(recognition.getString(R.string.c_err_recognition_failed_invalid_image), ShadowToast.getTextOfLatestToast());

		// a card recognized with every field switched off in the settings
		SharedPreferences.Editor fields = PreferenceManager.getDefaultSharedPreferences(recognition).edit();
		// Every field switch for cards is turned off, so a card result has nothing to keep.
		for (String field : new String[] { "Name", "MOBILE", "Phone", "Company", "FAX", "Email", "Address", "JobTitle", "Department", "URL" })
			fields.putBoolean(field, false);
		fields.commit();
		// The blank page's data is kept and only the mode changes to 0. The failure toast carries
		// the engine's error code on a second line.
		recognition = start(RecognitionViewActivity.class, new Intent(blank).putExtra("extra_rec_mode", 0));
		waitFor(recognition::isFinishing);
		assertEquals(recognition.getString(R.string.c_err_recognition_failed) + "\n(error code 202)", ShadowToast.getTextOfLatestToast());
	}

	static File solid(String name, int color) throws Exception {
		Bitmap image = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		// One flat colour over 400x300; PNG is lossless, so the exact colour reaches the pixel
		// checks.
		image.eraseColor(color);
		File f = new File(Interfaces.mobiImagesFolder, name);
		try (FileOutputStream out = new FileOutputStream(f)) {
			image.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return f;
	}

	static int centerColor(View view) {
		Bitmap shown = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(shown));
		// The colour at the view's centre is read from an offscreen copy of what the view draws.
		return shown.getPixel(view.getWidth() / 2, view.getHeight() / 2);
	}

	@Test
	public void imageViewerOpensAtPositionSwipesZoomsAndPans() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImageViewerActivity.class)
				.putExtra("paths", new String[] { solid("red.png", Color.RED).getPath(), solid("blue.png", Color.BLUE).getPath() })
				.putExtra("position", 1);
		ImageViewerActivity viewer = start(ImageViewerActivity.class, intent);
		TextView page = viewer.findViewById(R.id.imgview_page);
		assertEquals("2/2", page.getText().toString());
		// The bitmap may show only after later looper passes, so the colour is polled.
		waitFor(() -> centerColor(viewer.getCurrentView()) == Color.BLUE);

		View image = viewer.getCurrentView();
		// A 200 px drag to the right goes back to the previous picture, and the label becomes 1/2.
		image.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 150));
		image.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 300, 150));
		image.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 300, 150));
		assertEquals("1/2", page.getText().toString());
		waitFor(() -> centerColor(viewer.getCurrentView()) == Color.RED);

		viewer.findViewById(R.id.view_zoomin).performClick();
		TouchableImageView shown = viewer.getCurrentView();
		// After zooming in the scale must exceed 1, so the picture is larger than the view and can
		// be panned.
		assertTrue(shown.getScale() > 1);
		RectF before = new RectF(), after = new RectF();
		// The edge rectangle is recorded before the drag for comparison.
		shown.checkEdge(before);
		// Waits until the zoomed view has a touch listener again before dragging it.
		waitFor(() -> shadowOf(shown).getOnTouchListener() != null);
		shown.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 200, 150));
		shown.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 150, 150));
		shown.checkEdge(after);
		// A 50 px drag to the left must move the left edge by 50 px, within half a pixel.
		assertEquals(before.left - 50, after.left, 0.5f);
	}

	/** As the contact editor asks for the face image: fixed ratio, answered with a bitmap of crop_x x crop_y. */
	@Test
	public void fixedRatioCropReturnsTheScaledPicture() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImageCropActivity.class)
				.putExtra("paths", solid("face.png", Color.GREEN).getPath()).putExtra("crop_x", 96).putExtra("crop_y", 96);
		ImageCropActivity crop = start(ImageCropActivity.class, intent);
		waitFor(() -> ((ViewGroup) crop.findViewById(R.id.frame_container)).getChildCount() == 1);
		ImageCropFrame frame = (ImageCropFrame) ((ViewGroup) crop.findViewById(R.id.frame_container)).getChildAt(0);
		View image = crop.getCurrentView();
		// The drag starts at the frame's centre and moves it 10 px to the left.
		float x = frame.getCenterX(), y = frame.getCenterY();
		image.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, x, y)); // the frame is moved before it is ever drawn
		image.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, x - 10, y));
		image.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, x - 10, y));
		crop.findViewById(R.id.crop_choose).performClick();
		Bitmap face = shadowOf(crop).getResultIntent().getParcelableExtra("CroppedImage");
		assertEquals(96, face.getWidth());
		assertEquals(96, face.getHeight());
		// The source is green all over, so the centre of the 96x96 result is green wherever the
		// frame sits.
		assertEquals(Color.GREEN, face.getPixel(48, 48));
	}
}
