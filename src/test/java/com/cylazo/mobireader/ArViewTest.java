/*
 * End-to-end tests of the AR view under Robolectric. Each test stores business cards at known
 * distances and bearings from a fixed spot, fakes the GPS fix and the accelerometer and
 * magnetometer readings, and opens ArActivity. The renderer is driven by hand through a proxy GL11
 * that keeps the matrices, so a card's window position can be computed and tapped. settle() and
 * frames() must follow any step that starts background loading or rendering, because the
 * activity's worker threads and main-looper posts only finish inside them.
 */
package com.cylazo.mobireader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSurfaceView;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.opengl.GLU;
import android.opengl.Matrix;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.provider.Settings;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.cylazo.mobireader.ar.ARableBizcard;
import com.cylazo.mobireader.ar.ArActivity;
import com.cylazo.mobireader.ar.CameraPreview;
import com.cylazo.mobireader.ar.GLObjectRenderer;
import com.cylazo.mobireader.engine.recogdata.Bizcard;
import com.cylazo.mobireader.engine.recogdata.BizcardField;
import com.cylazo.mobireader.engine.recogdata.Poi;
import com.cylazo.mobireader.gallerydatahandler.GalleryDataHandler;
import com.cylazo.mobireader.glTurntable.RectangleCanvasRenderer;
import com.cylazo.mobireader.mapview.SearchableMapActivity;
import com.cylazo.mobireader.pro.R;

/** The AR view: stored cards around the user's place, the heading from the sensors, a tapped card's detail. */
@RunWith(RobolectricTestRunner.class)
public class ArViewTest {
	/**
	 * The GPS fix and the origin of every stored card's offset in these tests.
	 */
	static final double LAT = 37.5665, LON = 126.9780;

	@Before
	public void mountStorage() {
		// Runs before each test, so the gallery storage is in place for storeCard and for the
		// activity.
		Host.mountStorage();
	}

	/** Stores a card whose first address lies metres away from (LAT, LON) at a compass bearing (none if metres < 0). */
	static void storeCard(String first, int addressType, String phone, double metres, double bearing) throws Exception {
		Bizcard card = GalleryDataTest.card(first, "Roe", "Acme");
		card.addField(new BizcardField(Bizcard.ETypePhoneMobile, phone, new Rect()));
		BizcardField address = new BizcardField(addressType, first + " street 1", new Rect());
		card.addField(address);
		// Splits the offset into north and east metres. For example, 300 m at 340° gives 281.9 m
		// north and -102.6 m east.
		double north = metres * Math.cos(Math.toRadians(bearing)), east = metres * Math.sin(Math.toRadians(bearing));
		// Converts metres to degrees with 111195 m per degree of latitude, and that times cos(LAT)
		// per degree of longitude. With metres < 0 no Poi is set, so the card has no place and
		// must never be shown.
		if (metres >= 0) card.setPoiForField(new Poi(LAT + north / 111195.0, LON + east / (111195.0 * Math.cos(Math.toRadians(LAT)))), address);
		card.addBizcardImagePath(GalleryDataTest.file("B" + first + ".jpg", "jpeg").getPath());
		// The card goes in through data operator 0, the insert must succeed, and the handler is
		// closed so the activity reads a settled store.
		GalleryDataHandler handler = new GalleryDataHandler(RuntimeEnvironment.getApplication()).open();
		assertTrue(handler.getDataOperator(0).insertData(card));
		handler.close();
	}

