/*
 * Preference screen for the reader's settings. onCreate loads the XML hierarchy, adds a migration
 * entry and an update category when BuildInfo allows them, sets a custom title, shows the version
 * under the about entry, and adds a test entry in debuggable builds. It also registers itself with
 * AccountManager, so onAccountsUpdated rebuilds the account list and the default-account summary.
 * Clicks are routed by preference key in onPreferenceTreeClick, either to dialogs built in
 * onCreateDialog or to other activities. The default account is stored in the default shared
 * preferences, and the migration checkbox state in the private file held by settings.
 */
package com.cylazo.mobireader;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.accounts.OnAccountsUpdateListener;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.cylazo.mobireader.contacts.AccountAdapter;
import com.cylazo.mobireader.contacts.AccountData;
import com.cylazo.mobireader.pro.R;
import com.cylazo.mobireader.util.MobiUtil;
import com.cylazo.update.UpdateSettingPreference;

import java.io.File;
import java.util.ArrayList;

/**
 * The preference screen for setting the user preference
 */
public class MobiPref extends PreferenceActivity implements
OnAccountsUpdateListener, Interfaces{
	/**
	 * Name of the private preferences file that onCreate opens into settings; in this class it
	 * holds only the migration checkbox state.
	 */
	private static final String PREF = "MyPrefs";
	
	/**
	 * Key under settings for the single checkbox in the migration dialog; it is read when the
	 * dialog is built and written on each toggle.
	 */
	private static final String MIGRATE_CHECK_STATE = "migrate_checkState";

	public static final boolean DEFAULT_AUTO_SAVE = false; 

    /**
     * Of these keys, this class itself reads KEY_DEFAULT_ACCUONT, KEY_ABOUT, KEY_DEBUG,
     * KEY_MIGRATION and KEY_CATEGORY_BIZCARD; the others are shared with other screens, for
     * example MenuHelper writes KEY_RECOGNIZE_MODE.
     */
    public static final String KEY_AUTO_CAPTURE = "automatically_capture"; 
    public static final String KEY_AUTO_SAVE = "automatically_save"; 
    public static final String KEY_DEFAULT_ACCUONT = "default_account"; 
    public static final String KEY_AUTOSAVE_BIZCARD = "biz_card";
    public static final String KEY_AUTOSAVE_DOCUMENT = "document"; 
    public static final String KEY_RECOGNIZE_MODE = "recognize_mode"; 
    public static final String KEY_TRANSLATE_MODE = "translate_mode";
    public static final String KEY_TRANSINTO_MODE = "transInto_mode";
    public static final String KEY_SEARCH_LANGUAGE =  "search_language";
    public static final String KEY_HANJA_TO_HANGUL = "hanja_to_hangul";
    public static final String KEY_HELPDIALOG_CHECK = "helpdlg_check";
    public static final String KEY_ABOUT = "about"; 
    /**
     * Static, and reassigned on every onCreate; the migration dialog's listeners read and write
     * through it.
     */
    static SharedPreferences settings;
    
    public static final String KEY_DEBUG = "key_debug"; 

    public static final String KEY_REC_FIELD_NAME = "Name"; 
    public static final String KEY_REC_FIELD_COMPANY = "Company"; 
    public static final String KEY_REC_FIELD_DEPARTMENT = "Department"; 
    public static final String KEY_REC_FIELD_JOBTITLE = "JobTitle"; 
    public static final String KEY_REC_FIELD_ADDRESS = "Address"; 
    public static final String KEY_REC_FIELD_PHONE  = "Phone"; 
    public static final String KEY_REC_FIELD_MOBILE  = "MOBILE"; 
    public static final String KEY_REC_FIELD_FAX  = "FAX"; 
    public static final String KEY_REC_FIELD_EMAIL  = "Email"; 
    public static final String KEY_REC_FIELD_URL  = "URL"; 
    
    public static final String KEY_CATEGORY_BIZCARD  = "category_bizcard"; 
    public static final String KEY_MIGRATION  = "migration"; 
	public static boolean passedMigrateActivity = false;

	// Dialog IDs
    public static final int DIALOG_SELCET_ACCOUNT = 0;

    /**
     * Adapter behind the account dialog; onAccountsUpdated refills it and then scans
     * mAccountDatas, the list handed to it, to find names and positions.
     */
    private AccountAdapter mAccountAdapter;
    private ArrayList<AccountData> mAccountDatas;
    /**
     * The default-account row, whose summary shows the label of the stored account.
     */
    private Preference mAccountPreference;
    /**
     * Last account picked in the account dialog; its name is what gets stored.
     */
    private AccountData mSelectAccount;
    /**
     * Folder whose file listing decides whether migration can start.
     */
    private final String baseImagPath = Interfaces.mobiImagesFolder + "/";

    // opens the update settings screen
    Preference.OnPreferenceClickListener UpdateClickListener = new Preference.OnPreferenceClickListener() {
        // Returning true marks the click as handled, so no default handling follows.
        @Override
        public boolean onPreferenceClick(Preference preference) {
            startUpdatePrefernece();
            return true;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	Toast.makeText(this,"   sample_user Presents\n-site.example -", Toast.LENGTH_LONG).show();
        // A window feature must be requested before any content is set, so this comes ahead of
        // super.onCreate and addPreferencesFromResource.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        super.onCreate(savedInstanceState);
        
        // Every findPreference lookup below depends on keys defined in this XML; the bizcard
        // category must exist there when migration is enabled.
        addPreferencesFromResource(R.xml.mobi_preferences);

        // Mode 0 is MODE_PRIVATE.
        settings = getSharedPreferences(PREF, 0);
        
        // The migration entry is a keyed child screen with no content of its own; clicking it is
        // caught by key in onPreferenceTreeClick, which opens DIALOG_MIGRATION.
        if(BuildInfo.isMigrationable()){
        	// make preference
        	PreferenceCategory bizcardCategory =
        		(PreferenceCategory)getPreferenceManager().findPreference(KEY_CATEGORY_BIZCARD);
        		PreferenceScreen magrationPreference = 
        			getPreferenceManager().createPreferenceScreen(this);
        		magrationPreference.setTitle(R.string.migration_config);
        		magrationPreference.setKey(KEY_MIGRATION);
        		bizcardCategory.addPreference(magrationPreference);
        }
        
        // The market kind and apk name computed here are computed again in startUpdatePrefernece
        // and passed as extras.
        if(BuildInfo.isUpdateable()){
        	int kindOfMarket = MobiUtil.getKindOfMarketForDioUpdate();
            String apkName = MobiUtil.makeApkName(this);
            
        	UpdateSettingPreference.insertUpdateSettingCaregory(this, kindOfMarket, apkName);
        }

        // Fills the custom title requested above; the title TextView exists only after this layout
        // is set.
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);
        TextView title = (TextView) findViewById(R.id.custom_title);
        title.setText(R.string.preference_activity_title);

        mAccountDatas = new ArrayList<AccountData>();
        mAccountAdapter = new AccountAdapter(this, mAccountDatas);

        // With updateImmediately true, onAccountsUpdated is called with the current accounts, so
        // the adapter is filled without waiting for a change. The adapter and the account
        // preference must exist first, since that callback refills the one and sets the other.
        mAccountPreference = getPreferenceManager().findPreference(KEY_DEFAULT_ACCUONT);
        // A null handler delivers the callbacks on the main thread, and true makes the first
        // callback come at once with the current accounts.
        AccountManager.get(this).addOnAccountsUpdatedListener(this, null, true);
        
        
        /* Get about Preference item */
        Preference about = getPreferenceManager().findPreference(KEY_ABOUT);

        // If the package lookup fails, the string stays empty and the summary shows only the title
        // and a trailing space.
        String versionString = "";
		try {
			PackageInfo packageInfo  = getPackageManager().getPackageInfo(getPackageName(), 0);
			versionString = packageInfo.versionName;		
			
		} catch (PackageManager.NameNotFoundException e) {			
		}
		
        // With versionName "2.1" the summary reads the version title, a space, then "2.1".
        about.setSummary(new StringBuilder(getString(R.string.s_version_title)).append(" ").append(versionString).toString());
        ApplicationInfo appInfo;
		appInfo = getApplicationInfo();
		// check debuggable flag set in AndroidManifest.xml 
		if((appInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE)
				== ApplicationInfo.FLAG_DEBUGGABLE ){
			 // make preference
	        PreferenceScreen root = this.getPreferenceScreen(); 
	          
	        // Appended at the end of the root screen only when the manifest sets the debuggable
	        // flag; its child keyed KEY_DEBUG opens TestFeaturesActivity.
	        PreferenceCategory category = new PreferenceCategory(this);
	        category.setTitle("Test");
	        root.addPreference(category);
	        
			PreferenceScreen testPreference = 
				getPreferenceManager().createPreferenceScreen(this);
			testPreference.setTitle("Test features");
			testPreference.setKey(KEY_DEBUG);
			category.addPreference(testPreference);
		}
		
    }

    /**
     * Opens the update settings screen, passing the market kind and apk name under the extras
     * "kind_of_market" and "apk_name".
     */
    private void startUpdatePrefernece(){ 
    	Intent updatePreference = new Intent(this, UpdateSettingPreference.class);
        int kindOfMarket = MobiUtil.getKindOfMarketForDioUpdate();
        String apkName = MobiUtil.makeApkName(getApplicationContext());
        updatePreference.putExtra("kind_of_market", kindOfMarket);
        updatePreference.putExtra("apk_name", apkName);
        
        startActivity(updatePreference);
    }

    @Override
    protected void onDestroy() {
        // AccountManager throws IllegalArgumentException when the listener is not registered, so
        // that case is ignored and super.onDestroy still runs.
        try {
            AccountManager.get(this).removeOnAccountsUpdatedListener(this);
        } catch (IllegalArgumentException e) { }
        super.onDestroy();
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean bReturn = false;

        switch (keyCode) {
        case KeyEvent.KEYCODE_MENU:
                // A long menu press returns true and does nothing else, so the press goes no
                // further.
                if (event.isLongPress()) {
                    
                    bReturn = true;
                    break;
                }
                // a short menu press is handled as usual
        default:
                bReturn = super.onKeyDown(keyCode, event);
                break;
        }

        return bReturn;
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
            Preference preference) {
        // Keyless preferences give null, and they go straight to the super call.
        final String key = preference.getKey();

        if (key != null) { // key can be null
        	if (key.equals(KEY_DEFAULT_ACCUONT)) {
                showDialog(DIALOG_SELCET_ACCOUNT);
                return true;
        	} else if (key.equals(KEY_ABOUT)) {
               Intent about = new Intent(this, About.class);
               startActivity(about);

                return true;
        	}else if(key.equals(KEY_MIGRATION)){
        		// This branch does not return, so after showing the dialog it continues to the
        		// super call below.
        		showDialog(DIALOG_MIGRATION);
            }else if(key.equals(KEY_DEBUG)){
        		Intent testIntent = new Intent(this, TestFeaturesActivity.class);
        		startActivity(testIntent);
        		return true;
        	}
        }
        
        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }

    @Override
    public void onAccountsUpdated(Account[] accounts) {
        // The list is rebuilt from scratch on every callback: "_ask" at position 0, "_phone" at 1,
        // then the system accounts from 2.
        mAccountAdapter.clear();

        // The pseudo entries use this app's package and a label string resource, so they carry a
        // label like real accounts.
        AuthenticatorDescription adAsk = new AuthenticatorDescription(
                "com.google.contacts",
                getPackageName(), R.string.contact_account_ask_label, 0, 0, 0);
        mAccountAdapter.add(new AccountData(this, "_ask", adAsk));
        
        AuthenticatorDescription adPhone = new AuthenticatorDescription(
                "com.google.contacts",
                getPackageName(), R.string.contact_account_phone_label, 0, 0, 0);
        mAccountAdapter.add(new AccountData(this, "_phone", adPhone));
        
        mAccountAdapter.addAccounts(accounts);
        mAccountAdapter.notifyDataSetChanged();
        
        // Show the default account as summary
        String defaultAccount = PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                .getString(KEY_DEFAULT_ACCUONT, "_ask");

        // If the stored name matches no current entry, for example a removed account, the summary
        // is left as it was.
        for (AccountData account : mAccountDatas) {
        	if (account.getName().equals(defaultAccount)) {
        		mAccountPreference.setSummary(account.getLabel());
        		break;
        	}
        }
        
        // With no match the position is 0, so the "_ask" row gets checked.
        int checkIndex = getAccountPositionByName(defaultAccount);
        
        mAccountAdapter.selectSingleChoice(checkIndex);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
        // The checked row is reset from the stored name before the dialog is built, because the
        // adapter may have been refilled since.
        case DIALOG_SELCET_ACCOUNT:
            String defaultAccount = PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                    .getString(KEY_DEFAULT_ACCUONT, "_ask");
            int checkIndex = getAccountPositionByName(defaultAccount);
            mAccountAdapter.selectSingleChoice(checkIndex);
        	
            dialog = new AlertDialog.Builder(this).setTitle(R.string.contact_account_setting)
            .setAdapter(mAccountAdapter, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if ( mAccountAdapter != null) {
                        mSelectAccount = (AccountData)mAccountAdapter.getItem(which);
                        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                        pref.edit().putString(KEY_DEFAULT_ACCUONT, mSelectAccount.getName()).commit();
                        
                        mAccountPreference.setSummary(mSelectAccount.getLabel());
                        // Removing the dialog makes the next showDialog call onCreateDialog again,
                        // so the checked row is recomputed instead of reusing this instance.
                        removeDialog(DIALOG_SELCET_ACCOUNT);
                    }
                }
            }).create();
            break;
        case DIALOG_MIGRATION:
        	// The dialog has one checkbox, whose starting state is this stored flag; it is false
        	// if never set.
        	boolean ischecked = settings.getBoolean(MIGRATE_CHECK_STATE, false);
            dialog =
            	new AlertDialog.Builder(this)
            		.setIcon(R.drawable.alert_dialog_icon)
            		.setTitle(R.string.migrate_dlg_selection)
            		.setMultiChoiceItems(
            				R.array.migrate_checkbox,
            				new boolean[]{ischecked},
            				new DialogInterface.OnMultiChoiceClickListener() {
            		            // Each toggle is committed at once, so the state is kept even if
            		            // the dialog is cancelled.
            		            public void onClick(DialogInterface dialog, int whichButton, boolean isChecked) {
            		            	SharedPreferences.Editor editor = settings.edit();
            		                 editor.putBoolean(MIGRATE_CHECK_STATE, isChecked);
            		                 // Commit the edits!
            		                 editor.commit();
            		            }
            		        })
        		        .setPositiveButton(R.string.c_bt_yes, new DialogInterface.OnClickListener() {
        		            public void onClick(DialogInterface dialog, int whichButton) {
        		            	// Migration starts only if the images folder lists at least one
        		            	// file that checkValidFilename accepts; otherwise a toast is shown
        		            	// and the dialog stays open.
        		            	migration mig = new migration();
        		            	boolean isContinue=true;
        		            	ArrayList<String> fileList = null;
        		            	try {
        		            		// If listing fails, the stack trace is printed and fileList
        		            		// stays null.
        		            		fileList = MobiUtil.getFileList(new File(baseImagPath));
        		            	} catch (Exception e) {
        							e.printStackTrace();
        						}
        		            	if(fileList.size() != 0)
        		            	{
        		            		// Runs once, before any checkValidFilename call in the loop
        		            		// below.
        		            		mig.getFilePathFromHolderDB(getApplicationContext());
        		            		// The loop stops at the first accepted file; for files [a, b]
        		            		// with only b accepted, a sets isContinue false and b sets it
        		            		// true and breaks.
        		            		for(int i = 0; i < fileList.size(); i++){
        		            			if(mig.checkValidFilename(fileList.get(i))){
        		            				isContinue = true;
        		            				break;
        		            			}else{
        		            				isContinue =false;
        		            			}
        		            		}
        		            	}else 
        		            	{
        		            		isContinue = false;
        		            	}

        		            	if(isContinue == false )
        		            	{
        		            		MobiUtil.simpleToast(getApplicationContext(), R.string.migration_file_not_exist);
        		            	}else { 
        		            		Intent intent = new Intent();
            		            	intent.setClassName(getPackageName(),migration.class.getName());
            		            	startActivity(intent);
            		            	dialog.dismiss();
        		            	}
        		            		
        		            }
        		        })
        		        .setNegativeButton(R.string.c_bt_no, new DialogInterface.OnClickListener() {
        		            public void onClick(DialogInterface dialog, int whichButton) {
        		                dialog.dismiss();
        		            }
        		        })
        		        .setOnKeyListener(licenseDialogOnkeyListener)
        		        .create();
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }
	    // closes the screen on back key, swallows menu and search keys
        private DialogInterface.OnKeyListener  licenseDialogOnkeyListener = new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                boolean bReturn = false;

                // Back finishes the activity and returns false, while menu and search are consumed
                // with true; any other key returns false.
                switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    finish();
                    break;
                case KeyEvent.KEYCODE_MENU:
                case KeyEvent.KEYCODE_SEARCH:
                    bReturn = true;
                    break;
                default:
                    break;
                }

                return bReturn;
            }
        };
        
    /**
     * Linear scan by account name that returns the first match's index, or 0 when nothing matches,
     * which is the "_ask" row once onAccountsUpdated has filled the list.
     */
    private int getAccountPositionByName(String name) {
    	for (AccountData account : mAccountDatas) {
        	if (account.getName().equals(name)) {
        		return mAccountDatas.indexOf(account);
        	}
        }
    	
        return 0;
    }
}
