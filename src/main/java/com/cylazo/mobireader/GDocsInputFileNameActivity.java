/*
 * Lets the user name a file, uploads it to the Google Docs feed on a background thread, and
 * reports the outcome. onCreate wires the OK and Cancel buttons, loads the shared preferences and
 * takes GDocsActivity's transport, and keeps OK disabled until the name field has text. OK stores
 * the name and posts HANDLE_START_UPLOAD; the handler then shows a spinner and starts a thread
 * that runs upLoadcontent with the static uploadFilePath and uploadFileType, which callers set
 * beforehand. HANDLE_FINISH hands uploadResult to the GDocsUtils observer and closes the activity,
 * and Cancel takes the same path with ERR_CANCEL.
 */
package com.cylazo.mobireader;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.cylazo.gdocs.util.DocsEntry;
import com.cylazo.gdocs.util.DocsObserver;
import com.cylazo.gdocs.util.Entry;
import com.cylazo.gdocs.util.GDocsUtils;
import com.cylazo.mobireader.pro.R;
import com.cylazo.mobireader.util.MobiUtil;
import com.google.api.client.apache.ApacheHttpTransport;
import com.google.api.client.googleapis.GoogleTransport;
import com.google.api.client.googleapis.auth.clientlogin.ClientLogin;
import com.google.api.client.http.HttpResponseException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.xml.atom.AtomParser;
import com.google.api.data.docs.v3.atom.GoogleDocumentsListAtom;

import java.io.FileNotFoundException;
import java.io.IOException;

public class GDocsInputFileNameActivity  extends Activity implements View.OnClickListener {
	private static final String PREF = "MyPrefs";
	static final String FILEPATH = "filePath";
	static final String DATATYPE = "dataType";
	/**
	 * Assigned in onCreate and read by upLoadcontent on the worker thread.
	 */
	static SharedPreferences settings;
	/**
	 * Stays static across instances, so the transport setup in upLoadcontent's null branch runs
	 * only while no authenticator exists yet.
	 */
	static ClientLogin authenticator;
	
	public static String uploadFilePath;
	public static String uploadFileName;
	public static int uploadFileType;
	
	/**
	 * Keeps the network calls off the UI thread; the outcome returns to the UI only through
	 * uploadResult and mHandler.
	 */
	private void startUploadThread() {		
		Thread upLoadThread = new Thread(new Runnable() {
			@Override
			public void run() {				
				startUpload();
			}			
		});

		upLoadThread.start();
	}

	
	public void startUpload() {
		// Set before the upload so that HANDLE_FINISH takes the branch that sets a result intent;
		// HANDLE_FINISH is sent whether the upload succeeded or failed.
		isCanEnd = 1;
		upLoadcontent(uploadFilePath, uploadFileType);
		mHandler.sendEmptyMessage(HANDLE_FINISH);			
	}

	/**
	 * 1 from the start of an upload until HANDLE_FINISH resets it; a cancel leaves it at 0.
	 */
	private static int isCanEnd = 0;
	
	/**
	 * Returns true only when executeInsert completes without throwing, and leaves either UPLOAD_OK
	 * or an error code in uploadResult.
	 */
	public boolean upLoadcontent(String filePath, int kind) {
			
		AtomParser parser;
		DocsEntry document = new DocsEntry();
		document.title = uploadFileName;
		boolean retValue = false;

		if (authenticator == null)
		{
			// One-time setup of the shared transport: application name, version header, an Atom
			// parser with the Docs namespace dictionary, and the Apache low-level transport.
			transport.applicationName = "MobiReaderB2C_2.0";
			transport.setVersionHeader("3");
			parser = new AtomParser();
			parser.namespaceDictionary = GoogleDocumentsListAtom.NAMESPACE_DICTIONARY;
			transport.addParser(parser);
			HttpTransport.setLowLevelHttpTransport(ApacheHttpTransport.INSTANCE);
		
			authenticator = new ClientLogin();
			authenticator.authTokenType = "writely";
			HttpTransport.setLowLevelHttpTransport(ApacheHttpTransport.INSTANCE);
		}
		// Credentials are read again on every upload; a missing key yields an empty string.
		authenticator.username = settings.getString("accountName", "");
		authenticator.password = settings.getString("accountPW", "");
		
		// The stored Auth token becomes the default header, and a successful authenticate call
		// then overwrites it.
		transport.defaultHeaders.authorization = settings.getString("Auth", "");
		try
		{
			// A failure here only records ERR_FAILED; the insert is still tried, and its outcome replaces
			// the code.
			authenticator.authenticate().setAuthorizationHeader(transport);
		}
		catch(HttpResponseException e)
		{
			uploadResult = GDocsActivity.ERR_FAILED;
		}
		catch(IOException  e)
		{
			uploadResult = GDocsActivity.ERR_FAILED;
		}
		
		try
		{
			Entry.executeInsert(transport, document, "https://docs.google.com/feeds/default/private/full", filePath, kind);
			uploadResult = GDocsActivity.UPLOAD_OK;
			retValue = true;
		}
		catch (FileNotFoundException e)
		{
			uploadResult = GDocsActivity.ERR_FILE_NOT_FOUND;
		}
		catch(IllegalStateException e)
		{
			uploadResult = 4;
		}
		catch (IOException e) 
		{
			uploadResult = GDocsActivity.ERR_FAILED;
		}		
	
		return retValue;
	}

