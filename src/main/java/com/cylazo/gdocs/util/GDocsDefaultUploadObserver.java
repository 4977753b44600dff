/*
 * Turns an upload result code into a debug log line and, when a Context was given, a toast for
 * success, network error or generic failure. A missing-file result is only logged, and codes not
 * listed in the switch do nothing.
 */
package com.cylazo.gdocs.util;

import android.content.Context;

import com.cylazo.mobireader.GDocsActivity;
import com.cylazo.mobireader.pro.R;
import com.cylazo.mobireader.util.MobiUtil;
import com.cylazo.util.Logger;

public class GDocsDefaultUploadObserver implements DocsObserver{
	Context mContext = null;

	/**
	 * Private so that callers must pass a Context; the null checks below still allow a null one.
	 */
	private GDocsDefaultUploadObserver(){}
	public GDocsDefaultUploadObserver(Context c) {
		mContext = c;
	}

	@Override
	public void onFinishUpdate(int errCode) {
		//Result Message..
		switch (errCode){
		case GDocsActivity.UPLOAD_OK:
			Logger.d("[GDocs] Upload succeeded");
			if (mContext != null){
				MobiUtil.simpleToast(mContext, R.string.gdocs_err_upload_succeeded);
			}
			break;
			
		case GDocsActivity.ERR_FILE_NOT_FOUND:
			Logger.d("[GDocs] Upload failed due to file existence error.");
			break;
			
		case GDocsActivity.ERR_NETWORK:
			Logger.d("[GDocs] Upload failed due to network error.");
			if (mContext != null){
				MobiUtil.simpleToast(mContext, R.string.gdocs_err_network_error);
			}
			break;
			
		case GDocsActivity.ERR_FAILED:
			Logger.d("[GDocs] Upload failed");
			if (mContext != null){
				MobiUtil.simpleToast(mContext, R.string.gdocs_err_upload_failed);
			}
			break;
		}
	}

}
