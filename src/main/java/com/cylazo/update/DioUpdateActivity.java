/*
 * Downloads an APK from the URL passed in the "updateURL" intent extra and then opens the package
 * installer on it. onCreate builds the DownloadFile. onStart creates a progress dialog, and
 * creating it also starts a daemon thread that runs APKDownload (size query, download, save path,
 * launch installer). On the main thread, mProgressHandler polls the byte count every 100 ms and
 * shows error popups. A screen unlock broadcast or onPause stops the transfer, sets mScreenUnlock
 * so the handler ignores messages and no installer starts, and finishes the activity.
 */
package com.cylazo.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.WindowManager;

import com.cylazo.update.string.Strings;
import com.cylazo.update.string.Strings.StringId;
import com.cylazo.update.string.StringsFactory;

import java.io.File;

public class DioUpdateActivity extends Activity {
	
	private final boolean DEBUG = false;
    private final String TAG = "DioUpdateActivity";
    
    /**
     * Passed to DownloadFile as its server URL; the connections themselves use the intent's
     * updateURL.
     */
    public static String DBURL 	  = "http://updates.example/security/download_android.asp";

    /**
     * Static, so the static downloadAPKFile can reach it. onCreate must assign it before the
     * download thread calls downloadAPKFile, and a new activity instance replaces it.
     */
    private static DownloadFile mDownloadfile = null;
    private Strings mStrings = null;
    
    private ProgressDialog mDwProgressDialog = null;
    
    private Handler mProgressHandler = null;
    /**
     * Byte count already pushed to the progress bar, so each tick adds only the difference.
     */
    private int mProgress = 0;

    /**
     * Set once the download is abandoned. It makes the handler drop all messages and stops
     * APKDownload from launching the installer.
     */
    private boolean mScreenUnlock = false;
    
    /**
     * First checks that free external space exceeds the file size, which checkFreeSpace fetches
     * again from the server. If it does not, returns the not-enough-memory message code. Otherwise
     * returns whatever startDownload returns. For example, 10 MB free against a 3 MB file proceeds
     * to the download.
     */
    public static int downloadAPKFile(Context context,String APKName,int nSize)
    {
    	if (!mDownloadfile.checkFreeSpace(true, ""))	
		{
    		return CommonData.HANDLER_MSG_NOENOUGHMEMORYPOPUP;
		}
		else
		{
    		return mDownloadfile.startDownload(APKName);
		}

	}
    

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // UI strings are chosen for the device's current locale.
        mStrings = StringsFactory.makeStrings(this.getResources().getConfiguration().locale);
        Intent intent = getIntent();
        String url = intent.getStringExtra("updateURL");
        // "NoSerial" becomes the product number in DownloadFile's query string, and the intent URL
        // is the file actually fetched.
        mDownloadfile = new DownloadFile(DBURL, CommonData.SERVERPATH, CommonData.DEVICEPATH, "NoSerial", url);
        