	public void onClick(View v)
	{

		switch (v.getId())
		{	
			case R.id.cn_ok:
				// Disabling the button stops repeated taps from queuing a second upload thread.
				v.setEnabled(false);
				EditText uploadName = (EditText)findViewById(R.id.docs_changedname);
				uploadFileName = new String(uploadName.getText().toString());
							
				mHandler.sendEmptyMessage(HANDLE_START_UPLOAD);
				if(GDocsActivity.isStartOutterLogin == 1)
					GDocsActivity.isStartOutterLogin = 0;
				break;
				
			case R.id.cn_cancel:				
				mHandler.sendEmptyMessage(HANDLE_FINISH);
				// The queued HANDLE_FINISH runs after this click returns, so the observer still
				// receives ERR_CANCEL.
				uploadResult = GDocsActivity.ERR_CANCEL;
				if(GDocsActivity.isStartOutterLogin == 1)
					GDocsActivity.isStartOutterLogin = 0;
				break;
						
			default:
				break; 
		}
	
	}
	
	/**
	 * A dialog id, separate from the message codes, even though HANDLE_START_UPLOAD has the same
	 * value 3.
	 */
	private static final int SHOWLOGIN = 3;

	private Dialog loginDialog = null;

	private EditText uploadNameView = null;
	/**
	 * -1 until an upload attempt or a cancel sets it.
	 */
	private int uploadResult = -1;
	
	private static GoogleTransport transport = new GoogleTransport();

	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		setContentView(R.layout.gdoc_inputnamelayout);	
		setTitle(R.string.gdocs_dlg_inputfilename_title);
		
		findViewById(R.id.cn_ok).setOnClickListener(this);
		findViewById(R.id.cn_cancel).setOnClickListener(this);

		settings = getSharedPreferences(PREF, Context.MODE_PRIVATE);
		
		// Replaces the static initial transport with the one GDocsActivity configured, so both
		// activities share header and parser state.
		transport = GDocsActivity.transport;
		
		uploadNameView = (EditText) findViewById(R.id.docs_changedname);			
		
		final Button okButton = (Button)findViewById(R.id.cn_ok);
		okButton.setEnabled(false);
		okButton.setTextColor(Color.GRAY);
		
		// OK is only enabled while a file name has been entered
		uploadNameView.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable arg0) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Reads the field rather than s; both hold the same text.
				int nLength = uploadNameView.getText().toString().length();
				
				if(nLength > 0)
				{
					okButton.setEnabled(true);
					okButton.setTextColor(Color.BLACK);
				}
				else if(nLength <= 0)
				{	
					okButton.setEnabled(false);
					okButton.setTextColor(Color.GRAY);	
				}
				
			}
			
		});

	}
			
	/**
	 * Built on the UI thread, so handleMessage runs there even when the worker thread sends the
	 * message; that is why dialogs and finish() are only called from here.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case HANDLE_START_UPLOAD:
				showDialog(SHOWLOGIN);
				startUploadThread();
				break;
			case HANDLE_FINISH:
				DocsObserver observer = GDocsUtils.getObserver();
				if	(observer != null){
					observer.onFinishUpdate(uploadResult);	
				}
				
				// After an upload, the dialog is removed and the code travels back in the
				// "uploadResult" extra with RESULT_OK; a cancel finishes without setting a result.
				if(isCanEnd == 1)
				{
					removeDialog(SHOWLOGIN);				
					Intent intent = getIntent();					
					intent.putExtra("uploadResult", uploadResult);
					setResult(Activity.RESULT_OK, intent);
					isCanEnd = 0;
					finish();
				}
				else
				{
					finish();
				}
				
				break;
			
			case HANDLE_ERROR_MSG:
				// arg1 carries the string resource id to show as a toast.
				MobiUtil.simpleToast(getApplicationContext(), msg.arg1);
				break;
			default:
				break;
			}
		}
	};
	
	private static final int HANDLE_START_UPLOAD = 3;
	private static final int HANDLE_FINISH = 4;
	private static final int HANDLE_ERROR_MSG = 5;
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
			case SHOWLOGIN:
				// Only SHOWLOGIN produces a dialog; any other id returns null.
				loginDialog = StockDialogFactory.getSpinProgressDialog(this,R.string.c_dlg_uploading_msg);
				dialog = loginDialog;
				break;
		}

		return dialog;
	}

}
