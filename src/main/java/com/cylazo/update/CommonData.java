/*
 * Shared constants for the update flow: path prefixes, numeric result and handler-message codes,
 * preference file names and keys, timeouts, network states, broadcast action strings and activity
 * request codes. Only APKNAME and KIND_OF_MARKET can change at run time. DownloadFile results and
 * DioUpdateActivity handler messages use one shared integer space. startDownload can return either
 * a RETURNCODE_ or a HANDLER_MSG_ value, and the activity posts some of these straight to its
 * handler. For example, RETURNCODE_ERROR_NETWORK_STATE (2) arrives as
 * HANDLER_MSG_DOWNLOADERRORPOPUP (2), so changing either value changes which popup appears.
 */
package com.cylazo.update;

public class CommonData {
	public final static boolean DEBUG = false;
	/**
	 * Name of the downloaded APK. It is appended to the external storage root to build the saved
	 * file path, the path stored in preferences and the file handed to the installer.
	 */
	protected static String APKNAME;
	
	public final static String 	DEVICEPATH = "/sdcard/";
	public final static String SERVERPATH = "SmartSearch_Android/";
	
	/**
	 * Result codes for server and download operations. startDownload returns
	 * RETURNCODE_ERROR_NETWORK_STATE for connect, stream and I/O failures, and
	 * RETURNCODE_ERROR_SERVER_WRONG when the response is not HTTP 200.
	 */
	public final static int RETURNCODE_ERROR_THE_LATEST = 0;
	public final static int RETURNCODE_ERROR_EXIST_UPDATE = 1;
	public final static int RETURNCODE_ERROR_NETWORK_STATE = 2;
	public final static int RETURNCODE_ERROR_SETTINGS = 3;
	public final static int RETURNCODE_ERROR_SERVER_CONTENTS = 4;
	public final static int RETURNCODE_ERROR_SERVER_WRONG = 5;
	public final static int RETURNCODE_ERROR_HTTP_FAIL = 65536;
	public final static int RETURNCODE_ERROR_UNKNOWN = -1;
	public final static int RETURNCODE_ERROR_INCORRECT_URL = -2;
	
	/**
	 * The progress handler in DioUpdateActivity switches on these codes. Any other value, such as
	 * 0, falls to its default branch, which polls download progress. NOENOUGHMEMORYPOPUP and
	 * DEVICE_PATH_ERROR are also returned by the download calls and forwarded as messages.
	 */
	public final static int HANDLER_MSG_CHANGETITLE = 1;	
	public final static int HANDLER_MSG_DOWNLOADERRORPOPUP = 2;
	public final static int HANDLER_MSG_NOENOUGHMEMORYPOPUP = 3;
	public final static int HANDLER_MSG_INCORRECT_FILE = 4;
	public final static int HANDLER_MSG_NOERROR = 5;
	public final static int HANDLER_MSG_DEVICE_PATH_ERROR = 6;
	
	/**
	 * Negative sentinels for stored settings, kept outside the range of valid indexes and dates.
	 */
	public final static int PREF_SETTINGS_LANGUAGE_INVALID_VAL = -1;
	public final static int PREF_SETTINGS_CHECKING_DATE_INVALID_VAL = -1;
	
	public static final String PREF_SETTINGS_ABOUT = "settings_about";
	/*
	 * Start Settings List
	 */
	public static final String PREF_SETTINGS_LANGUAGE = "language_setting";
	/**
	 * Preference entry keys for the settings screen.
	 */
	public static final String PREF_SETTINGS_UPDATE_VERSION = "settings_update_version";
	public static final String PREF_SETTINGS_UPDATE_PERIODIC_SUB = "settings_update_periodic_sub";
	public static final String PREF_SETTINGS_MANUAL_UPDATE = "settings_update_manual";
	public static final String PREF_CLEAR_HISTORY = "clear_history";
	/*
	 * Start Inner Key
	 */
	public static final String PREF_SETTINGS_UPDATE_PERIODIC = "settings_update_periodic";
	/**
	 * Keys stored internally rather than shown as settings entries.
	 */
	public static final String PREF_SETTINGS_PERIODIC_CHECKING_DATE = "settings_periodic_checking_date";	
	/* End Inner Key */
	public static final String mSzSmartSearchPname = "com.cylazo.smartsearch";

	
	public static final String PREF_SETTINGS_ENABLE_UPDATE_MANUAL = "settings_enable_update_manual";
	public static final String PREF_SETTINGS_ENABLE_UPDATE_PERIODIC = "settings_enable_update_periodic";
	/* End Settings List */
	
