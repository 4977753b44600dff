package com.cylazo.gdocs.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.cylazo.mobireader.GDocsActivity;
import com.cylazo.mobireader.GDocsInputFileNameActivity;
import com.cylazo.mobireader.pro.R;
import com.cylazo.mobireader.util.MobiUtil;
import com.cylazo.util.NetworkUtil;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Class for Public api for access google docs..
 */
public class GDocsUtils {
	private static DocsObserver mDocsObserver = null;
	private static boolean isStartApp = false;
	private static final String PREF = "MyPrefs";

	/**
	 * Upload function for Google Docs. Starts the login activity, or the file name input activity if already logged in.
	 * 
	 * @param context context used for displaying toasts and starting activities.
	 * @param observer base callback instance for receiving the result of upload,
	 * @param contents The text which will be uploaded to Google Docs, or the full file path if ispath is true.
	 * @param filetype the file type of the upload.
	 * @param ispath if true, the contents means the full file path. Otherwise the text is written to a temporary file first.
	 */
	public static void upLoadonDocs(Context context, DocsObserver observer, String contents, int filetype, boolean ispath){
		if(!NetworkUtil.isNetworkReachable(context)){
			// Display toast when network is disconnected.
			MobiUtil.simpleToast(context,R.string.c_err_network_not_reachable);
		}else {
			// Kept statically so the result receiver can be fetched later through getObserver.
			mDocsObserver = observer;
			isStartApp = GDocsActivity.isAppStart;
			SharedPreferences settings = context.getSharedPreferences(PREF, 0);
			String filepath = contents;

			if(ispath == false){
				// Line feeds become CRLF before writing. A failed write is reported to the user
				// and the upload is not started.
				String sBuffer = contents.replaceAll("\n","\r\n");
				filepath = "temp_gdocs.txt";
				FileOutputStream fos = null;
				boolean writeFailed = false;
				try { 
					fos = context.openFileOutput(filepath, Context.MODE_PRIVATE);
					fos.write(sBuffer.getBytes());
				} catch (FileNotFoundException e) { 
					e.printStackTrace();
					writeFailed = true;
				} catch (IOException e) { 
					e.printStackTrace();
					writeFailed = true;
				}finally{
					if(fos != null)
						try {
							fos.close();
						} catch (IOException e) {
							e.printStackTrace();
							writeFailed = true;
						}
				}
				if(writeFailed){
					MobiUtil.simpleToast(context, R.string.gdocs_err_upload_failed);
					return;
				}
				// openFileOutput takes a bare name, so the absolute path is built from the files
				// directory afterwards.
				filepath = context.getFilesDir().getPath()+"/"+filepath;
			}
			GDocsActivity.isStartOutterLogin = 1;
			Intent intent = new Intent();
			// Type and path are handed over through static fields before either activity starts.
			GDocsInputFileNameActivity.uploadFileType = filetype;
			GDocsInputFileNameActivity.uploadFilePath = filepath;
			// The "logging" preference decides whether the login activity comes first.
			if(settings.getBoolean("logging", false) == false){
				intent.setClassName(context.getPackageName() , GDocsActivity.class.getName());
				context.startActivity(intent);
			}
			else
			{
				intent.setClassName(context.getPackageName() , GDocsInputFileNameActivity.class.getName());
				context.startActivity(intent);
				// The flag stays 1 only when the login activity was started.
				GDocsActivity.isStartOutterLogin = 0;
			}
		}
	}

	public static DocsObserver getObserver(){
		return mDocsObserver;
	}
}
