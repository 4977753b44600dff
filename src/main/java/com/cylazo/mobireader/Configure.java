package com.cylazo.mobireader;

// This file is for local configuration to control the app's behavior.
public class Configure
{
	// do debug log.
	public static final boolean Debug = false;
	public static final String TAG = "MobiReader";
	
	// save and recapture on documents
	public static final boolean DocumentsSaveAndRecapture = Debug;
	
	// intent for re-capturing
	public static final boolean ContactsSaveAndRecapture = Debug;
	
	// scan all medias whenever text saved.
	// if false, need not to scan text files.
	public static final boolean MediaSacnAfterTextSave = false;
	
	// make recognition process be terminated when battery is discharging and battery level is less than "NotEnoughBatteryPresent"
	public static final boolean NotEnoughBatteryCheck = Debug;

	// battery level value: range 0 ~ 100
	public static final int NotEnoughBatteryPresent = 15;
	
	// text file encoding.
	public static final String TextFileSaveEncoding = "euc-kr";

	// save the cropped image after image review.
	public static final boolean SaveCroppedImage = true;
}
