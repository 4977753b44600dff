/*
 * Keeps between one and two recognition-language checkboxes selected. onCreate inflates the
 * screen, sets a custom title, looks up one checkbox for each key in sRecLanguages, registers
 * itself as their change listener and counts the boxes already checked. onPreferenceChange then
 * keeps that count current, and updateCheckBoxes disables the unchecked boxes once two are chosen
 * and re-enables them all otherwise. mLastChecked carries the box just ticked from the listener
 * into updateCheckBoxes.
 */
package com.cylazo.mobireader;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.Window;
import android.widget.TextView;

import com.cylazo.mobireader.pro.R;

public class RecLangPreferences extends PreferenceActivity 
								implements Preference.OnPreferenceChangeListener
{
	
	public static final String KEY_REC_LANG_ENG = "rec_lang_eng";
	public static final String KEY_REC_LANG_FRA = "rec_lang_fra";
	public static final String KEY_REC_LANG_DEU = "rec_lang_deu";
	public static final String KEY_REC_LANG_ITA = "rec_lang_ita";
	public static final String KEY_REC_LANG_RUS = "rec_lang_rus";
	public static final String KEY_REC_LANG_ESP = "rec_lang_esp";
	
	public static final String KEY_REC_LANG_JPN = "rec_lang_jpn";
	public static final String KEY_REC_LANG_CHN_SMP = "rec_lang_chn_smp";
	public static final String KEY_REC_LANG_CHN_TRD = "rec_lang_chn_trd";
	
	public static final String KEY_REC_LANG_KOR = "rec_lang_kor";
	
	/**
	 * Only the keys in this array get checkboxes looked up and managed, and its length sizes
	 * mLangChkBoxes.
	 */
	public static final String[] sRecLanguages  = {
		KEY_REC_LANG_ENG,
		KEY_REC_LANG_FRA,
		KEY_REC_LANG_DEU,
		KEY_REC_LANG_ITA,
		KEY_REC_LANG_RUS,
		KEY_REC_LANG_ESP
	};
	
	private CheckBoxPreference[] mLangChkBoxes = new CheckBoxPreference[sRecLanguages.length];
	private CheckBoxPreference mLastChecked = null;
	private int mCheckedCount = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// A custom title must be requested before any content is added, so this comes before
		// super.onCreate and the preference inflation.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		super.onCreate(savedInstanceState);
		
		addPreferencesFromResource(R.xml.settings_rec_languages);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);
		TextView titleView = (TextView)findViewById(R.id.custom_title);
		titleView.setText(R.string.s_recognition_languages);
					
		for(int i = 0; i < sRecLanguages.length; i++){
			mLangChkBoxes[i] = (CheckBoxPreference) getPreferenceScreen().findPreference(sRecLanguages[i]);
			if ( mLangChkBoxes[i] != null) {
				mLangChkBoxes[i].setOnPreferenceChangeListener(this);
				if( mLangChkBoxes[i].isChecked() )
					mCheckedCount++;
			}
		}
		updateCheckBoxes();
	}

	private void updateCheckBoxes(){
		if( mCheckedCount == 2 ){
			for(int i = 0; i < sRecLanguages.length; i++){	
				// The listener runs before the new value is stored, so a box that was just ticked
				// still reports unchecked; skipping mLastChecked keeps it enabled. Example: with
				// ENG checked, ticking FRA makes the count 2 and disables the other four.
				if( !mLangChkBoxes[i].isChecked() && mLangChkBoxes[i] != mLastChecked ) 
					mLangChkBoxes[i].setEnabled(false);
			}
		}
		else{
			for(int i = 0; i < sRecLanguages.length; i++)
				mLangChkBoxes[i].setEnabled(true);
		}
		mLastChecked = null;
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		// Returning false rejects the change, so the only checked box stays checked.
		if( ((Boolean)newValue).booleanValue() == false && mCheckedCount == 1 )
			return false;
		
		if( ((Boolean)newValue).booleanValue() == true )
			mLastChecked = (CheckBoxPreference)preference;
		mCheckedCount += ((Boolean)newValue).booleanValue() ? 1 : -1;
		updateCheckBoxes();
		return true;
	}
}
