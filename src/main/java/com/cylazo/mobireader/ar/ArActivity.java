/*
 * Shows saved business cards that have a stored location as augmented-reality labels over a live
 * camera preview, with a radar, a brief card view and a swipeable detail gallery. Card data is
 * loaded from the gallery database on a worker thread. The device location comes from a last known
 * fix, a one-shot location update or a point picked on the map screen. Once both are present, a
 * second worker keeps the cards within the chosen radius and hands them to the GL renderer and the
 * radar. Accelerometer and magnetometer readings are turned on the main thread into a compass
 * heading, tilt and layout rotation for the renderer, and the renderer reports centred or tapped
 * cards back through an observer. All cross-thread hand-offs go through mMainHandler messages, and
 * overlay dialogs stay up for at least 750 ms through a second handler.
 */
package com.cylazo.mobireader.ar;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.FloatMath;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.cylazo.imageviewer.ImageLoader;
import com.cylazo.imageviewer.ImageLoaderFactory;
import com.cylazo.mobireader.BuildInfo;
import com.cylazo.mobireader.GalleryDetailedView;
import com.cylazo.mobireader.MenuHelper;
import com.cylazo.mobireader.contacts.BizcardUtils;
import com.cylazo.mobireader.contacts.ContactStringHolder;
import com.cylazo.mobireader.engine.recogdata.Bizcard;
import com.cylazo.mobireader.engine.recogdata.BizcardField;
import com.cylazo.mobireader.engine.recogdata.OcrResult;
import com.cylazo.mobireader.engine.recogdata.Poi;
import com.cylazo.mobireader.gallerydatahandler.GalleryDataHandler;
import com.cylazo.mobireader.gallerydatahandler.GalleryDataOperation;
import com.cylazo.mobireader.location.GeoUtils;
import com.cylazo.mobireader.mapview.SearchableMapActivity;
import com.cylazo.mobireader.pro.R;
import com.cylazo.mobireader.util.MobiUtil;
import com.cylazo.mobireader.widget.FlingGallery;
import com.cylazo.mobireader.widget.IFlingEventListener;
import com.cylazo.mobireader.widget.RotateLayout;
import com.google.android.maps.GeoPoint;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ArActivity extends Activity implements View.OnClickListener,View.OnTouchListener{
	
	/**
	 * Radius bounds in meters; they are also the first and last entries of mRadiusTable, and
	 * changeRadiusSelector switches on them as case labels.
	 */
	public static final int MIN_RADIUS = 300;
	public static final int MAX_RADIUS = 2000;
	private static final String KM_MARK = "km";
	private static final String METER_MARK = "m";

	/**
	 * Delay in ms before the brief view hides after no card is in the screen centre.
	 */
	private static final int DELAY_BRIEFVIEW_CLOSE = 1000;

	/**
	 * Message codes for mMainHandler. Workers, sensors and the renderer observer post these so
	 * that all view and list changes happen on the main thread.
	 */
	private static final int HANDLE_DB_LOAD_START = 0;
	private static final int HANDLE_DB_LOAD_FINISH = 1;
	private static final int HANDLE_LOCATION_READY = 2;
	private static final int HANDLE_DB_FILTER_FINISH = 3;
	private static final int HANDLE_ITEM_SELECTED = 4;
	private static final int HANDLE_ITEM_IN_CENTER = 5;
	private static final int HANDLE_FIN_SENSOR_EVENT = 6;
	private static final int HANDLE_BRIEFVIEW_CLOSE = 7;
	private static final int HANDLE_CLOSE_DETAILVIEW = 8;

	/**
	 * Ids passed to showFakeDialog. Only DIALOG_AR_AGREEMENT goes through the platform
	 * showDialog/onCreateDialog path.
	 */
	private static final int DIALOG_LOADING = 0;
	private static final int DIALOG_OFF_GPS_SERVICE =1;
	private static final int DIALOG_CALLING_LIST = 2;
	private static final int DIALOG_MESSAGE_LIST = 3;
	private static final int DIALOG_AR_AGREEMENT = 4;

	/**
	 * Request codes matched in onActivityResult.
	 */
	private static final int REQUEST_LOCATION_MODIFY = 1;
	private static final int REQUEST_DB_CHANGED = 2;

	/**
	 * The agreement flag lives in the shared preference file "myPref", while the radius is kept in
	 * this activity's own preferences (mPreference).
	 */
	private static final String PREF = "myPref";
	private static final String PREF_KEY_AGREEMENT = "key_ar_agreement";
	private static final int agree = 0;
	private static final int not_agree = 1;
	
	private SensorManager mSensorManager;
	private LocationManager mLocationManager;
	/**
	 * Sensor work buffers: tmpR and mI receive getRotationMatrix output (3x3 each), mR holds the
	 * remapped matrix, and mOrientaiton receives azimuth, pitch and roll in radians. mAccelometer
	 * and mGeomagnetic are replaced with copies of each new sensor reading.
	 */
	float[] mR = new float[9];
	float[] tmpR = new float[9];
	float[] mI = new float[9];
	float[] mGeomagnetic = new float[3];
	float[] mOrientaiton = new float[3];
	float[] mAccelometer = new float[3];

	/**
	 * Accelerometer z value in m/s² above which the device counts as lying face up. Lying flat
	 * puts about 9.8 on z, so it passes.
	 */
	private static final float LAID_THRESHOLD_BY_GRAVITY = 7.5f;

	private Location mLastLocation;

	private CameraPreview mCameraPreview;
	private GLSurfaceView mGLSurfaceView;
	private ARRadar mARRadar;

	/**
	 * mBizcardList is every stored card, written by databaseLoad. mARableBizcardList is the
	 * filtered subset within mRadius, replaced as a whole by findNearBizcard.
	 */
	private List<OcrResult> mBizcardList;
	private List<ARableBizcard> mARableBizcardList = new ArrayList<ARableBizcard>();
	private GLObjectRenderer mArObjectRenderer;
	private FlingGallery mItemDetailView;
	/**
	 * The card currently in the centre or tapped, as reported by findObjectObserver or by a
	 * gallery fling. It is null when nothing is focused.
	 */
	ARableBizcard mSelectedItem = null;
	
	private SharedPreferences mPreference;
	private int mRadius;
	private boolean mIsLandscape = true;
	private FakeDialog fakeDialog;
	/**
	 * Delivers delayed dismiss or remove requests for the overlay dialog; see FakeDialogHandler.
	 */
	private Handler mFakeDialogHandler = new FakeDialogHandler();
	/**
	 * Time when the overlay dialog was last shown, used to enforce MIN_SHOWTIME_OF_FAKE_DIALOG.
	 */
	private long fakeDialogStartTime;
	/** 최소 이 시간이 지나지 않으면 dialgo를 dismiss 하지 않는다.*/
	private static final long MIN_SHOWTIME_OF_FAKE_DIALOG  = 750;
	private ArrayAdapter<String> mCallList; 
	private ArrayAdapter<String> mMessageList;
	private String mSelectCallingNumber;
	/**
	 * Static so that other screens can reach the selected card through getSelectedBizcard(). The
	 * call and message lists are also built from it.
	 */
	static Bizcard mSelectedBizcard =null;
	/**
	 * Radius chosen in the selector but not applied yet. It becomes mRadius only when the selector
	 * is closed with OK.
	 */
	private int mSelectedRadius = 0;
	
	ARItemDetailViewAdapter mDetailViewAdapter;
	private ImageLoader mImageLoader;
	private PowerManager.WakeLock mWakeLock;
	/** 사용자 동의 팝업 알림을 받았는지 여부를 저장하는 Prefrences */
	private SharedPreferences mSettings;
	
	/**
	 * One-shot location listener: the first fix unregisters it, stores the location and starts
	 * filtering.
	 */
	LocationListener mLocationListener = new LocationListener() {
		
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			
		}
		
		@Override
		public void onProviderEnabled(String provider) {
			
		}
		
		@Override
		public void onProviderDisabled(String provider) {
			
		}
		
		// The null check skips fixes that arrive after onPause has cleared mLocationManager.
		@Override
		public void onLocationChanged(Location location) {
			if(mLocationManager != null){
				mLocationManager.removeUpdates(mLocationListener);
				mLastLocation = location;
				mMainHandler.sendEmptyMessage(HANDLE_LOCATION_READY);
			}
		}
	};
	
	/**
	 * Stores the latest accelerometer and magnetic readings and schedules one processing pass on
	 * the main thread.
	 */
	private SensorEventListener sel = new SensorEventListener() {
	
		@Override
		public void onSensorChanged(SensorEvent event) {
			int senesorType = event.sensor.getType();
			switch(senesorType){
			case Sensor.TYPE_ACCELEROMETER:	
				mAccelometer = event.values.clone();
				break;
			case Sensor.TYPE_MAGNETIC_FIELD:
				mGeomagnetic = event.values.clone();
				break;
			default:
				break;
			}
			// Coalesces bursts of sensor events. At most one HANDLE_FIN_SENSOR_EVENT is queued,
			// and when it runs processingSensor reads whichever arrays are newest.
			if(!mMainHandler.hasMessages(HANDLE_FIN_SENSOR_EVENT))
				mMainHandler.sendEmptyMessage(HANDLE_FIN_SENSOR_EVENT);
			
		}
		
		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
			
		}
	};
	
	/**
	 * Runs on a thread started by HANDLE_DB_LOAD_START and reads every record from data operator
	 * 0, closing the handler before reporting HANDLE_DB_LOAD_FINISH.
	 */
	private Runnable databaseLoad = new Runnable() {
		@Override
		public void run() {
			GalleryDataHandler handler = new GalleryDataHandler(getApplicationContext());
			handler.open();
			// Each entry is later cast to Bizcard in findNearBizcard.
			GalleryDataOperation bizOp = handler.getDataOperator(0);			
			mBizcardList = bizOp.getAllDatas();
			handler.close();
			mMainHandler.sendEmptyMessage(HANDLE_DB_LOAD_FINISH);
		}
	};
	
	private Runnable findNearBizcard = new Runnable() {
		
		@Override
		public void run() {
			// This runs on a worker thread started by findNearBizcard(). It builds a new list, hands
			// it over on the main thread and ends by posting HANDLE_DB_FILTER_FINISH, which removes
			// the loading dialog.
			final List<ARableBizcard> foundList = new ArrayList<ARableBizcard>();
			// Cards whose POI lookup or coordinates throw IndexOutOfBounds or NullPointer
			// exceptions are skipped silently, so a card without a location simply does not
			// appear.
			for(OcrResult ocrResult : mBizcardList){
				Bizcard bizcard = (Bizcard) ocrResult;
				try{
					Poi poi = bizcard.getDefaultPoi();
					// GeoPoint takes microdegrees, so a latitude of 37.5 becomes 37500000.
					GeoPoint myLocation = new GeoPoint((int) (mLastLocation.getLatitude()*1E6), (int) (mLastLocation.getLongitude()*1E6));
					GeoPoint objLocation = new GeoPoint(poi.getLatitudeE6(),poi.getLongitudeE6());
					double distance = GeoUtils.distanceKm(myLocation, objLocation);
					// distanceKm is converted to meters so that it can be compared with mRadius,
					// which is in meters. For example, 0.42 km becomes 420 m, which is kept for
					// radii of 500 m and above.
					distance *=1000.0;
					double bearing = GeoUtils.bearing(myLocation, objLocation);
					if(distance<=mRadius){
						ARableBizcard item = new ARableBizcard(bizcard);
						item.setDistance(distance);
						item.setBearing(bearing);
						foundList.add(item);
					}
				}catch(IndexOutOfBoundsException e){
					
				}catch (NullPointerException e) {
				}
			}
			
			// The sorted list is later indexed by position from the renderer, the detail gallery
			// and fling events, so they all share this order.
			try{
				Collections.sort(foundList, comparator);
			}catch(ArrayIndexOutOfBoundsException e){
				
			}
			
			// The list swap and the renderer and radar updates are posted to the main thread, so
			// the UI never sees a list that is still being built. The renderer, the radar and
			// mARableBizcardList all receive the same list instance.
			mMainHandler.post(new Runnable() {
				@Override
				public void run() {
					mARableBizcardList = foundList;
					mArObjectRenderer.setRadius(mRadius);
					mARRadar.setRadius(mRadius);
					mArObjectRenderer.setData(foundList);
					mARRadar.setARableBizcardList(foundList);
					mMainHandler.sendEmptyMessage(HANDLE_DB_FILTER_FINISH);
				}
			});
		}
	};
	
	/**
	 * Orders cards by getDistanceKM with the larger distance first. Comparing 1.2 with 0.3 returns
	 * -1, so a card 1.2 km away sorts before one 0.3 km away.
	 */
	Comparator<ARableBizcard> comparator = new Comparator<ARableBizcard>() {

		@Override
		public int compare(ARableBizcard object1, ARableBizcard object2) {
			double obj1distance =  object1.getDistanceKM();
			double obj2distance =  object2.getDistanceKM();
			return (obj1distance < obj2distance) ?   1  : (obj1distance > obj2distance) ? -1 : 0 ;
		}
	};
	
	/**
	 * Main-thread dispatcher for loading, filtering, selection, brief-view and sensor steps. Runs
	 * in order: DB_LOAD_START, then DB_LOAD_FINISH or LOCATION_READY, then DB_FILTER_FINISH.
	 */
	Handler mMainHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			// Any open detail gallery is closed before reloading, since its positions refer to the
			// list that is about to be replaced.
			case HANDLE_DB_LOAD_START:
				closeDetailedView();
				Thread t = new Thread(databaseLoad);
				t.start();
				break;
			// Both the end of loading and a new location lead here. findNearBizcard only filters
			// when cards and a location are both present; otherwise it takes the loading dialog
			// down again.
			case HANDLE_DB_LOAD_FINISH:
			case HANDLE_LOCATION_READY:
				showFakeDialog(DIALOG_LOADING);
				findNearBizcard();
				break;
			case HANDLE_DB_FILTER_FINISH:
				removeFakeDialog(DIALOG_LOADING);
				break;
			// A tapped card opens the circular detail gallery at that card's position in the
			// renderer's list. With no card under the tap, the renderer's observer is enabled
			// again instead.
			case HANDLE_ITEM_SELECTED:
				if(mSelectedItem != null){
					findViewById(R.id.ar_focus_center).setPressed(false);
					
					View briefView = findViewById(R.id.ar_briefview_container);
					if(briefView != null && briefView.getVisibility() != View.GONE){
						mMainHandler.removeMessages(HANDLE_BRIEFVIEW_CLOSE);
						mMainHandler.sendEmptyMessage(HANDLE_BRIEFVIEW_CLOSE);	
					}
					
					// The search matches on the data-store id. When ids repeat, the last match
					// sets startPosition, and when nothing matches the gallery starts at 0.
					List<ARableBizcard> tempList = mArObjectRenderer.getData();
					int startPosition = 0;
					for(int index = 0 ; index < tempList.size() ; index++){
						if(tempList.get(index).getBizcard().getIdForDataStore() == mSelectedItem.getBizcard().getIdForDataStore())
							startPosition = index;
					}
					mDetailViewAdapter.setItemList(tempList);
					mItemDetailView.setAdapter(mDetailViewAdapter,startPosition);
					mItemDetailView.setVisibility(View.VISIBLE);
					mItemDetailView.setFlingEventListener(mFlingEventListener);
					// The left and right controls only appear when there is more than one card to
					// page through.
					if(mARableBizcardList.size() > 1)
					findViewById(R.id.ar_detailedview_control_container).setVisibility(View.VISIBLE);
				}else{
					mArObjectRenderer.enableFindObjectObserver(true);
				}
				break;

			// Reported when the card in the screen centre changes or leaves. Any pending
			// brief-view close is cancelled first.
			case HANDLE_ITEM_IN_CENTER:
				mMainHandler.removeMessages(HANDLE_BRIEFVIEW_CLOSE);
				if(mSelectedItem != null){			
					findViewById(R.id.ar_focus_center).setPressed(true);
					// The slide-in animation only starts when the view was hidden, so repeated
					// reports for a visible brief view just refresh its contents.
					if(findViewById(R.id.ar_briefview_container).getVisibility() != View.VISIBLE){
						findViewById(R.id.ar_briefview_container).setAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.push_up_in));
						findViewById(R.id.ar_briefview_container).setVisibility(View.VISIBLE);
					}
					fillBriefView();
				}else{
					findViewById(R.id.ar_focus_center).setPressed(false);
					// The brief view closes 1000 ms later. Another item entering the centre within
					// that time cancels the close through the removeMessages at the top of this case.
					mMainHandler.sendEmptyMessageDelayed(HANDLE_BRIEFVIEW_CLOSE, DELAY_BRIEFVIEW_CLOSE);
			
				}
				mArObjectRenderer.enableFindObjectObserver(true);
				break;
			// Re-enables the renderer's observer once the detail view has closed.
			case HANDLE_CLOSE_DETAILVIEW:
				mArObjectRenderer.enableFindObjectObserver(true);
				break;
			case HANDLE_FIN_SENSOR_EVENT:
				processingSensor();
				break;
			case HANDLE_BRIEFVIEW_CLOSE:
				findViewById(R.id.ar_briefview_container).setAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.push_down_out));
				findViewById(R.id.ar_briefview_container).setVisibility(View.GONE);	
				break;
			default:
				break;
			}
			
		}
	};
	
	
	
	/**
	 * Paging buttons for the detail gallery act on ACTION_DOWN, and returning false leaves the
	 * event to the button itself.
	 */
	private View.OnTouchListener detailControlTouchListener = new View.OnTouchListener() {
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if(event.getAction() == MotionEvent.ACTION_DOWN ){
				if(v.getId() == R.id.ar_bt_detailed_left){
					if( mItemDetailView != null) mItemDetailView.movePrevious();
				}else if(v.getId() == R.id.ar_bt_detailed_right){
					if( mItemDetailView != null) mItemDetailView.moveNext();
				}
			}
			return false;
		}
	};
	
	/**
	 * Maps the checked radio button to a radius from mRadiusTable and updates the radius button
	 * label. checkedId -1 means the group was cleared, and it is ignored.
	 */
	RadioGroup.OnCheckedChangeListener check = new RadioGroup.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			if(-1 == checkedId)return;
			switch(checkedId){
			case R.id.ar_bt_radius1:
				mSelectedRadius = mRadiusTable[0];
				break;
			case R.id.ar_bt_radius2:
				mSelectedRadius = mRadiusTable[1];
				break;
			case R.id.ar_bt_radius3:
				mSelectedRadius = mRadiusTable[2];
				break;
			case R.id.ar_bt_radius4:
				mSelectedRadius = mRadiusTable[3];
				break;
			case R.id.ar_bt_radius5:
				mSelectedRadius = mRadiusTable[4];
				break;
			default:
				break;
			}
			
			// Integer division picks the unit: 700/1000 is 0, giving "700m", while 2000/1000 is 2,
			// giving "2km" and 1000 gives "1km".
			String s = ((mSelectedRadius/1000)< 1)? new StringBuilder().append(mSelectedRadius).append(METER_MARK).toString() : new StringBuilder().append(mSelectedRadius/1000).append(KM_MARK).toString();
			TextView tv = (TextView)findViewById(R.id.ar_bt_change_radius);
			tv.setText(s);
		}
	};
	/** 300,500,700,1000,2000*/
	int[] mRadiusTable = {MIN_RADIUS,500,700,1000,MAX_RADIUS};
	/**
	 * Used as the count of mRadiusTable, so index RADIUS_TABLE_SIZE-1 is the 2000 m default.
	 */
	int RADIUS_TABLE_SIZE = 5;
	private static final String PREF_KEY_RADIUS = "_key_radius";

	/**
	 * Views that stay usable while the detail gallery covers the screen. onTouch passes touches
	 * that land on them through instead of giving them to the gallery.
	 */
	private int[] mEnableViewIdDuringDetailed = {R.id.ar_bt_change_spot , R.id.ar_bt_change_radius , R.id.ar_radar_bground_view};
	/**
	 * Previous single-finger position, used to turn ACTION_MOVE into deltas for the renderer.
	 */
	private float mLastTouchX;
	private float mLastTouchY;
	/**
	 * Set when a second finger goes down, so that the one-finger move and tap logic is suppressed
	 * until the next ACTION_DOWN.
	 */
	private boolean mTwoTouchPoint = false;
	
	/**
	 * Builds the views, the GL surface and the renderer. The location request waits for the
	 * location agreement, which is asked for here when it has not been given.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// Dim-screen wake lock, acquired in onResume and released in onPause, so each resume is
		// paired with one release.
		mWakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, this.toString());
		
		mPreference = getPreferences(Context.MODE_PRIVATE);
		mSettings = getSharedPreferences(PREF, 0);
		
		// Builds for the TSTORE market never ask and are treated as agreed by getLocation. Other
		// builds show the agreement dialog until the user has allowed it.
		if(!BuildInfo.isMarket(BuildInfo.MARKET_TSTORE)){
			if(mSettings.getInt(PREF_KEY_AGREEMENT, not_agree) == not_agree){
				showDialog(DIALOG_AR_AGREEMENT);
			}
		}
		
		initializeLayout();
		
		// Requests an RGBA 8888 config with a 16-bit depth buffer and a translucent surface, and
		// places it as a media overlay so that the labels draw above the camera preview surface.
		mGLSurfaceView.setEGLConfigChooser(8, 8, 8, 8, 16, 0);
		mGLSurfaceView.getHolder().setFormat(PixelFormat.TRANSLUCENT);
        mGLSurfaceView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_NORMAL);
        // The renderer is created and given its observer before setRenderer, since setRenderer
        // starts GL rendering.
        mGLSurfaceView.setZOrderMediaOverlay(true);
        
        mArObjectRenderer = new GLObjectRenderer(this);
        mArObjectRenderer.setFindObjectObserver(findObjectObserver);
        mGLSurfaceView.setRenderer(mArObjectRenderer);
 
        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);

        mDetailViewAdapter = new ARItemDetailViewAdapter(getApplicationContext());
        mDetailViewAdapter.setOnClickListener(this);
        
        mImageLoader = ImageLoaderFactory.getImageLoadMethod(ImageLoaderFactory.MethodType.LOCAL_THUMBNAIL, this);
	}
	
	/**
	 * Only the agreement dialog is created here; other ids return null. It cannot be cancelled, so
	 * the user has to choose.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		
		switch(id) {
		case DIALOG_AR_AGREEMENT:
			dialog = new AlertDialog.Builder(this)
			.setIcon(R.drawable.alert_dialog_icon)
			.setTitle(R.string.agreement_dialog_title_massage)
			.setMessage(R.string.agreement_dialog_message)
			.setPositiveButton(R.string.c_bt_allow, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {					
					// Allowing stores the agreement and starts location lookup right away, because
					// getLocation returned without doing anything earlier.
					Editor editor = mSettings.edit();
					editor.putInt(PREF_KEY_AGREEMENT, agree);
					editor.commit();
					dialog.dismiss();
					getLocation();
				}
			})
			.setNegativeButton(R.string.c_bt_dont_allow, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {					
					Editor editor = mSettings.edit();
					editor.putInt(PREF_KEY_AGREEMENT, not_agree);
					editor.commit();
					dialog.dismiss();
				}
			})
			.setCancelable(false)
			.create();
			break;
		}
		return dialog;
	}
	
	
	/**
	 * Starts the wake lock, the sensors, the GL surface and the camera, and restarts database
	 * loading. Location lookup starts only when no location is known yet.
	 */
	@Override
	protected void onResume() {
		super.onResume();		
		mWakeLock.acquire();
		
		// 0 means nothing was saved yet, and the default becomes the largest radius, 2000 m.
		mRadius = mPreference.getInt(PREF_KEY_RADIUS, 0);
		if(mRadius==0){
			mRadius = mRadiusTable[RADIUS_TABLE_SIZE-1];
		}
		
		changeRadiusSelector(mIsLandscape);
		mGLSurfaceView.onResume();
		
		Sensor magneticFieldSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
		Sensor accelerometerSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		// Both sensors feed the same listener at UI rate; processingSensor needs both readings to
		// compute a rotation matrix.
		mSensorManager.registerListener(sel, magneticFieldSensor, SensorManager.SENSOR_DELAY_UI);
		mSensorManager.registerListener(sel, accelerometerSensor, SensorManager.SENSOR_DELAY_UI);
		
		// Reloads cards on every resume, so cards changed on other screens are picked up.
		mMainHandler.sendEmptyMessage(HANDLE_DB_LOAD_START);

		// Keeps an existing location, including one picked on the map screen, across pause and
		// resume.
		if(mLastLocation == null){
			getLocation();
		}
		if(mCameraPreview!= null)
		mCameraPreview.startPreview(false);
	}
	
	/**
	 * Releases what onResume took and saves the radius so the next resume starts with it.
	 */
	@Override
	protected void onPause() {
		super.onPause();	
		// The wake lock is released before the radius is saved and the camera and GL surface are
		// stopped.
		mWakeLock.release();
		
		Editor editor = mPreference.edit();
		editor.putInt(PREF_KEY_RADIUS,mRadius);
		editor.commit();
		
		if(mCameraPreview != null){
			mCameraPreview.stopPreview();
			mCameraPreview.closeCamera();
		}
		mGLSurfaceView.onPause();
        // GLSurfaceView.onPause may release the EGL context and its textures, so each card's label
        // texture id is reset to 0.
        for(ARableBizcard bizcard : mARableBizcardList){
        	bizcard.setTexLabelId(0);
        }
        // Clearing mLocationManager also makes the location listener ignore late fixes.
        if(mLocationManager != null){
    		mLocationManager.removeUpdates(mLocationListener);
    		mLocationManager = null;
        }
		mSensorManager.unregisterListener(sel);
	}
	
	
	/**
	 * Inflates the layout and wires the views; the rotatable parts start in the landscape
	 * variants.
	 */
	private void initializeLayout() {
		setContentView(R.layout.ar_activity);
		mCameraPreview = (CameraPreview) findViewById(R.id.ar_camera_preview);
		mGLSurfaceView = (GLSurfaceView) findViewById(R.id.ar_gl_surface);

		mARRadar = new ARRadar((ImageView)findViewById(R.id.ar_radar_bground_view),(ImageView) findViewById(R.id.ar_radar_image_view));
		mItemDetailView = (FlingGallery)findViewById(R.id.ar_item_detail_view);
		mItemDetailView.setIsGalleryCircular(true);
		mItemDetailView.setOnTouchListener(this);
		
		// Must run after the views are found, since it inflates into containers of ar_activity.
		refreshViewInRotateLayout(true);
		
		mGLSurfaceView.setOnTouchListener(this);
		
		findViewById(R.id.ar_bt_change_spot).setOnClickListener(this);
		findViewById(R.id.ar_bt_change_radius).setOnClickListener(this);
	}
	
	/**
	 * BizcardField 정보들로 만들어진 Calling 리스트를 ArrayAdapter로 가져온다.
	 * @return ArrayAdapter
	 */
	private ArrayAdapter<String> getCallListStringByBizcard(){
		// Returns null with no selected card. Otherwise one row per phone field except faxes, as
		// "label number".
		if(mSelectedBizcard == null) return null;
		ArrayAdapter<String> caliingList = new ArrayAdapter<String>(this, android.R.layout.select_dialog_item);
		List<BizcardField> fields = BizcardUtils.getPhoneListWithuoutFax(mSelectedBizcard);

		String fieldName;
		for(BizcardField field : fields){
			fieldName = ContactStringHolder.getFieldString(this, field.getFieldType());
			// String.valueOf turns a null label into the text "null" rather than failing.
			caliingList.add(new StringBuilder(String.valueOf(fieldName)).append(" ").append(field.getFieldText()).toString());
		}
		
		return caliingList;
	}

	/**
	 * BizcardField 정보들로 만들어진 Message 리스트를 ArrayAdapter로 가져온다.
	 * @return ArrayAdapter
	 */
	private ArrayAdapter<String> getMessageListStringByBizcard(){
		if(mSelectedBizcard == null)return null;
		// The message list starts as the phone rows, in phone order, and email rows are appended
		// after them. The click handler in showFakeDialog relies on this order.
		ArrayAdapter<String> messageList = getCallListStringByBizcard();
	
		if(messageList == null) {
			messageList = new ArrayAdapter<String>(this, android.R.layout.select_dialog_item);
		}

		// Each email row is labelled with the contact_item_email string, which the click handler
		// compares against the first word of the row.
		List<BizcardField> fields = mSelectedBizcard.getFieldsBySection(Bizcard.ESectionEmailInfo);

		String fieldName;
		for(BizcardField field : fields){
			fieldName = getString(R.string.contact_item_email);
			messageList.add(new StringBuilder(fieldName).append(" ").append(field.getFieldText()).toString());
		}                       
		messageList.notifyDataSetChanged();                           
                                                                      
		return messageList;                                           
	}
	/**
	 * Single click handler for the toolbar, the brief view, the detail gallery pages and the
	 * radius OK button, dispatched by view id.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ar_bt_change_radius : //show radius secltor when clickj the change radius button 
			setVisiblityRadiusSelector(true);
			break;
		case R.id.ar_bt_change_spot : //Go to the mapview
			Intent mapIntent = new Intent(); 
			// Referencing SearchableMapActivity throws NoClassDefFoundError when the Google Maps
			// library is missing on the device, and the user gets a toast instead.
			try{
			mapIntent.setClassName(getPackageName(), SearchableMapActivity.class.getName());
			}catch(NoClassDefFoundError e){
				MobiUtil.simpleToast(this, R.string.c_err_need_google_api);
				break;
			}
			// Without a known location, the map opens without a starting point. The chosen point
			// comes back through onActivityResult.
			if(mLastLocation != null){
				String title = getString(R.string.map_current_location);
				mapIntent.putExtra("_extra_location_title", title);
				mapIntent.putExtra("_extra_latitude", mLastLocation.getLatitude());
				mapIntent.putExtra("_extra_longitude", mLastLocation.getLongitude());
			}
			mapIntent.putExtra("_extra_save_notification", R.string.ar_menual_location_change_msg);
			// The chosen position returns through REQUEST_LOCATION_MODIFY.
			startActivityForResult(mapIntent, REQUEST_LOCATION_MODIFY);
			break;
		case R.id.ar_brief_bt_call:
		case R.id.ar_float_detail_v_call_btn:
			showFakeDialog(DIALOG_CALLING_LIST);
			break;
		case R.id.ar_brief_bt_msg:
		case R.id.ar_float_detail_v_msg_btn:
			showFakeDialog(DIALOG_MESSAGE_LIST);
			break;
		case R.id.ar_brief_main:
		case R.id.ar_float_detail_contents:
			startDetailedView();
			break;
		case R.id.ar_float_detail_v_close_btn:
			closeDetailedView();
			break;
		case R.id.ar_bt_radius_ok:
			setVisiblityRadiusSelector(false);
			break;
		default:
			break;
		}
	}
	
	/**
	 * call, message, location 변경화면 등장시키기 위한 함수
	 * @param id
	 */
	private synchronized void showFakeDialog(int id){
		// Only one overlay dialog shows at a time, and a request made while one is showing is
		// dropped.
		if(fakeDialog != null && fakeDialog.isShowing()){
			return;
		}
		// Cancels a pending delayed dismiss or remove for this id, so it cannot close the dialog
		// that is being shown now.
		mFakeDialogHandler.removeMessages(id);
		fakeDialogStartTime = System.currentTimeMillis();
		
		if(fakeDialog == null)
			fakeDialog = new FakeDialog(this, findViewById(R.id.ar_fake_dialog));
		else
			fakeDialog.reset();
		// The id lets dismissFakeDialog and removeFakeDialog act only on the dialog they were
		// asked to close.
		fakeDialog.setId(id);
		switch (id) {
		// The progress text is filled with the current radius in meters, for example 500.
		case DIALOG_LOADING:
			String messageFormat = getString(R.string.loc_finding_near_address_formatted);
			fakeDialog.setIsProgress(true);
			fakeDialog.setProgressMessage(String.format(messageFormat, mRadius));
			fakeDialog.setCancelable(false);
			fakeDialog.show();
			break;
		// OK opens the system location settings and finishes this activity. Cancel only closes the
		// dialog.
		case DIALOG_OFF_GPS_SERVICE:
			fakeDialog.setMessage(R.string.loc_dlg_gps_off_msg);
			fakeDialog.setPositiveButton(R.string.c_bt_ok, new View.OnClickListener() {							
				@Override
				public void onClick(View v) {
					// The activity is finished right after launching settings, so it starts fresh
					// when the user comes back.
					startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
					finish();
				}
			});
			fakeDialog.setNegativeButton(R.string.c_bt_cancel, null);
			fakeDialog.show();
			break;
		case DIALOG_CALLING_LIST:
			mCallList = getCallListStringByBizcard();
			// The rows are "label number"; the number is read from the field of the row, as it may
			// hold spaces itself.
			final List<BizcardField> callFields = BizcardUtils.getPhoneListWithuoutFax(mSelectedBizcard);
			fakeDialog.setTitle(R.string.gallery_detailed_select_title);
			fakeDialog.setAdapter(mCallList, new OnItemClickListener() {
				
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					mSelectCallingNumber = (String) parent.getItemAtPosition(position);
					MenuHelper.callTo(ArActivity.this, callFields.get(position).getFieldText());
					dismissFakeDialog(DIALOG_CALLING_LIST);
					
				}
			});
			fakeDialog.show();
			break;
		case DIALOG_MESSAGE_LIST:
			// Row positions are phone rows first, then email rows. The phone field list below
			// lines up with the first positions.
			mMessageList = getMessageListStringByBizcard();
			final List<BizcardField> messageFields = BizcardUtils.getPhoneListWithuoutFax(mSelectedBizcard);
			fakeDialog.setTitle(R.string.gallery_detailed_select_title);
			fakeDialog.setAdapter(mMessageList, new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					mSelectCallingNumber = (String) parent.getItemAtPosition(position);
					final String[] tokenList = mSelectCallingNumber.split(" ");
					// Rows labelled as email send mail to the last word of the row. Any other row
					// is treated as a phone row and sends MMS to the field at that position.
					if(tokenList[0].equals(getString(R.string.contact_item_email))){
						MenuHelper.sendEmailTo(ArActivity.this, tokenList[tokenList.length-1]);
					}else{
						MenuHelper.sendMMSTo(ArActivity.this, messageFields.get(position).getFieldText(),null);						
					}
					dismissFakeDialog(DIALOG_MESSAGE_LIST);
				}
			});
			fakeDialog.show();
			break;
		default:
			break;
		}
	}
	
	/**
	 * call, message, location 변경화면 사라지게 하기 위한 함수
	 * @param id
	 */
	private synchronized void dismissFakeDialog(int id){
		// 혹시 fakeDialog가 아직 생성되지 않았다면.
		try {
			// Acts only when the shown dialog has this id. If it was shown 200 ms ago, a dismiss
			// is re-queued for 550 ms later, and the dialog closes once 750 ms have passed.
			if(fakeDialog.getId() == id){
				long diffTime = System.currentTimeMillis() - fakeDialogStartTime;
				
				// The delayed message comes back through FakeDialogHandler, which calls this
				// method again, so the id and elapsed time are checked again at that point.
				if(diffTime < MIN_SHOWTIME_OF_FAKE_DIALOG){
					Message msg = new Message();
					msg.what = id;
					msg.arg1 = FakeDialogHandler.MESSAGE_TYPE_DISMISS;
					mFakeDialogHandler.sendMessageDelayed(msg, (MIN_SHOWTIME_OF_FAKE_DIALOG - diffTime));
				}else{
					fakeDialog.dismiss();
				}
			}
		} catch (NullPointerException e) {
		}
	}
	
	private synchronized void removeFakeDialog(int id){
		// 혹시 fakeDialog가 아직 생성되지 않았다면.
		try {
			// Same timing as dismissFakeDialog but ends with reset() instead of dismiss(). This is
			// the path the loading dialog uses when filtering finishes.
			if(fakeDialog.getId() == id){
				long diffTime = System.currentTimeMillis() - fakeDialogStartTime;
				
				if(diffTime < MIN_SHOWTIME_OF_FAKE_DIALOG){
					Message msg = new Message();
					msg.what = id;
					msg.arg1 = FakeDialogHandler.MESSAGE_TYPE_REMOVE;
					mFakeDialogHandler.sendMessageDelayed(msg, (MIN_SHOWTIME_OF_FAKE_DIALOG - diffTime));
				}else{
					// Clears the dialog's content in place rather than dismissing it.
					fakeDialog.reset();
				}
			}
		} catch (NullPointerException e) {
		}
	}
	
	@Override
	public void onBackPressed() {
		// Back closes an open overlay dialog first and leaves the activity only when none is
		// showing.
		if(fakeDialog != null && fakeDialog.isShowing()){
			dismissFakeDialog(fakeDialog.getId());
		}else{
			super.onBackPressed();
		}
	}
	/**
	 * 선택된 명함의 상세 화면을 띄운다.
	 */
	private void startDetailedView(){
		// The card is not put in the intent; it stays available through the static
		// getSelectedBizcard().
		Intent intent = new Intent();
		intent.setClassName(getPackageName(), GalleryDetailedView.class.getName());
		intent.putExtra("mode", GalleryDetailedView.MODE_BIZCARD);
		intent.putExtra("poi_enable", true);
		
		startActivity(intent);
	}
	
	private void closeDetailedView(){
		mItemDetailView.setVisibility(View.GONE);
		findViewById(R.id.ar_detailedview_control_container).setVisibility(View.GONE);
		if(mSelectedItem !=null) mSelectedItem.setSelected(false);
		// -1 clears the renderer's focus so that no label stays highlighted.
		mArObjectRenderer.setFocusedPositon(-1);
		mArObjectRenderer.enableFindObjectObserver(true);
	}
	
	/**
	 * fling gallery를 위해 user가 선택한 bizcard를 가져오기 위한 용도 
	 * @return Bizcard
	 */
	public static Bizcard getSelectedBizcard(){
		// Returns the card last focused here; it stays set after this activity finishes because
		// the field is static.
		return mSelectedBizcard;
	}
	
	/**
	 * radius selector를 부드럽게 사라지게 하기 위해 사용 
	 * @param visiblity
	 */
	private void setVisiblityRadiusSelector(boolean visiblity) {
		View radiusContainer = findViewById(R.id.ar_radius_container);
		if(radiusContainer != null){
			if(visiblity == true){
				radiusContainer.setAnimation(AnimationUtils.loadAnimation(this, R.anim.push_down_in));
				radiusContainer.setVisibility(View.VISIBLE);
			}else{
				radiusContainer.setAnimation(AnimationUtils.loadAnimation(this, R.anim.push_up_out));
				radiusContainer.setVisibility(View.GONE);
				// Closing the selector applies the new radius and re-filters the current cards,
				// for example from 2000 to 500. Closing it unchanged does nothing more.
				if(mRadius != mSelectedRadius){
					mRadius = mSelectedRadius;
					mMainHandler.sendEmptyMessage(HANDLE_LOCATION_READY);
					closeDetailedView();					
				}	
			}
		}
	}

	/**
	 * Does nothing until the location agreement is stored, except on TSTORE builds.
	 */
	public void getLocation() {
		// The first provider with a last known location gives an immediate result. A live update
		// is still requested afterwards and replaces it.
		if(BuildInfo.isMarket(BuildInfo.MARKET_TSTORE) || mSettings.getInt(PREF_KEY_AGREEMENT, not_agree) != not_agree){
			if(mLocationManager == null){
				mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			}

			Criteria criteria = new Criteria();
			// Only enabled providers are considered. With none, the user is shown the dialog that
			// offers location settings.
			String bestProvider = mLocationManager.getBestProvider(criteria,true);
			List<String> locationProviders = mLocationManager.getAllProviders();
			// The loop stops at the first provider with a cached fix, in getAllProviders order.
			for(String provider : locationProviders){
				Location loc = mLocationManager.getLastKnownLocation(provider);
				if(loc!=null){
					mLastLocation = loc; 
					mMainHandler.sendEmptyMessage(HANDLE_LOCATION_READY);
					break; 
				}
			}
			
			try{
				if(bestProvider !=null ){
					// Updates are asked for at most every 300 ms and 50 m, but the listener
					// unregisters after the first one.
					mLocationManager.requestLocationUpdates(bestProvider, 300L, 50f, mLocationListener);	
				}else{
					showFakeDialog(DIALOG_OFF_GPS_SERVICE);
				}
			}catch(IllegalArgumentException e){
				e.printStackTrace();
			}
		}
	}
	/**
	 * 중력값으로 기기가 눕혀져 있는지 여부를 체크하기 위한 함수
	 */
	private boolean isLaid(){
		// True when gravity is mostly along the screen normal. With z at 9.8 the device is flat
		// and counts as laid, while at 5.0 it is tilted up.
		return (mAccelometer[2]>LAID_THRESHOLD_BY_GRAVITY) ? true : false;
	}
	
	private void processingSensor(){
		boolean isLaid = isLaid();
		// Accelerometer axes in m/s² are scaled by 1/10 to give a view angle of about -1 to 1.
		// Upright portrait, y near 9.8, gives -0.98 for the first value.
		mArObjectRenderer.setViewAngle(-mAccelometer[1]/10, mAccelometer[0]/10);
		mArObjectRenderer.setPitch(-mAccelometer[2]);
		mArObjectRenderer.setLaid(isLaid);
		
		// The centre focus mark and the brief view are hidden while the device lies flat.
		findViewById(R.id.ar_focus_center).setVisibility(isLaid? View.GONE : View.VISIBLE);
		if(isLaid){
			View briefView = findViewById(R.id.ar_briefview_container);
			if(briefView != null && briefView.getVisibility() != View.GONE){
				mMainHandler.removeMessages(HANDLE_BRIEFVIEW_CLOSE);
				mMainHandler.sendEmptyMessage(HANDLE_BRIEFVIEW_CLOSE);	
			}
		}
		
		RotateLayout funcLayout = (RotateLayout)findViewById(R.id.ar_func_layout);
		int currentRotation = funcLayout.getRotation_2();
		
		// More than 9 m/s² on y means the device is held upright in portrait. The layout rotates
		// to 0 and the renderer is told 90, and no change is made if the layout is already at 0 or
		// 180.
		if(mAccelometer[1] > 9 || mAccelometer[1] < -9){
			if(currentRotation == Surface.ROTATION_0 || currentRotation == Surface.ROTATION_180 ){

			}else{
				funcLayout.setRotation(Surface.ROTATION_0);
				mArObjectRenderer.setScreenOrientation(Surface.ROTATION_90);
				refreshViewInRotateLayout(false);
			}
		}else if(mAccelometer[0] > 9 || mAccelometer[0] < -9){
			if(Surface.ROTATION_90 != currentRotation && mAccelometer[0] > 9 ){
				funcLayout.setRotation(Surface.ROTATION_90);
				refreshViewInRotateLayout(true);
				mArObjectRenderer.setScreenOrientation(Surface.ROTATION_0);
		
			}else if(Surface.ROTATION_270 != currentRotation && mAccelometer[0] < -9 ){
				funcLayout.setRotation(Surface.ROTATION_270);		
				refreshViewInRotateLayout(true);
				mArObjectRenderer.setScreenOrientation(Surface.ROTATION_180);			
		
			}
		}
		
		// Builds the rotation matrix from the newest gravity and magnetic readings; the same
		// matrix serves both the flat and the upright case.
		SensorManager.getRotationMatrix(tmpR, mI, mAccelometer, mGeomagnetic);
		// When flat, the axis pair follows the current layout rotation: 0 or 180 uses X and minus
		// Y, 270 uses Y and X, and 90 keeps the defaults, minus Y and X.
		if(isLaid){
			int AXIS_X = SensorManager.AXIS_MINUS_Y;
			int AXIS_Y = SensorManager.AXIS_X;
			switch(currentRotation){
			case Surface.ROTATION_0 : 
			case Surface.ROTATION_180 : 
				AXIS_X = SensorManager.AXIS_X;
				AXIS_Y = SensorManager.AXIS_MINUS_Y;
				break;
			case Surface.ROTATION_270 : 
				AXIS_X = SensorManager.AXIS_Y;
				AXIS_Y = SensorManager.AXIS_X;
				break;
			default:
				break;
			}
			
			SensorManager.remapCoordinateSystem(tmpR, AXIS_X, AXIS_Y, mR);
			SensorManager.getOrientation(mR, mOrientaiton);
		}else{
			/** anchor to pitch */
			SensorManager.remapCoordinateSystem(tmpR, SensorManager.AXIS_X, SensorManager.AXIS_MINUS_Z, mR);
			SensorManager.getOrientation(mR, mOrientaiton);
		}

		// getOrientation gives the azimuth in radians from -π to π. Negative degrees are shifted
		// into 0 to 360, so -30 becomes 330.
		double angle = Math.toDegrees(mOrientaiton[0]); 

		if(angle >360.0 ){
			angle -= 360.0 ;
		}else if(angle < 0 ){
			angle += 360.0;
		}
		
		mArObjectRenderer.setCompas(angle);
		mARRadar.DrawPoint(angle);
	}
	
	/**
	 * Landscape용과 Portrate용을 위해 Rotate Layout에 레이아웃을 inflate 하기 위한 함수 
	 * @param isLandscape
	 */
	private void refreshViewInRotateLayout(boolean isLandscape){
		// Re-inflates the radius selector, the brief view and the detail controls for the given
		// orientation and remembers it, so that onResume inflates the same variant.
		changeRadiusSelector(isLandscape);
		changeBriefView(isLandscape);
		changeDetailViewControl(isLandscape);
		mIsLandscape = isLandscape;
	}
	
	private void changeDetailViewControl(boolean isLandscape) {		
		ViewGroup detailViewControlContainer = (ViewGroup)findViewById(R.id.ar_detailedview_control_container);		
		LayoutInflater layoutInflater = getLayoutInflater();
		// Removing the old children first keeps only one control set. Listeners are attached again
		// because the buttons are new views.
		detailViewControlContainer.removeAllViews();
		if(isLandscape){
			layoutInflater.inflate(R.layout.ar_floating_detail_view_control_land, detailViewControlContainer);
		}else{
			layoutInflater.inflate(R.layout.ar_floating_detail_view_control_port, detailViewControlContainer);
		}
		
		detailViewControlContainer.findViewById(R.id.ar_bt_detailed_left).setOnTouchListener(detailControlTouchListener);
		detailViewControlContainer.findViewById(R.id.ar_bt_detailed_right).setOnTouchListener(detailControlTouchListener);
	}
	
	/**
	 * Radius Selector 레이아웃을 inflate 하기 위한 함수 
	 * @param isLandscape
	 */
	private void changeRadiusSelector(boolean isLandscape){
		ViewGroup radiusSelectorContainer = (ViewGroup)findViewById(R.id.ar_radius_container);		
		LayoutInflater layoutInflater = getLayoutInflater();
		if(isLandscape){
			radiusSelectorContainer.removeAllViews();
			layoutInflater.inflate(R.layout.ar_radius_seletor_land, radiusSelectorContainer);
		}else{
			radiusSelectorContainer.removeAllViews();
			layoutInflater.inflate(R.layout.ar_radius_seletor_port, radiusSelectorContainer);
		}
		
		RadioGroup radiusGroup = (RadioGroup)radiusSelectorContainer.findViewById(R.id.ar_bt_radius_group);
		radiusGroup.setOnCheckedChangeListener(check);
		
		// Radii that are not in the table leave the button label empty and no radio button
		// checked.
		String distanceString = "";
		switch (mRadius) {
		case MIN_RADIUS:
			// The listener is attached above, before this check(), so checking a button on the
			// freshly inflated group fires it and sets mSelectedRadius to match mRadius. If the
			// order is reversed, the OK button would apply a stale selection.
			radiusGroup.check(R.id.ar_bt_radius1);
			distanceString = "300m";
			break;
		case 500:
			radiusGroup.check(R.id.ar_bt_radius2);
			distanceString = "500m";
			break;
		case 700:
			radiusGroup.check(R.id.ar_bt_radius3);
			distanceString = "700m";
			break;
		case 1000:
			radiusGroup.check(R.id.ar_bt_radius4);
			distanceString = "1km";
			break;
		case MAX_RADIUS:
			radiusGroup.check(R.id.ar_bt_radius5);
			distanceString = "2km";
			break;

		default:
			break;
		}
		
		// Wired again after each inflation, because the views may have been replaced.
		findViewById(R.id.ar_bt_radius_ok).setOnClickListener(this);
		((TextView) findViewById(R.id.ar_bt_change_radius)).setText(distanceString);
	}
	/**
	 * brief view 레이아웃을 inflate 하기 위한 함수
	 * @param isLandscape
	 */
	private void changeBriefView(boolean isLandscape) {	
		ViewGroup briefViewContainer = (ViewGroup) findViewById(R.id.ar_briefview_container);
		
		// These hold the brief view's current image and texts, so that a card shown before a
		// rotation is still shown after re-inflation. They stay null on the first inflation.
		String name = null;
		String distance = null;;
		String company = null;
		String phone1 = null;
		String phone2 = null;
		String address = null;
		
		Drawable image = null;
		/** 다시 inflate 하기 전에 기존에 표시된 내용을 보관한다.*/
		if(briefViewContainer.getChildCount() > 0){
			ImageView imgView= (ImageView)briefViewContainer.findViewById(R.id.ar_brief_image);
			TextView nameView = (TextView)briefViewContainer.findViewById(R.id.ar_brief_name);
			TextView companyView = (TextView)briefViewContainer.findViewById(R.id.ar_brief_company);
			TextView distanceView = (TextView)briefViewContainer.findViewById(R.id.ar_brief_distance);
			TextView phone1View = (TextView)briefViewContainer.findViewById(R.id.ar_brief_phone1);
			TextView phone2View = (TextView)briefViewContainer.findViewById(R.id.ar_brief_phone2);
			TextView addressView= (TextView)briefViewContainer.findViewById(R.id.ar_brief_address);
			
			image = imgView.getDrawable();
			name = nameView.getText().toString();
			distance = distanceView.getText().toString();
			company = companyView.getText().toString();
			phone1 = phone1View.getText().toString();
			phone2 = phone2View.getText().toString();
			address = addressView.getText().toString();
		}
		
		// After inflation the saved values are written back and the click targets are wired again.
		LayoutInflater layoutInflater = getLayoutInflater();
		if(isLandscape){
			briefViewContainer.removeAllViews();
			layoutInflater.inflate(R.layout.ar_briefview_land, briefViewContainer);
		}else{
			briefViewContainer.removeAllViews();
			layoutInflater.inflate(R.layout.ar_briefview_port, briefViewContainer);
		}
		
		ImageView imgView= (ImageView)briefViewContainer.findViewById(R.id.ar_brief_image);
		TextView nameView = (TextView)briefViewContainer.findViewById(R.id.ar_brief_name);
		TextView companyView = (TextView)briefViewContainer.findViewById(R.id.ar_brief_company);
		TextView distanceView = (TextView)briefViewContainer.findViewById(R.id.ar_brief_distance);
		TextView phone1View = (TextView)briefViewContainer.findViewById(R.id.ar_brief_phone1);
		TextView phone2View = (TextView)briefViewContainer.findViewById(R.id.ar_brief_phone2);
		TextView addressView= (TextView)briefViewContainer.findViewById(R.id.ar_brief_address);
		
		imgView.setImageDrawable(image);
		nameView.setText(name);
		distanceView.setText(distance);
		companyView.setText(company);
		phone1View.setText(phone1);
		phone2View.setText(phone2);
		addressView.setText(address);
		
		briefViewContainer.findViewById(R.id.ar_brief_bt_call).setOnClickListener(this);
		briefViewContainer.findViewById(R.id.ar_brief_bt_msg).setOnClickListener(this);
		
		briefViewContainer.findViewById(R.id.ar_brief_main).setOnClickListener(this);
	}
	
	/**
	 * brief view 에 배치할 열 정보들을 채워넣기 위한 함수 
	 */
	private void fillBriefView() {
		if(mSelectedItem == null) return;
		ARableBizcard selectedItem;
		try {
			// Fields are read from a clone of the selected card, so a selection change during this
			// method does not mix two cards.
			selectedItem = (ARableBizcard) mSelectedItem.clone();
		}catch(CloneNotSupportedException e){
			return;
		}catch (NullPointerException e) {
			return;
		}
		ViewGroup briefViewContainer = (ViewGroup) findViewById(R.id.ar_briefview_container);
		Bizcard bizcard = selectedItem.getBizcard();
		if(	briefViewContainer != null &&
			briefViewContainer.getChildCount() > 0 &&
			bizcard != null){
			ImageView imageView = (ImageView)briefViewContainer.findViewById(R.id.ar_brief_image);
			TextView nameView = (TextView)briefViewContainer.findViewById(R.id.ar_brief_name);
			TextView companyView = (TextView)briefViewContainer.findViewById(R.id.ar_brief_company);
			TextView distanceView = (TextView)briefViewContainer.findViewById(R.id.ar_brief_distance);
			TextView phone1View = (TextView)briefViewContainer.findViewById(R.id.ar_brief_phone1);
			TextView phone2View = (TextView)briefViewContainer.findViewById(R.id.ar_brief_phone2);
			TextView addressView= (TextView)briefViewContainer.findViewById(R.id.ar_brief_address);

			
			// The first stored image path of the card is loaded through the local thumbnail
			// loader.
			imageView.setImageBitmap(mImageLoader.loadImage(Uri.fromFile(new File(bizcard.getBizcardImagePath().get(0)))));
			String name = null;
			String distance = null;;
			String company = null;
			String phone1 = null;
			String phone2 = null;
			String address = null;
			
			name = bizcard.getCompositeName(Bizcard.ELastNameFirst);
			// Distance is shown as whole meters, so 523.7 becomes "523m".
			distance = new StringBuilder().append((int)selectedItem.getDistance()).append(METER_MARK).toString();
			
			try{
			company = bizcard.getFieldsByType(Bizcard.ETypeCompany).get(0).getFieldText();
			}catch(IndexOutOfBoundsException e){
				
			}

			try{
			// The first two non-fax numbers fill the phone lines. With only one number the second
			// lookup throws and phone2 stays null.
			List<BizcardField> phoneSection = BizcardUtils.getPhoneListWithuoutFax(mSelectedBizcard);
			phone1 = phoneSection.get(0).getFieldText();
			phone2 = phoneSection.get(1).getFieldText();
			}catch(IndexOutOfBoundsException e){
				
			}
			
			try{
			address = bizcard.getFieldsBySection(Bizcard.ESectionAddressInfo).get(0).getFieldText();
			}catch(IndexOutOfBoundsException e){
				
			}
			
			nameView.setText(name);
			companyView.setText(company);
			distanceView.setText(distance);
			phone1View.setText(phone1);
			phone2View.setText(phone2);
			addressView.setText(address);
			View btnPhone = findViewById(R.id.ar_brief_bt_call);
			View btnMessage = findViewById(R.id.ar_brief_bt_msg);
			
			// Call and message buttons are enabled only when the card has at least one matching
			// field; a null list counts as zero.
			List<BizcardField> phoneFields = BizcardUtils.getPhoneListWithuoutFax(bizcard);
			List<BizcardField> emailFields = BizcardUtils.getMessageListWithuoutFax(bizcard);

			int callAbleCount;
			int messageAbleCount;
			
			if(phoneFields == null){
				callAbleCount = 0;
			}else{
				callAbleCount = phoneFields.size();
			}
			if(emailFields == null){
				messageAbleCount = 0;
			}else{
				messageAbleCount = emailFields.size();
			}
			
			if(btnPhone != null)btnPhone.setEnabled(callAbleCount >= 1);
			if(btnMessage != null)btnMessage.setEnabled(messageAbleCount >= 1);
		}
	}

	public void findNearBizcard() {
		// Filtering needs both the card list and a location. Otherwise the loading dialog is taken
		// down and nothing is filtered yet.
		if(mBizcardList != null && mLastLocation != null){
			Thread findNearBizcardThread = new Thread(findNearBizcard);
			findNearBizcardThread.start();	
		}else{
			removeFakeDialog(DIALOG_LOADING);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(RESULT_OK == resultCode){
			if(REQUEST_LOCATION_MODIFY == requestCode){
				// A location picked on the map replaces the device fix. A new Location is created
				// only when none exists yet.
				if(mLastLocation == null) mLastLocation = new Location("current_location");
				// Missing extras fall back to latitude and longitude 0.0.
				mLastLocation.setLatitude( data.getDoubleExtra("_extra_latitude", 0.0));
				mLastLocation.setLongitude(data.getDoubleExtra("_extra_longitude", 0.0));
				mMainHandler.sendEmptyMessage(HANDLE_LOCATION_READY);
			}else if(REQUEST_DB_CHANGED == requestCode){
				mMainHandler.sendEmptyMessage(HANDLE_DB_LOAD_START);
			}
		}
	}
	
	IFindObjectObserver findObjectObserver = new IFindObjectObserver() {
		@Override
		public void findObject(int type, ARableBizcard anARableBizcard) {
			// Called by the renderer with TYPE_CENTER or TYPE_POINT and a card or null. It updates
			// the selection and posts the matching message so that the views change on the main
			// thread.
			if(mSelectedItem != null) mSelectedItem.setSelected(false);
			if(anARableBizcard != null){
				long findedDBId = anARableBizcard.getBizcard().getIdForDataStore();
				// When the same card is still centred, the observer is simply enabled again and no
				// new message is posted.
				if(mSelectedItem != null){
					// type 0: 화면 중앙에 들어온 항목
					if(type == IFindObjectObserver.TYPE_CENTER && mSelectedItem.getBizcard().getIdForDataStore() == findedDBId){
						mArObjectRenderer.enableFindObjectObserver(true);
						return;
					}else{
						mSelectedItem.setSelected(false);
					}					
				}
				
				// The card is looked up by data-store id in the current filtered list, and the
				// last match wins.
				for(ARableBizcard itr : mARableBizcardList){
					if(itr.getBizcard().getIdForDataStore() == findedDBId) mSelectedItem = itr;
				}
				if(mSelectedItem != null){
					mSelectedBizcard = mSelectedItem.getBizcard();
					mSelectedItem.setSelected(true);
				}
			}else{
				mSelectedItem = null;
			}
			
			
			// A centred card drives the brief view; a tapped card opens the detail gallery.
			switch(type){
			case IFindObjectObserver.TYPE_CENTER:
				mMainHandler.sendEmptyMessage(HANDLE_ITEM_IN_CENTER);
				break;
			case IFindObjectObserver.TYPE_POINT:
				mMainHandler.sendEmptyMessage(HANDLE_ITEM_SELECTED);
				break;
			}
		}
	};
	

	IFlingEventListener mFlingEventListener = new IFlingEventListener() {
		
		@Override
		public void onFlingEvent(int oldPosition, int newPosition) {
			// Gallery positions index mARableBizcardList, which holds the same list the gallery
			// adapter got from the renderer.
			if(mARableBizcardList != null){
				// The selection flag moves from the old page to the new one, and the renderer
				// focuses the same position.
				mARableBizcardList.get(oldPosition).setSelected(false);
				mARableBizcardList.get(newPosition).setSelected(true);
				mArObjectRenderer.setFocusedPositon(newPosition);
				mSelectedItem = mARableBizcardList.get(newPosition);
				mSelectedBizcard = mSelectedItem.getBizcard();
			}
			
		}

		@Override
		public void onSingleTap(int position, View view, MotionEvent event) {
			if(view != null){
				View contentView = view.findViewById(R.id.ar_float_detail_contents);
				
				Rect viewRect = new Rect();
				contentView.getGlobalVisibleRect(viewRect);
				// A single tap opens the full card only when it falls inside the page's content
				// area.
				if(viewRect.contains((int) event.getX(), (int) event.getY())){
					onClick(contentView);	
				}
			}
		}
	};

	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if(v.getId() == R.id.ar_item_detail_view){
			Rect viewRect = new Rect();
			// Touches on the views that stay usable during the detail view return false, so the
			// gallery does not take them.
			for(int index = 0 ; index < mEnableViewIdDuringDetailed.length ; index++){
				View checkView = findViewById(mEnableViewIdDuringDetailed[index]);
				if(checkView !=null){
					checkView.getGlobalVisibleRect(viewRect);
					// Uses raw event coordinates against each view's global visible rectangle.
					if(viewRect.contains((int) event.getX(), (int) event.getY())) return false;
				}
			}
			return mItemDetailView.onGalleryTouchEvent(event);
		}else if(v.getId() == R.id.ar_gl_surface){
			// One finger either taps to pick a label or drags to turn the view; two fingers pinch
			// to change height.
			if(event.getPointerCount() == 1){
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// Records where the finger went down; ACTION_UP measures the tap distance from
					// this point.
					mTwoTouchPoint = false;
					mLastTouchX = event.getX();
					mLastTouchY = event.getY();
					mDownTouchX = mLastTouchX;
					mDownTouchY = mLastTouchY;
					return true;
				case MotionEvent.ACTION_UP:
				if(!mTwoTouchPoint){
					float dx = event.getX() - mDownTouchX;
					float dy = event.getY() - mDownTouchY;
					// A release within 10 px of the press on both axes counts as a tap. A move of
					// (4, -6) picks the label under the finger, while (15, 0) does not.
					if( Math.abs(dx) < 10.f && Math.abs(dy) < 10.f){
						mArObjectRenderer.findItemByPoint(new Point((int)event.getX(),(int)event.getY()));
					}
					mLastTouchX = event.getX();
					mLastTouchY = event.getY();

				}
					return true;
				case MotionEvent.ACTION_MOVE:
				if(!mTwoTouchPoint){
					// Drag deltas are halved and swapped between the axes. A 20 px move to the
					// right gives setDy(10) and setDx(0).
					final float dx = (event.getX() - mLastTouchX) / 2.f;
					final float dy = (event.getY() - mLastTouchY) / 2.f;
					if(mArObjectRenderer != null){ 
						mArObjectRenderer.setDx(-dy);
						mArObjectRenderer.setDy(dx);
					}
					mLastTouchX = event.getX();
					mLastTouchY = event.getY();
					}
					return true;
				}
			}else if(event.getPointerCount() == 2){
				switch (event.getAction()) {
				// Starts a pinch from the current distance between the two fingers and stops
				// single-finger handling until the next ACTION_DOWN.
				case MotionEvent.ACTION_POINTER_2_DOWN:
					mTwoTouchPoint = true;
					mPinchDistance = getDistance(event);
					return true;
				case MotionEvent.ACTION_MOVE:
					float newPinchDistance = getDistance(event);
					// Spreading the fingers by 30 px sends setHeight(-30), and pinching them
					// closer sends a positive value.
					final float ptDistanceDiff = newPinchDistance - mPinchDistance;			      
					if(mArObjectRenderer != null)
					mArObjectRenderer.setHeight(-ptDistanceDiff);
					mPinchDistance =newPinchDistance;
					return true;
				default:
					break;
				}
			}

		}
		return false;
	}
	
	/**
	 * Finger distance at the previous pinch step, and the position of the single-finger press used
	 * for tap detection.
	 */
	private float mPinchDistance;
	private float mDownTouchX;
	private float mDownTouchY;
	
	/**
	 * Straight-line distance between pointers 0 and 1. Points (0,0) and (30,40) give 50.
	 */
	private float getDistance(MotionEvent event) {
		float dx = event.getX(0) - event.getX(1);
        float dy = event.getY(0) - event.getY(1);
        return FloatMath.sqrt(dx * dx + dy * dy);
	}
	
	/**
	 * Runs overlay-dialog closes that were delayed to respect the minimum show time. what is the
	 * dialog id and arg1 selects dismiss or remove.
	 */
	class FakeDialogHandler extends Handler{
		public static final int MESSAGE_TYPE_DISMISS= 0;
		public static final int MESSAGE_TYPE_REMOVE= 1;		

		@Override
		public void handleMessage(Message msg) {
			// Calls back into the same method, which checks the id and elapsed time again before
			// closing.
			if(msg.arg1 == MESSAGE_TYPE_DISMISS){
				dismissFakeDialog(msg.what);
			}else{
				removeFakeDialog(msg.what);
			}
		};
	}
}
