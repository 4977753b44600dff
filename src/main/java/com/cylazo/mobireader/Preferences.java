/*
 * Holds the preference keys and default values that other code reads from shared preferences, and
 * shows the settings screen built from the mobi_preferences XML resource. Readers pair each KEY_
 * constant with its DEFAULT_ constant, so a missing stored value falls back to the default.
 */
package com.cylazo.mobireader;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.cylazo.mobireader.pro.R;

public class Preferences extends PreferenceActivity implements Interfaces{

	public static final String SharedPreferenceName = "com.cylazo.MobiReader_preferences";
	
	public static final String KEY_SEARCH_LANGUAGE = "search_language";
	public static final int LANGUAGE_EN2KO = 0;
	public static final int LANGUAGE_KO2EN = 1;
	public static final int DEFAULT_SEARCH_LANGUAGE = LANGUAGE_EN2KO;
	
	public static final String KEY_RECOGNIZE_MODE = "recognize_mode";
	public static final int DEFAULT_RECOGNIZE_MODE = 0;

	public static final String KEY_TRANSLATE_MODE = "translate_mode";
	public static final int DEFAULT_TRANSLATE_FROM_MODE = 0;
	
	public static final String KEY_TRANSINTO_MODE = "transInto_mode";
	public static final int DEFAULT_TRANSLATE_INTO_MODE = 11;

	// ----- Capture Function Settings ----------------------------//
	public static final String KEY_AUTO_CAPTURE = "automatically_capture";
	/**
	 * The three capture options default to enabled; checkHanjaToHangul in the recognition activity
	 * passes DEFAULT_HANJA_TO_HANGUL as its fallback in this way.
	 */
	public static final boolean DEFAULT_AUTO_CAPTURE = true;
	
	public static final String KEY_AUTO_SAVE = "automatically_save";
	public static final boolean DEFAULT_AUTO_SAVE = true;

	public static final String KEY_HANJA_TO_HANGUL = "hanja_to_hangul";
	public static final boolean DEFAULT_HANJA_TO_HANGUL = true;
	// ------------------------------------------------------------//
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.mobi_preferences);
	}

	
}
