/*
 * Lets the user find a place on a map by text search, by the device's current fix or by dropping a
 * pin at the map centre, and hands the chosen coordinates and address back to the caller as an
 * activity result. Text and point lookups run on a worker FindingLocationThread, which posts its
 * Address list to mMainHandler. The handler then shows a chooser, moves the map, or rebuilds the
 * single pin with the reverse-geocoded address. Each point-based lookup places a pin through
 * MapViewUtils before the worker starts, and the handler reads that pin back, so this order must
 * be kept.
 */
package com.cylazo.mobireader.mapview;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cylazo.mobireader.BuildInfo;
import com.cylazo.mobireader.StockDialogFactory;
import com.cylazo.mobireader.location.LocationHelper;
import com.cylazo.mobireader.pro.R;
import com.cylazo.mobireader.util.MobiUtil;
import com.cylazo.util.NetworkUtil;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Acts as the click listener for every button wired in onCreate; the EXTRA_ keys below are read
 * from the starting intent and written back into it as the result.
 */
public class SearchableMapActivity extends MapActivity implements View.OnClickListener {

    public static final String EXTRA_FIND_CURRENT_LOCATION = "extra_curr_loc";
    /**
     * Holds one of the MODE_ values; when absent the screen opens as MODE_SEARCHABLE.
     */
    public static final String EXTRA_VIEW_MODE = "_extra_mode";
    /**
     * Carries a string resource id; when present, Save first asks for confirmation with that text.
     */
    public static final String EXTRA_SAVE_NOTIFICATION = "_extra_save_notification";
    public static final String EXTRA_LOCATION_TITLE = "_extra_location_title";
    public static final String EXTRA_LOCATION_ADDRESS = "_extra_address";
    public static final String EXTRA_LOCATION_LATITUDE = "_extra_latitude";
    public static final String EXTRA_LOCATION_LONGITUDE = "_extra_longitude";

    public static final int MODE_SEARCHABLE = 0;
    public static final int MODE_SELECTABLE = 1;
    public static final int MODE_MAP_VIEW = 2;

    /**
     * Stored under PREF_KEY_AGREEMENT; a missing value reads as not_agree, so the agreement dialog
     * keeps appearing until the user allows.
     */
    private static final int agree = 0;
    private static final int not_agree = 1;

    private final static int INVAILD_ID = -1;

    /**
     * Stays INVAILD_ID (-1) unless the intent supplies a confirmation message; onClick treats any
     * value above -1 as present.
     */
    private int mSaveLotificationStringId = INVAILD_ID;

    public static final int DIALOG_ADDRESS_SEARCHING = 0;
    public static final int DIALOG_LOCATION_SEARCHING = 1;
    public static final int DIALOG_GPS_DISABLE = 2;
    public static final int DIALOG_SAVE_NOTIFICATION = 3;
    public static final int DIALOG_AR_AGREEMENT = 4;

    private static final int HANDLE_FIND_CURRENT_LOCATION = 0;
    private static final int HANDLE_FINDED_LOCATION = 1;

    private String mLocationTitle;
    /**
     * Set by each point lookup; when non-null the handler uses it as the balloon title and moves
     * the found address into the snippet.
     */
    private String mAddressTitle;
    private double mLatitude;
    private double mLongitude;
    /**
     * Becomes true only after a successful save, so that onPause does not overwrite the result
     * that was already set.
     */
    private boolean mIsSavedLocationInfo = false;

    /**
     * When true, the first delayed lookup after resume starts a live fix instead of showing the
     * intent coordinates; the first fix sets it back to false.
     */
    private boolean mFindCurrentLocation;

    private PoiSearchHistoryAdapter mHistoryAdapter;
    private AddressResultsAdapter mLocationResultsAdapter;

    
    private LocationManager locationManager;

    /**
     * Holds the keyword of the latest text search, which is stored beside the address the user
     * finally picks.
     */
    private String mLastKey;

    private SharedPreferences mPreference;

    private final static String PREF = "myPref";
    private final static String PREF_KEY_AGREEMENT = "key_ar_agreement";