        // Paired with the unregister in onDestroy; both must stay in matching lifecycle callbacks.
        registerReceiver(mScreenUnlockReceiver, new IntentFilter(Intent.ACTION_USER_PRESENT));
    }
    
    @Override
	protected void onDestroy() {
    	unregisterReceiver(mScreenUnlockReceiver);
    	super.onDestroy();
	}

	@Override
    protected void onStart() {
        super.onStart();

        // Builds the dialog and starts the download thread only when no dialog exists yet, so a
        // repeated onStart on the same instance does not start a second download.
        createProgressDialog();
        mScreenUnlock = false;
       	// set flag prevent to turn off LCD
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
    
    /**
     * The user unlocking the screen abandons the update: the transfer stops, the flag is set and
     * the activity closes.
     */
    private BroadcastReceiver mScreenUnlockReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{	
			if(mDownloadfile != null)
				mDownloadfile.stopDownload();
			mScreenUnlock = true;
			mDwProgressDialog.dismiss();
        	finish();
		}
	};
	
	private void createProgressDialog() {
		if (mDwProgressDialog == null) {
			mDwProgressDialog = new ProgressDialog(this);
			mDwProgressDialog.setTitle(mStrings.getString(StringId.download_title));
			mDwProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			// keep the progress dialog from taking input focus
			mDwProgressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
			mDwProgressDialog.show();
			// The dialog cannot be dismissed with Back; only the code dismisses it.
			mDwProgressDialog.setCancelable(false);
			
			mProgressHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					// Once the download is abandoned, every message is dropped, including the 100
					// ms tick, which ends the polling loop.
					if (mScreenUnlock)
						return;
					super.handleMessage(msg);
			        AlertDialog.Builder aDialog = new AlertDialog.Builder(DioUpdateActivity.this);
					switch (msg.what) {
					case CommonData.HANDLER_MSG_CHANGETITLE:
					    mDwProgressDialog.setTitle(mStrings.getString(StringId.download_title));
					    break;
					case CommonData.HANDLER_MSG_DOWNLOADERRORPOPUP:
						aDialog.setTitle(mStrings.getString(StringId.warning));
						aDialog.setMessage(mStrings.getString(StringId.regist_connect_fail));					
					    aDialog.setPositiveButton(android.R.string.ok, errorPopupClickLister);

					    aDialog.setOnCancelListener(errorPopupCancelListener);
					    aDialog.create();
						aDialog.show();					    
						break;
					case CommonData.HANDLER_MSG_NOENOUGHMEMORYPOPUP:
						aDialog.setTitle(mStrings.getString(StringId.warning));
						aDialog.setMessage(mStrings.getString(StringId.not_enough_memory));				
					    aDialog.setPositiveButton(android.R.string.ok, errorPopupClickLister);

					    aDialog.setOnCancelListener(errorPopupCancelListener);
					    aDialog.create();
					    aDialog.show();					    
						break;
					case CommonData.HANDLER_MSG_INCORRECT_FILE:
						aDialog.setTitle(mStrings.getString(StringId.warning));
						aDialog.setMessage(mStrings.getString(StringId.bad_url_file));				
					    aDialog.setPositiveButton(android.R.string.ok, errorPopupClickLister);

					    aDialog.setOnCancelListener(errorPopupCancelListener);
					    aDialog.create();
					    aDialog.show();					    
						break;
					case CommonData.HANDLER_MSG_DEVICE_PATH_ERROR:
						aDialog.setTitle(mStrings.getString(StringId.warning));
						aDialog.setMessage("device path error");				
					    aDialog.setPositiveButton(android.R.string.ok, errorPopupClickLister);

					    aDialog.setOnCancelListener(errorPopupCancelListener);
					    aDialog.create();
					    aDialog.show();					    
						break;
					default:
						// Progress tick (message 0). It adds only the new bytes, then reposts
						// itself. For example, with mProgress 10240 and the current size 15360,
						// the bar grows by 5120 and mProgress becomes 15360.
						int nIncreaseSize = mDownloadfile.getCurDownloadSize() - mProgress;
						if(nIncreaseSize != 0)
						{
							mProgress = mDownloadfile.getCurDownloadSize();
							mDwProgressDialog.incrementProgressBy(nIncreaseSize);
						}
						
						mProgressHandler.sendEmptyMessageDelayed(0, 100);
						break;
					}
				}
			};
		
			Thread thread = new Thread(new Runnable() {
				
				public void run() {
					APKDownload();			
				}
			});
			
			// A daemon thread, so it does not keep the process alive on its own.
			thread.setDaemon(true);
			thread.start();
		}
	}
	
	/**
	 * Runs on the background thread started in createProgressDialog, so network calls never block
	 * the UI thread.
	 */
	public void APKDownload() {
		// Content-Length of the file. A server that omits the header gives -1, and any caught
		// exception gives 0.
		int nAPKSize = mDownloadfile.getServerFileSize(CommonData.APKNAME);
		
		mProgress = 0;
		mProgressHandler.sendMessage(Message.obtain(mProgressHandler, CommonData.HANDLER_MSG_CHANGETITLE));
		
		mDwProgressDialog.setMax(nAPKSize);
		mDwProgressDialog.setProgress(0);
		// Sends the first progress tick, which starts the 100 ms polling loop.
		mProgressHandler.sendEmptyMessage(0);
		
		// A negative size (unknown length) shows the connection-failure popup. A size of zero
		// shows the bad-file popup.
		if(nAPKSize < 0) {
			mProgressHandler.sendEmptyMessage(CommonData.HANDLER_MSG_DOWNLOADERRORPOPUP);
			mDwProgressDialog.dismiss();			
			return;
		}
		else if(nAPKSize == 0){
			mProgressHandler.sendEmptyMessage(CommonData.HANDLER_MSG_INCORRECT_FILE);
			mDwProgressDialog.dismiss();			
			return;
		}
		
		/* 
		 * 1) Download APK File
		 * 2) Save APK File Path on PREF_DOWNLOAD_FILE_PATH
		 */
		int nRes = downloadAPKFile(this,CommonData.APKNAME,nAPKSize);    
		// These results are posted as handler messages. Network state 2 shares its value with the
		// download-error popup code. Any other result, including 0 after stopDownload, falls
		// through to saving the path.
		if(nRes == CommonData.RETURNCODE_ERROR_NETWORK_STATE  || nRes == CommonData.HANDLER_MSG_NOENOUGHMEMORYPOPUP || nRes == CommonData.HANDLER_MSG_DEVICE_PATH_ERROR)
		{
			mProgressHandler.sendEmptyMessage(nRes);
			mDwProgressDialog.dismiss();			
			return;	
		}
		// Saves the full APK path (external root plus APKNAME) under the same name used for both
		// the preferences file and the key.
		putStringSharedPreference(CommonData.PREF_DOWNLOAD_FILE_PATH, CommonData.PREF_DOWNLOAD_FILE_PATH, mDownloadfile.getExternalMemoryMoutedPath() + CommonData.APKNAME);				
		
		mDwProgressDialog.dismiss();
		
		// Skipped when the user unlocked the screen or the activity paused during the download.
		if(!mScreenUnlock)
    	{	    	
    		File apkFile = new File(mDownloadfile.getExternalMemoryMoutedPath() + CommonData.APKNAME);
    		
    		Intent intent = new Intent(Intent.ACTION_VIEW);
    		// This MIME type sends the file to the package installer.
    		intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");   
        	
    		startActivity(intent);
    	}

		finish();		
	}
	
    /**
     * commit writes synchronously before returning.
     */
    private void putStringSharedPreference(String prefName, String prefKey, String index) {
		SharedPreferences mySharedPref = getSharedPreferences(prefName, Activity.MODE_PRIVATE);				
		SharedPreferences.Editor editor = mySharedPref.edit();
		if(editor != null)
		{
			editor.putString(prefKey, index);
			editor.commit();
		}
	}
    
    /**
     * Returns defaultValue when no preferences object is available or the key is absent.
     */
    private String getStringSharedPreference(String prefName, String prefKey, String defaultValue)
	{
		SharedPreferences mySharedPref = getSharedPreferences(prefName, Activity.MODE_PRIVATE);
		String strValue = defaultValue;
		if(mySharedPref == null)
			return strValue;
		strValue = mySharedPref.getString(prefKey, defaultValue);
		return strValue;
	}
        
    DialogInterface.OnClickListener errorPopupClickLister = new DialogInterface.OnClickListener()
	{
		public void onClick(DialogInterface dialog, int whichButton)
		{
			/* User clicked OK */
			finish();
		}
	};
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		
		// Returns false for Menu and Search without calling super, so the activity's default
		// handling of these keys is skipped.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
            return false;
		} else if (keyCode == KeyEvent.KEYCODE_SEARCH) {
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

    DialogInterface.OnCancelListener errorPopupCancelListener = new DialogInterface.OnCancelListener()
    {
        public void onCancel(DialogInterface arg0)
        {
        	finish();
        }
    };

	/**
	 * Any pause, including the one caused when the installer opens, stops the transfer, blocks
	 * further handler work and finishes the activity.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		
		if(mDownloadfile != null)
			mDownloadfile.stopDownload();
		mScreenUnlock = true;
		mDwProgressDialog.dismiss();
    	finish();
	}
    
	
}
