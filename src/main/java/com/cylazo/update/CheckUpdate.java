/*
 * Checks a remote version service for a newer build of the host app, shows the result in dialogs,
 * and keeps check dates and flags in shared preferences. A check reads the network state, builds a
 * query URL from package, version, market and locale data with buildUpdateURL, and then runs
 * getNewUpdateInfo, a blocking HTTP GET. setKeyElements parses the JSON reply into the m* result
 * fields, which the dialogs read later. startOnlyCheckUpdate posts this work to the caller's
 * handler and turns the return code into a popup, while startCheckUpdate2 runs it on a daemon
 * thread and hands the code to an ErrorCodeObserver. The market kind and APK name are static
 * CommonData fields set by the constructor, and the market kind decides how the update button
 * opens the download.
 */
package com.cylazo.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.cylazo.update.string.Strings;
import com.cylazo.update.string.Strings.ArrayId;
import com.cylazo.update.string.Strings.StringId;
import com.cylazo.update.string.StringsFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the parsed result of the latest check in its fields; the dialogs built later read those
 * fields instead of taking them as arguments.
 */
public class CheckUpdate {
	private final boolean DEBUG = false;
	private final String TAG = "CheckUpdate";
	
	public static String text;

	/**
	 * Picks the dialog layout and whether a check is forced: when false, startCheckUpdate runs a
	 * check that ignores the periodic-update flag.
	 */
	private boolean mNeedBtn;
	private UpdateDialogHolder mUpdateDialogHolder;
	private UpdateDialogOnSettingHolder mUpdateDialogOnSettingHolder;

	/**
	 * Serves as the Context for preferences, dialogs and system services, and is cast to Activity
	 * to start activities, so it must be an Activity whenever a launch method runs.
	 */
	private Context mParent;

	private final String mUpdateServerUrl = "http://version.update.example/api/Check_ProductVer.asp?";

	/**
	 * Full query URL built by buildUpdateURL; getNewUpdateInfo returns
	 * RETURNCODE_ERROR_INCORRECT_URL while it is still null.
	 */
	private String mUpdateUrl = null;		// API Address
	/**
	 * MESSAGE text from the reply's RESULT object; the handler shows it when the server code is
	 * -1.
	 */
	private String mServerMessage = null;
	/**
	 * RELEASE_NOTE text, shown as the body of both update dialogs.
	 */
	private String mUpdateMessage = null;
	/**
	 * DOWNLOAD_URL from RELEASE_INFO; the update button opens it in a way that depends on the
	 * market kind.
	 */
	private String mDownloadURI = null;
	private String mNeedUpdate = null;		// 1 or 0 or -1 (-1 means something is wrong)
	/**
	 * VERSION_CODE of the newest release; set to 0 when the JSON cannot be parsed.
	 */
	private int mLastVersion = 1;
	private String mLastVersionName = null;

	/**
	 * Caller's handler: the check runnable runs on its thread, and the update dialog is posted to
	 * it.
	 */
	private Handler mParentHandler = null;
	
	// Network	
	public final static String KEY_TOKEN = "token";
	public final static String KEY_RES_COUNT = "res_count";
	public final static String KEY_RES_MSG = "res_msg";
	public final static String KEY_RES_DBURL = "down";
	public final static String KEY_RES_NO = "res_no";
	
	/**
	 * Network kind found by getStateNetworkInfo: 2 for Wi-Fi, 1 for mobile or another connected
	 * type, 0 for none. A value of 1 makes onShowDataFeeToast warn about data charges.
	 */
	private int mStateNetwork = 0;
	private JSONObject jObject = null;

	// Dialog
	private AlertDialog mAlertDialogUpdate = null;
	private AlertDialog mAlertDialogNetworkError = null;
	private AlertDialog mAlertDialogServerContentsError = null;
	private AlertDialog mAlertDialogLatestVersion = null;
	private AlertDialog mAlertDialogServerError = null;
	private AlertDialog mAlertDialogBadURLError = null; 
	private ProgressDialog mProgDialog = null;
	
	private Strings mStrings;

