package com.cylazo.update;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import com.cylazo.update.string.Strings;
import com.cylazo.update.string.StringsFactory;

/**
 * Use this class to set the period for checking update.
 *
 */
public class UpdateSettingPreference extends PreferenceActivity	implements SharedPreferences.OnSharedPreferenceChangeListener
{
	private final boolean DEBUG = false;
	private final String TAG = "UpdateSettingPref";
	
	public static final String EXTRA_KIND_OF_MARKET = "kind_of_market";
	public static final String EXTRA_APK_NAME = "apk_name";
	
	private Preference mManualUpdatePref;
	private ListPreference mUpdatePref;
	private CheckBoxPreference mEnableUpdatePref;
	/** Distinct the market category */
	private int mKindOfMarket = KindOfMarket.MARKET_FOR_UNKNOWN;
	private CheckUpdate mCheckUpdate = null;
	private boolean mIsRegister = false;
	
	private Strings mStrings;
	
	private String[] mPeriodic;
	private String[] mPeriodValues;
	private String mApkName;
	
	Preference.OnPreferenceClickListener UpdatePeriodicClickListener =
		new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick( Preference preference )
			{
				return true;
			}
		};

	Preference.OnPreferenceClickListener EnableUpdatePeriodicClickListener =
		new Preference.OnPreferenceClickListener() {
		public boolean onPreferenceClick( Preference preference )
		{
			// The checkbox has already toggled when this listener runs, so isChecked gives the new
			// state. The list is enabled to match, and 1 or 0 is mirrored into the private flag
			// read in onCreate.
			if (mEnableUpdatePref.isChecked())
			{
				mUpdatePref.setEnabled(true);
				putIntSharedPreference("settings_enable_update_periodic", "mySharedPref_enable_update_periodic_boolean", 1);
			}
			else
			{
				mUpdatePref.setEnabled(false);
				putIntSharedPreference("settings_enable_update_periodic", "mySharedPref_enable_update_periodic_boolean", 0);
			}

			return true;
		}
	};
	
	Preference.OnPreferenceClickListener ManualUpdateClickListener =
		new Preference.OnPreferenceClickListener() {
		public boolean onPreferenceClick( Preference preference )
		{
			// Each click builds a fresh CheckUpdate from the market code and apk name taken from
			// the launching intent.
			initCheckUpdate();
			startCheckUpdate();
			return true;
		}
	};

	/** Overrides the activity life cycle methods. */
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{

		super.onCreate(savedInstanceState);

		// makePreferenceScreen fills mPeriodic and mPeriodValues and creates the keyed
		// preferences. It must run before the findPreference calls and before mPeriodic is indexed
		// below.
		setPreferenceScreen(makePreferenceScreen());

		mEnableUpdatePref = (CheckBoxPreference) findPreference("settings_enable_update_periodic");
		mEnableUpdatePref.setOnPreferenceClickListener( EnableUpdatePeriodicClickListener );
		
		mUpdatePref = (ListPreference) findPreference("settings_update_periodic");
		mUpdatePref.setOnPreferenceClickListener( UpdatePeriodicClickListener );

		mManualUpdatePref = findPreference("settings_update_manual");
		mManualUpdatePref.setOnPreferenceClickListener( ManualUpdateClickListener );

		String selectedPeriodic = PreferenceManager.getDefaultSharedPreferences(this).getString(
				"settings_update_periodic", "0");
		// The stored value is an entry value from "0" to "4", used directly as an index into
		// mPeriodic. With nothing stored, "0" selects the first entry.
		int periodicIndex = Integer.parseInt(selectedPeriodic);
		mUpdatePref.setSummary(mPeriodic[periodicIndex]);

		//*** Enable disable the periodic update
        int checked = getIntSharedPreference("settings_enable_update_periodic", "mySharedPref_enable_update_periodic_boolean", 1);

		if (checked == 1)
		{
			mUpdatePref.setEnabled(true);
			mEnableUpdatePref.setChecked(true);
		}
		else
		{
			mEnableUpdatePref.setChecked(false);
			mUpdatePref.setEnabled(false);
		}

		// Registered here so that the first onResume, seeing mIsRegister set, does not register a
		// second time.
		getPreferenceScreen().getSharedPreferences()
				.registerOnSharedPreferenceChangeListener(this);
		mIsRegister = true;

		Intent intent = getIntent();
		Bundle extra = intent.getExtras();
		if (extra != null) {
			// When the key is absent, getInt returns 0, which equals MARKET_FOR_UNKNOWN. Without
			// extras the field also keeps that value and mApkName stays null.
			mKindOfMarket = extra.getInt(EXTRA_KIND_OF_MARKET);

			mApkName = extra.getString(EXTRA_APK_NAME);
		}
	}
	

	/** Overrides the activity life cycle methods. */
	@Override
	protected void onResume() 
	{
		if (mIsRegister != true) {
			getPreferenceScreen().getSharedPreferences()
					.registerOnSharedPreferenceChangeListener(this);
			mIsRegister = true;
		}

    	super.onResume();
	}
	
	
	/** Overrides the activity life cycle methods. */
	@Override
	protected void onPause() 
	{
		super.onPause();
		
		// Any running check is dropped on pause. onResume registers the listener again, but a
		// check only restarts on another manual click.
		destroyCheckUpdate();
		
		getPreferenceScreen().getSharedPreferences()
			.unregisterOnSharedPreferenceChangeListener(this);
		mIsRegister = false;
   	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) 
	{
		// Only the period key changes the summary. The enable flag lives in another preferences
		// file, so this listener never sees it.
		if (key.equalsIgnoreCase("settings_update_periodic")) {
			String selectedPeriodic = sharedPreferences.getString(key, "");
			int periodicIndex = Integer.parseInt(selectedPeriodic);
			mUpdatePref.setSummary(mPeriodic[periodicIndex]);
		}
	}



	
	/**
	 * updcheckTime: preference SharedPreference for db information to synchronize
	 * key: key to be determined which value is Synchronize
	 * input value: value which is going to be used
	 */
	private void putIntSharedPreference(String updcheckTime, String key, int value)
	{
		// preference make db information to key to decide whether synchronize is or not
		SharedPreferences mySharedPref = getSharedPreferences(updcheckTime,Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = mySharedPref.edit();

		if(editor != null){
			editor.putInt(key, value);
			// commit writes synchronously, so a later getIntSharedPreference sees the new value.
			editor.commit();
		}
	}

	/**
	 * To get int value from the shared preferences.<br>
	 * @param   updcheckTime value of SynchronizeTime ,
	 *          key key value ,
	 *          defalutValue for default value of the preference
	 * @return		    int Return the int value from the shared preference
	 */
	private int getIntSharedPreference(String updcheckTime, String key, int defalutValue)
	{
		SharedPreferences mySharedPref = getSharedPreferences(updcheckTime,Context.MODE_PRIVATE);
		return mySharedPref.getInt(key, defalutValue);
	}

	/** Overrides the activity life cycle methods. */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();

	}
	
	
	/** Overrides the activity life cycle methods. */
	@Override
	public void onContentChanged()
	{
		super.onContentChanged();

	}

	/** Overrides the activity life cycle methods. */
	@Override
	protected void onStop()
	{
		super.onStop();

	}


	private void initCheckUpdate() {
		destroyCheckUpdate();
		mCheckUpdate = new CheckUpdate(this, mHandler, false, mApkName, mKindOfMarket);
	}
	
	
    private void destroyCheckUpdate() {
		if (mCheckUpdate != null) {
			mCheckUpdate.destroyCheckUpdate();
			mCheckUpdate = null;
		}
	}
    
	private void startCheckUpdate() {
		if (mCheckUpdate != null) {
			mCheckUpdate.startCheckUpdate();
		}
	}
	
	/**
	 * Receives messages from CheckUpdate but does not act on them.
	 */
	private Handler mHandler = new Handler()
	{
		@Override
       	public void handleMessage(Message msg) 
       	{
       		// messages from CheckUpdate are not acted upon here
		}
	};
	
	
	private PreferenceScreen makePreferenceScreen()
   	{
		// Strings follow the locale in effect when the screen is built.
		mStrings = StringsFactory.makeStrings(getResources().getConfiguration().locale);
		mPeriodic = mStrings.getArray(Strings.ArrayId.entries_period);
		mPeriodValues = mStrings.getArray(Strings.ArrayId.entryValues_period);
		
		PreferenceScreen root = getPreferenceManager().createPreferenceScreen(this);
		root.setTitle(mStrings.getString(Strings.StringId.settings_update));
	
	   	{
	   		CheckBoxPreference updateCheck = new CheckBoxPreference(this);
	   		updateCheck.setKey("settings_enable_update_periodic");
	   		updateCheck.setTitle(mStrings.getString(Strings.StringId.settings_update_periodic));
	   		root.addPreference(updateCheck);
	   	}
	
	   	{
	   		ListPreference period = new ListPreference(this);
   			period.setKey("settings_update_periodic");
   			period.setTitle(mStrings.getString(Strings.StringId.settings_update_periodic_sub));
   			// Placeholder only; onCreate replaces it with the selected period's label.
   			period.setSummary("Select period");
   			period.setEntries(mPeriodic);
   			// "0" is the first entry, the daily period.
   			period.setDefaultValue("0");
   			period.setEntryValues(mPeriodValues);
   			root.addPreference(period);
	   	}
	
	   	{
	   		PreferenceScreen preferenceScreen = getPreferenceManager().createPreferenceScreen(this);
	   		preferenceScreen.setKey("settings_update_manual");
	   		preferenceScreen.setTitle(mStrings.getString(Strings.StringId.settings_update_manual));
	   		root.addPreference(preferenceScreen);
	   	}
	
	   	return root;
   	}
	
	
	/**
	 * Inserts the update settings category to the main setting activity.
	 * 
	 * @param preferenceActivity 
	 * @param kindOfMarket determine the market that requests the content update.
	 * @param apkName set the another apk filename that includes in the application. This parameter will be used by the CheckUpdate class when downloads the contents of the application. 
	 */
	public static void insertUpdateSettingCaregory(final PreferenceActivity preferenceActivity, final int kindOfMarket, final String apkName)
	{
		// An order of -1 leaves the category at its default position, since only positive orders
		// are applied.
		insertUpdateSettingCaregory(preferenceActivity, -1, kindOfMarket, apkName);
	}

	
	/**
	 * Inserts the update settings category to the main setting activity.
	 * 
	 * @param preferenceActivity 
	 * @param order set the order of this category on the setting screen. If the value is bigger than 0, the order of this category is fixed by the order value.
	 * @param kindOfMarket determine the market that requests the content update.
	 * @param apkName set the another apk filename that includes in the application. This parameter will be used by the CheckUpdate class when downloads the contents of the application. 
	 */
	public static void insertUpdateSettingCaregory(final PreferenceActivity preferenceActivity, final int order, final int kindOfMarket, final String apkName)
	{
		PreferenceScreen root = preferenceActivity.getPreferenceScreen();
		Strings strings = StringsFactory.makeStrings(preferenceActivity.getResources().getConfiguration().locale);

   		PreferenceCategory updateCategory = new PreferenceCategory(preferenceActivity);
   		updateCategory.setTitle(strings.getString(Strings.StringId.settings_update));
   		// Only an order above 0 pins the category. Zero or negative keeps the activity's default
   		// placement.
   		if (order > 0) {
   			updateCategory.setOrder(order);
   			root.setOrderingAsAdded(true);
   		}
		root.addPreference(updateCategory);

   		
   		// A nested screen serves as a clickable row that opens UpdateSettingPreference with the
   		// market and apk name as extras.
   		PreferenceScreen updatePref = preferenceActivity.getPreferenceManager().createPreferenceScreen(preferenceActivity);
   		updatePref.setTitle(strings.getString(Strings.StringId.settings_detail));
   		updatePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick( Preference preference )
			{
				Intent intent = new Intent().setClass(preferenceActivity, UpdateSettingPreference.class);
				intent.putExtra(EXTRA_KIND_OF_MARKET, kindOfMarket); 
				intent.putExtra(EXTRA_APK_NAME, apkName);
				// Any result comes back to the calling activity under request code 7777.
				preferenceActivity.startActivityForResult(intent, 7777);

				// Returning false lets the preference continue its normal click handling after the
				// activity has been started.
				return false;
			}
		});
   		
   		updateCategory.addPreference(updatePref);
	}
	
	
}