	/* Start Settings sharedPreferences keys */
	public static final String PREF_SETTINGS_LANGUAGE_MODE_MYSHARED = "mySharedPref_language_setting_mode";
	/**
	 * SharedPreferences keys, distinct from the entry keys above, that hold the chosen values.
	 */
	public static final String PREF_SETTINGS_LANGUAGE_TYPE_MYSHARED = "mySharedPref_language_setting_type";
	public static final String PREF_SETTINGS_LANGUAGE_INDEX_MYSHARED = "mySharedPref_language_setting_index";
	public static final String PREF_SETTINGS_UPDATE_PERIODIC_INDEX_MYSHARED = "mySharedPref_update_periodic_setting_index";
	public static final String PREF_SETTINGS_ENABLE_UPDATE_PERIODIC_MYSHARED = "mySharedPref_enable_update_periodic_boolean";
	public static final String PREF_CLEAR_HISTORY_MYSHARED = "mySharedPref_clear_history";
	/* End Settings sharedPreferences keys */
	
	public static final String PREF_RESTORE_TAB_SELECTION = "tab_selection";
	public static final String PREF_RESTORE_TAB_SELECTION_MYSHARED = "mySharedPref_tab_selection";
	/**
	 * DioUpdateActivity uses this string as both the preferences file name and the key when it
	 * saves the downloaded APK's full path.
	 */
	public static final String PREF_DOWNLOAD_FILE_PATH = "download_file_path";

	public static final String PREF_HWR_PEN_COLOR_AND_THICKNESS = "hwr_pen_color_and_thickness";
	public static final String PREF_HWR_PEN_COLOR_MYSHARED = "mySharedPref_hwr_pen_color";
	public static final String PREF_HWR_PEN_THICKNESS_MYSHARED = "mySharedPref_hwr_pen_thickness";
	
	public static final String PREF_NO_MORE_CONFIRM_UPDATE = "no_more_confirm_update";
	public static final String PREF_NO_MORE_CONFIRM_UPDATE_MYSHARED = "mySharedPref_no_more_confirm_update";
	
	/**
	 * Mutable store identifier that starts as unknown.
	 */
	protected static int KIND_OF_MARKET = KindOfMarket.MARKET_FOR_UNKNOWN;
	
	/**
	 * Millisecond values: connect timeout, read timeout and popup delay. getServerFileSize uses
	 * the first two. startDownload sets its own three-minute timeouts instead.
	 */
	public static final int DELAY_CONNECT_NETWORK = 7000;		/* 7 second 	*/
	public static final int DELAY_DOWNLOAD_NETWORK = 180000;	/* 3 minutes */
	public static final int DELAY_UPDATE_NOTI_POPUP = 7000;	/* 7 second */
	
	
	/**
	 * Network state levels, ordered from no connection through mobile-data-only to fully
	 * connected.
	 */
	public static final int NETWORK_STATE_NOTCONNETED = 0;
	public static final int NETWORK_STATE_ONLY_3G = 1;
	public static final int NETWORK_STATE_CONNECTED = 2;
	
	
	/**
	 * Intent action strings for broadcasts and intent filters.
	 */
	public static final String UPDATE_HISTORY 	= "com.cylazo.gesturesearch.update_history";
	public static final String UPDATE_INTENT_FILTER 	= "com.cylazo.gesturesearch.end_initList";
	public static final String DESTOY_ALERT_INTENT_FILTER 	= "com.cylazo.gesturesearch.destroy_alert";
	public static final String HISTORY_INTENT_FILTER 	= "com.cylazo.gesturesearch.SearchHistory";
	public static final String TAB_CHANGE_INTENT_FILTER 	= "com.cylazo.gesturesearch.tab_change";
	public static final String GESTURE_INTENT_FILTER 	= "com.cylazo.gesturesearch";	
	public static final String CONFIG_CHANGE 	= "com.cylazo.gesturesearch.configuration";
	
	/**
	 * Request codes for startActivityForResult; the results are matched on these values.
	 */
	public static final int MY_DATA_CHECK_CODE = 8888;		// TTS
	public static final int VOICE_RECOGNITION_REQUEST_CODE = 1234;
	public static final int CONTACT_GO_ACTION_REQUEST_CODE = 9999;
	public static final int GESTURE_SETTING_REQUEST_CODE = 7777;
	
	/**
	 * Limits on search input length and on the number of candidates offered.
	 */
	public static final int MAXIMUM_SEARCH_STRING = 20;
	public static final int SEARCHING_CANDIDATE_NUM = 5;	
	
	/**
	 * Absolute path to an app data directory.
	 */
	public static final String APP_DIR = "/data/data/com.cylazo.mobireader.pro/";	
}
