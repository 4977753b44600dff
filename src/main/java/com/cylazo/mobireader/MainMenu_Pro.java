/*
 * Runs the app's main menu: it first starts whichever license check the build's market flag
 * selects, then builds a 3D turntable of feature items and three holder rows that open stored
 * content. Each license path records its outcome in mLicenseFailMsg and, on failure, shows dialog
 * 33554433, which closes the activity; the registration path instead loops through dialog 33554444
 * via MSG_LICENSE_CHECK messages until a code is accepted. mMainHandler also clears the
 * double-back flag and reruns the image migration offer. Turntable touches reach onTouchEvent,
 * while the holder rows consume their own touches in onTouch, so the two paths share no touch
 * state.
 */
package com.cylazo.mobireader;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnKeyListener;
import android.content.DialogInterface.OnMultiChoiceClickListener;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.licensing.AESObfuscator;
import com.android.vending.licensing.LicenseChecker;
import com.android.vending.licensing.LicenseCheckerCallback;
import com.android.vending.licensing.ServerManagedPolicy;
import com.cylazo.auth.DioAuthManager;
import com.cylazo.mobireader.ar.ArActivity;
import com.cylazo.mobireader.engine.recogdata.Bizcard;
import com.cylazo.mobireader.engine.recogdata.OcrResultContainer;
import com.cylazo.mobireader.gallerydatahandler.GalleryDataHandler;
import com.cylazo.mobireader.gallerydatahandler.GalleryDataOperation;
import com.cylazo.mobireader.glTurntable.RectangleCanvasRenderer;
import com.cylazo.mobireader.glTurntable.RectangleCanvasRenderer.OnTurnAnimationEndedListener;
import com.cylazo.mobireader.glTurntable.TurnTableItem;
import com.cylazo.mobireader.imagetopdf.ImageToPDFEditActivity;
import com.cylazo.mobireader.pro.R;
import com.cylazo.mobireader.util.MobiUtil;
import com.cylazo.mobireader.util.SafetyBitmapFactory;
import com.cylazo.update.CheckUpdate;
import com.cylazo.update.string.Strings;
import com.cylazo.update.string.StringsFactory;
import com.cylazo.util.Logger;
import com.kaf.GeneralException;
import com.kaf.KafManager;
import com.lgt.arm.ArmInterface;
import com.skt.arm.aidl.IArmService;

import java.io.File;
import java.util.ArrayList;

/**
 * Constants used here without a qualifier, such as the STORAGE_ and DIALOG_ codes, come in through
 * the implemented interfaces. The class is its own touch listener for the holder rows and its own
 * turntable listener, so it is told when a turn animation ends.
 */