	/** The device's parts: accelerometer and magnetometer, and a GPS fix at (lat, lon) if on. */
	static SensorManager device(boolean gps, double lat, double lon) {
		Context app = RuntimeEnvironment.getApplication();
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// Every provider is switched together, so gps=false leaves no location source at all.
		for (String p : lm.getAllProviders()) shadowOf(lm).setProviderEnabled(p, gps);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lon);
		if (gps) shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		// The AR view reads its heading from these two sensors. Without them no sensor events
		// could be delivered.
		shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
		return sm;
	}

	/** The device upright in landscape, its camera facing the compass heading h (field 20 uT north, 40 uT down). */
	static void face(SensorManager sm, double h) {
		// Gravity is read along +x, so the device stands in landscape. The field's 40 uT down part
		// therefore goes on -x.
		send(sm, Sensor.TYPE_ACCELEROMETER, 9.8f, 0, 0);
		// The 20 uT north part is split between y and -z so the camera, looking along -z, faces h.
		// At h=0 north lies along -z; at h=180 it lies along +z, so the camera faces south.
		send(sm, Sensor.TYPE_MAGNETIC_FIELD, -40f, (float) (20 * Math.sin(Math.toRadians(h))), (float) (-20 * Math.cos(Math.toRadians(h))));
	}

	static void send(SensorManager sm, int type, float x, float y, float z) {
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sm.getDefaultSensor(type))
				.setValues(new float[] { x, y, z }).setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
	}

	/** Runs the main looper (and its clock) while the screens' worker threads (plain new Threads) finish. */
	static void settle() throws InterruptedException {
		// Loops at least 30 rounds, and up to 400 while any default-named "Thread-" thread is
		// alive. Each round sleeps 15 ms and advances the main looper 100 ms, so it waits at most
		// about 6 s of real time.
		for (int i = 0; i < 30 || i < 400 && Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().startsWith("Thread-")); i++) {
			Thread.sleep(15);
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		}
	}

	/** GLSurfaceView's part: n frames, the main looper running between them. */
	static void frames(GLObjectRenderer renderer, TrackingGL gl, int n) throws InterruptedException {
		// Settles first so the card data has loaded before any frame is drawn. Idling between
		// frames lets the renderer's posts to the UI run.
		settle();
		for (int i = 0; i < n; i++) {
			renderer.onDrawFrame(gl.gl);
			ShadowLooper.idleMainLooper();
		}
	}

	static List<String> names(List<ARableBizcard> items) {
		List<String> names = new ArrayList<String>();
		for (ARableBizcard item : items) names.add(item.getBizcard().getName(Bizcard.ETypeFirstName));
		return names;
	}

	static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	@SuppressWarnings("unchecked")
	static <T> T field(Object o, String name) throws Exception {
		// getDeclaredField only looks at the object's own class, so the named field must be
		// declared there and not in a superclass.
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return (T) f.get(o);
	}

	static void tap(View v, float x, float y) {
		long t = SystemClock.uptimeMillis();
		// Coordinates are in v's own space. The up comes 50 ms later at the same point, so the
		// gesture is a tap and not a drag.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	ActivityController<ArActivity> controller;
	ArActivity ar;
	GLObjectRenderer renderer;
	TrackingGL gl = new TrackingGL();

	void open(Intent intent) throws Exception {
		// setup() runs the activity through create, start and resume.
		controller = Robolectric.buildActivity(ArActivity.class, intent).setup();
		ar = controller.get();
		renderer = field(ar, "mArObjectRenderer");
		// Robolectric runs no GL thread, so the surface callbacks are called by hand. The 800x480
		// viewport is what the left/right checks (centre x = 400) rely on.
		renderer.onSurfaceCreated(gl.gl, null);
		renderer.onSurfaceChanged(gl.gl, 800, 480);
		settle();
	}

	@Test
	public void arFromMenuPlacesCardsInRadiusByDistanceAndBearingAndOpensTappedCard() throws Exception {
		// Ann is NNW at 300 m, Bob NNE at 800 m and Cid due south at 1500 m. Dan, at 3000 m, is
		// beyond the 2 km default, and Eve has no place.
		storeCard("Ann", Bizcard.ETypeAddressHome, "+82 2 1234 5678", 300, 340);
		storeCard("Bob", Bizcard.ETypeAddressOffice, "010 555 0101", 800, 20);
		storeCard("Cid", Bizcard.ETypeAddressOther, "010 555 0102", 1500, 180);
		storeCard("Dan", Bizcard.ETypeAddressOffice, "010 555 0103", 3000, 0);
		storeCard("Eve", Bizcard.ETypeAddressOffice, "010 555 0104", -1, 0);
		SensorManager sm = device(true, LAT, LON);
		// Static turntable state is reset so the menu starts from a known item before the drags.
		RectangleCanvasRenderer.mAngle = 0;
		MainMenuTest.noUpdateCheck();
		MainMenu_Pro menu = MainMenuTest.startMenu();
		for (int i = 0; i < 3; i++) MainMenuTest.drag(menu, 200);
		// The intent that tapping the menu's front item produces is the one open() starts.
		open(MainMenuTest.tapFront(menu));

		// No agreement is stored yet, so the location-use dialog appears first.
		AlertDialog agreement = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(agreement.isShowing());
		agreement.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		face(sm, 0);
		frames(renderer, gl, 100);
		List<ARableBizcard> shown = renderer.getData();
		// Sorted by distance, farthest first: 1500, 800 and 300 m.
		assertEquals("within 2 km, far to near", List.of("Cid", "Bob", "Ann"), names(shown));
		float[] cid = gl.screenOf(shown.get(0).getPoint()), bob = gl.screenOf(shown.get(1).getPoint()), ann = gl.screenOf(shown.get(2).getPoint());
		// Ann's x lies left of the viewport's centre and Bob's right of it.
		assertTrue("facing north: NNW on the left, NNE on the right", ann[0] > 0 && ann[0] < 400 && bob[0] > 400 && bob[0] < 800);
		// For a point behind the eye, gluProject gives a depth above 1.
		assertTrue("south is behind", cid[2] > 1);
		// The radar's list holds the same cards in the same order as the renderer.
		assertEquals("the radar's points", names(shown), names(field(field(ar, "mARRadar"), "list")));

		face(sm, 180); // the heading follows the sensors: the card ahead is briefed
		frames(renderer, gl, 100);
		View brief = ar.findViewById(R.id.ar_briefview_container);
		assertEquals(View.VISIBLE, brief.getVisibility());
		assertEquals("Roe Cid", text(brief, R.id.ar_brief_name));
		// Location.distanceBetween measures on the ellipsoid, while storeCard uses a fixed degree
		// length, so the 1500 m offset reads 1497 m.
		assertEquals("1497m", text(brief, R.id.ar_brief_distance));

		face(sm, 0);
		frames(renderer, gl, 100);
		// The heading changed twice, so Ann's window point is projected again before it is tapped.
		ann = gl.screenOf(shown.get(2).getPoint());
		tap(ar.findViewById(R.id.ar_gl_surface), ann[0], ann[1]);
		frames(renderer, gl, 1);
		View detail = ar.findViewById(R.id.ar_item_detail_view);
		assertEquals(View.VISIBLE, detail.getVisibility());
		// Ann's card only has a home address, so the detail shows home addresses and not only
		// office ones.
		assertEquals("Ann street 1", text(detail, R.id.ar_float_detail_v_address)); // a home address too
		detail.findViewById(R.id.ar_float_detail_v_call_btn).performClick();
		ListView numbers = ar.findViewById(R.id.fakeDlgList);
		// The first entry of the number list is the card's only phone.
		numbers.performItemClick(null, 0, 0);
		Intent call = shadowOf(ar).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("+82 2 1234 5678", call.getData().getSchemeSpecificPart());
		settle();

		// Ann is the last of the three shown, so "next" wraps round to index 0, which is Cid.
		tap(ar.findViewById(R.id.ar_bt_detailed_right), 1, 1); // swipes on, round the end
		assertEquals("Cid street 1", text(detail, R.id.ar_float_detail_v_address));
		settle();
		int[] at = new int[2], in = new int[2];
		View contents = detail.findViewById(R.id.ar_float_detail_contents);
		contents.getLocationInWindow(at);
		detail.getLocationInWindow(in);
		// The location difference turns window coordinates into the detail view's own, so the tap
		// lands on the centre of the contents.
		tap(detail, at[0] - in[0] + contents.getWidth() / 2, at[1] - in[1] + contents.getHeight() / 2);
		Intent details = shadowOf(ar).getNextStartedActivity();
		assertEquals(GalleryDetailedView.class.getName(), details.getComponent().getClassName());
		assertTrue(details.getBooleanExtra("poi_enable", false));
		assertEquals("Cid", ArActivity.getSelectedBizcard().getName(Bizcard.ETypeFirstName));

		// Gravity on z means the device is lying flat, which switches to the top-down view.
		send(sm, Sensor.TYPE_ACCELEROMETER, 0, 0, 9.8f); // laid flat: the top-down view
		settle();
		assertEquals(View.GONE, ar.findViewById(R.id.ar_focus_center).getVisibility());
		assertTrue((Boolean) field(renderer, "mIsLaid"));

		ar.findViewById(R.id.ar_bt_change_spot).performClick();
		IntentForResult map = shadowOf(ar).getNextStartedActivityForResult();
		assertEquals(SearchableMapActivity.class.getName(), map.intent.getComponent().getClassName());
		// The map is opened at the current spot.
		assertEquals(LAT, map.intent.getDoubleExtra("_extra_latitude", 0), 1e-9);
		Poi spot = ((Bizcard) shown.get(0).getBizcard()).getDefaultPoi();
		shadowOf(ar).receiveResult(map.intent, Activity.RESULT_OK, new Intent()
				.putExtra("_extra_latitude", spot.getLatitude()).putExtra("_extra_longitude", spot.getLongitude()));
		frames(renderer, gl, 1);
		// Around Cid's place, Ann lies about 1785 m off (1782 m north, 103 m east) and stays. Bob
		// is about 2268 m away and drops out. Order stays farthest first.
		assertEquals("around Cid's place", List.of("Ann", "Cid"), names(renderer.getData()));
	}

	/** Opens the AR view as the main menu's AR item does, the location use agreed before. */
	void openAgreed() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// A stored 0 under this key is what lets the view open without the agreement dialog.
		app.getSharedPreferences("myPref", 0).edit().putInt("key_ar_agreement", 0).commit();
		open(new Intent(app, ArActivity.class));
	}

	@Test
	public void chosenRadiusFiltersAndIsKeptForTheNextVisit() throws Exception {
		storeCard("Ann", Bizcard.ETypeAddressHome, "010 555 0100", 290, 340);
		storeCard("Bob", Bizcard.ETypeAddressOffice, "010 555 0101", 310, 20);
		device(true, LAT, LON);
		openAgreed();
		frames(renderer, gl, 1);
		// Bob at 310 m comes before Ann at 290 m, farthest first.
		assertEquals(List.of("Bob", "Ann"), names(renderer.getData()));
		TextView radius = ar.findViewById(R.id.ar_bt_change_radius);
		assertEquals("2km", radius.getText().toString());

		radius.performClick();
		((RadioGroup) ar.findViewById(R.id.ar_bt_radius_group)).check(R.id.ar_bt_radius1);
		ar.findViewById(R.id.ar_bt_radius_ok).performClick();
		frames(renderer, gl, 1);
		assertEquals("300m", radius.getText().toString());
		assertEquals(List.of("Ann"), names(renderer.getData()));

		// The activity is fully destroyed, so the 300 m shown after reopening must come from
		// stored state.
		controller.pause().stop().destroy();
		openAgreed();
		frames(renderer, gl, 1);
		assertEquals("300m", ((TextView) ar.findViewById(R.id.ar_bt_change_radius)).getText().toString());
		assertEquals(List.of("Ann"), names(renderer.getData()));
	}

	@Test
	public void withoutLocationServiceOffersItsSettings() throws Exception {
		device(false, LAT, LON);
		openAgreed();
		// With every provider off, the view shows its own dialog instead of loading cards.
		assertEquals(ar.getString(R.string.loc_dlg_gps_off_msg), text(ar.findViewById(R.id.ar_fake_dialog), R.id.fakeDlgMessageText));
		ar.findViewById(R.id.fakeDlgBtnPositive).performClick();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(ar).getNextStartedActivity().getAction());
		assertTrue(ar.isFinishing());
	}

	@Test
	public void cameraPreviewStartsWithTheFlashOff() throws Exception {
		device(true, LAT, LON);
		openAgreed();
		CameraPreview preview = ar.findViewById(R.id.ar_camera_preview);
		Camera camera = field(preview, "mCameraDevice");
		Camera.Parameters parameters = camera.getParameters();
		shadowOf(parameters).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH);
		// The flash is set to torch first, so the check below shows that starting the preview
		// turns it off.
		parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
		camera.setParameters(parameters);
		Surface surface = new Surface(new SurfaceTexture(0));
		// The holder only needs a non-null Surface for the preview to start.
		preview.surfaceChanged(new ShadowSurfaceView.FakeSurfaceHolder() { // the display's part: the surface is there
			@Override
			public Surface getSurface() {
				return surface;
			}
		}, 0, 800, 480);
		settle();
		assertTrue(shadowOf(camera).isPreviewing());
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());
	}

	/** A GL11 that keeps the matrix state and texture names as a GL host does, and draws nothing. */
	static class TrackingGL {
		/**
		 * Column-major 4x4 matrices, as android.opengl.Matrix and GL use, one for projection and
		 * one for the model view.
		 */
		float[] projection = new float[16], model = new float[16];
		List<float[]> stack = new ArrayList<float[]>();
		int[] viewport = new int[4];
		int mode = GL10.GL_MODELVIEW, textures;
		final GL11 gl = (GL11) Proxy.newProxyInstance(GL11.class.getClassLoader(), new Class<?>[] { GL11.class }, (p, m, a) -> {
			float[] cur = mode == GL10.GL_PROJECTION ? projection : model;
			switch (m.getName()) {
			case "glMatrixMode": mode = (Integer) a[0]; break;
			case "glLoadIdentity": Matrix.setIdentityM(cur, 0); break;
			// Only the array form of glMultMatrixf is tracked. The product right-multiplies the
			// current matrix, as GL does.
			case "glMultMatrixf": if (a[0] instanceof float[]) { float[] r = new float[16]; Matrix.multiplyMM(r, 0, cur, 0, (float[]) a[0], (Integer) a[1]); System.arraycopy(r, 0, cur, 0, 16); } break;
			case "glTranslatef": Matrix.translateM(cur, 0, (Float) a[0], (Float) a[1], (Float) a[2]); break;
			case "glRotatef": Matrix.rotateM(cur, 0, (Float) a[0], (Float) a[1], (Float) a[2], (Float) a[3]); break;
			case "glScalef": Matrix.scaleM(cur, 0, (Float) a[0], (Float) a[1], (Float) a[2]); break;
			case "glFrustumf": { float[] f = new float[16], r = new float[16]; Matrix.frustumM(f, 0, (Float) a[0], (Float) a[1], (Float) a[2], (Float) a[3], (Float) a[4], (Float) a[5]); Matrix.multiplyMM(r, 0, cur, 0, f, 0); System.arraycopy(r, 0, cur, 0, 16); } break;
			case "glPushMatrix": stack.add(cur.clone()); break;
			case "glPopMatrix": System.arraycopy(stack.remove(stack.size() - 1), 0, cur, 0, 16); break;
			case "glViewport": viewport = new int[] { (Integer) a[0], (Integer) a[1], (Integer) a[2], (Integer) a[3] }; break;
			// Texture names count up from 1, so none is ever 0.
			case "glGenTextures": for (int i = 0; i < (Integer) a[0]; i++) ((int[]) a[1])[(Integer) a[2] + i] = ++textures; break;
			case "glGetIntegerv": if ((Integer) a[0] == GL11.GL_VIEWPORT) System.arraycopy(viewport, 0, (int[]) a[1], (Integer) a[2], 4); break;
			case "glGetFloatv": System.arraycopy((Integer) a[0] == GL11.GL_PROJECTION_MATRIX ? projection : model, 0, (float[]) a[1], (Integer) a[2], 16); break;
			default:
			}
			Class<?> t = m.getReturnType();
			// Any other call does nothing and returns false, 0, 0f or null as its return type
			// needs.
			return t == boolean.class ? Boolean.FALSE : t == int.class ? (Object) 0 : t == float.class ? (Object) 0f : null;
		});

		/** The window point (y down) where a floor point shows. */
		float[] screenOf(ARableBizcard.ARObj3DPoint p) {
			float[] out = new float[3];
			GLU.gluProject(p.x, p.y, p.z, model, 0, projection, 0, viewport, 0, out, 0);
			// GL window y grows upward, and touches grow downward, so y is flipped against the
			// viewport height.
			out[1] = viewport[3] - out[1];
			return out;
		}
	}
}