    // MobiReader key
    private static String MobiApiKey = "YOUR_MAPS_API_KEY";

    // Olleh market key
    private static String OllehApiKey = "YOUR_OLLEH_MAPS_API_KEY";
    
    /**
     * The Handler is built together with the activity on the main thread, so messages from the
     * worker threads are handled on the UI thread, where touching views is allowed.
     */
    private Handler mMainHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case HANDLE_FIND_CURRENT_LOCATION: {
                    if (mFindCurrentLocation) {
                        getLocation();
                    } else {
                        // Degrees become integer microdegrees, e.g. 37.5665 becomes 37566500; the
                        // cast drops any remaining fraction.
                        GeoPoint p = new GeoPoint((int) (mLatitude * 1E6), (int) (mLongitude * 1E6));
                        navigateToLocation(p, mLocationTitle,
                                getString(R.string.map_finding_location));
                        runFindLocation(p, FindingLocationThread.REQUEST_CHANGE_ADDRESS,
                                mLocationTitle);
                    }
                }
                    break;
                case HANDLE_FINDED_LOCATION: {
                    // removeDialog, not dismissDialog, makes the next showDialog rebuild the
                    // searching dialog, so it shows the new search text.
                    removeDialog(DIALOG_ADDRESS_SEARCHING);
                    setSearchInterfaceEnable(true);
                    // arg1 is FIND_SUCCESS (-1), FIND_NO_RESULTS (0) or FIND_ERROR (1), as set by
                    // FindingLocationThread.run.
                    if (msg.arg1 != FindingLocationThread.FIND_SUCCESS) {
                        Toast.makeText(getApplicationContext(), R.string.loc_not_found_location,
                                Toast.LENGTH_SHORT).show();
                        break;
                    } else {

                        List<Address> addressList = (List<Address>) msg.obj;
                        if (addressList == null || addressList.size() <= 0) {
                            Toast.makeText(getApplicationContext(),
                                    R.string.loc_not_found_location, Toast.LENGTH_SHORT).show();
                            break;
                        }

                        // arg2 carries the request code: REQUEST_CHANGE_ADDRESS means an already
                        // placed pin needs its text replaced, while -1 means a text search whose
                        // results must be shown.
                        if (msg.arg2 == FindingLocationThread.REQUEST_CHANGE_ADDRESS) {
                            String title = "";

                            if (addressList.size() > 0) {
                                Address address = addressList.get(0);
                                // The last address line becomes the balloon title and is also
                                // stored as the comment that locationSaveAndFinish later returns.
                                title = address.getAddressLine(address.getMaxAddressLineIndex());
                                MapViewUtils.setComment(title);
                            } else {
                                title = getApplicationContext().getString(R.string.map_select_pin);
                                MapViewUtils.setComment(null);
                            }

                            String snippet = "";
                            // For example, a current-location lookup shows the current-location
                            // string as the title and the street address as the snippet, while a
                            // centre drop passes null and shows the address as the title.
                            if (mAddressTitle != null) {
                                snippet = title;
                                title = mAddressTitle;
                            }

                            List<Overlay> mapOverlays = viewHolder.mapView.getOverlays();
                            Drawable drawable = getResources().getDrawable(R.drawable.map_pin);
                            BalloonedItemizedOverlay itemizedoverlay = new BalloonedItemizedOverlay(
                                    drawable, viewHolder.mapView);

                            // This assumes navigateToLocation has already put a pin as item 0 of
                            // the first overlay; its point is reused so the pin stays where it was
                            // dropped.
                            OverlayItem curItem = ((BalloonedItemizedOverlay)mapOverlays.get(0)).getItem(0);
                            OverlayItem overlayitem = new OverlayItem(curItem.getPoint(), title,
                                    snippet);

                            itemizedoverlay.clear();
                            // Removing child views drops any balloon the old overlay attached to
                            // the map before the new overlay replaces it.
                            viewHolder.mapView.removeAllViews();
                            mapOverlays.clear();

                            itemizedoverlay.addOverlay(overlayitem);
                            mapOverlays.add(itemizedoverlay);
                            // Selecting the only item opens its balloon at once, without waiting
                            // for a tap.
                            itemizedoverlay.selectItem(0);
                            break;
                        }

                        viewHolder.searchText.clearFocus();
                        // When there are several matches the list is shown, and history is written
                        // only when the user taps an entry.
                        if (addressList.size() > 1) {
                            showLocationChooser(addressList);
                        } else {
                            Address address = addressList.get(0);
                            navigateToLocation(address);
                            insertKeyHistory(address);
                            break;
                        }

                    }
                }
                    break;
            }
        }
    };

    private ViewHolder viewHolder;
    
    private void initailizeViewHolder() {
        if(this.viewHolder == null) {
            this.viewHolder = new ViewHolder();
        }
        
        // Lookups need setContentView to have run first, otherwise every findViewById here returns
        // null.
        this.viewHolder.mapViewContainer = (FrameLayout) findViewById(R.id.map_mapview_container);
        this.viewHolder.searchText = (AutoCompleteTextView) findViewById(R.id.map_search_text);
        this.viewHolder.resultsList = (ListView) findViewById(R.id.map_results_chooser);
        this.viewHolder.btSaveDone = findViewById(R.id.map_bt_save_done);
        this.viewHolder.btSaveCancel = findViewById(R.id.map_bt_save_cancel);
        this.viewHolder.btSearch = findViewById(R.id.map_bt_search_done);
        this.viewHolder.btGetHere = findViewById(R.id.map_get_here);
        this.viewHolder.btSelectPin = findViewById(R.id.map_select_pin);
    }

    
    //-----------------------------------------------------------------------------------------------------------------
    //
    //
    //                                           ACTIVITY EVENT METHODS
    //
    //
    //-----------------------------------------------------------------------------------------------------------------
    
    private void addMapview() {
    	// Keeps addMapview usable without initailizeViewHolder by building a holder with only the
    	// container filled in.
    	if (this.viewHolder == null) {
            this.viewHolder = new ViewHolder();
            this.viewHolder.mapViewContainer = (FrameLayout) findViewById(R.id.map_mapview_container);
        }
    	
    	 // The MARKET_SHOWAPPSTORE build uses its own key; all other builds use MobiApiKey.
    	 String apiKey = MobiApiKey;
		 if(BuildInfo.isMarket(BuildInfo.MARKET_SHOWAPPSTORE)) {
	         apiKey = OllehApiKey;
    	 }
    	// Create a new MapView with API Key...
    	this.viewHolder.mapView = new MapView(this, apiKey);
        // The MapView is created in code, not from the layout, so the key chosen above can be
        // passed to its constructor.
        this.viewHolder.mapView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT));
        this.viewHolder.mapView.setClickable(true);
        this.viewHolder.mapViewContainer.addView(this.viewHolder.mapView);
    }      
    
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // Calling finish inside onCreate makes Android skip onStart and onResume, so onPostResume,
        // which needs viewHolder, does not run on this path.
        if (!NetworkUtil.isNetworkReachable(this)) {
            MobiUtil.simpleToast(this, R.string.c_err_network_not_reachable);
            finish();
        } else {
            setContentView(R.layout.map_activity);

            mPreference = this.getSharedPreferences(PREF, Context.MODE_PRIVATE);
            
            initailizeViewHolder();
            addMapview();
            
            Intent intent = getIntent();
            int mode = intent.getIntExtra(EXTRA_VIEW_MODE, MODE_SEARCHABLE);

            // View-only mode hides every search, location and save bar and lets the screen rotate
            // with the sensor.
            if (MODE_MAP_VIEW == mode) {
                findViewById(R.id.map_search_bar).setVisibility(View.GONE);
                findViewById(R.id.map_location_func_bar).setVisibility(View.GONE);
                findViewById(R.id.map_save_func_bar).setVisibility(View.GONE);
                findViewById(R.id.map_center_focus).setVisibility(View.GONE);

                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            }

            mHistoryAdapter = new PoiSearchHistoryAdapter(this, 0);

            viewHolder.btSearch.setOnClickListener(this);
            viewHolder.btGetHere.setOnClickListener(this);
            viewHolder.btSelectPin.setOnClickListener(this);
            findViewById(R.id.map_search_text_clear).setOnClickListener(this);

            viewHolder.btSaveDone.setOnClickListener(this);
            viewHolder.btSaveCancel.setOnClickListener(this);

            viewHolder.searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_SEARCH
                            || actionId == EditorInfo.IME_ACTION_DONE)
                        getPOI(v.getText().toString());
                    // Returning false leaves the default editor-action handling in place after the
                    // search starts.
                    return false;
                }
            });

            viewHolder.searchText.setAdapter(mHistoryAdapter);
            viewHolder.searchText.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    viewHolder.resultsList.setVisibility(View.GONE);

                    PoiSearchHistory searchHistory = (PoiSearchHistory) parent
                            .getItemAtPosition(position);

                    // A history entry is rebuilt as a one-line Address and only navigated to; it
                    // is not added to history again.
                    Address address = new Address(Locale.getDefault());
                    address.setAddressLine(0, searchHistory.getAddress());
                    address.setLatitude(searchHistory.getLatitude());
                    address.setLongitude(searchHistory.getLongitude());

                    navigateToLocation(address);
                }
            });

            // Missing coordinates default to 0.0, which onPause treats as having no location.
            mLocationTitle = intent.getStringExtra(EXTRA_LOCATION_TITLE);
            mLatitude = intent.getDoubleExtra(EXTRA_LOCATION_LATITUDE, 0.0);
            mLongitude = intent.getDoubleExtra(EXTRA_LOCATION_LONGITUDE, 0.0);
            mFindCurrentLocation = intent.getBooleanExtra(EXTRA_FIND_CURRENT_LOCATION,
                    false);

            mSaveLotificationStringId = intent.getIntExtra(EXTRA_SAVE_NOTIFICATION, INVAILD_ID);
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();

        // While no pin is on the map, a resume starts a fresh location history in MapViewUtils
        // before the delayed lookup is posted.
        if (viewHolder.mapView.getOverlays().isEmpty()) {
            MapViewUtils.clearHistory();
            // The delayed message runs the HANDLE_FIND_CURRENT_LOCATION branch, which either
            // starts a live fix or pins the intent coordinates and looks up their address.
            mMainHandler.sendEmptyMessageDelayed(HANDLE_FIND_CURRENT_LOCATION, 500);
        }

        if (locationManager == null) {
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        }
        // These GPS updates (1000 ms, 0 m) feed only mGpsStatusListener, which records whether GPS
        // works; getLocation reads that flag to pick a provider.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0,
                mGpsStatusListener);
        // The flag is reset after registering, so only a later provider-enabled or fix callback
        // marks GPS usable again.
        mGpsUsable = false;
    }

    @Override
    protected void onPause() {
        // A pending delayed lookup is dropped so it cannot fire while the activity is paused.
        mMainHandler.removeMessages(HANDLE_FIND_CURRENT_LOCATION);
        if (locationManager != null) {
            locationManager.removeUpdates(mLocationListener);
            locationManager.removeUpdates(mGpsStatusListener);
            // The manager is nulled so that onPostResume and getLocation fetch it again.
            locationManager = null;
        }

        if (!mIsSavedLocationInfo) {
            // A zero in either coordinate counts as no location and leaves the result unset;
            // otherwise the starting intent is returned, still holding its other extras.
            if (mLatitude != 0 && mLongitude != 0) {
                Intent data = getIntent();
                data.putExtra(EXTRA_LOCATION_LATITUDE, mLatitude);
                data.putExtra(EXTRA_LOCATION_LONGITUDE, mLongitude);
                setResult(RESULT_OK, data);
            }
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (mHistoryAdapter != null) {
            // The history adapter is closed here, which releases whatever store it holds.
            mHistoryAdapter.close();
        }

        super.onDestroy();        
    }

    @Override
    protected boolean isRouteDisplayed() {
        return false;
    }

    
    //-----------------------------------------------------------------------------------------------------------------
    //
    //
    //                                          DIALOG METHODS
    //
    //
    //-----------------------------------------------------------------------------------------------------------------    
    
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_ADDRESS_SEARCHING: {
                String searchText = getString(R.string.map_searching);
                // The current search text is baked into the message, which is why the handler
                // removes this dialog after each search.
                searchText += " : \n" + this.viewHolder.searchText.getText().toString();
                return StockDialogFactory.getSpinProgressDialog(this, searchText);
            }
            case DIALOG_LOCATION_SEARCHING: {
                String searchText = getString(R.string.map_searching);
                searchText += " : \n" + getString(R.string.map_current_location);

                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                dialog.setMessage(searchText);

                // Cancelling the spinner also stops the pending fix request, so a late fix cannot
                // move the map.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (locationManager != null) {
                            locationManager.removeUpdates(mLocationListener);
                        }
                    }
                });

                return dialog;
            }
            case DIALOG_GPS_DISABLE: {
                return StockDialogFactory.getGpsIsOffDialog(this, true);
            }
            case DIALOG_SAVE_NOTIFICATION: {
                // The message text comes from the id passed in EXTRA_SAVE_NOTIFICATION; only the
                // positive button saves and finishes.
                return StockDialogFactory.getYesNoDialog(this,
                        StockDialogFactory.INVALID_STR_ID, mSaveLotificationStringId,
                        R.string.c_bt_ok, R.string.c_bt_cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    locationSaveAndFinish();
                                }
                            }
                        });
            }
            case DIALOG_AR_AGREEMENT: {
                return new AlertDialog.Builder(this)
                .setIcon(R.drawable.alert_dialog_icon)
                .setTitle(R.string.agreement_dialog_title_massage)
                .setMessage(R.string.agreement_dialog_message)
                .setPositiveButton(R.string.c_bt_allow, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // commit writes synchronously, so the choice is stored before getLocation
                        // reads it again.
                        SharedPreferences.Editor editor = mPreference.edit();
                        editor.putInt(PREF_KEY_AGREEMENT, agree);
                        editor.commit();
                        dialog.dismiss();
                        // getLocation rechecks the preference and now passes, because agree
                        // differs from not_agree.
                        getLocation();
                    }
                })
                .setNegativeButton(R.string.c_bt_dont_allow, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        SharedPreferences.Editor editor = mPreference.edit();
                        editor.putInt(PREF_KEY_AGREEMENT, not_agree);
                        editor.commit();
                        dialog.dismiss();
                    }
                })
                .setCancelable(false)
                .create();
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * The Save button is disabled too, so nothing can be saved while a lookup is still running.
     */
    private void setSearchInterfaceEnable(boolean isEnable) {
        viewHolder.btSearch.setEnabled(isEnable);
        viewHolder.btGetHere.setEnabled(isEnable);
        viewHolder.btSelectPin.setEnabled(isEnable);
        viewHolder.btSaveDone.setEnabled(isEnable);
    }

    /**
     * Each instance performs one geocoding request on a background thread: the constructor chooses
     * a text or point lookup, and the request code defaults to -1 (a plain search).
     */
    class FindingLocationThread implements Runnable {
        public static final int FIND_SUCCESS = -1;
        public static final int FIND_NO_RESULTS = 0;
        public static final int FIND_ERROR = 1;
        public final static int REQUEST_CHANGE_ADDRESS = 1;
        private Context mContext;
        private String mLocationKey;
        private GeoPoint mGeoPoint;
        private int mRequestCode;

        public FindingLocationThread(Context context, GeoPoint geoPoint) {
            this(context, geoPoint, -1);
        }

        public FindingLocationThread(Context context, GeoPoint geoPoint, int requestCode) {
            mContext = context;
            mLocationKey = null;
            mGeoPoint = geoPoint;
            mRequestCode = requestCode;
        }

        public FindingLocationThread(Context context, String key) {
            this(context, key, -1);
        }

        public FindingLocationThread(Context context, String key, int requestCode) {
            mContext = context;
            mLocationKey = key;
            mGeoPoint = null;
            mRequestCode = requestCode;
        }

        public void run() {
            List<Address> list = null;
            Message msg = new Message();
            msg.what = HANDLE_FINDED_LOCATION;
            // The request code rides in arg2 so the handler can tell an address refresh from a
            // search.
            msg.arg2 = mRequestCode;

            try {
                if (mLocationKey != null) {
                    list = LocationHelper.getLocationByString(mContext, mLocationKey);
                } else if (mGeoPoint != null) {
                    list = LocationHelper.getLocationByGeoPoint(mContext, mGeoPoint);
                } else
                    msg.arg1 = FIND_ERROR;
            } catch (IOException e) {
                // An IOException from the geocoder is reported as FIND_ERROR rather than being
                // thrown.
                e.printStackTrace();
                msg.arg1 = FIND_ERROR;
            }

            // With no error, arg1 is set from the size, e.g. 3 addresses give FIND_SUCCESS with
            // the list in obj; a null list leaves arg1 at 0, which is FIND_NO_RESULTS.
            if (msg.arg1 != FIND_ERROR && list != null) {
                msg.arg1 = list.size() > 0 ? FIND_SUCCESS : FIND_NO_RESULTS;
                msg.obj = list;
            }

            // Posting through mMainHandler moves result handling onto the UI thread.
            mMainHandler.sendMessage(msg);
        }
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.map_search_text_clear: {
                viewHolder.resultsList.setVisibility(View.GONE);
                if (viewHolder.searchText != null) {
                    viewHolder.searchText.setText("");
                }
            }
                break;
            case R.id.map_bt_search_done:
                getPOI(viewHolder.searchText.getText().toString());
                break;
            case R.id.map_get_here:
                // MARKET_TSTORE builds skip the agreement dialog; in other builds it is shown
                // until the user allows.
                if(BuildInfo.isMarket(BuildInfo.MARKET_TSTORE)) {
                    getLocation();
                }
                else if(mPreference.getInt(PREF_KEY_AGREEMENT, not_agree) == not_agree) {
                    showDialog(DIALOG_AR_AGREEMENT);
                } else {
                    getLocation();
                }
                break;
            case R.id.map_select_pin:
                dropPinOnCenter();
                break;
            case R.id.map_bt_save_done:
                // A confirmation message id was supplied, so the user is asked before saving.
                if (mSaveLotificationStringId > -1) {
                    showDialog(DIALOG_SAVE_NOTIFICATION);
                } else {
                    locationSaveAndFinish();
                }
                break;
            case R.id.map_bt_save_cancel:
                finish();
                break;
            default:
                break;
        }
    }

    private void locationSaveAndFinish() {

        // The last pinned point and its address comment come from MapViewUtils, which the navigate
        // and lookup steps update.
        GeoPoint point = MapViewUtils.getLastPoint();
        String comment = MapViewUtils.getComment();
        // If either value is null, nothing is returned and the activity stays open.
        if (point != null && comment != null) {
            Intent data = getIntent();
            data.putExtra(EXTRA_LOCATION_LATITUDE, point.getLatitudeE6() / 1E6);
            data.putExtra(EXTRA_LOCATION_LONGITUDE, point.getLongitudeE6() / 1E6);
            data.putExtra(EXTRA_LOCATION_ADDRESS, comment);

            setResult(RESULT_OK, data);
            // This must be set before finish, because finishing triggers onPause, which would
            // otherwise write back the starting coordinates.
            mIsSavedLocationInfo = true;
            finish();
        }
    }

    private void dropPinOnCenter() {
        // The pin goes where the map is centred, which the on-screen centre marker shows.
        GeoPoint point = this.viewHolder.mapView.getMapCenter();
        try {
            navigateToLocation(point, getString(R.string.map_finding_location), "");
            // A null address title makes the handler show the found address as the balloon title.
            runFindLocation(point, FindingLocationThread.REQUEST_CHANGE_ADDRESS, null);
        } catch (Exception e) {
            Toast.makeText(this, R.string.loc_err_find_location, Toast.LENGTH_SHORT).show();
        }
    }

    public void getPOI(String key) {
        // An empty or null key only shows a toast; no lookup is started.
        if (key == null || key.length() == 0) {
            MobiUtil.simpleToast(this, R.string.c_err_no_content);
        } else {
            if (!NetworkUtil.isNetworkReachable(this)) {
                MobiUtil.simpleToast(this, R.string.c_err_network_not_reachable);
            } else {
                // The dialog is shown before the worker starts, and the handler removes it when
                // the result arrives.
                showDialog(DIALOG_ADDRESS_SEARCHING);
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(viewHolder.searchText.getWindowToken(), 0);

                viewHolder.resultsList.setVisibility(View.GONE);
                // This overload passes request code -1, so the result takes the search path in the
                // handler.
                runFindLocation(key);
            }
        }
    }

    private void showLocationChooser(List<Address> resultList) {
        // A new adapter is created for each search, so earlier results never mix with new ones.
        mLocationResultsAdapter = new AddressResultsAdapter(this, 0);
        for (Address address : resultList) {
            mLocationResultsAdapter.add(address);
        }
        viewHolder.resultsList.setAdapter(mLocationResultsAdapter);
        viewHolder.resultsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Address address = (Address) parent.getItemAtPosition(position);

                navigateToLocation(address);
                insertKeyHistory(address);
                viewHolder.resultsList.setVisibility(View.GONE);
            }
        });

        viewHolder.resultsList.setVisibility(View.VISIBLE);
    }

    private void insertKeyHistory(Address address) {
        if (mHistoryAdapter != null) {
            PoiSearchHistory inputHistory = new PoiSearchHistory();
            // mLastKey is the keyword of the latest text search, and it is stored beside the
            // address that search produced.
            inputHistory.setKeyWord(mLastKey);
            inputHistory.setAddress(address.getAddressLine(address.getMaxAddressLineIndex()));
            // Coordinates are kept as truncated microdegrees, e.g. -122.4194 becomes -122419400.
            inputHistory.setLatitudeE6((int) (address.getLatitude() * 1E6));
            inputHistory.setLongitudeE6((int) (address.getLongitude() * 1E6));
            mHistoryAdapter.insertHistory(inputHistory);
        }
    }

    @Override
    public void onBackPressed() {
        // When the results list is open, the first Back press only closes it.
        if (viewHolder.resultsList.getVisibility() == View.VISIBLE) {
            viewHolder.resultsList.setVisibility(View.GONE);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Only mGpsStatusListener changes this flag; getLocation uses it to decide whether GPS may be
     * tried.
     */
    private boolean mGpsUsable = false;

    LocationListener mGpsStatusListener = new LocationListener() {
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        public void onProviderEnabled(String provider) {
            mGpsUsable = true;
        }

        public void onProviderDisabled(String provider) {
            mGpsUsable = false;
        }

        public void onLocationChanged(Location location) {
            mGpsUsable = true;
        }
    };

    public void getLocation() {
        // Same gate as the Get Here button, so the agreement dialog's allow button can call this
        // directly.
        if(BuildInfo.isMarket(BuildInfo.MARKET_TSTORE)
            || mPreference.getInt(PREF_KEY_AGREEMENT, not_agree) != not_agree) {
            showDialog(DIALOG_LOCATION_SEARCHING);
    
            if (locationManager == null) {
                locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            }
            // Only enabled providers are listed, so GPS is used only when it is both enabled and
            // marked usable.
            List<String> proList = locationManager.getProviders(true);
            String provider = null;
    
            if (mGpsUsable) {
                for (String s : proList) {
                    if (s.equals(LocationManager.GPS_PROVIDER)) {
                        provider = LocationManager.GPS_PROVIDER;
                        break;
                    }
                }
            }
    
            // The network provider is the fallback; with neither available, the GPS-off dialog is
            // shown.
            if (provider == null) {
                for (String s : proList) {
                    if (s.equals(LocationManager.NETWORK_PROVIDER)) {
                        provider = LocationManager.NETWORK_PROVIDER;
                        break;
                    }
                }
            }
    
            if (provider != null) {
                try {
                    // Updates arrive at most every 2000 ms and 50 m, but the listener keeps only
                    // the first fix.
                    locationManager.requestLocationUpdates(provider, 2000, 50, mLocationListener);
                } catch (IllegalArgumentException e) {
                    try {
                        // dismissDialog throws IllegalArgumentException when the dialog was never
                        // shown, so that case is ignored.
                        dismissDialog(SearchableMapActivity.DIALOG_LOCATION_SEARCHING);
                    } catch (IllegalArgumentException ex) {
                        // do nothing
                    }
                    showDialog(SearchableMapActivity.DIALOG_GPS_DISABLE);
                }
            } else {
                try {
                    dismissDialog(SearchableMapActivity.DIALOG_LOCATION_SEARCHING);
                } catch (IllegalArgumentException ex) {
                    // do nothing
                }
                showDialog(SearchableMapActivity.DIALOG_GPS_DISABLE);
            }
        }
    }

    LocationListener mLocationListener = new LocationListener() {
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        public void onProviderEnabled(String provider) {
        }

        public void onProviderDisabled(String provider) {
        }

        public void onLocationChanged(Location location) {
            // Unregistering on the first fix makes this a one-shot request.
            locationManager.removeUpdates(mLocationListener);
            // Later delayed lookups then take the stored-coordinates branch instead of asking for
            // another fix.
            mFindCurrentLocation = false;
            int lat = (int) (location.getLatitude() * 1E6);
            int lng = (int) (location.getLongitude() * 1E6);
            GeoPoint p = new GeoPoint(lat, lng);
            navigateToLocation(p, getString(R.string.map_current_location),
                    getString(R.string.map_finding_location));
            // The pin is placed first with a placeholder snippet, and the reverse lookup then
            // fills in the address.
            runFindLocation(p, FindingLocationThread.REQUEST_CHANGE_ADDRESS,
                    getString(R.string.map_current_location));

            try {
                dismissDialog(SearchableMapActivity.DIALOG_LOCATION_SEARCHING);
            } catch (java.lang.IllegalArgumentException ex) {

            }
        }
    };

    private void navigateToLocation(Location location, String title) {
        MapViewUtils.navigateToLocation(this, location, title, this.viewHolder.mapView);
        // Every overload enables Save once a pin is placed, while setSearchInterfaceEnable
        // disables it during lookups.
        viewHolder.btSaveDone.setEnabled(true);
    }

    private void navigateToLocation(Address address) {
        MapViewUtils.navigateToLocation(this, address, this.viewHolder.mapView);
        viewHolder.btSaveDone.setEnabled(true);
    }

    private void navigateToLocation(GeoPoint point, String title, String snippet) {
        MapViewUtils.navigateToLocation(this, point, title, snippet, this.viewHolder.mapView);
        viewHolder.btSaveDone.setEnabled(true);
    }

    private void runFindLocation(String keyword) {
        runFindLocation(keyword, -1);
    }

    private void runFindLocation(String keyword, int requestCode) {
        // This is recorded before the worker starts so insertKeyHistory can pair the keyword with
        // the address that is picked.
        mLastKey = keyword;
        // The controls stay disabled until the handler processes HANDLE_FINDED_LOCATION, which
        // covers both success and failure.
        setSearchInterfaceEnable(false);
        Thread thread = new Thread(new FindingLocationThread(this, keyword, requestCode));
        thread.start();
    }

    private void runFindLocation(GeoPoint point) {
        runFindLocation(point, -1, null);
    }

    private void runFindLocation(GeoPoint point, int requestCode, String addressTitle) {
        // This field is shared with the handler, which reads it when the reply arrives, so it must
        // be set before the thread starts.
        mAddressTitle = addressTitle;
        setSearchInterfaceEnable(false);
        Thread thread = new Thread(new FindingLocationThread(this, point, requestCode));
        thread.start();
    }
    
    /**
     * Caches the layout's views and the MapView made in code, so they are looked up once and not
     * on every use.
     */
    private class ViewHolder {
        public FrameLayout mapViewContainer;
        public MapView mapView;
        public AutoCompleteTextView searchText;
        public ListView resultsList;
        public View btGetHere;
        public View btSelectPin;
        public View btSearch;
        public View btSaveDone;
        public View btSaveCancel;
    }
}