public class MainMenu_Pro extends Activity implements Interfaces, OnTouchListener,
		OnTurnAnimationEndedListener
{
	// Private properties 
	private final String PREF_KEY_AUTHORIZE_CODE = "Authorize_code";
	
	/**
	 * Created at the start of registration and closed and set to null at its end, so it is
	 * non-null only during that call.
	 */
	DioAuthManager m_authMgr;

	/**
	 * Along with the next two fields, copied from the auth manager in registration after the
	 * result dialog has been shown.
	 */
	private String m_szServerUrl;
	private String m_szToken;
	private String m_szProNum;

	/**
	 * Delay in milliseconds that showNotiPopup uses before it posts MSG_UPDATE_NOTIHIDE.
	 */
	public final static long HIDE_UPDATE_NOTI_TIME = 7000;

	// Handler message codes
	public static final int MSG_BACK_PRESSED = 7;
	/**
	 * Only mHandler handles this code, so its value may equal codes that are sent to the other
	 * handlers.
	 */
	private static final int MSG_CHANGE_MAIN_STRING = 0;
	public static final int MSG_INSTALL_INFO = 0;
	/**
	 * Posted to mMainHandler with a 300 ms delay by checkLicense and by the registration result
	 * dialogs; the handler then shows the registration dialog 33554444.
	 */
	public static final int MSG_LICENSE_CHECK = 2;
	public static final int MSG_PHONE_STORAGE = 1;
	public static final int MSG_UPDATE_BUTTONS = 3;
	/**
	 * MSG_UPDATE_NOTIFIED and MSG_UPDATE_NOTIHIDE are handled by mUpdateHandler, which shows or
	 * hides the update bar.
	 */
	public static final int MSG_UPDATE_NOTIFIED = 4;
	public static final int MSG_UPDATE_NOTIHIDE = 5;
	/**
	 * Sent by mErrorCodeObserver when the update check reports error code 0.
	 */
	public static final int MSG_UPDATE_NOTI_FOR_QA = 6;
	public static final int RUN_AR_AGREEMENT = 8;
	/**
	 * Handled by mMainHandler. It is sent after the agreement dialog is accepted, at startup once
	 * the agreement is already stored, and after a successful registration.
	 */
	public static final int RUN_MIGRATION = 9;

	/**
	 * Name of the private preferences file that onCreate loads into settings. It holds the
	 * agreement value and the migration flag.
	 */
	private static final String PREF = "MyPrefs";
	/**
	 * Stores agree (0) or not_agree (1). A missing value is read as not_agree, so the agreement
	 * dialog appears on first launch.
	 */
	private static final String PREF_KEY_AGREEMENT_FOR_KT = "key_ar_agreement_forkt";
	
	//Authorize related
	private View license_check_view;
	/**
	 * Lives inside license_check_view; registration reads its text as the code the user typed.
	 */
	private EditText mEditRegist; // Edit text for registration
	
	/* SKT DRM을 위한 변수 */
	private ArmServiceConnection armCon; //컨넥션  
	/**
	 * Wraps the first binder received and is cleared when the service disconnects. The check
	 * thread reads this field directly.
	 */
	private IArmService service; //aidl로 정의된 인터페이스 객체  

	/* LG DRM을 위한 변수 */
	private ArmServiceConnection_oz armCon_oz; //LG컨넥션  
	/**
	 * Same lifecycle as service, for the ArmInterface binding.
	 */
	private ArmInterface service_oz; //LG aidl로 정의된 인터페이스 객체  

	/**
	 * Binding callback created by runArmService. Android delivers ServiceConnection callbacks on
	 * the main thread, and the check runs inline there, so the dialog shown on failure is shown
	 * from the main thread.
	 */
	class ArmServiceConnection implements ServiceConnection { 	/* SKT DRM */
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder boundService) { //서비스객체가 시작되었을때  
			// Keeps the existing interface if a second connect arrives before a disconnect.
			if(service == null) 
				service = IArmService.Stub.asInterface(boundService); //받아온 바인더로 인터페이스 객체 생성  

			TstoreDRMThrad aThread = new TstoreDRMThrad(service); //작업쓰레드객체  생성
			aThread.run(); // runs synchronously on the calling thread
		} 

		@Override
		public void onServiceDisconnected(ComponentName name) { //서비스객체가 종료되었을때  
			service = null; //종료시 null로
		}
	};
	
	class ArmServiceConnection_oz implements ServiceConnection { 	/* oz DRM */
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder boundService) { //서비스객체가 시작되었을때  
			// Same rule as the other connection: only the first binder is wrapped until a
			// disconnect clears service_oz.
			if(service_oz == null) 
				service_oz = ArmInterface.Stub.asInterface(boundService); //받아온 바인더로 인터페이스 객체 생성  

			OZstoreDRMThrad aThread = new OZstoreDRMThrad(service_oz); //작업쓰레드객체  생성
			aThread.run(); // runs synchronously on the calling thread
		} 

		@Override
		public void onServiceDisconnected(ComponentName name) { //서비스객체가 종료되었을때  
			service_oz = null; //종료시 null로
		}
	};
	
	// Base GL Container
	private RelativeLayout mGLContainer;

	// GLSurface View
	private GLSurfaceView mSurfaceView;

	// GLSurface Renderer
	private RectangleCanvasRenderer mMainRenderer;

	// Below ones are for Holders.
	private ImageView mHolder01, mHolder02, mHolder03;
	/**
	 * Each pressed-state image sits on top of its normal image, and onTouch swaps their
	 * visibility.
	 */
	private ImageView mHolder01p, mHolder02p, mHolder03p; // only used on
															// clicked state.
	private LinearLayout mHolderItem01, mHolderItem02, mHolderItem03;
	/**
	 * Shows the name resource of the renderer's current front item. onCreate sets it, and mHandler
	 * updates it after each turn.
	 */
	private TextView mTurnedMainItemName;
	/**
	 * Static, so every instance shares it; onCreate assigns it before any handler or dialog reads
	 * it.
	 */
	static SharedPreferences settings;
	
	private Toast mOneMoreBackPressToast;
	/**
	 * Sentinel value held by the touch x positions before the first touch down.
	 */
	private final float INIT_FLOAT = -10000.0f;
	/**
	 * Compared with the raw horizontal distance in pixels from the down point. For example, a down
	 * at x=100 followed by a move to x=125 gives 25, which is over 20, so releasing will not open
	 * the item.
	 */
	private final float MINIMUM_ANGLE_TO_CANCEL_RUN = 20.0f;
	private float startx = INIT_FLOAT;
	/**
	 * startx moves with every event to give per-move deltas, while startxFromStop keeps the down
	 * position for the cancel threshold.
	 */
	private float startxFromStop = INIT_FLOAT;
	private boolean mHolderPressed;
	private final int DEFAULT_SELECTED_ICON = -10000;
	/**
	 * Row index into RectangleCanvasRenderer.m2DCoordinate for the item under the finger, or
	 * DEFAULT_SELECTED_ICON when no item was hit.
	 */
	private int mSelectedArea = DEFAULT_SELECTED_ICON;
	/**
	 * Background image that onCreate hands to the renderer.
	 */
	private int mResBackground = R.drawable.bg_top_new_03_512;

	//For Holders
	private boolean mHolder01pressed;
	/**
	 * Each holder flag is true from a touch down on its row until the touch goes up or leaves the
	 * row.
	 */
	private boolean mHolder02pressed;
	private boolean mHolder03pressed;
	/**
	 * Set while the gallery count runs, so a second call returns at once instead of opening the
	 * database again.
	 */
	private boolean mIsCheckingGalleryDatas = false;

	// Update notification
	private TextView updateNotiBar;
	/**
	 * Created only in updateable builds; destroyCheckUpdate sets it back to null.
	 */
	private CheckUpdate mCheckUpdate;
	
	/**
	 * True only after a down inside the turntable container, so up and move events that started
	 * elsewhere are ignored.
	 */
	private boolean mIsRendererTouchDown = false;
	/**
	 * Set once a drag passes the cancel threshold; it stops the release from opening the item.
	 */
	private boolean mCancelItemRun = false;
	// Google market licensing
	private LicenseChecker mChecker;
	/**
	 * mChecker and this callback are created only for market flag 8388608.
	 */
	private LicenseCheckerCallback mLicenseCheckerCallback;
	// Obfuscator salt
	private static final byte[] SALT = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0 };
	/**
	 * When this preference is true, the startup migration offer is skipped.
	 */
	private static final String MIGRATE_CHECK_STATE = "migrate_checkState";
	
	/**
	 * Shared between the license checks and onCreateDialog. A null value after the ARM checks
	 * means success; dialog 33554433 reads it when the dialog is first created.
	 */
	private String mLicenseFailMsg;
	/**
	 * Set to false when an ARM binding starts or fails, and set back to true only when a check
	 * returns success.
	 */
	public static boolean mEnableStart = true;
	/**
	 * Time at which the latest ARM binding began.
	 */
	private long timeStart;
	
	/**
	 * Becomes true once the user toggles the migration checkbox. After that, showing the dialog no
	 * longer forces the skip flag to true.
	 */
	private boolean isPassedMigrateStateClick = false; // migration dialog제어를 위한 플래그
	
	/**
	 * Folder whose file list decides whether migration is offered and which files the migration
	 * step checks.
	 */
	private final String baseImagPath = Interfaces.mobiImagesFolder + "/";
	
	// Toast for No Contents
	private Toast mNoContentToast;
	private Toast mNotMountToast;
	/**
	 * Reference to this activity for the static sdCardCheck when it is called from inner classes.
	 */
	private Activity mAct = this;

	/**
	 * Shared by every dialog built in onCreateDialog. Back finishes the whole activity, and the
	 * method returns false so the dialog still handles the key. Menu and Search are consumed.
	 */
	private DialogInterface.OnKeyListener licenseDialogOnkeyListener = new DialogInterface.OnKeyListener()
	{
		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
		{
			switch (keyCode)
			{
			case KeyEvent.KEYCODE_BACK:
				finish();
				return false;
			case KeyEvent.KEYCODE_MENU:
			case KeyEvent.KEYCODE_SEARCH:
				return true;
			}
			return false;
		}
	};

	/**
	 * Created while the activity is constructed, so it runs on the main thread. That lets it
	 * update the TextView after a turn ends, whatever thread reports the end.
	 */
	Handler mHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case MSG_CHANGE_MAIN_STRING:
				// Looks up the front item by the renderer's current index and shows its name
				// string.
				mTurnedMainItemName.setText(getResources().getString(
						mMainRenderer.gItems.get(mMainRenderer.getCurrentMainIcon()).getResName()));
				break;
			}
		}
	};

	/**
	 * Main-thread handler for the license prompt, the back-press timeout and the migration offer.
	 */
	Handler mMainHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case MSG_LICENSE_CHECK:
				showDialog(33554444);

			case MSG_BACK_PRESSED:
				// Runs MSG_BACK_PRESSED_DELAY ms after the first back press; clearing the flag
				// means the next press shows the toast again instead of exiting.
				mBackPressed = false;
				break;
			// Repeats the startup migration check once the agreement or registration step is done.
			case RUN_MIGRATION:

				// sdCardCheck shows its own toast and returns false when storage is unusable.
				if(sdCardCheck(mAct) == true)
				{
					if(!settings.getBoolean(MIGRATE_CHECK_STATE, false))
					{
						ArrayList<String> fileList = null;
						try
						{
							fileList = MobiUtil.getFileList(new File(baseImagPath));
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}

						// A listing that throws or returns null or nothing counts as nothing to
						// migrate.
						if(fileList != null && fileList.size() > 0 )
						{
							showDialog(DIALOG_MIGRATION);
							// The dialog appears asynchronously, so on first display this usually
							// writes true, and the offer is not repeated next launch unless the
							// user unchecks the box.
							if(!isPassedMigrateStateClick)
							{
								Editor editor = settings.edit();
								editor.putBoolean("migrate_checkState", true);
								editor.commit();
							}
							
						}
					}
				}
			}
		}
	};
	
	private boolean mBackPressed = false;
	private int MSG_BACK_PRESSED_DELAY = 3000;

	/**
	 * The renderer receives this handler and signals it once the surface has drawn; the loading
	 * curtain then fades out over 300 ms and is removed.
	 */
	Handler surfaceFirstDrawHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			View curtain = findViewById(R.id.mainmenu_curtain);
			AlphaAnimation anim = new AlphaAnimation(1f, 0f);
			anim.setDuration(300L);
			curtain.startAnimation(anim);
			curtain.setVisibility(View.GONE);
		}
	};

	///////////////// License check process ////////////////////
	
	/**
	 * class TstoreDRMThrad<br><br>
	 * 
	 * Tstore DRM을 위한  클래스 <br>
	 * 
	 */
	private class TstoreDRMThrad extends Thread 
	{ 
		private IArmService mService; //인자로받아온 인터페이스 객체 

		public TstoreDRMThrad( IArmService service){ 
			mService = service; 
		} 

		@Override
		public void run() { 
			// Stays -1 only if the call below throws before returning.
			int res = -1;
			if ( mService!= null) { 
				try { 
					// The result decides the message. 1 clears it, each listed code picks its own
					// string resource, and any other value picks the default message.
					res = service.executeArm(AID);
					 switch(res)
			         {
			         case 1: // DRM 성공 
			        	 mLicenseFailMsg = null;
			        	 break;
			         case -268435452: 
			        	 mLicenseFailMsg = getString(R.string.s_skt_t_store_err_04);
			        	 break;
			         case -268435448: 
			        	 mLicenseFailMsg = getString(R.string.s_skt_t_store_err_08);
			         break;
			         case -268435447: 
			        	 mLicenseFailMsg = getString(R.string.s_skt_t_store_err_09);
			        	 break;
			         case -268435446: 
			        	 mLicenseFailMsg = getString(R.string.s_skt_t_store_err_0A);
			        	 break;
			         case -268435444: 
			        	 mLicenseFailMsg = getString(R.string.s_skt_t_store_err_0C);
			        	 break;
			         case -268435443: 
			        	 mLicenseFailMsg = getString(R.string.s_skt_t_store_err_0D);
			        	 break;
			         case -268435442: 
			        	 mLicenseFailMsg = getString(R.string.s_skt_t_store_err_0E);
			        	 break;
			         case -268435439:
			        	 mLicenseFailMsg = getString(R.string.s_skt_t_store_err_11);
			        	 break;
			         case -268435438: 
			        	 mLicenseFailMsg = getString(R.string.s_skt_t_store_err_12);
			        	 break;
			         case -268435437: 
			        	 mLicenseFailMsg = getString(R.string.s_skt_t_store_err_13);
			        	 break;
			         case -268435436: 
			        	 mLicenseFailMsg = getString(R.string.s_skt_t_store_err_14);
			        	 break;
			         default: 
			        	 mLicenseFailMsg = getString(R.string.s_skt_t_store_err_default);
						
			         }
				} 
				catch (Exception e)  
				{ 
					// Any exception from the call leaves start disabled and unbinds without
					// showing a dialog.
					mEnableStart = false;
					releaseService(); 
					return;
				}
				if (mLicenseFailMsg != null) {
					// Logs the low 28 bits of the result code.
					Log.e("MobiReader", "SKT DRM error code: " + (0xfffffff & res));
					// Dialog 33554433 has only a Close button, and pressing it finishes the
					// activity.
					showDialog(33554433);
				} else {
					mEnableStart = true;
				}
				// Unbinds after both success and failure. Because releaseService clears armCon, a
				// later runArmService call would bind again.
				releaseService();
				// The thread was created without a Runnable, so Thread.run does nothing here.
				super.run();
			} 
		} 
	}
	
	/**
	 * Release service.
	 */
	private void releaseService() //서비스 종료 메소드  
	{ 
		/* SKT StoreDRM 해제 */
		if( armCon != null) 
		{ 
			// Unbinding and then clearing the field keeps a second releaseService call from
			// unbinding the same connection twice.
			unbindService( armCon); 
			armCon = null; 
		} 
		/* LG StoreDRM 해제 */
		if( armCon_oz != null) 
		{ 
			unbindService( armCon_oz); 
			armCon_oz = null; 
		} 
	} 
	
	/**
	 * Run arm service.
	 * 
	 * @return true, if successful
	 */
	private boolean runArmService() //arm앱과의 연결 메소드, 성공시true, 실패시false 리턴  
	{
		try {
			// While a connection object exists, further calls do nothing and return true.
			if ( armCon== null) { 
				mEnableStart = false;
				timeStart = System.currentTimeMillis();
				armCon= new ArmServiceConnection(); 
				// Binds through an implicit Intent whose action is the interface's class name.
				// BIND_AUTO_CREATE starts the service if needed, and false means nothing matched,
				// so the not-installed message is shown.
				if (bindService( new Intent(IArmService.class.getName()), armCon, Context.BIND_AUTO_CREATE))
				{ 
					Log.e("MobiReader","-----TStore : bindService is true");
				} 
				else  
				{ 
					Log.e("MobiReader","-----TStore : bindService is false");
					mEnableStart = false;
					mLicenseFailMsg = getString(R.string.s_skt_t_store_err_not_install);
					showDialog(33554433);
				}
			} 
		} 
		catch (Exception e)  
		{ 
			mEnableStart = false;
			releaseService(); 
			// Returns false only when an exception escapes; a refused bind still returns true
			// after showing the dialog.
			return false; 
		} 
		return true;//성공시true  
	} 
	
	/**
	 * class ozstoreDRMThrad<br><br>
	 * 
	 * ozstore DRM을 위한  클래스 <br>
	 * 
	 */
	private class OZstoreDRMThrad extends Thread 
	{ 
		private ArmInterface mService = service_oz; // taken from the outer field, not the argument

		public OZstoreDRMThrad( ArmInterface service){ 
		} 

		@Override
		public void run() { 
			int res = -1;
			if ( mService!= null) { 
				try { 
					// The call goes through the outer service_oz field. Result handling matches
					// the other ARM check, using the ozstore string resources.
					res = service_oz.executeArm(AID_OZ);
					 switch(res)
			         {
			         case 1: // DRM 성공 
			        	 mLicenseFailMsg = null;
			        	 break;
			         case -268435452: 
			        	 mLicenseFailMsg = getString(R.string.s_lg_oz_store_err_04);
			        	 break;
			         case -268435448: 
			        	 mLicenseFailMsg = getString(R.string.s_lg_oz_store_err_08);
			         break;
			         case -268435447: 
			        	 mLicenseFailMsg = getString(R.string.s_lg_oz_store_err_09);
			        	 break;
			         case -268435446: 
			        	 mLicenseFailMsg = getString(R.string.s_lg_oz_store_err_0A);
			        	 break;
			         case -268435444: 
			        	 mLicenseFailMsg = getString(R.string.s_lg_oz_store_err_0C);
			        	 break;
			         case -268435443: 
			        	 mLicenseFailMsg = getString(R.string.s_lg_oz_store_err_0D);
			        	 break;
			         case -268435442: 
			        	 mLicenseFailMsg = getString(R.string.s_lg_oz_store_err_0E);
			        	 break;
			         case -268435439:
			        	 mLicenseFailMsg = getString(R.string.s_lg_oz_store_err_11);
			        	 break;
			         case -268435438: 
			        	 mLicenseFailMsg = getString(R.string.s_lg_oz_store_err_12);
			        	 break;
			         case -268435437: 
			        	 mLicenseFailMsg = getString(R.string.s_lg_oz_store_err_13);
			        	 break;
			         case -268435436: 
			        	 mLicenseFailMsg = getString(R.string.s_lg_oz_store_err_14);
			        	 break;
			         default: 
			        	 mLicenseFailMsg = getString(R.string.s_lg_oz_store_err_default);
			        	 break;
			         }
				} 
				catch (Exception e)  
				{ 
					// Any exception leaves start disabled and unbinds both connections without a
					// dialog.
					mEnableStart = false;
					releaseService(); 
					return;
				}
				// The message is null only after a result of 1.
				if (mLicenseFailMsg != null) {
					Log.e("MobiReader", "OZ DRM error code: " + (0xfffffff & res));
					showDialog(33554433);
				} else {
					mEnableStart = true;
				}
				
				// Unbinds whether the check passed or failed.
				releaseService();
				super.run();
			} 
		} 
	}
	
	/**
	 * Same binding pattern as runArmService, but it uses armCon_oz and the ozstore not-installed
	 * message.
	 */
	private boolean runArmService_oz() //arm앱과의 연결 메소드, 성공시true, 실패시false 리턴  
	{
		try {
			if ( armCon_oz== null) { 
				mEnableStart = false;
				timeStart = System.currentTimeMillis();
				armCon_oz= new ArmServiceConnection_oz(); 
				if (bindService( new Intent(ArmInterface.class.getName()), armCon_oz, Context.BIND_AUTO_CREATE))
				{ 
					Log.e("MobiReader","-----TStore : bindService is true");
				} 
				else  
				{ 
					Log.e("MobiReader","-----TStore : bindService is false");
					mEnableStart = false;
					mLicenseFailMsg = getString(R.string.s_lg_oz_store_err_not_install);
					showDialog(33554433);
				}
			} 
		} 
		catch (Exception e)  
		{ 
			mEnableStart = false;
			releaseService(); 
			return false; 
		} 
		return true;//성공시true  
	} 

	/**
	 * <tt>MyLicenseCheckerCallback</tt>
	 * 
	 * Google market license checker class<br>
	 */
	private class MyLicenseCheckerCallback implements LicenseCheckerCallback
	{

		@Override
		public void allow()
		{
			// Neither branch changes any state, so an allowed license leaves the already built
			// menu in use.
			if (isFinishing())
			{
				return;
			}
		}
		
		@Override
		public void dontAllow()
		{
			// Once the activity is finishing, no dialog is shown.
			if (isFinishing())
			{
				return;
			}

			// A refused license gets the fixed message and the closing dialog.
			mLicenseFailMsg = getString(R.string.s_google_license_dont_allow);

			showDialog(33554433);
		}
		
		@Override
		public void applicationError( ApplicationErrorCode errorCode )
		{
			if (isFinishing())
			{
				return;
			}

			// Each known error code has its own message; any other code is logged with its name
			// and gets the unknown message.
			switch (errorCode)
			{
			case INVALID_PACKAGE_NAME:
				mLicenseFailMsg = getString(R.string.s_google_license_err_invalid_package_name);
				break;
				
			case NON_MATCHING_UID:
				mLicenseFailMsg = getString(R.string.s_google_license_err_non_matching_uid);
				break;
			
			case NOT_MARKET_MANAGED:
				mLicenseFailMsg = getString(R.string.s_google_license_err_not_market_managed);
				break;
				
			case CHECK_IN_PROGRESS:
				mLicenseFailMsg = getString(R.string.s_google_license_err_check_in_progress);
				break;
				
			case INVALID_PUBLIC_KEY:
				mLicenseFailMsg = getString(R.string.s_google_license_err_invalid_public_key);
				break;
				
			default:
				Log.i( "MobiReader", "applicationError:"+errorCode );				
				mLicenseFailMsg = getString(R.string.s_google_license_err_unknown);
				break;				
			}						

			showDialog(33554433);
		}
	}
	
	/**
	 * Do check.
	 */
	public void doCheck()
	{
	    // checkAccess answers later through mLicenseCheckerCallback, so onCreate carries on
	    // building the menu while the check runs.
	    mChecker.checkAccess(mLicenseCheckerCallback);
	}
	
	/**
	 * Sd card check.
	 * 
	 * @return true, if successful
	 */
	public static boolean sdCardCheck(Activity activity)
	{
		// Usable storage is the default. Disabled or removed, read-only and checking states each
		// show a toast and return false, and any other status returns true. The toast helper is
		// the thread-safe one, so callers need not be on the main thread.
		boolean sdCardStatus = true;

		int storageStatus = MobiUtil.checkStorage();

		switch (storageStatus)
		{
		case STORAGE_DISABLE: /* fall-through */
		case STORAGE_REMOVED:
			MobiUtil.simpleThreadSafeToast(activity, R.string.c_err_sdcard_not_mount);
			sdCardStatus = false;
			break;
		case STORAGE_READONLY:
			MobiUtil.simpleThreadSafeToast(activity, R.string.c_err_sdcard_read_only);
			sdCardStatus = false;
			break;
		case STORAGE_CHECKING:
			MobiUtil.simpleThreadSafeToast(activity, R.string.c_err_sdcard_checking);
			sdCardStatus = false;
			break;
		default:
			break;
		}

		return sdCardStatus;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The market branches below come before setContentView, so dialogs from them can be
		// requested before the layout exists.
		super.onCreate(savedInstanceState);
		
		/* Market specific license checks */
		if (BuildInfo.isMarket(1048576))
		{
			//////////////////////////////////////
			// Authorize
			//////////////////////////////////////
			DoubleOK=false;
			// Must run before checkRegistration, because dialog 33554444 uses license_check_view
			// and mEditRegist, which this call creates.
			RegistrationEnvironment();
			checkRegistration(this);
		}
		else if (BuildInfo.isMarket(2097152))
		{
			// The result is ignored; failures surface through mLicenseFailMsg and dialog 33554433.
			runArmService();
		}
		else if (BuildInfo.isMarket(33554432))
		{
			runArmService_oz();
		}
		else if (BuildInfo.isMarket(4194304))
		{
			ShowApp_Initialize();
		}
		else if (BuildInfo.isMarket(8388608))
		{
			String deviceId = null;
			TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
	    		
			if( tm != null )
			{
				deviceId = tm.getDeviceId();// update device unique infomation.
			}

			mLicenseCheckerCallback = new MyLicenseCheckerCallback();

			// Construct the LicenseChecker with a Policy.
		    mChecker = new LicenseChecker(
		        this, new ServerManagedPolicy(this,
		            new AESObfuscator(SALT, getPackageName(), deviceId)),
		            BASE64_PUBLIC_KEY);

		    doCheck();    
		}
		else if( BuildInfo.isMarket( 16777216 ) &&
				(!Build.MANUFACTURER.equalsIgnoreCase("LGE") || !Build.BRAND.equalsIgnoreCase("LGE")) && 
				!Build.MODEL.equalsIgnoreCase("L-07C"))
		{
			// Reached unless the manufacturer and the brand both equal the expected string or the
			// model matches the listed one. finish() only requests the close, so the rest of
			// onCreate still runs.
			finish();	// Kill myself !!!
		}
			
		setContentView(R.layout.main_menu_triple);

		mGLContainer = (RelativeLayout) findViewById(R.id.Turntable_container);

		// From here on, the handlers and dialogs can read settings.
		settings = getSharedPreferences(PREF, 0); // Get Preferences

		// 2D Elements should be adjusted about 3D Titlebar's rate.

		Rect cRect = new Rect();
		Window cWindow = this.getWindow();
		cWindow.getDecorView().getWindowVisibleDisplayFrame(cRect);

		// Read only the bounds of the title background bitmap.
		final BitmapFactory.Options options = new BitmapFactory.Options();
		// With inJustDecodeBounds set, each decode fills only outWidth and outHeight. Every later
		// decode reuses these options, so each layout uses the size of the bitmap decoded just
		// before it.
		options.inJustDecodeBounds = true;
		SafetyBitmapFactory.decodeResource(getResources(), R.drawable.bg_top_new_01, options);

		// fCompare is the shorter screen side, used as the reference size.
		float fCompare = cRect.width() < cRect.height() ? cRect.width() : cRect.height();
		// For example, a 480x800 visible frame and a 512-pixel-wide title bitmap give 480/512 =
		// 0.9375, so the title becomes exactly 480 pixels wide and its height shrinks by the same
		// factor.
		float scale_value = fCompare / (float) options.outWidth;

		final ImageView titleView = (ImageView) this.findViewById(R.id.MobireaderMainTitle);
		final LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
				(int) (scale_value * (float) options.outWidth), (int) (scale_value * (float) options.outHeight));

		titleView.setLayoutParams(titleParams);

		/** Determine Turntables height and Width */

		SafetyBitmapFactory.decodeResource(getResources(), R.drawable.bg_top_new_03, options);
		final FrameLayout.LayoutParams setTurnTableParams = new FrameLayout.LayoutParams(
				(int) (scale_value * (float) options.outWidth), (int) (scale_value * (float) options.outHeight));
		// The turntable area is scaled by the same factor, so it keeps its size relative to the
		// title.
		mGLContainer.setLayoutParams(setTurnTableParams);

		/** Determine version logo size and padding; padding values come from resources */
		int tempPadding = (int) getResources().getDimension(R.dimen.mainmenu_version_logo_padding_right);
		int paddingTop = (int) getResources().getDimension(R.dimen.mainmenu_version_logo_padding_top);
		ImageView titlePro = (ImageView) this.findViewById(R.id.TitleVersionImage);
		// BIZ builds swap in the biz title image and measure it; other builds measure
		// top_title_pro for the image already in the layout.
		if(BuildInfo.isVersion(BuildInfo.BIZ))
		{
			titlePro.setImageResource(R.drawable.top_title_biz);
			SafetyBitmapFactory.decodeResource(getResources(), R.drawable.top_title_biz, options);
		}
		else
		{
			SafetyBitmapFactory.decodeResource(getResources(), R.drawable.top_title_pro, options);
		}
		RelativeLayout.LayoutParams titleProParams = new RelativeLayout.LayoutParams(
				(int) (scale_value * (float) options.outWidth), (int) (scale_value * (float) options.outHeight));
		// Top and right margins are the scaled dimension values; left and bottom stay 0.
		titleProParams.setMargins(0, (int) (scale_value * paddingTop), (int) (scale_value * (float) tempPadding), 0);
		titlePro.setLayoutParams(titleProParams);

		int textViewMarginTop = (int) getResources().getDimension(R.dimen.mainmenu_text_top_margin);
		TextView txtView = (TextView) this.findViewById(R.id.FrontMenuName);
		RelativeLayout.LayoutParams textParams = (RelativeLayout.LayoutParams) txtView.getLayoutParams();
		// Reuses the view's existing RelativeLayout params and changes only the top margin.
		textParams.setMargins(0, (int) (scale_value * (float) textViewMarginTop), 0, 0);
		txtView.setLayoutParams(textParams);

		Logger.setTag("MobiReader");

		// set alignment of korean name card
		Bizcard.setNameAlign(getResources().getConfiguration().locale.getLanguage().matches("ko") ? Bizcard.ELastNameFirst
				: Bizcard.EFirstNameFirst);

		// GL Surface View Creation.
		mSurfaceView = new GLSurfaceView(this);
		// The renderer needs surfaceFirstDrawHandler to remove the loading curtain after its first
		// frame.
		mMainRenderer = new RectangleCanvasRenderer(this, surfaceFirstDrawHandler);
		mMainRenderer.setOnAnimationEndedListener(this);
		/*
		 * surfaceFirstDrawHandler is needed for erasing loading background
		 */

		TurnTableItem ImageToPdfItem = new TurnTableItem(R.drawable.triple_ic_pdf_nor_256,
				R.drawable.triple_ic_pdf_sel_256, R.string.mainmenu_img_to_pdf);
		TurnTableItem DocScanItem = new TurnTableItem(R.drawable.triple_ic_docu_nor_256,
				R.drawable.triple_ic_docu_sel_256, R.string.mainmenu_docuscan);
		TurnTableItem BizScanItem = new TurnTableItem(R.drawable.triple_ic_bizscan_nor_256,
				R.drawable.triple_ic_bizscan_sel_256, R.string.mainmenu_bizscan);
		TurnTableItem ArItem = new TurnTableItem(R.drawable.ic_ar_nor_256,
				R.drawable.ic_ar_sel_256, R.string.mainmenu_ar);

		ImageToPdfItem.setOnItemSelectedListener(new TurnTableItem.OnItemSelectedListener()
		{
			@Override
			public void OnItemPressed()
			{
				Intent imgToPDFIntent = new Intent();
				imgToPDFIntent.setClassName(getPackageName(), ImageToPDFEditActivity.class.getName());
				startActivity(imgToPDFIntent);
			}
		});

		DocScanItem.setOnItemSelectedListener(new TurnTableItem.OnItemSelectedListener()
		{
			@Override
			public void OnItemPressed()
			{
				SharedPreferences mPreferences = PreferenceManager.getDefaultSharedPreferences(MainMenu_Pro.this
						.getApplicationContext());
				// commit writes synchronously, so recognize_mode is stored before CameraPreview
				// starts. The two scan items differ only in the value they store.
				mPreferences.edit().putInt("recognize_mode", 50397187).commit();
				Intent cIntent = new Intent(getApplicationContext(), CameraPreview.class);
				startActivity(cIntent);
			}
		});

		BizScanItem.setOnItemSelectedListener(new TurnTableItem.OnItemSelectedListener()
		{
			@Override
			public void OnItemPressed()
			{
				SharedPreferences mPreferences = PreferenceManager.getDefaultSharedPreferences(MainMenu_Pro.this
						.getApplicationContext());
				mPreferences.edit().putInt("recognize_mode", 0).commit();
				Intent cIntent = new Intent(getApplicationContext(), CameraPreview.class);
				startActivity(cIntent);
			}
		});

		ArItem.setOnItemSelectedListener(new TurnTableItem.OnItemSelectedListener()
		{
			@Override
			public void OnItemPressed()
			{
				Intent cIntent = new Intent(getApplicationContext(), ArActivity.class);
				startActivity(cIntent);
			}
		});

		// The order of addItem is the turntable order and the index order of gItems. DocScanItem
		// is added only in PRO builds, so there are three or four items.
		mMainRenderer.addItem(BizScanItem);
		mMainRenderer.addItem(ImageToPdfItem);
		if(BuildInfo.isVersion(BuildInfo.PRO))
		{
			mMainRenderer.addItem(DocScanItem);
		}
		mMainRenderer.addItem(ArItem);
		mMainRenderer.setBackground(mResBackground);

		// Passing false asks for a config without a depth buffer. GLSurfaceView requires the
		// config chooser to be set before setRenderer.
		mSurfaceView.setEGLConfigChooser(false);
		mSurfaceView.setRenderer(mMainRenderer);
		// Continuous mode redraws every frame, so angle changes from touch moves show without
		// extra render requests.
		mSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
		mGLContainer.addView(mSurfaceView);

		mTurnedMainItemName = (TextView) findViewById(R.id.FrontMenuName);

		mTurnedMainItemName.setText(getResources().getString(
				mMainRenderer.gItems.get(mMainRenderer.getCurrentMainIcon()).getResName()));

		mHolder01 = (ImageView) findViewById(R.id.Holder01);
		mHolder02 = (ImageView) findViewById(R.id.Holder02);
		mHolder03 = (ImageView) findViewById(R.id.Holder03);
		mHolder01p = (ImageView) findViewById(R.id.Holder01p);
		mHolder02p = (ImageView) findViewById(R.id.Holder02p);
		mHolder03p = (ImageView) findViewById(R.id.Holder03p);
		// The pressed images stay hidden until onTouch sees a down on their row.
		mHolder01p.setVisibility(View.INVISIBLE);
		mHolder02p.setVisibility(View.INVISIBLE);
		mHolder03p.setVisibility(View.INVISIBLE);

		mHolderItem01 = (LinearLayout) findViewById(R.id.holderll01);
		mHolderItem02 = (LinearLayout) findViewById(R.id.holderll02);
		mHolderItem03 = (LinearLayout) findViewById(R.id.holderll03);
		// Touches on these rows go to onTouch, which returns true, so they never reach
		// onTouchEvent.
		mHolderItem01.setOnTouchListener(this);
		mHolderItem02.setOnTouchListener(this);
		mHolderItem03.setOnTouchListener(this);
		
		// Non-PRO builds hide the second holder, which opens document content, matching the
		// missing document scan item.
		if(!BuildInfo.isVersion(BuildInfo.PRO))
		{
			mHolder02.setVisibility(View.GONE);
			mHolder02p.setVisibility( View.GONE );
			mHolderItem02.setVisibility(View.GONE);
		}

		GDocsActivity.isAppStart = true;

		// initCheckUpdate must come before isPassPeriodicDays because it creates mCheckUpdate.
		if (BuildInfo.isUpdateable())
		{
			Strings strings = StringsFactory.makeStrings(getResources().getConfiguration().locale);

			updateNotiBar = (TextView) findViewById(R.id.update_noti_bar_land);
			updateNotiBar.setOnClickListener(updateNotiClickListener);
			updateNotiBar.setText(strings.getString(Strings.StringId.dio_update_noti));

			// Create update checker
			initCheckUpdate();

			if (mCheckUpdate.isPassPeriodicDays())
			{
				mCheckUpdate.startCheckUpdate2();
			}
		}
		
		///////////////////////////////////
		//Show agreement for arm related api
		///////////////////////////////////
		if (BuildInfo.isMarket(BuildInfo.MARKET_TSTORE))
		{
			// Both branches set isPassedMigrationAtBefore, so the migration block below is
			// skipped; the migration offer then arrives through RUN_MIGRATION once the agreement
			// is in place.
			if(settings.getInt(PREF_KEY_AGREEMENT_FOR_KT, not_agree) == not_agree)
			{
				showDialog(DIALOG_AR_AGREEMENT);
				isPassedMigrationAtBefore = true;
			}
			else
			{
				mMainHandler.sendEmptyMessage(RUN_MIGRATION);
				isPassedMigrationAtBefore = true;
			}
		}
		
		/* show migration dialog */
		if (BuildInfo.isMigrationable())
		{
			if(sdCardCheck(mAct) == true)
			{
				if(!isPassedMigrationAtBefore)
				{
					if(!settings.getBoolean(MIGRATE_CHECK_STATE, false))
					{
						ArrayList<String> fileList = null;
						try
						{
							fileList = MobiUtil.getFileList(new File(baseImagPath));
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}

						if(fileList != null && fileList.size() > 0 )
						{
							showDialog(DIALOG_MIGRATION);
							if(!isPassedMigrateStateClick)
							{
								Editor editor = settings.edit();
								editor.putBoolean(MIGRATE_CHECK_STATE, true);
								editor.commit();
							}
						}
					}
				}
			}
		}

	}
	
	/**
	 * Static, so it keeps its value across activity instances in the same process. The class only
	 * ever sets it to true.
	 */
	private static boolean isPassedMigrationAtBefore = false;
	/**
	 * agree and not_agree are the int values stored under PREF_KEY_AGREEMENT_FOR_KT.
	 */
	static private final int agree = 0;
	static private final int not_agree = 1;
	
	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Managed dialogs are built once per id and reused until removeDialog, so a message
		// captured at creation stays in place for later showings.
		Dialog dialog;
		switch (id)
		{
		// The dialog depends on the market flag. Markets with no branch here fall into the
		// registration dialog below.
		case 33554433: // license check failed on a store market

			if( BuildInfo.isMarket( 2097152 ) )
			{
				// An empty message gets the market's default text, so the dialog never shows
				// blank.
				if (mLicenseFailMsg == null || mLicenseFailMsg.length() == 0)
				{
					mLicenseFailMsg = getString(R.string.s_skt_t_store_err_default);
				}

				// Not cancelable; the only way out is Close, which finishes the activity, or Back
				// through the shared key listener.
				dialog = new AlertDialog.Builder(MainMenu_Pro.this).setMessage(mLicenseFailMsg)
						.setPositiveButton(R.string.c_bt_close, new OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int whichButton)
							{
								finish();
							}
						}).setOnKeyListener(licenseDialogOnkeyListener).setCancelable(false).create();
				return dialog;
			}
			else if (BuildInfo.isMarket(4194304))
			{
				// Shows the message ShowApp_Initialize prepared, as is.
				dialog = new AlertDialog.Builder(MainMenu_Pro.this).setMessage(mLicenseFailMsg)
						.setPositiveButton(R.string.c_bt_close, new OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int whichButton)
							{
								finish();
							}
						}).setOnKeyListener(licenseDialogOnkeyListener).setCancelable(false).create();
				return dialog;
			}
			
			else if (BuildInfo.isMarket(8388608))
			{
				// Adds a license title to the message set by MyLicenseCheckerCallback.
				dialog = new AlertDialog.Builder(MainMenu_Pro.this).setTitle(R.string.s_google_license_title).setMessage(mLicenseFailMsg)
						.setPositiveButton(R.string.c_bt_close, new OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int whichButton)
							{
								finish();
							}
						}).setOnKeyListener(licenseDialogOnkeyListener).setCancelable(false).create();
				return dialog;
			}

			/* LG DRM */
			else if (BuildInfo.isMarket(33554432))
			{
				if (mLicenseFailMsg == null || mLicenseFailMsg.length() == 0)
				{
					mLicenseFailMsg = getString(R.string.s_lg_oz_store_err_default);
				}

				dialog = new AlertDialog.Builder(MainMenu_Pro.this).setMessage(mLicenseFailMsg)
						.setPositiveButton(R.string.c_bt_close, new OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int whichButton)
							{
								finish();
							}
						}).setOnKeyListener(licenseDialogOnkeyListener).setCancelable(false).create();
				return dialog;
			}
			// Other markets fall through to the registration dialog.
			
		case 33554444: // license registration

			// Built around license_check_view, so RegistrationEnvironment must have run first.
			dialog = new AlertDialog.Builder(MainMenu_Pro.this).setIcon(R.drawable.alert_dialog_icon)
					.setTitle(R.string.s_license_check_auth_title).setView(license_check_view)
					.setPositiveButton(R.string.s_license_check_alert_dialog_ok, new DialogInterface.OnClickListener()
					{

						public void onClick(DialogInterface dialog, int whichButton)
						{
							// DoubleOK becomes true at the end of registration and false again
							// when a failure result is closed. While it is true, further OK
							// presses are ignored.
							if (DoubleOK == false)
							{
								registration();
								// Removing the dialog makes the next MSG_LICENSE_CHECK build a
								// fresh dialog instead of reusing this one.
								removeDialog(33554444);
								license_check_view = null;
							}
						}
					})
					.setNegativeButton(R.string.s_license_check_alert_dialog_cancel, new DialogInterface.OnClickListener()
					{

						public void onClick(DialogInterface dialog, int whichButton)
						{
							// Cancelling registration closes the whole activity.
							finish();
							
						}
					}).setOnKeyListener(licenseDialogOnkeyListener).create();
			
			return dialog;

		case DIALOG_MIGRATION: // migration check
			// The single checkbox starts checked. Each toggle writes MIGRATE_CHECK_STATE at once,
			// so unchecking brings the offer back on the next launch.
			dialog = new AlertDialog.Builder(MainMenu_Pro.this).setIcon(R.drawable.alert_dialog_icon)
				.setTitle(R.string.migrate_dlg_selection).setMultiChoiceItems(R.array.migrate_checkbox,
						new boolean[] { true, }, new OnMultiChoiceClickListener()
						{

							@Override
							public void onClick(DialogInterface dialog, int whichButton, boolean isChecked)
							{
								Editor editor = settings.edit();
								editor.putBoolean(MIGRATE_CHECK_STATE, isChecked);
								editor.commit();
								isPassedMigrateStateClick = true;
							}
						}).setPositiveButton(R.string.c_bt_yes, new OnClickListener()
						{
							public void onClick(final DialogInterface dialog, int whichButton)
							{
								// Checks storage again, because it may have changed since the
								// dialog was shown.
								if(sdCardCheck(mAct) == true)
								{
									boolean isContinue = true;
									migration mig = new migration();
									int fileIndex = 0;
									
									ArrayList<String> fileList = null;
									try
									{
										fileList = MobiUtil.getFileList(new File(baseImagPath));
									}
									catch (Exception e)
									{
										e.printStackTrace();
									}
									// A null or empty listing shows a toast and closes the dialog.
									if(fileList == null || fileList.isEmpty())
									{
										MobiUtil.simpleToast(getApplicationContext(), R.string.migration_file_not_exist);
										dismissDialog(DIALOG_MIGRATION);
										return;
									}
									// Called before the filename checks below.
									mig.getFilePathFromHolderDB(getApplicationContext());
									// Skip files whose names are not valid for migration.
									while(!mig.checkValidFilename(fileList.get(fileIndex)))
									{
										fileIndex++;
										if(fileIndex >= fileList.size())
										{
											isContinue = false;
											break;
										}
									}
									if(isContinue == false)
									{
										MobiUtil.simpleToast(getApplicationContext(), R.string.migration_file_not_exist);
										return;
									}
									// The migration activity is started by class name within this
									// package; the dialog closes only after that start.
									Intent intent = new Intent();
									intent.setClassName(MainMenu_Pro.this.getPackageName(), migration.class.getName());
									MainMenu_Pro.this.startActivity(intent);
									
									dialog.dismiss();
								}
							}
						}).setNegativeButton(R.string.c_bt_no, new OnClickListener()
						{
							public void onClick(DialogInterface dialog, int whichButton)
							{
								dialog.dismiss();
							}
						}).setOnKeyListener(licenseDialogOnkeyListener).create();
			return dialog;
			
		case DIALOG_AR_AGREEMENT: // agreement for arm related api
			
			// Yes stores agree and posts RUN_MIGRATION. No stores not_agree and finishes, so the
			// dialog returns on the next launch.
			dialog = new AlertDialog.Builder(MainMenu_Pro.this)
			.setIcon(R.drawable.alert_dialog_icon)
			.setTitle(R.string.agreement_dialog_title_massage)
			.setMessage(R.string.agreement_dialog_message_for_tstore)
			.setPositiveButton(R.string.s_yes,
					new OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							
							Editor editor = settings.edit();
							editor.putInt(PREF_KEY_AGREEMENT_FOR_KT, agree);
							editor.commit();
							
							dialog.dismiss();
							
							mMainHandler.sendEmptyMessage(RUN_MIGRATION);
						}
					})
					.setNegativeButton(R.string.s_no,
							new OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									
									Editor editor = settings.edit();
									editor.putInt(PREF_KEY_AGREEMENT_FOR_KT, not_agree);
									editor.commit();
									
									dialog.dismiss();
									finish();
								}
							}).setOnKeyListener(licenseDialogOnkeyListener).create();
			
			return dialog;

		default:
			// Ids without their own case go to Activity's default handling.
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * Leaving takes two back presses within MSG_BACK_PRESSED_DELAY ms. A press at 0 s shows the
	 * toast, a press at 2 s exits, and by 3 s the handler has cleared the flag, so a press at 4 s
	 * only shows the toast again.
	 */
	@Override
	public void onBackPressed()
	{
		if(!mBackPressed)
		{
			if (mOneMoreBackPressToast == null)
			{
				mOneMoreBackPressToast = Toast.makeText(MainMenu_Pro.this, R.string.c_msg_once_more_back_button, Toast.LENGTH_SHORT);
			}
			mOneMoreBackPressToast.show();
			mMainHandler.sendEmptyMessageDelayed(MSG_BACK_PRESSED, MSG_BACK_PRESSED_DELAY);
			mBackPressed = true;
		}
		else
		{
			super.onBackPressed();
		}
	}

	@Override
	protected void onResume()
	{
		// GLSurfaceView must get onResume and onPause from its activity so its render thread and
		// surface follow the lifecycle.
		if (mSurfaceView != null)
		{
			mSurfaceView.onResume();
		}
		// Clears OCR results and temporary files each time the menu comes back to the front.
		OcrResultContainer.instance().clear(); // clear ocr result list
		MobiUtil.emptyTmpDirectory();

		if (BuildInfo.isDemo())
		{
			// check demo period
			if (!MobiUtil.licenseCheckDate(2011, 7))
			{
				finish();
			}
		}
		
		super.onResume();
	}

	@Override
	protected void onPause()
	{
		if (mSurfaceView != null)
		{
			mSurfaceView.onPause();
		}
		super.onPause();
	}

	@Override
	protected void onDestroy()
	{
		// Temporary files are removed before destruction; the update checker is then stopped in
		// updateable builds.
		MobiUtil.emptyTmpDirectory();
		super.onDestroy();
		
		// update operation
		if (BuildInfo.isUpdateable())
		{
			destroyCheckUpdate();
		}

	}

	/******* OPTIONS MENU *******/
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);

		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.mainmenu_options, menu);
		
		// Outside the western region, the recognition language entry is hidden.
		if(!BuildInfo.isRegion(BuildInfo.WESTERN))
		{
			menu.findItem(R.id.mainmenu_options_recog_lang).setVisible(false);
		}

		return true;
	}

	/* Handles item selections */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		super.onOptionsItemSelected(item);

		Intent preference = null;

		switch (item.getItemId())
		{
		case R.id.mainmenu_options_setting:
			startPreference();
			return true;

		case R.id.mainmenu_options_recog_lang:
			preference = new Intent(this, RecLangPreferences.class);
			startActivity(preference);
			return true;
		}

		// Items with no case return false, so other handlers may process them.
		return false;
	}

	private void startPreference()
	{
		Intent preference = new Intent(this, MobiPref.class);
		startActivity(preference);
	}

	private int GetFrameBarHeight()
	{
		Rect cRect = new Rect();
		Window cWindow = this.getWindow();

		// Rect may include activity title bar
		cWindow.getDecorView().getWindowVisibleDisplayFrame(cRect);

		// The top of the visible display frame gives the height of any status bar above the
		// window.
		int nStatusBarHeight = cRect.top;

		return nStatusBarHeight;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		/***** Except MotionEvents outside the turntable's area ********/
		/* Understand Turntable Coordinate */
		int[] main_location = new int[2];
		// Screen coordinates of the turntable container, used to filter down events and to shift
		// the item rectangles vertically.
		mGLContainer.getLocationOnScreen(main_location);

		/* When out of turntable's (Renderer's) boundary */
		if (	event.getAction() == MotionEvent.ACTION_DOWN && 
				( 	(event.getRawX() < main_location[0]) || 
					(event.getRawX() > main_location[0] + mGLContainer.getMeasuredWidth()) || 
					(event.getRawY() < main_location[1]) ||
					(event.getRawY() > main_location[1] + mGLContainer.getMeasuredHeight())))
		{
			return super.onTouchEvent(event);
		}
		/********* End of Exception ******/
		
		switch (event.getAction())
		{
		case MotionEvent.ACTION_DOWN:

			mCancelItemRun = false;
			mIsRendererTouchDown = true;
			startx = event.getX();
			startxFromStop = startx;

			// Each m2DCoordinate row is compared as left, top, right, bottom. x is checked as it
			// is, and y after shifting by the container's screen top. The first matching item
			// wins.
			for (int i = 0; i < mMainRenderer.gItems.size(); ++i)
			{
				if (	event.getX() >= RectangleCanvasRenderer.m2DCoordinate[i][0]
						&& event.getX() <= RectangleCanvasRenderer.m2DCoordinate[i][2]
						&& event.getY() >= RectangleCanvasRenderer.m2DCoordinate[i][1] + main_location[1]
						&& event.getY() <= RectangleCanvasRenderer.m2DCoordinate[i][3] + main_location[1])
				{
					mSelectedArea = i;
					break;
				}
			}
			// Informs the renderer of the press even when nothing was hit, in which case the index
			// is DEFAULT_SELECTED_ICON.
			mMainRenderer.setTouchMode( MotionEvent.ACTION_DOWN, mSelectedArea );
			mSurfaceView.requestRender();
			break;

		case MotionEvent.ACTION_UP:
			if (mIsRendererTouchDown)
			{
				startx = event.getRawX();
	
				// Opens an item only if the touch goes up inside the same rectangle it went down
				// in and no drag has canceled it.
				if(	mSelectedArea != DEFAULT_SELECTED_ICON && 
					event.getX() >= RectangleCanvasRenderer.m2DCoordinate[mSelectedArea][0] &&
					event.getX() <= RectangleCanvasRenderer.m2DCoordinate[mSelectedArea][2] &&
					event.getY() >= RectangleCanvasRenderer.m2DCoordinate[mSelectedArea][1] + main_location[1] &&
					event.getY() <= RectangleCanvasRenderer.m2DCoordinate[mSelectedArea][3] + main_location[1] &&
					!mCancelItemRun )
				{
					// The touched area is mapped to an item index, and performClick on that index
					// runs the item's OnItemPressed.
					int selectedItemIdx = mMainRenderer.getSelectedItem(mSelectedArea);
					mMainRenderer.performClick(selectedItemIdx);
				}
				mSelectedArea = DEFAULT_SELECTED_ICON;
				mMainRenderer.setTouchMode( MotionEvent.ACTION_UP, mSelectedArea );
				mIsRendererTouchDown = false;
			}
			break;

		case MotionEvent.ACTION_MOVE:
			if (mIsRendererTouchDown)
			{
				float currentx = event.getRawX();
				
				// The threshold is measured from the down position, not from the last move, so
				// several small moves add up.
				if(Math.abs(startxFromStop - currentx) > MINIMUM_ANGLE_TO_CANCEL_RUN)
				{
					mCancelItemRun = true;
				}
				// Passes the change since the last event. For example, startx 200 and currentx 190
				// call addAngle(10).
				mMainRenderer.addAngle(startx - currentx);
				startx = event.getRawX();
				mMainRenderer.setTouchMode( MotionEvent.ACTION_MOVE, mSelectedArea );
			}
			break;
		}

		return super.onTouchEvent(event);
	}
	
	@Override
	public boolean onTouch(final View v, MotionEvent event)
	{
		// Handles only the three holder rows and always returns true, so these touches never reach
		// onTouchEvent.
		int action = event.getAction();
		int viewId = v.getId();

		switch (action)
		{
		case MotionEvent.ACTION_DOWN:

			// Show the pressed image of the touched holder; the action itself
			// runs on touch up.
			if (viewId == mHolderItem01.getId())
			{
				mHolder01.setVisibility(View.INVISIBLE);
				mHolder01p.setVisibility(View.VISIBLE);
				mHolder01pressed = true;
				mHolderPressed = true;
			}
			else if (viewId == mHolderItem02.getId())
			{
				mHolder02.setVisibility(View.INVISIBLE);
				mHolder02p.setVisibility(View.VISIBLE);
				mHolder02pressed = true;
				mHolderPressed = true;
			}

			else if (viewId == mHolderItem03.getId())
			{
				mHolder03.setVisibility(View.INVISIBLE);
				mHolder03p.setVisibility(View.VISIBLE);
				mHolder03pressed = true;
				mHolderPressed = true;
			}
			break;
		case MotionEvent.ACTION_UP:
			// A row runs its action only if its pressed flag survived, meaning the touch never
			// left the row.
			if (v.equals(mHolderItem01))
			{
				if (mHolder01pressed)
				{
					// Mode 0 opens the business card list; mode 1 below opens the document list.
					checkDataCountAndLaunchGalleries(0);
				}
			}
			else if (v.equals(mHolderItem02))
			{
				if (mHolder02pressed)
				{
					checkDataCountAndLaunchGalleries(1);
				}
			}
			else if (v.equals(mHolderItem03))
			{
				if (mHolder03pressed)
				{
					MenuHelper.startDocsView(this, R.string.c_title_docs);
				}
			}

			// All holders are reset on every up. The second is touched only in PRO builds because
			// elsewhere it stays GONE.
			mHolder01.setVisibility(View.VISIBLE);
			mHolder01p.setVisibility(View.INVISIBLE);
			mHolder01pressed = false;

			if(BuildInfo.isVersion(BuildInfo.PRO))
			{
				mHolder02.setVisibility(View.VISIBLE);
				mHolder02p.setVisibility(View.INVISIBLE);
				mHolder02pressed = false;
			}

			mHolder03.setVisibility(View.VISIBLE);
			mHolder03p.setVisibility(View.INVISIBLE);
			mHolder03pressed = false;
			mHolderPressed = false;
			break;

		case MotionEvent.ACTION_MOVE:
			// Check if we have to cancel Current Job.

			int[] originOnScreen = new int[2];
			v.getLocationOnScreen(originOnScreen);
			// The test is against the row's own screen rectangle. Only the first pressed holder
			// found is reset, and mHolderPressed is left as it was.
			if ((event.getRawX() < originOnScreen[0]) || (event.getRawX() > originOnScreen[0] + v.getMeasuredWidth()) || 
					(event.getRawY() < originOnScreen[1]) ||
					(event.getRawY() > originOnScreen[1] + v.getMeasuredHeight()))
			{
				// Touch left the holder: restore its normal image.
				if (mHolder01pressed)
				{
					mHolder01.setVisibility(View.VISIBLE);
					mHolder01p.setVisibility(View.INVISIBLE);
					mHolder01pressed = false;
				}
				else if (mHolder02pressed)
				{
					mHolder02.setVisibility(View.VISIBLE);
					mHolder02p.setVisibility(View.INVISIBLE);
					mHolder02pressed = false;
				}
				else if (mHolder03pressed)
				{
					mHolder03.setVisibility(View.VISIBLE);
					mHolder03p.setVisibility(View.INVISIBLE);
					mHolder03pressed = false;
				}
				else if (mHolderPressed)
				{

				}

			}
			break;
		}
		return true;
	}

	/**
	 * Mode 0 reads data operator 0 and opens MODE_BIZCARD; any other mode reads operator 1 and
	 * opens MODE_DOCUMENT. The handler is closed before the count is acted on. A count of zero
	 * shows a toast, and missing storage shows the not-mounted toast instead.
	 */
	private void checkDataCountAndLaunchGalleries( int mode )
	{
		if( MobiUtil.checkSDCardAttached() == true )
		{
			if(mIsCheckingGalleryDatas == true)
				return;
			else
				mIsCheckingGalleryDatas = true;
			
			GalleryDataHandler handler = new GalleryDataHandler(this);
			handler.open();
			GalleryDataOperation op = handler.getDataOperator(
					mode == 0 ? 0 : 1);
			int dataCount = op.getDataCount();
			handler.close();
			
			if (dataCount == 0)
			{
				// / No Data! /
				if (mNoContentToast == null)
				{
					mNoContentToast = Toast.makeText(MainMenu_Pro.this, R.string.c_err_no_content, Toast.LENGTH_SHORT);
				}
				mNoContentToast.show();
			}
			else
			{
				Intent bizIntent = new Intent();
				bizIntent.setClassName(getPackageName(), GalleryListActivity.class.getName());
				bizIntent.putExtra("mode", mode == 0 ? GalleryListActivity.MODE_BIZCARD : GalleryListActivity.MODE_DOCUMENT);
				bizIntent.putExtra("caller class", GalleryListActivity.CALLER_GALLERY);
				startActivity(bizIntent);
			}
			// Cleared only on the attached-storage path, after the launch or toast.
			mIsCheckingGalleryDatas = false;
		}
		else
		{
			if( mNotMountToast == null )
			{
				mNotMountToast = Toast.makeText( MainMenu_Pro.this, R.string.c_err_sdcard_not_mount, Toast.LENGTH_SHORT );
			}
			mNotMountToast.show();
		}
	}

	@Override
	public void OnTurnAnimationEnded()
	{
		/** Update the main item's name when turning finished. */
		mHandler.sendEmptyMessage(MSG_CHANGE_MAIN_STRING);
	}

	/**
	 * Application id passed to executeArm; the next two fields are the id for the other ARM check
	 * and the key given to LicenseChecker.
	 */
	private String AID = "YOUR_TSTORE_AID"; // SKT DRM
	
	private String AID_OZ = "YOUR_OZSTORE_AID"; // oz DRM

	private final String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";

	private boolean DoubleOK;

	// toggle linear that appears when Update my have been found.
	View.OnClickListener updateNotiClickListener = new View.OnClickListener()
	{

		@Override
		public void onClick(View v)
		{
			// Opens the update dialog and hides the bar right away.
			mCheckUpdate.onCreateUpdateDialog();
			hideNotiPopup();
		}
	};

	/**
	 * Passed to CheckUpdate in initCheckUpdate and also used by showNotiPopup for the delayed
	 * hide.
	 */
	Handler mUpdateHandler = new Handler()
	{

		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case MSG_UPDATE_NOTIFIED:
				showNotiPopup();
				break;
			case MSG_UPDATE_NOTIHIDE:
				hideNotiPopup();
				break;
			}
		}

	};

	CheckUpdate.ErrorCodeObserver mErrorCodeObserver = new CheckUpdate.ErrorCodeObserver()
	{

		@Override
		public void handleErrorCode(int errorCode)
		{
			// Code 1 shows the update bar; code 0 posts the QA message; other codes are ignored.
			if (errorCode == 1)
			{
				mUpdateHandler.sendEmptyMessage(MSG_UPDATE_NOTIFIED);
			}
			else if (errorCode == 0)
			{
				mUpdateHandler.sendEmptyMessage(MSG_UPDATE_NOTI_FOR_QA);
			}
		}
	};

	public boolean checkRegistration(Context context)
	{
		// The stored code is compared with the device sync id. A mismatch schedules the
		// registration dialog. A null sync id returns false without prompting, and the auth
		// manager is closed in either case.
		boolean ret = false;

		String serialNumber = getAuthorizeCode();

		DioAuthManager authMgr = new DioAuthManager(this);
		String syncID = authMgr.getSyncId(this);

		if (syncID != null)
		{
			ret = authMgr.compareSerialNumber(serialNumber, syncID);
			if (ret == false)
			{
				checkLicense();
			}
		}
		authMgr.close();
		return ret;
	}

	private String getAuthorizeCode()
	{
		/* Initialize preference */
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		// Returns null when no code has been saved.
		String authorize_code = sp.getString(PREF_KEY_AUTHORIZE_CODE, null);

		return authorize_code;
	}

	public void checkLicense()
	{
		// Marks the migration offer as handled, so onCreate skips it; after registration succeeds
		// it arrives through RUN_MIGRATION. Removing pending messages first keeps at most one
		// prompt queued.
		isPassedMigrationAtBefore = true;
		mMainHandler.removeMessages(MSG_LICENSE_CHECK);
		mMainHandler.sendEmptyMessageDelayed(MSG_LICENSE_CHECK, 300);
	}

	private void saveAuthorizeCode(String code)
	{
		/* Initialize preference */
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);

		/* Get preference editor object and change preference */
		SharedPreferences.Editor editor = sp.edit();
		// commit writes synchronously, so checkRegistration on the next start sees the new code.
		editor.putString(PREF_KEY_AUTHORIZE_CODE, code);

		/* actual data save */
		editor.commit();
	}

	public void registration()
	{

		m_authMgr = new DioAuthManager(this);
		// A URL that cannot be built from the typed code and sync id goes to the invalid-id dialog
		// instead.
		if(m_authMgr.buildAuthURL(mEditRegist.getText().toString(), m_authMgr.getSyncId(this)))
		{
			int resultCode = m_authMgr.getNewAuthorize();
			
			String msg;
	
			switch (resultCode)
			{
			case 0:
				String szStatusCode = m_authMgr.getStatusCode();
	
				// Codes 0, 4 and 5 append a server value to their message in parentheses; 1
				// formats the success text with the response count, and unlisted codes get the
				// network failure message.
				msg = getResources().getString(R.string.s_msg_unknown_err) + " (" + szStatusCode + ")";
				break;
			case 1:
				String szToken = m_authMgr.getTokenKey();
				String szDBUrl = m_authMgr.getDBUrl();
				String szAuthCode = m_authMgr.getAuthCode();
				// Only the auth code is stored, which is what checkRegistration compares later.
				saveAuthorizeCode(szAuthCode);
	
				msg = getResources().getString(R.string.s_msg_server_success);
				msg = String.format(msg, m_authMgr.getResCount());
	
				break;
			case 2:
				msg = getResources().getString(R.string.s_msg_invalid_code);
				break;
			case 3:
				msg = getResources().getString(R.string.s_msg_server_only_three_device);
				break;
			case 4:
				msg = getResources().getString(R.string.s_msg_auth_fail);
				msg += " (" + m_authMgr.getResNo() + ")";
				break;
			case 5:
				msg = getResources().getString(R.string.s_msg_invalid_code_03);
				msg += " (" + m_authMgr.getResNo() + ")";
				break;
			case 6:
				msg = getResources().getString(R.string.s_msg_return_timeout);
				break;
			case 7:
				msg = getResources().getString(R.string.s_msg_fail_null);
				break;
			default:
				msg = getResources().getString(R.string.s_msg_network_fail);
				break;
			}
	
			AlertDialog.Builder aDialog = new AlertDialog.Builder(this);
			if (resultCode == 1)
			{
				aDialog.setTitle(R.string.s_license_check_success);
				aDialog.setIcon(android.R.drawable.ic_dialog_info);
			} 
			else
			{
				aDialog.setTitle(R.string.s_license_check_warning);
				aDialog.setIcon(R.drawable.alert_dialog_icon);
			}
			aDialog.setMessage(msg);
			aDialog.setPositiveButton(R.string.s_license_check_alert_dialog_ok, new DialogInterface.OnClickListener()
			{

				public void onClick(DialogInterface dialog, int whichButton)
				{
					// Success posts RUN_MIGRATION. Failure posts a fresh registration prompt after
					// 300 ms and clears DoubleOK so the next OK is accepted.
					if (resultCode == 1)
					{
						dialog.dismiss();
						
						mMainHandler.sendEmptyMessage(RUN_MIGRATION);
					} 
					else
					{
						dialog.dismiss();
						mMainHandler.removeMessages(MSG_LICENSE_CHECK);
						mMainHandler.sendEmptyMessageDelayed(MSG_LICENSE_CHECK, 300);
						DoubleOK = false;
					
					}
				}
				
			});
			aDialog.setOnKeyListener( new OnKeyListener() {
	
				public boolean onKey(DialogInterface dialog, int keyCode,KeyEvent event){
					boolean state=false;
					switch(keyCode){
						case KeyEvent.KEYCODE_BACK:
							// One more back button...
							if (resultCode != 1) {
								dialog.dismiss();
								mMainHandler.removeMessages(MSG_LICENSE_CHECK);
								mMainHandler.sendEmptyMessageDelayed(MSG_LICENSE_CHECK, 300);
								DoubleOK = false;
								state=true;
							}
							break;
						// Search is always consumed.
						case KeyEvent.KEYCODE_SEARCH:
							state=true;
							
					}
					return state;
				}
			});
			aDialog.create();
			aDialog.show();	
			
			m_szServerUrl = m_authMgr.getDBUrl();
			m_szToken = m_authMgr.getTokenKey();
			m_szProNum = m_authMgr.getAuthCode();
			
		} 
		else
		{
			AlertDialog.Builder aDialog = new AlertDialog.Builder(this);
			aDialog.setIcon(R.drawable.alert_dialog_icon);
			aDialog.setTitle(R.string.s_license_check_warning);
			aDialog.setMessage(R.string.s_msg_invalid_id);
			aDialog.setPositiveButton(R.string.s_license_check_alert_dialog_ok, new DialogInterface.OnClickListener()
			{

				public void onClick(DialogInterface dialog, int whichButton)
				{
					// Like a failed result, it schedules a new registration prompt and accepts the
					// next OK.
					dialog.dismiss();
		
					mMainHandler.removeMessages(MSG_LICENSE_CHECK);
					mMainHandler.sendEmptyMessageDelayed(MSG_LICENSE_CHECK, 300);
					DoubleOK = false;
				}
				
			});
			aDialog.setOnKeyListener( new OnKeyListener() {
	
				public boolean onKey(DialogInterface dialog, int keyCode,KeyEvent event){
					boolean state=false;
					switch(keyCode){
						case KeyEvent.KEYCODE_BACK:
							dialog.dismiss();
				
							mMainHandler.removeMessages(MSG_LICENSE_CHECK);
							mMainHandler.sendEmptyMessageDelayed(MSG_LICENSE_CHECK, 300);
							DoubleOK = false;
							state=true;
							break;
						case KeyEvent.KEYCODE_SEARCH:
							state=true;
					}
					return state;
				}

				
			});
			aDialog.create();
			aDialog.show();
		
		}
		// Runs before the user answers either result dialog; the failure handlers set it back to
		// false later.
		DoubleOK = true;
		m_authMgr.close();
		m_authMgr = null;
		
		
	}

	private void RegistrationEnvironment()
	{
		/* Create Authorize dialog */
		LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		// Inflates the registration view and fills in the app's label. A missing package entry is
		// only logged, and the label is left empty.
		license_check_view = inflater.inflate(R.layout.license_check, (ViewGroup) findViewById(R.layout.license_check));
		TextView appNameView = (TextView) license_check_view.findViewById(R.id.license_app_name);

		mEditRegist = (EditText) license_check_view.findViewById(R.id.edit_regist);

		try
		{
			ApplicationInfo applicationInfo = getPackageManager().getApplicationInfo(getPackageName(), 0);
			String appName = (String) applicationInfo.loadLabel(getPackageManager()).toString();
			appNameView.setText(appName);
		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}

	}

	public boolean ShowApp_Initialize()
	{
		KafManager kafManager = KafManager.getInstance();
		int result = -1;
		
		String sResult = "";
		try
		{
			// Result 0 means success. -1 and -5 get a try-again-later message with the code, -2
			// asks for a USIM card, and -3 reports an illegal copy.
			result = kafManager.Initialize(this, 1);
			
			Log.d("MobiReader", "ShowApp_Initialize:" + String.valueOf(result));
			
			if (result != 0)
			{
				if(result == -1 || result == -5)
					sResult = "초기화에 실패했습니다. \n잠시 후 다시 실행 해 주세요 (" + String.valueOf(result) + ")";
				else if(result == -2)
					sResult = "USIM을 장착 후 프로그램을 실행 해 주세요";
				else if(result == -3)
					sResult = "불법 복제 프로그램입니다.";
			}
			
		
		}
		catch (IllegalAccessException e)
		{
			e.printStackTrace();
			Log.e("MobiReader", "ShowApp_Initialize:IllegalAccessException");
			// When an exception is thrown, result stays -1 and the exception name becomes the
			// message shown.
			sResult = "IllegalAccessException";
		}
		catch (GeneralException e)
		{
			e.printStackTrace();
			sResult = "GeneralException";
			Log.e("MobiReader", "ShowApp_Initialize:GeneralException");
		}
		
		// Every negative result except -4 shows the closing dialog; other negative codes not
		// listed above show an empty message. The method returns true in every case.
		if (result < 0 && result != -4)
		{
			mLicenseFailMsg = sResult;
			
			showDialog(33554433);
			
		}
		
		return true;
	}
	
	private void initCheckUpdate()
	{
		int kindOfMarket = MobiUtil.getKindOfMarketForDioUpdate();
		String apkName = MobiUtil.makeApkName(getApplicationContext());
		// The checker reports through mUpdateHandler and the error observer set below.
		mCheckUpdate = new CheckUpdate(this, mUpdateHandler, true, apkName, kindOfMarket);

		// set Error Code call back
		mCheckUpdate.setErrorCodeObserver(mErrorCodeObserver);
	}

	private void destroyCheckUpdate()
	{
		// Safe to call again, because the field is set to null after the first destroy.
		if (mCheckUpdate != null)
		{
			mCheckUpdate.destroyCheckUpdate();
			mCheckUpdate = null;
		}
	}

	private void showNotiPopup()
	{
		updateNotiBar.setVisibility(View.VISIBLE);

		// Hide the notification bar automatically after a delay.
		mUpdateHandler.sendEmptyMessageDelayed(MSG_UPDATE_NOTIHIDE, HIDE_UPDATE_NOTI_TIME);
	}

	private void hideNotiPopup()
	{
		updateNotiBar.setVisibility(View.GONE);
	}

	/**
	 * Sets whether the migration activity has been passed.
	 * @param input
	*/
	public static void setPassedMigrateActivity(boolean input)
	{
		// Setter for the static passedMigrateActivity flag declared below.
		passedMigrateActivity = input;
	}
	
	public static boolean passedMigrateActivity = false;
}