	/**
	 * Built without a looper argument, so it binds to the looper of the thread that constructs
	 * this object; it handles no message codes and only delays mCheckUpdateCallback2.
	 */
	Handler mMainHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			
			switch (msg.what) {
			default:
				break;
			}
		}
	};
	
	/**
	 * Posted to mParentHandler once an update is found; needButton chooses the full dialog with
	 * checkbox and settings button, otherwise the text-only one.
	 */
	private Runnable mShowUpdateDialog = new Runnable(){
		public void run() {
			if (getNeedButton() == true) {
				onCreateUpdateDialog();
			} else {
				onCreateUpdateDialogOnSettings();
			}
		}};

	/**
	 * CommonData is set before deleteUpdateApkFile runs because that method reads KIND_OF_MARKET.
	 * The fields are static, so a later instance replaces the values for every instance.
	 */
	public CheckUpdate(Context context, Handler handler, boolean needButton, String APKName, int kindOfMarket) {
		mNeedBtn = needButton;
		mParent = context;
		mParentHandler = handler;
		
		CommonData.APKNAME = APKName;
		CommonData.KIND_OF_MARKET = kindOfMarket;
		
		Configuration conf = context.getResources().getConfiguration();
		// The strings are chosen once here, from the locale current at construction.
		mStrings = StringsFactory.makeStrings(conf.locale);

		deleteUpdateApkFile();
	}

	/**
	 * Fills the result fields from the reply and returns true only when CODE is 1 and every
	 * release field was read. A missing key throws JSONException, which is caught below. Returning
	 * false for CODE 0 or -1 still leaves that code in mNeedUpdate for getNewUpdateInfo to map.
	 */
	private boolean setKeyElements(String returnCode)
	{
		// JSON object parsing
		try {
			jObject = new JSONObject(returnCode);

			// get Result
			JSONObject obj = jObject.getJSONObject("RESULT");
			mNeedUpdate = new String(obj.getString("CODE").toString());

			// Previous update is UpToDate.
			if (mNeedUpdate.contentEquals("0")) {
				// A reply of 0 means the installed build is current, so its own version code is
				// saved as the known update version.
				setUpdateVersion(getCurVesionCode());
			}

			mServerMessage = new String(obj.getString("MESSAGE")).toString();

			// Stops here unless CODE equals 1 in any case, so RELEASE_INFO is read only when the
			// server reports an update.
			if (false == (null != mNeedUpdate && "" != mNeedUpdate && true == mNeedUpdate.equalsIgnoreCase("1"))) {
				return false;
			}

			if (null!= mServerMessage && "" != mServerMessage) {
			}
			else {
				return false;
			}

			// get Last release version Info
			JSONObject obj2 = jObject.getJSONObject("RELEASE_INFO");
			// Integer.parseInt throws NumberFormatException for a non-numeric code. Only
			// JSONException is caught here, so that exception reaches getNewUpdateInfo and becomes
			// RETURNCODE_ERROR_SERVER_CONTENTS.
			mLastVersion = Integer.parseInt(obj2.getString("VERSION_CODE").toString());
			mLastVersionName = new String(obj2.getString("VERSION_NAME").toString());

			if (false == (null != mLastVersionName && "" != mLastVersionName)) {
				mLastVersion = 1;
				mNeedUpdate = "";
				return false;
			}

			mUpdateMessage = new String(obj2.getString("RELEASE_NOTE").toString());
			// Example: "Fixes<br>Speed" becomes the two lines "Fixes" and "Speed" in the dialog
			// body.
			mUpdateMessage = mUpdateMessage.replaceAll("<br>","\n");

			if (false == (null != mUpdateMessage && "" != mUpdateMessage)) {
				mLastVersion = 1;
				mNeedUpdate = "";
				mLastVersionName = "";
				return false;
			}

			mDownloadURI = new String(obj2.getString("DOWNLOAD_URL").toString());

			if (false == (null != mDownloadURI && "" != mDownloadURI)) {
				mLastVersion = 1;
				mNeedUpdate = "";
				mLastVersionName = "";
				mUpdateMessage = "";
				return false;
			}
			return true;

		} catch (JSONException e) {
			e.printStackTrace();
			if(null != mUpdateMessage)
				mUpdateMessage = "";
			if(null != mDownloadURI)
				mDownloadURI = "";
			if(null != mNeedUpdate)
				mNeedUpdate = "";
			mLastVersion = 0;

			checkJson = false;
		}

		return false;
	}

	/**
	 * Set to true at the start of each getNewUpdateInfo call; only a JSON parse failure in
	 * setKeyElements sets it to false.
	 */
	private boolean checkJson;

	//
	public boolean buildUpdateURL() {
		// 서버에 현재 단말의 Kind와 Version을 URL 파라미터로 보내 Update여부와 메세지,URL을 받는다.
		String modelVersion = Build.MODEL;
		// Builds the query from the package name, market code, installed version code and name,
		// and the three-letter ISO 639-2 language of the current locale, for example eng for
		// English.
		String releaseVersion = new String("Android" + Build.VERSION.RELEASE);
		String iso3LangInfo = mParent.getResources().getConfiguration().locale.getISO3Language();
		int curVersion = getCurVesionCode();
		// Rebuilt on every check because the installed version can change between checks. Example:
		// package a.b, market code 3, version 12 named 1.2 and an English locale give
		// ...Kind=A&PName=a.b&Store_Code=3&Ver_Code=12&Ver_Name=1.2&Lang_Info=eng&dev_info=N.
		String updateUrl = mUpdateServerUrl
			+ "Kind=A&PName=" + mParent.getPackageName()
			+ "&Store_Code=" + CommonData.KIND_OF_MARKET + "&Ver_Code="
			+ curVersion + "&Ver_Name=" + getCurVesionName()
			+ "&Lang_Info=" + iso3LangInfo + "&dev_info=N";
		// Only spaces are escaped: a version name of "1.2 beta" becomes 1.2%20beta, and other
		// reserved characters pass through unchanged.
		mUpdateUrl = updateUrl.replaceAll(" ","%20");
		mUpdateUrl = String.format(mUpdateUrl, "UTF-8");
		return true;
	}

	/**
	 * Sends the blocking request and reduces its outcome to one return code. The codes are:
	 * network state, bad URL, HTTP failure (with the status bits OR'd in for a non-200 reply),
	 * unreadable content, 5 for a server code of -1, EXIST_UPDATE for 1, and THE_LATEST for 0. It
	 * reads mUpdateUrl and mStateNetwork, so buildUpdateURL and getStateNetworkInfo must run
	 * first.
	 */
	public int getNewUpdateInfo()	{
		
		int returnValue = CommonData.RETURNCODE_ERROR_UNKNOWN;		
		int responseCode = 0;

		checkJson = true;	
	 
		// Uses the state cached by the last getStateNetworkInfo call; it does not query the
		// network again.
		if(mStateNetwork == CommonData.NETWORK_STATE_NOTCONNETED) //no Network
		{
			returnValue = CommonData.RETURNCODE_ERROR_NETWORK_STATE;
		}
		else
		{
			if(mUpdateUrl == null || mUpdateUrl == "")
			{
				returnValue = CommonData.RETURNCODE_ERROR_INCORRECT_URL;
			}
			else
			{
				HttpURLConnection httpConnection = null;
				InputStream in = null;
				int ret = -1;
				
				try {
					URL url = new URL(mUpdateUrl);
					URLConnection con = url.openConnection();
					if (con == null) {
						return CommonData.RETURNCODE_ERROR_HTTP_FAIL;
					}
					// Connecting and reading are each limited to 7 seconds, and a timeout lands in
					// the SocketTimeoutException branch.
					con.setReadTimeout(7000);
					httpConnection = (HttpURLConnection) con;
					
					if (httpConnection != null) {
						httpConnection.setConnectTimeout(7000);
						httpConnection.setReadTimeout(7000);
						// getResponseCode sends the request. If it fails with an I/O error,
						// responseCode stays 0, and the IOException branch then reports plain HTTP
						// failure.
						responseCode = httpConnection.getResponseCode();												
						if (responseCode == HttpURLConnection.HTTP_OK) {							
							in = httpConnection.getInputStream();
							if (in != null) {
								String returnCode = null;
								boolean isGingerbread = true;
								
								if (isGingerbread == true) {
									BufferedReader br = new BufferedReader(
											new InputStreamReader(in));
					
									StringBuffer stringBuffer = new StringBuffer();
									// Only the first line of the body is read, so the JSON must
									// come on one line. An empty body makes readLine return null,
									// which is appended as the text "null"; that fails to parse
									// and yields RETURNCODE_ERROR_SERVER_CONTENTS.
									stringBuffer.append(br.readLine());
									
									returnCode = stringBuffer.toString();
								} else {			
									// Get buffer size
									int size = in.available();
									
									byte[] buf = new byte[size];
									in.read(buf);
									returnCode = new String(buf, "UTF-8");
								}
								
								// What follows is decided by checkJson and mNeedUpdate, which this
								// call has just set.
								setKeyElements(returnCode);

								// ERROR CASE 1: getResponseCode() == 200 but the JSON could not be parsed
								if(checkJson == false) {
									returnValue = CommonData.RETURNCODE_ERROR_SERVER_CONTENTS;
									return returnValue;
								}
								
								if (mNeedUpdate == null || mNeedUpdate == "") {
									// ERROR CASE 1-1: update info was reset because of missing fields
									httpConnection.disconnect();
									httpConnection = null;
									// Compared by reference: the resets assign the literal "",
									// which Java interns, so they match and give SERVER_CONTENTS;
									// a null value gives THE_LATEST.
									returnValue = (mNeedUpdate == "") ? CommonData.RETURNCODE_ERROR_SERVER_CONTENTS : CommonData.RETURNCODE_ERROR_THE_LATEST;
									return returnValue;
								}

								// A server code of -1 returns the literal 5, which the handler
								// shows with the server's MESSAGE text.
								if(mNeedUpdate.equals("-1")){
									returnValue  = 5; //right contents (not valid file)
									httpConnection.disconnect();
									return returnValue;
								}
								// Saves the release code, so getNeedUpdate and isPassPeriodicDays
								// can see a pending update later without a new request.
								setUpdateVersion(mLastVersion);										
								// A CODE other than -1, 0 or 1 reaches the final else and gives
								// RETURNCODE_ERROR_UNKNOWN. A non-numeric one throws into the
								// NumberFormatException branch.
								ret = Integer.parseInt(mNeedUpdate);
							} 
							
							httpConnection.disconnect();
							if (ret == 1) {
								returnValue = CommonData.RETURNCODE_ERROR_EXIST_UPDATE;
							} else if (ret == 0) {
								returnValue = CommonData.RETURNCODE_ERROR_THE_LATEST;
							} else {
								// CASE: ret = -1 or else
								returnValue = CommonData.RETURNCODE_ERROR_UNKNOWN;
							}
						} else {
							// ERROR CASE 2: getResponseCode() != 200
							httpConnection.disconnect();
							// The status code is OR'd into the HTTP-fail value, so the caller must
							// test that flag with a bitwise AND and not with ==.
							returnValue = responseCode | CommonData.RETURNCODE_ERROR_HTTP_FAIL;
						}
					} else {
						// ERROR CASE 3: getResponseCode() connection fail
						returnValue = CommonData.RETURNCODE_ERROR_HTTP_FAIL;
					}
				} catch (MalformedURLException e) {
					// ERROR CASE 5: Bad URL
					e.printStackTrace();
					returnValue = CommonData.RETURNCODE_ERROR_HTTP_FAIL;
				} catch (NumberFormatException e) {
					// ERROR CASE 6: Wrong JSON Format
					if(httpConnection != null)
						httpConnection.disconnect();
					// Reached when CODE or VERSION_CODE is not a number, even though the JSON
					// itself parsed.
					returnValue = CommonData.RETURNCODE_ERROR_SERVER_CONTENTS;
				} catch (SocketTimeoutException se) {
					se.printStackTrace();
					if(httpConnection != null)
						httpConnection.disconnect();
					returnValue = CommonData.RETURNCODE_ERROR_HTTP_FAIL;
				} catch (IOException e) {
					// Etc.
					e.printStackTrace();
					// Only this branch closes the stream. A status already received from
					// getResponseCode is OR'd into the HTTP-fail code, as in the non-200 branch.
					try {
						if (in != null)
							in.close();
					} catch (IOException ie) {
						ie.printStackTrace();
					}
					
					if (httpConnection != null)
						httpConnection.disconnect();
					
					// ERROR CASE 4: Etc
					returnValue = (responseCode != 0) ? (CommonData.RETURNCODE_ERROR_HTTP_FAIL | responseCode) : CommonData.RETURNCODE_ERROR_HTTP_FAIL;	
				}
			}
		}
		return returnValue;
	}

	/**
	 * Opens the settings screen with the market kind and APK name as extras; the parent Activity
	 * gets request code 7777 back in onActivityResult.
	 */
	public void onStartSettings() {
		Intent i = new Intent().setClass(mParent, UpdateSettingPreference.class);
		i.putExtra("kind_of_market", CommonData.KIND_OF_MARKET);
		i.putExtra("apk_name", CommonData.APKNAME);
		((Activity) mParent).startActivityForResult(i, 7777);
	}

	/**
	 * Opens the link in any app that handles ACTION_VIEW for it; when no app does, the bad-URL
	 * popup is shown instead.
	 */
	public void goURIAction(String downloadURI) {
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(downloadURI));
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		try	{
			((Activity) mParent).startActivityForResult(i,0);
		} catch (ActivityNotFoundException ae){
			onCreateBadURLPopup();
		}
	}
	
	// TStore의 경우에 대한 이동 루틴을 처리함.
	public void goTStoreURIAction(String StrURI) {
		String URI = mDownloadURI.replace("tstore://", "");
		
		Intent i = new Intent();	      
		i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);	

		// An explicit component, so the launch fails when that client is not installed; any
		// exception during the launch shows the not-installed toast.
		ComponentName downCollaboName = new ComponentName(
				"com.skt.skaf.A000Z00040",
				"com.skt.skaf.A000Z00040.A000Z00040");
		i.setClassName(downCollaboName.getPackageName(), 
				downCollaboName.getClassName());   
		
		String action = "COLLAB_ACTION";	      
		i.setAction(action);
		
		i.putExtra("com.skt.skaf.COL.URI", URI.getBytes());
		i.putExtra("com.skt.skaf.COL.REQUESTER", "A000Z00040");
		
		try {
			((Activity)mParent).startActivityForResult(i,0);
		} catch (Exception e) {
			showSkafNotFoundToast();
		}
	}
	
	private void showSkafNotFoundToast() {
		Toast.makeText(mParent, 
				mStrings.getString(StringId.skt_t_store_err_not_install), 
				Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Runs when the user accepts the update: it warns about data charges on mobile, then opens the
	 * download according to the market kind. For any other market nothing is launched.
	 */
	private void onUpdateButtnDownProc() {
		onShowDataFeeToast();
		
		if( CommonData.KIND_OF_MARKET == KindOfMarket.MARKET_FOR_TSTORE ) {
			goTStoreURIAction(mDownloadURI);
		} else if ( CommonData.KIND_OF_MARKET == KindOfMarket.MARKET_FOR_DIOSTORE ) {
			// For DIOSTORE the link goes to DioUpdateActivity as the updateURL extra.
			Intent intent = new Intent(mParent, DioUpdateActivity.class);
			intent.putExtra("updateURL", mDownloadURI);
			mParent.startActivity(intent);	
		} else if ( CommonData.KIND_OF_MARKET == KindOfMarket.MARKET_FOR_ANDROIDMARKET ) { 
			goURIAction(mDownloadURI);
		}
	}

	//CHECK에서 사용하절 popup dialog의 컨텐츠 만듬 : Toast는 Visible 상태로 만듬
	public int onCreateUpdateDialog() {

		// Builds and shows the update dialog with release notes, a checkbox bound to the
		// periodic-check flag, and a settings button. It always returns 0.
		LinearLayout layout = null;

		// mAlertDialogUpdate stays set after the user closes the dialog; only
		// dismissUpdateAlertDialog clears it. Until then a second call builds nothing.
		if (mAlertDialogUpdate != null) {
			// Do Nothing
		} else {
			if (mUpdateDialogHolder == null) {
				mUpdateDialogHolder = new UpdateDialogHolder(mParent);
				layout = (LinearLayout) mUpdateDialogHolder.makeLayout();
				mUpdateDialogHolder.popupText.setText(this.mUpdateMessage);
			}

			// Checked when the stored flag is 1, which is also its default, so the box opens
			// showing the current setting.
			mUpdateDialogHolder.checkBox
					.setChecked(getEnablePeriodicUpdate() == 1 ? true : false);

			// Saves the checkbox state, opens settings with request code 7777, then closes this
			// dialog.
			View.OnClickListener mSetButtonClickListener = new View.OnClickListener() {
				public void onClick(View v) {
					setEnablePeriodicUpdate(mUpdateDialogHolder.checkBox.isChecked() ? 1 : 0);
					onStartSettings();
					mAlertDialogUpdate.dismiss();
				}
			};
			mUpdateDialogHolder.settingButton.setOnClickListener(mSetButtonClickListener);

			mUpdateDialogHolder.popupText.setText(mUpdateMessage);

			AlertDialog.Builder alertLatestVersion = new AlertDialog.Builder(
					mParent);
			alertLatestVersion.setTitle(mStrings
					.getString(StringId.dio_update_popup));
			alertLatestVersion.setIcon(android.R.drawable.ic_dialog_alert);
			alertLatestVersion.setCancelable(true);
			alertLatestVersion.setView(layout);

			// Only markets with a known download route get an accept button; for other markets the
			// dialog can only be closed.
			if (isMarketNeedUpdateButton() == true) {
				alertLatestVersion.setPositiveButton(
						mStrings.getString(StringId.dio_update_popup_ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								if( CommonData.KIND_OF_MARKET != KindOfMarket.MARKET_FOR_SHOWSTORE ) { 
									onShowDataFeeToast();
									setEnablePeriodicUpdate(mUpdateDialogHolder.checkBox.isChecked() ? 1 : 0);
									onUpdateButtnDownProc();
								}
							}
						}
				);
			}

			// The negative button uses the system OK label and only saves the checkbox state.
			// Closing the dialog with Back skips that save, because no cancel listener is set.
			alertLatestVersion.setNegativeButton(
					android.R.string.ok, 
					new DialogInterface.OnClickListener() {	
						public void onClick(DialogInterface dialog, int which) {
							setEnablePeriodicUpdate(mUpdateDialogHolder.checkBox.isChecked() ? 1 : 0);
						}
					});
			alertLatestVersion.create();
			mAlertDialogUpdate = alertLatestVersion.show();
		}
		return 0;
	}

	/**
	 * Text-only variant with no checkbox; accepting also records the check date before the
	 * download starts. It shares mAlertDialogUpdate with onCreateUpdateDialog, so while that field
	 * is set neither dialog is rebuilt.
	 */
	protected int onCreateUpdateDialogOnSettings() {
		LinearLayout layout = null;

		if (mAlertDialogUpdate != null) {
			// 이미 뜬 상태이니 할일이 없음
		} else {
			if (mUpdateDialogOnSettingHolder == null) {
				mUpdateDialogOnSettingHolder = new UpdateDialogOnSettingHolder(mParent);
				layout = (LinearLayout) mUpdateDialogOnSettingHolder.makeLayout();
				mUpdateDialogOnSettingHolder.popupText.setText(this.mUpdateMessage);
			}

			AlertDialog.Builder alertLatestVersion = new AlertDialog.Builder(
					mParent);
			alertLatestVersion.setTitle(mStrings
					.getString(StringId.dio_update_popup));
			alertLatestVersion.setIcon(android.R.drawable.ic_dialog_alert);
			alertLatestVersion.setCancelable(true);
			alertLatestVersion.setView(layout);

			if (isMarketNeedUpdateButton()) {
				alertLatestVersion.setPositiveButton(
						mStrings.getString(StringId.dio_update_popup_ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								setCheckingDate();
								onUpdateButtnDownProc();
							}
						});
			}

			// A null listener just closes the dialog.
			alertLatestVersion.setNegativeButton(
					android.R.string.ok, null);
			alertLatestVersion.create();
			mAlertDialogUpdate = alertLatestVersion.show();
		}
		return 0;
	}

	/**
	 * Asks the connectivity service on each call and caches the result in mStateNetwork. Wi-Fi
	 * takes priority over mobile, and an active connected network of another type also counts as
	 * 1. With no active network it returns 0 without updating mStateNetwork.
	 */
	public int getStateNetworkInfo()	{
		ConnectivityManager cMgr = (ConnectivityManager)mParent.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cMgr.getActiveNetworkInfo();
		
		if (info == null) {
			return 0;
		} 
		else {
			mStateNetwork = 0; //no Network
			int ret = 0; //no Network
			State mobileState = cMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState();
			State wifiState = cMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();

			if (wifiState.equals(State.CONNECTED)) {
				ret = 2; //WIFI
				mStateNetwork = 2;
			}
			else if (mobileState.equals(State.CONNECTED)) {
				ret = 1; //3G
				mStateNetwork = 1;
			}
			else if(info.getState().equals(State.CONNECTED)) {
				ret = 1; //3G
				mStateNetwork = 1;
			}
			else if(wifiState == State.DISCONNECTED && mobileState == State.DISCONNECTED) {
				ret = 0;
				mStateNetwork = 0;
			} 
			else {
				//nothing to do
			}

			return ret;
		}
	}

	/**
	 * Runs one full check and returns its code. With bForce false, a disabled periodic flag stops
	 * the check before any network access.
	 */
	public int onConnectionTry(boolean bForce)   {
		if (bForce == false && getEnablePeriodicUpdate() == 0) {
			// 주기 체크값이 false면 skip
			return CommonData.RETURNCODE_ERROR_SETTINGS;
		}

		// 1. Network 상태를 체크한다.	            
		int state = getStateNetworkInfo();
		if (state == CommonData.NETWORK_STATE_NOTCONNETED) {
			return CommonData.RETURNCODE_ERROR_NETWORK_STATE;
		}

		// 2. Build URL
		//   - 땔대마다 단말 정보와 현재 Package Verison이 달라지니.. Update할때마다 정보를 Build해야 한다.
		buildUpdateURL();

		// 3. Get New Update Info
		//   - 1. Network 장애 상태 [exception] (2)
		//   - 2. Need to Update		[업그레이드 필요한데.. 서버 또는 켈린트에 장애가 생겼음] (4)
		//   - 3. Up do date		[업그레이드 필요하지 않음] (5)
		//   - 4. Upgrade needed		[업그레이드 필요함] (1)
		return getNewUpdateInfo();			
	}

	/**
	 * True only when the last reply's CODE was 1, ignoring case; a null or reset value gives
	 * false.
	 */
	public boolean getUpdateValue() {
		if ( null == mNeedUpdate || "" == mNeedUpdate ){ 
			return false;
		}

		if ( true == mNeedUpdate.equalsIgnoreCase("1") ) {
			return true;
		}
		else { 
			return false;
		}
	}

	public boolean getNeedButton() {
		return mNeedBtn;
	}
	
	/**
	 * Shown only when the last network check found a mobile or other non-Wi-Fi connection.
	 */
	public void onShowDataFeeToast() 	{
		if( mStateNetwork == 1 ) {
			Toast.makeText(mParent, mStrings.getString(StringId.settings_toast_data_fee), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Clears the reference even if the user already closed the dialog, so the next
	 * onCreateUpdateDialog call builds a new one.
	 */
	public void dismissUpdateAlertDialog() {
		if(mAlertDialogUpdate != null)
			mAlertDialogUpdate.dismiss();
		mAlertDialogUpdate = null;
	}

	/**
	 * True when the periodic flag is on and the version code saved by the last check is higher
	 * than the installed one. With nothing saved, the default is the installed code, which gives
	 * false.
	 */
	public boolean getNeedUpdate() {
		if (getEnablePeriodicUpdate() != 1)
			return false;
		int curVersion = getCurVesionCode();
		int newVersion = getUpdateVersion(curVersion);
		return (curVersion < newVersion) ? true : false;
	}

	/**
	 * Indeterminate and cancelable; the instance is kept so that onStopProgress can close it.
	 */
	public ProgressDialog onShowProgress(String msg) {
		mProgDialog = new ProgressDialog(mParent); 
		mProgDialog.setMessage(msg); 
		mProgDialog.setIndeterminate(true); 
		mProgDialog.setCancelable(true); 
		mProgDialog.show();
		return mProgDialog;
	}

	/**
	 * Does nothing when no progress dialog is held; otherwise it closes the dialog and drops the
	 * reference.
	 */
	public void onStopProgress() {
		if (mProgDialog != null) {
			if (mProgDialog.isShowing()) {
				mProgDialog.dismiss();
			}
			mProgDialog = null;
		}
	}

	/**
	 * Plain OK dialog with the given text; the handler uses it for both up-to-date outcomes.
	 */
	public void onCreateLatestVersion(String msg) {
		AlertDialog.Builder alertLatestVersion = new AlertDialog.Builder(mParent);
		alertLatestVersion.setTitle(mStrings.getString(StringId.settings_popup_dialog_name));
		alertLatestVersion.setMessage(msg);
		alertLatestVersion.setIcon(android.R.drawable.ic_dialog_alert);
		alertLatestVersion.setCancelable(true);
		alertLatestVersion.setPositiveButton(
				android.R.string.ok, 
				null);
		alertLatestVersion.create();
		mAlertDialogLatestVersion = alertLatestVersion.show();
	}

	/**
	 * Popup for any code that carries the HTTP-fail bit.
	 */
	public void onCreateServerError() {
		AlertDialog.Builder alertLatestVersion = new AlertDialog.Builder(mParent);
		alertLatestVersion.setTitle(mStrings.getString(StringId.settings_popup_dialog_name));
		alertLatestVersion.setMessage(mStrings.getString(StringId.bad_connect_server));
		alertLatestVersion.setIcon(android.R.drawable.ic_dialog_alert);
		alertLatestVersion.setCancelable(true);
		alertLatestVersion.setPositiveButton(
				android.R.string.ok, 
				null);
		alertLatestVersion.create();
		mAlertDialogServerError = alertLatestVersion.show();
	}

	/**
	 * Returns early while an earlier copy is still showing, so repeated checks do not stack
	 * identical popups.
	 */
	public void onCreateNetworkErrorPopup() {
		if(mAlertDialogNetworkError != null && mAlertDialogNetworkError.isShowing()) {
			return; // 이미 떠있으면 다시 만들지 않음
		}
		else {
			AlertDialog.Builder alertNetworkError = new AlertDialog.Builder(mParent);
			alertNetworkError.setTitle(mStrings.getString(StringId.settings_popup_dialog_name));
			alertNetworkError.setMessage(mStrings.getString(StringId.settings_popup_dialog_fail_connect));
			alertNetworkError.setIcon(android.R.drawable.ic_dialog_alert);
			alertNetworkError.setCancelable(true);
			alertNetworkError.setPositiveButton(
					android.R.string.ok, 
					null);
			alertNetworkError.create();
			mAlertDialogNetworkError = alertNetworkError.show();
		}
	}

	public void onCreateServerContentsErrorPopup() {
		if(mAlertDialogServerContentsError != null && mAlertDialogServerContentsError.isShowing()) {
			return; // 이미 떠있으면 다시 만들지 않음
		}
		else {
			AlertDialog.Builder alertServerContentsError = new AlertDialog.Builder(mParent);
			alertServerContentsError.setTitle(mStrings.getString(StringId.settings_popup_dialog_name));
			alertServerContentsError.setMessage(mStrings.getString(StringId.bad_update_contents));
			alertServerContentsError.setIcon(android.R.drawable.ic_dialog_alert);
			alertServerContentsError.setCancelable(true);
			alertServerContentsError.setPositiveButton(
					android.R.string.ok, 
					null);
			alertServerContentsError.create();
			mAlertDialogServerContentsError = alertServerContentsError.show();
		}
	}
	
	
	public void onCreateBadURLPopup() {
		if(mAlertDialogBadURLError != null && mAlertDialogBadURLError.isShowing()) {
			return; // 이미 떠있으면 다시 만들지 않음
		}
		else {
			AlertDialog.Builder alertServerContentsError = new AlertDialog.Builder(mParent);
			alertServerContentsError.setTitle(mStrings.getString(StringId.settings_popup_dialog_name));
			alertServerContentsError.setMessage(mStrings.getString(StringId.bad_url_file));
			alertServerContentsError.setIcon(android.R.drawable.ic_dialog_alert);
			alertServerContentsError.setCancelable(true);
			alertServerContentsError.setPositiveButton(
					android.R.string.ok, 
					null);
			alertServerContentsError.create();
			mAlertDialogBadURLError = alertServerContentsError.show();
		}
	}

	/**
	 * Closes the network, contents and latest-version popups if they are showing, then the update
	 * dialog and the progress dialog; the owner calls it when tearing down.
	 */
	public void destroyCheckUpdate() {
		if( mAlertDialogNetworkError != null && mAlertDialogNetworkError.isShowing() ) {
			mAlertDialogNetworkError.dismiss();
			mAlertDialogNetworkError = null;
		}

		if( mAlertDialogServerContentsError != null && mAlertDialogServerContentsError.isShowing() ) {
			mAlertDialogServerContentsError.dismiss();
			mAlertDialogServerContentsError = null;
		}

		if( mAlertDialogLatestVersion != null && mAlertDialogLatestVersion.isShowing() ) {
			mAlertDialogLatestVersion.dismiss();
			mAlertDialogLatestVersion = null;
		}
		
		dismissUpdateAlertDialog();

		onStopProgress();
	}

	/**
	 * Only the no-button setup starts a check here. With needButton true, the caller must use
	 * startOnlyCheckUpdate or startCheckUpdate2.
	 */
	public void startCheckUpdate() {
		if(  getNeedButton() == false ) {
			startOnlyCheckUpdate();
		}
	}
	
	/**
	 * Shows the progress dialog, then posts the check 50 ms later on mParentHandler, which gives
	 * the dialog a chance to appear before that thread blocks on the request.
	 */
	public void startOnlyCheckUpdate() {
		onCreateProgress();
		mParentHandler.postDelayed(doBackgroundThreadOnlyCheckUpdate, 50);
	}

	/**
	 * Runs on mParentHandler's thread, so the HTTP request blocks that thread. It forces the check
	 * when needButton is false, closes the progress dialog, then maps the return code to a popup.
	 */
	private Runnable doBackgroundThreadOnlyCheckUpdate = new Runnable() {
		public void run() {
			// 1. Get New Update Info, network status check and connection
			int RetUpdate = onConnectionTry(!getNeedButton());

			// 2. Stop Progress
			onStopProgress();

			// 3. Alert를 화면에 바로 보인다.
			// ERROR PROC 1 : Network 장애 상태 case 2)
			// ERROR PROC 2 : Need to Update but Server/Client의 장애로 가져오치 못한 case 4), error popup
			// ERROR PROC 3 : Up do date					[PASS] case 5)
			// ERROR PROC 4 : Upgrade needed	case 1), parentHandler위치에서 update Dialog를 띄운다.
			if( RetUpdate == CommonData.RETURNCODE_ERROR_NETWORK_STATE ) { // Network Error
				onCreateNetworkErrorPopup();	
			} else if ( RetUpdate == CommonData.RETURNCODE_ERROR_SERVER_CONTENTS ) { // Server Contents Error
				onCreateServerContentsErrorPopup();
			} else if ( RetUpdate == CommonData.RETURNCODE_ERROR_SETTINGS ) {
				// CASE: Checking option is unselected. 
				// Do nothing.
			} else if( RetUpdate == CommonData.RETURNCODE_ERROR_EXIST_UPDATE ) { // Show!!
				// Posted rather than shown directly, so the dialog is created after this runnable
				// returns.
				if( mParentHandler != null ) {
					mParentHandler.post(mShowUpdateDialog);				
				}
				setCheckingDate();
			} else if ( (RetUpdate & CommonData.RETURNCODE_ERROR_HTTP_FAIL) != 0 ) { // Server Error
				onCreateServerError();
			}

			// The up-to-date popups appear only in the no-button setup; a code of 5 shows the
			// server's own MESSAGE text.
			if ( getNeedButton() == false ) {
				if( RetUpdate == 5 ) { // Already Up to Date
					onCreateLatestVersion(mServerMessage);	
				} else if( RetUpdate == CommonData.RETURNCODE_ERROR_THE_LATEST ) { // No Update, but need to Show Alert for user.. 
					onCreateLatestVersion(mStrings.getString(StringId.settings_popup_dialog_contents));
					setCheckingDate();
				} 
			}
		}
	};

	// Get Version Info  ===========================================
	private int getCurVesionCode() {
		// Falls back to 1 when the package cannot be found.
		int version = 1;
		try {
			PackageInfo pi;
			pi = mParent.getPackageManager().getPackageInfo(
					mParent.getPackageName(), 0);
			version = pi.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// keep the default version
		}

		return version;
	}

	private String getCurVesionName() {
		// Empty string when the package lookup fails.
		String version = "";
		try {
			PackageInfo pi;
			pi = mParent.getPackageManager().getPackageInfo(
					mParent.getPackageName(), 0);
			version = new String(pi.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			// keep the default version
		}

		return version;
	}

	private void onCreateProgress() {
		onShowProgress(mStrings.getString(StringId.please_wait));
	}

	/**
	 * Decides whether a periodic check is due. It returns false when the flag is off, and true at
	 * once when a newer version is already known. When no check date is stored, it records the
	 * current time and returns true. Otherwise it compares the elapsed time with the chosen
	 * period.
	 */
	public boolean isPassPeriodicDays() {
		if (getEnablePeriodicUpdate() == 0)
			return false;
		if (getNeedUpdate())
			return true;

		long lastDate = getCheckingDate();
		if (lastDate == -1) {
			setCheckingDate();
			return true;
		}

		// The stored choice is matched with contains against these entry values, in order: index 0
		// passes after a day, index 1 after three days, index 2 after seven, index 3 after
		// fourteen, and anything else only after a month.
		String[] strings = mStrings.getArray(ArrayId.entryValues_period);
        String selectedPeriodic = PreferenceManager.getDefaultSharedPreferences(mParent).getString("settings_update_periodic", "0");
		long curTime = System.currentTimeMillis();
		long pastTime = curTime - lastDate;

		Calendar cal = Calendar.getInstance();
		// The elapsed milliseconds are read as a date after the epoch, so year minus 1970, the
		// month, and the day minus 1 give whole years, months and days. Example in a UTC time
		// zone: 3 days elapsed gives nYear 0, nMonth 0, nDay 3.
		cal.setTimeInMillis(pastTime);
		int nYear = cal.get(Calendar.YEAR) - 1970;
		int nMonth = cal.get(Calendar.MONTH);
		int nDay = cal.get(Calendar.DAY_OF_MONTH) - 1;

		// 28일이 넘을 경우에는 2월이 달이 바뀌지 않음. 이를 극복하기 위한 방법.
		if (nDay >= 28) {
			// Counts a calendar month that the epoch reading misses. Example: a check on the 1st
			// of a 28-day month, then another on the 1st of the next month, gives nDay 28 and
			// nMonth 0. The real dates show the month went up by 1 with the day not lower, so
			// nMonth becomes 1 and the check is due.
			Calendar curCal = Calendar.getInstance();
			curCal.setTimeInMillis(curTime);
			Calendar lastCal = Calendar.getInstance();
			lastCal.setTimeInMillis(lastDate);
			int curYear = curCal.get(Calendar.YEAR);
			int curDay = curCal.get(Calendar.DAY_OF_MONTH);
			int curMonth = curCal.get(Calendar.MONTH);
			int lastYear = lastCal.get(Calendar.YEAR);
			int lastDay = lastCal.get(Calendar.DAY_OF_MONTH);
			int lastMonth = lastCal.get(Calendar.MONTH);
			if ((curYear - lastYear >= 0) && (curDay - lastDay >= 0) && (curMonth - lastMonth > 0)) {
				nMonth++;
			}
		}

		// Less than one day elapsed gives all zeros, so no check is made.
		if (nYear == 0 && nMonth == 0 && nDay == 0) {
			return false;
		}
		// A last date in the future, for example after the clock was set back, makes pastTime
		// negative and nYear drop below zero.
		if (nYear < 0 || nMonth < 0 || nDay < 0) {
			return false;
		}

		// A full year or month elapsed is due under every period choice.
		if (nYear > 0) {
			return true;
		}
		if (nMonth > 0) {
			return true;
		}
		if (selectedPeriodic.contains(strings[0])) {
			return true;
		} else if (selectedPeriodic.contains(strings[1])) {
			// With the three-day period, 2 elapsed days return false and 3 reach the final true.
			if (nDay < 3) {
				return false;
			}
		} else if (selectedPeriodic.contains(strings[2])) {
			if (nDay < 7) {
				return false;
			}
		} else if (selectedPeriodic.contains(strings[3])) {
			if (nDay < 14) {
				return false;
			}
		} else {
			// Here nMonth is always 0, because any positive month already returned true above.
			// This branch therefore always returns false, and the monthly choice passes only
			// through that earlier check.
			if (nMonth <= 0) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Builds the full dialog body in code: a heading, the scrolling release notes, a divider, and
	 * a row with the checkbox on the left and a settings image button on the right. makeLayout
	 * assigns popupText, checkBox and settingButton, so it must run before they are used.
	 */
	private class UpdateDialogHolder {
		private static final float TEXTSIZE_DP = 12.0f;
		private float mScale;

		private Context mContext;
		CheckBox checkBox;
		TextView popupText;
		View settingButton;

		public UpdateDialogHolder(Context context) {
			mContext = context;
			WindowManager wm = (WindowManager) context.getSystemService(
					Context.WINDOW_SERVICE);
			DisplayMetrics metrics = new DisplayMetrics();
			wm.getDefaultDisplay().getMetrics(metrics);
			// Screen density used to turn dp sizes into pixels. Example: density 2.0 makes the 42
			// dp button 84 px and the 11.11 dp padding 22 px after truncation.
			mScale = metrics.density;
		}

		private View makeLayout() {
			/* 전체 Content들 */
			LinearLayout rootLayout = new LinearLayout(mContext);
			ViewGroup.LayoutParams neededParams = new ViewGroup.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			rootLayout.setLayoutParams(neededParams);
			rootLayout.setOrientation(LinearLayout.VERTICAL);

			int marginPadding = (int) (11.11f * mScale);
			rootLayout.setPadding(marginPadding, marginPadding, marginPadding, marginPadding);

			/* 업데이트 리뷰 */
			LinearLayout updateReview = new LinearLayout(mContext);
			neededParams = new ViewGroup.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			updateReview.setLayoutParams(neededParams);
			updateReview.setOrientation(LinearLayout.VERTICAL);

			/* 업데이트 리뷰 설명 */
			TextView updateReviewText = new TextView(mContext);
			neededParams = new ViewGroup.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			updateReviewText.setLayoutParams(neededParams);
			updateReviewText.setTextSize(TEXTSIZE_DP * mScale);
			updateReviewText.setTextColor(Color.WHITE);
			updateReviewText.setText(mStrings.getString(
					StringId.dio_update_review_history));
			updateReview.addView(updateReviewText);

			/* 스크롤 뷰 */
			ScrollView scrollView = new ScrollView(mContext);
			neededParams = new ViewGroup.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			ViewGroup.MarginLayoutParams marginParams = new ViewGroup.MarginLayoutParams(neededParams);
			int margin = (int) (10.0f * mScale);
			marginParams.setMargins(0, margin, 0,  margin);
			scrollView.setLayoutParams(marginParams);

			/* 스크롤뷰 컨텐츠 */
			TextView updateContents = new TextView(mContext);
			neededParams = new ViewGroup.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			updateContents.setLayoutParams(neededParams);
			updateContents.setTextSize(TEXTSIZE_DP * mScale);
			scrollView.addView(updateContents);
			// Kept so the caller can fill in the release notes after the layout is built.
			popupText = updateContents;
			updateReview.addView(scrollView);

			rootLayout.addView(updateReview);

			/* 디바이더 */
			ImageView horizontalDivider = new ImageView(mContext);
			neededParams = new ViewGroup.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			ViewGroup.MarginLayoutParams marginLayoutParams = new ViewGroup.MarginLayoutParams(neededParams);
			margin = (int) (5.0f * mScale);
			marginLayoutParams.setMargins(0, margin, 0,  margin);
			horizontalDivider.setLayoutParams(marginLayoutParams);

			horizontalDivider.setImageResource(android.R.drawable.divider_horizontal_dim_dark);
			rootLayout.addView(horizontalDivider);

			/* 세팅 */
			RelativeLayout updateSettings = new RelativeLayout(mContext);
			neededParams = new ViewGroup.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			updateSettings.setLayoutParams(neededParams);

			/* 세팅 - 상태 체크박스 */
			CheckBox settingCheckBox = new CheckBox(mContext);

			RelativeLayout.LayoutParams relativeParams =
					new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			relativeParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			settingCheckBox.setLayoutParams(relativeParams);
			settingCheckBox.setTextColor(Color.WHITE);
			settingCheckBox.setTextSize(TEXTSIZE_DP * mScale);
			settingCheckBox.setText(
					mStrings.getString(StringId.dio_no_more_confirm_update));
			updateSettings.addView(settingCheckBox);
			checkBox = settingCheckBox;

			/* 세팅 - 버튼 */
			ImageButton settingButton = new ImageButton(mContext);
			int realWidth = (int)( 42.0f * mScale );
			int realHeight = (int)( 42.0f * mScale );
			int realPadding = (int)( 5.0f * mScale );

			relativeParams =
					new RelativeLayout.LayoutParams(
					realWidth,
					realHeight);
			relativeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			relativeParams.addRule(RelativeLayout.CENTER_VERTICAL);
			settingButton.setLayoutParams(relativeParams);
			settingButton.setImageResource(android.R.drawable.ic_menu_preferences);
			settingButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
			settingButton.setPadding(
					realPadding, 
					realPadding, 
					realPadding, 
					realPadding); 
			updateSettings.addView(settingButton);
			this.settingButton = settingButton;

			rootLayout.addView(updateSettings);
			
			return rootLayout;			
		}
	}

	/**
	 * Smaller body for the settings variant: a heading and the scrolling release notes only, with
	 * popupText assigned by makeLayout.
	 */
	private class UpdateDialogOnSettingHolder {
		private static final float TEXTSIZE_DP = 12.0f;
		private float mScale;

		private Context mContext;
		TextView popupText;

		public UpdateDialogOnSettingHolder(Context context) {
			mContext = context;
			WindowManager wm = (WindowManager) context.getSystemService(
					Context.WINDOW_SERVICE);
			DisplayMetrics metrics = new DisplayMetrics();
			wm.getDefaultDisplay().getMetrics(metrics);
			mScale = metrics.density;
		}

		private View makeLayout() {
			/* 전체 Content들 */
			LinearLayout rootLayout = new LinearLayout(mContext);
			ViewGroup.LayoutParams neededParams = new ViewGroup.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			rootLayout.setLayoutParams(neededParams);
			rootLayout.setOrientation(LinearLayout.VERTICAL);

			int marginPadding = (int) (11.11f * mScale);
			rootLayout.setPadding(marginPadding, marginPadding, marginPadding, marginPadding);

			/* 업데이트 리뷰 설명 */
			TextView updateReviewText = new TextView(mContext);
			neededParams = new ViewGroup.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			updateReviewText.setLayoutParams(neededParams);
			updateReviewText.setTextSize(TEXTSIZE_DP * mScale);
			updateReviewText.setTextColor(Color.WHITE);
			updateReviewText.setText(mStrings.getString(StringId.dio_update_review_history));
			rootLayout.addView(updateReviewText);

			/* 스크롤 뷰 */
			ScrollView scrollView = new ScrollView(mContext);
			neededParams = new ViewGroup.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			ViewGroup.MarginLayoutParams marginParams = new ViewGroup.MarginLayoutParams(neededParams);
			int margin = (int) (10.0f * mScale);
			marginParams.setMargins(0, margin, 0,  margin);
			scrollView.setLayoutParams(marginParams);

			/* 스크롤뷰 컨텐츠 */
			TextView updateContents = new TextView(mContext);
			neededParams = new ViewGroup.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			updateContents.setLayoutParams(neededParams);
			updateContents.setTextSize(TEXTSIZE_DP * mScale);
			scrollView.addView(updateContents);
			popupText = updateContents;

			rootLayout.addView(scrollView);

			return rootLayout;
		}
	}

	/**
	 * Receives the return code of a check started with startCheckUpdate2, on that check's
	 * background thread.
	 */
	public interface ErrorCodeObserver {
		void handleErrorCode(int errorCode);
	}

	/**
	 * Set with setErrorCodeObserver before startCheckUpdate2; while it is null the code is
	 * dropped.
	 */
	ErrorCodeObserver mErrorCodeObserver = null;

	public void setErrorCodeObserver(ErrorCodeObserver errorCodeObserver) {
		mErrorCodeObserver = errorCodeObserver;
	}

	/**
	 * Posts to mMainHandler with a 50 ms delay; that post then starts a daemon thread for the
	 * check, so the request runs off the caller's thread.
	 */
	public void startCheckUpdate2() {
		mMainHandler.postDelayed(mCheckUpdateCallback2, 50);
	}	

	private Runnable mCheckUpdateCallback2 = new Runnable() {
		public void run() {
			runCheckUpdateThread2();
		}
	};

	private void runCheckUpdateThread2() {
		Thread t = new Thread(null,  doBackgroundThreadCheckUpdate2, "CheckUpdate");
		t.setDaemon(true);
		t.start();
	}

	private Runnable doBackgroundThreadCheckUpdate2 = new Runnable() {

		public void run() {
			// Unlike onConnectionTry, this path ignores the periodic flag and shows no UI.
			int errorCode = onConnectionTry2();

			// Remember the date of a completed check
			if ( errorCode == CommonData.RETURNCODE_ERROR_THE_LATEST || errorCode == CommonData.RETURNCODE_ERROR_EXIST_UPDATE ) {
				// Only an answered check updates the date; an error leaves the older date for
				// isPassPeriodicDays to compare against.
				setCheckingDate();
			}
			
			if (mErrorCodeObserver != null) {
				// Called on the background thread, so an observer that touches views must move
				// back to the UI thread itself.
				mErrorCodeObserver.handleErrorCode(errorCode);
			}
		}
	};
	
	/**
	 * Same steps as onConnectionTry, without the periodic-flag test.
	 */
	private int onConnectionTry2() {
		int state = getStateNetworkInfo();

		// 1. Network 상태를 체크한다. [exception]
		// 2. Build URL
		// 3. Get New Update Info
		// - 1. Network 장애 상태 [exception] (2)
		// - 2. Need to Update [업그레이드 필요한데.. 서버 또는 켈린트에 장애가 생겼음] (4)
		// - 3. Up do date [업그레이드 필요하지 않음] (5)
		// - 4. Upgrade needed [업그레이드 필요함] (1)

		if (state == CommonData.NETWORK_STATE_NOTCONNETED /* exception */) {
			return CommonData.RETURNCODE_ERROR_NETWORK_STATE;
		}

		// 2. Build URL
		// - 땔대마다 단말 정보와 현재 Package Verison이 달라지니.. Update할때마다 정보를
		// Build해야 한다.
		buildUpdateURL();

		// 3. Get New Update Info
		return getNewUpdateInfo();
	}

	/**
	 * Delete downloaded APK file and reset a preference.
	 */
	private boolean deleteUpdateApkFile()
	{
		// For any market other than DIOSTORE the method returns false at once.
		if (CommonData.KIND_OF_MARKET != KindOfMarket.MARKET_FOR_DIOSTORE)
		{
			return false;
		}

		// The path is stored in a preferences file named the same as its key; an empty value means
		// there is nothing to delete.
		String filePath = getStringSharedPreference("download_file_path",
				"download_file_path", "");

		if (filePath == null || filePath == "")
		{
			return false;
		}

		File downloadedFile = new File(filePath);
		// The preference is cleared only when the delete succeeds, so after a failed delete the
		// next instance tries the same path again.
		if (downloadedFile.delete())
		{
			putStringSharedPreference("download_file_path",
					"download_file_path", "");
			return true;
		}

		return false;
	}
	
	/**
	 * TSTORE, DIOSTORE and ANDROIDMARKET get an accept button; any other kind, such as SHOWSTORE,
	 * does not.
	 */
	private boolean isMarketNeedUpdateButton() {
		if ( CommonData.KIND_OF_MARKET == KindOfMarket.MARKET_FOR_TSTORE ) {
			return true;
		} else if ( CommonData.KIND_OF_MARKET == KindOfMarket.MARKET_FOR_DIOSTORE ) {
			return true;
		} else if ( CommonData.KIND_OF_MARKET == KindOfMarket.MARKET_FOR_ANDROIDMARKET ) {
			return true;
		}
		return false;
	}
	
	/**
	 * Milliseconds since the epoch; isPassPeriodicDays measures the elapsed time from this value.
	 */
	private void setCheckingDate() {
		putLongSharedPreference("settings_periodic_checking_date",
				"settings_periodic_checking_date",
				System.currentTimeMillis());
	}
	
	private long getCheckingDate() {
		// -1 means no check has been recorded yet.
		return getLongSharedPreference("settings_periodic_checking_date",
				"settings_periodic_checking_date", -1);
	}
	
	/**
	 * 1 turns periodic checks on and 0 turns them off; the value is stored in its own preferences
	 * file under a key that differs from the file name.
	 */
	public void setEnablePeriodicUpdate(int value) {
		putIntSharedPreference("settings_enable_update_periodic",
				"mySharedPref_enable_update_periodic_boolean", value);
	}

	private int getEnablePeriodicUpdate() {
		// Defaults to 1, so checks stay on until the user turns them off.
		return getIntSharedPreference("settings_enable_update_periodic",
				"mySharedPref_enable_update_periodic_boolean", 1);
	}

	public void setUpdateVersion(int version) {
		putIntSharedPreference("settings_update_version",
				"settings_update_version", version);
	}

	/**
	 * The caller supplies the default; getNeedUpdate passes the installed version code, so an
	 * empty store compares equal and reports no update.
	 */
	public int getUpdateVersion(int def) {
		return getIntSharedPreference("settings_update_version",
				"settings_update_version", def);
	}
	
	/**
	 * Each put helper opens the preferences file named spName in mode 0 (private) and writes with
	 * commit, which is synchronous, so the value is stored when the call returns.
	 */
	private void putIntSharedPreference(String spName, String key, int index)
	{
		SharedPreferences mySharedPref = mParent.getSharedPreferences(spName, 0);
		SharedPreferences.Editor editor = mySharedPref.edit();
		if (editor != null)
		{
			editor.putInt(key, index);
			editor.commit();
		}
	}

	/**
	 * Returns the caller's default when the key is absent.
	 */
	private int getIntSharedPreference(String spName, String key, int defaultValue) {
		SharedPreferences mySharedPref = mParent.getSharedPreferences(spName, 0);
		if(mySharedPref == null) {
			return defaultValue;
		}
		else {
			return mySharedPref.getInt(key, defaultValue);
		}
	}
	
	private void putLongSharedPreference(String spName, String key, long index)
	{
	    SharedPreferences mySharedPref = mParent.getSharedPreferences(spName, 0);
		SharedPreferences.Editor editor = mySharedPref.edit();
		if (editor != null)
		{
			editor.putLong(key, index);
			editor.commit();
		}
	}

	private long getLongSharedPreference(String spName, String key, long defalutValue)
	{
		SharedPreferences mySharedPref = mParent.getSharedPreferences(spName, 0);
		return mySharedPref.getLong(key, defalutValue);
	}

	/**
	 * Get a shared preference.
	 * 
	 * @param spName preference name
	 * @param key key name
	 * @param defaultValue default value
	 * @return value of key, default value if failed getting value.
	 */
	private String getStringSharedPreference(String spName, String key,
			String defaultValue)
	{
		SharedPreferences mySharedPref = mParent.getSharedPreferences(spName, 0);
		if (mySharedPref == null)
		{
			return defaultValue;
		}
		else
		{
			return mySharedPref.getString(key, defaultValue);
		}
	}

	/**
	 * Set a shared preference.
	 * 
	 * @param spName preference name
	 * @param key key name
	 * @param index value
	 */
	private void putStringSharedPreference(String spName, String key,
			String index)
	{
	    SharedPreferences mySharedPref = mParent.getSharedPreferences(spName, 0);
		SharedPreferences.Editor editor = mySharedPref.edit();
		if (editor != null)
		{
			editor.putString(key, index);
			editor.commit();
		}
	}
}
