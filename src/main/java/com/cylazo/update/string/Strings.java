/*
 * Maps each text identifier to an English message held in an instance field, and builds the two
 * parallel arrays that label and encode the update-check period choices. getString and getArray
 * read the fields when called, so a subclass that sets different values before lookup changes what
 * every caller receives. StringsFactory picks which instance callers get.
 */
package com.cylazo.update.string;

public class Strings
{
	/**
	 * Each constant has exactly one case in getString, so a constant added here also needs a case
	 * there, or getString returns null for it.
	 */
	public enum StringId {
	    bad_connect_server,
	    bad_update_contents,
	    bad_url_file,
	    dio_check_for_update,
	    dio_contents_update,
	    dio_no_more_confirm_update,
	    dio_update_noti,
	    dio_update_popup,
	    dio_update_popup_ok,
	    dio_update_review_history,
	    download_title,
	    every_day,
	    every_month,
	    every_one_week,
	    every_second_week,
	    every_three_day,
	    not_enough_memory,
	    please_wait,
	    regist_connect_fail,
	    settings_detail,
	    settings_popup_dialog_contents,
	    settings_popup_dialog_fail_connect,
	    settings_popup_dialog_name,
	    settings_toast_data_fee,
	    settings_update,
	    settings_update_manual,
	    settings_update_manual_refresh,
	    settings_update_periodic,
	    settings_update_periodic_sub,
	    skt_t_store_err_not_install,
	    warning
	}
	
	/**
	 * The two arrays are used as a pair by a list preference: entries are the visible labels,
	 * entryValues the stored values.
	 */
	public enum ArrayId {
		entries_period,
		entryValues_period
	}
	
	
	
	/** English or change to Korean */
	public final String getString( StringId stringId )
	{
		// Every StringId constant has a case, so str stays null only for a constant with no case.
		// A null stringId throws NullPointerException at the switch.
		String str = null;
		switch(stringId)
		{
		case bad_connect_server: str = s_bad_connect_server;
			break;
		case bad_update_contents: str = s_bad_update_contents;
			break;
		case bad_url_file: str = s_bad_url_file;
			break;
		case dio_check_for_update: str = s_dio_check_for_update;
			break;
		case dio_contents_update: str = s_dio_contents_update;
			break;
		case dio_no_more_confirm_update: str = s_dio_no_more_confirm_update;
			break;
		case dio_update_noti: str = s_dio_update_noti;
			break;
		case dio_update_popup: str = s_dio_update_popup;
			break;
		case dio_update_popup_ok: str = s_dio_update_popup_ok;
			break;
		case dio_update_review_history: str = s_dio_update_review_history;
			break;
		case download_title: str = s_download_title;
			break;
		case every_day: str = s_every_day;
			break;
		case every_month: str = s_every_month;
			break;
		case every_one_week: str = s_every_one_week;
			break;
		case every_second_week: str = s_every_second_week;
			break;
		case every_three_day: str = s_every_three_day;
			break;
		case not_enough_memory: str = s_not_enough_memory;
			break;
		case please_wait: str = s_please_wait;
			break;
		case regist_connect_fail: str = s_regist_connect_fail;
			break;
		case settings_detail: str = s_settings_detail;
			break;
		case settings_popup_dialog_contents: str = s_settings_popup_dialog_contents;
			break;
		case settings_popup_dialog_fail_connect: str = s_settings_popup_dialog_fail_connect;
			break;
		case settings_popup_dialog_name: str = s_settings_popup_dialog_name;
			break;
		case settings_toast_data_fee: str = s_settings_toast_data_fee;
			break;
		case settings_update: str = s_settings_update;
			break;
		case settings_update_manual: str = s_settings_update_manual;
			break;
		case settings_update_manual_refresh: str = s_settings_update_manual_refresh;
			break;
		case settings_update_periodic:str = s_settings_update_periodic;
			break;
		case settings_update_periodic_sub: str = s_settings_update_periodic_sub;
			break;
		case skt_t_store_err_not_install: str = s_skt_t_store_err_not_install;
			break;
		case warning: str = s_warning;
			break;
		}
		
		// The field is read at call time, not cached, so the returned text is whatever that field
		// holds on this instance now.
		return str; 
	}
	
	public final String[] getArray(ArrayId arrayId)
	{
		// A null arrayId throws NullPointerException at the switch, and an id with no case returns
		// null.
		String[] strs = null;
		switch(arrayId)
		{
		// Position matters: the label at index i belongs to the stored value "i".
		// UpdateSettingPreference parses the stored value and indexes this array with it, so "2"
		// shows the one-week label. A new array is built on each call.
		case entries_period: strs = new String [] {s_every_day, s_every_three_day,
				s_every_one_week, s_every_second_week, s_every_month};
			break;
		// These values must stay the decimal indices of the labels above and keep the same length
		// of five. A value outside 0–4 would index past the label array when parsed.
		case entryValues_period: strs = new String[] { "0", "1", "2", "3" , "4" };
			break;
		}
		
		
		return strs;
	}
	
	/**
	 * The fields are protected and not final, so a subclass can assign its own text to any of
	 * them.
	 */
	protected String s_please_wait						= "Please wait while loading...";
	protected String s_warning							= "Warning";

	protected String s_bad_connect_server				= "Unable to connect to the server. Visit http://www.vendor.example for technical support.";
	protected String s_bad_update_contents				= "The update is not correct. Visit http://www.vendor.example for technical support.";
	protected String s_bad_url_file						= "The file is not correct. Visit http://www.vendor.example for technical support.";

	// Updates Settings
	protected String s_dio_check_for_update				= "Updates settings";
	protected String s_dio_contents_update				= "dio_contents_update.";
	protected String s_dio_no_more_confirm_update		= "Check for updates";
	protected String s_dio_update_noti					= "Update to a newer version.";
	protected String s_dio_update_popup					= "Updates";
	protected String s_dio_update_popup_ok				= "Update";
	protected String s_dio_update_review_history		= "Review your update history:";
	protected String s_not_enough_memory				= "Not enough free space";
	protected String s_regist_connect_fail				= "Connecting the internet is failed. Please verify it and try again.";
	protected String s_download_title					= "Download";
	protected String s_settings_popup_dialog_fail_connect  = "Connecting the internet is failed. Please verify it and try again.";
	protected String s_settings_popup_dialog_contents  	= "This version is already up to date.";
	protected String s_settings_popup_dialog_name		= "Updates";
	protected String s_skt_t_store_err_not_install		= "Unable to find Tstore. Please try again after installing Tstore.";
	
	// preference variable 
	protected String s_settings_detail 				= "Update Detail Settings";
	protected String s_settings_update 				= "Updates Settings";
	protected String s_settings_update_manual		= "Refresh now";
	protected String s_settings_update_manual_refresh= "Refresh";
	protected String s_settings_update_periodic 		= "Check for updates";
	protected String s_settings_update_periodic_sub = "Change update interval";
	protected String s_settings_toast_data_fee   = "Additional fee may be charged.";
	
	// Update cycle setting 
	protected  String s_every_day 			= "Every day";
	protected  String s_every_three_day 	= "Every three day";
	protected  String s_every_one_week 	= "Every one week";
	protected  String s_every_second_week 	= "Every second week";
	protected  String s_every_month 		= "Every month";
	
}
