/*
 * Activates a purchased serial with a remote web service and also checks serials on the device.
 * The constructor picks a server base, product name and serial prefix from the build edition and
 * region. getSyncId turns the telephony device id into a four-letter sync id through DioSerial; if
 * there is none, it uses the Wi-Fi MAC with its colons removed. buildAuthURL must run before
 * getNewAuthorize, which sends that URL, parses the "key:value<br>" reply into mResponseTable and
 * maps its result number to a return code for the getters to read later. compareSerialNumber
 * recomputes a serial's last group from its first twelve characters and the sync id.
 */
package com.cylazo.auth;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.cylazo.mobireader.BuildInfo;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class DioAuthManager extends Activity {

	/**
	 * Return codes of getNewAuthorize; it also returns 0x10000 when the reply's content length
	 * cannot be read.
	 */
	private final int RETURNCODE_UNKNOWN_ERROR = 0x0;
	private final int RETURNCODE_SUCCESSFUL_ACTIVATION = 0x1;
	private final int RETURNCODE_INVALID_CODE = 0x2;
	private final int RUTURNCODE_ONLY_THREE_DEVICE = 0x3;
	private final int RETURNCODE_AUTH_FAIL = 0x4;
	private final int RETURNCODE_INVALID_CODE_03 = 0x5;
	private final int RETURNCODE_FAIL_ACTIVATION = -1;	
	private final int RETURNCODE_TIMEOUT = 0x06;
	private final int RETURNCODE_ERROR_400 = 0x07;

	/**
	 * Each base ends in "?", so buildAuthURL appends the query parameters straight after it.
	 */
	private static final String mBizKORServerUrl = "http://auth.vendor.example/product/mobireader/BizPlus_Android_Auth.asp?";
	private static final String mBizServerUrl = "http://auth.vendor.example/product/mobireader/BCOCR_Android_Auth.asp?";
	private static final String mProServerUrl = "http://auth.vendor.example/product/mobireader/BDOCR_Android_Auth.asp?";
	/**
	 * Set once by the constructor; builds of neither edition get empty strings, not null, so
	 * string concatenation on them still works.
	 */
	private final String mServerUrl;

	
	
	private final String mProductName;
	private final String mProdectCode;
	private static final String mBizKORProductName = "MOBIREADER-100-MBPA-20100608";// 비즈플러스 프로그램 버전
	private static final String mBizProductName = "MOBIREADER-100-MBCA-20100608";// 비즈니스북 프로그램 버전
	private static final String mProProductName = "MOBIREADER-100-MBDA-20100608";// 프로페셔널북 프로그램 버전
	
	/**
	 * One of these prefixes is placed before the user's serial in the buyserial parameter.
	 */
	private static final String mBizKORProdectCode = "MBPA-";
	private static final String mBizProdectCode = "MBCA-";
	private static final String mProProdectCode = "MBDA-";

	
	
	private Context mParent = null;
	private String mAuthUrl = null;

	private String m_SyncID = null;
	/**
	 * Check-digit constants for OKMobiReaderAndroidNumber: 0x41 is 'A' and 0x30 is '0', so a value
	 * from 0 to 35 maps to A-Z and then 0-9.
	 */
	private final static int KIND_PART_DIGIT = 7;
	private final static int ZERO_VALUE_26 = 0x41;
	private final static int N1ST_CHECK_DENO = 26;

	private final static int ZERO_VALUE_10 = 0x30;
	private final static int N2ND_CHECK_DENO = 25;
	private final static int N3RD_CHECK_DENO = 36;
	
	private final static int SERIAL_LENGTH = 16;
	private final static int PASSWD_LEN = 4;
	private final static int NUM_PART_DIGIT = 4;

	/**
	 * setKeyElements stores keys lowercased and trimmed, so each getter lowercases these names
	 * before the lookup; only res_no, res_msg and res_count are written by that parser.
	 */
	public static final String KEY_RES_DBURL = "down";
	public static final String KEY_TOKEN = "token";
	public static final String KEY_RES_NO = "res_no";
	public static final String KEY_RES_MSG = "res_msg";
	public static final String KEY_RES_COUNT = "res_count";
		
	/**
	 * Holds the last parsed reply for the whole life of the instance; a later parse overwrites
	 * entries key by key and does not clear old ones.
	 */
	Hashtable<String, String> mResponseTable = new Hashtable<String, String>();

	public DioAuthManager(Context context) {
		// The context is kept so getSyncId can reach the telephony and Wi-Fi system services.
		mParent = context;
		mResponseTable.clear();
		
		
		// version 1: professional edition, version 2: business edition
		if(BuildInfo.isVersion(1))
		{
			mServerUrl = mProServerUrl;
			mProductName = mProProductName;
			mProdectCode = mProProdectCode;		
		}
		else if(BuildInfo.isVersion(2))
		{
			// Within the business edition, region 1024 selects the first business server set and
			// any other region the alternate one.
			if(BuildInfo.isRegion(1024))
			{
				mServerUrl = mBizServerUrl;
				mProductName = mBizProductName;
				mProdectCode = mBizProdectCode;
			}
			else{
				mServerUrl = mBizKORServerUrl;
				mProductName = mBizKORProductName;
				mProdectCode = mBizKORProdectCode;
			}
			
				
		}
		else
		{
			mServerUrl = "";
			mProductName = "";
			mProdectCode = "";
		}
	}

	/**
	 * Always reads services from the constructor's context. Returns null when neither a device id
	 * nor a MAC address is available.
	 */
	public String getSyncId(Context context) {
		TelephonyManager tm = (TelephonyManager) mParent.getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null) {
			String DeviceID = tm.getDeviceId();
			if (DeviceID != null) {
				m_SyncID = DioSerial.getEigenValue(DeviceID);
				return m_SyncID;
			}
		}

		WifiManager manager = (WifiManager) mParent.getSystemService(Context.WIFI_SERVICE);
		if (manager != null) {
			WifiInfo wifiInfo = manager.getConnectionInfo();
			String MACAddress = wifiInfo.getMacAddress();
			if (MACAddress != null) {
				String macString ="";
				// A MAC of six colon-separated hex pairs becomes 12 characters, which fits the
				// 16-character buffer of getEigenValue.
				StringTokenizer st1 = new StringTokenizer(MACAddress, ":");
				while (st1.hasMoreTokens()) {
					String token = st1.nextToken();
					macString = macString+token;
				}
				m_SyncID = DioSerial.getEigenValue(macString);
				return m_SyncID;
			}
		}
		return null;
	}

	// Input : PUC Serial Number
	// Return : Success -> true, Fail -> false
	public boolean buildAuthURL(String userInputSerial, String szSyncId) {
		userInputSerial = userInputSerial.trim();
		if ((userInputSerial != null) && (szSyncId != null)) {
			String deviceName = android.os.Build.MODEL;
			String osVersion = "Android" + android.os.Build.VERSION.RELEASE;
			 
			// The result looks like base +
			// "syncid=ABCD&devicename=<model>&buyserial=<prefix><serial>&target=<product name>".
			mAuthUrl = mServerUrl + "syncid=" + szSyncId + "&devicename=" + deviceName+ "&buyserial=" + mProdectCode + userInputSerial + "&target="
					+ mProductName;
			
			// Only spaces are escaped, so a model name such as "Phone X" is sent as "Phone%20X".
			mAuthUrl = mAuthUrl.replaceAll(" ","%20");
			return true;
		} else {
			return false;
		}
	}

	// Authorization Process
	// Return
	// 1- RETURNCODE_AUTH_FAIL(4) : invalid KEY
	// 2- RETURNCODE_SUCCESSFUL_ACTIVATION(1) : valid KEY
	// 3- RETURNCODE_INVALID_CODE(2) : invalid SYNC ID
	// 4- RETURNCODE_ONLY_THREE_DEVICE(3) : only available three device
	// -1- FAIL : Connection Fail
	public int getNewAuthorize() {
		// Uses mAuthUrl from buildAuthURL. HTTP 200 is parsed, 400 gives 7 and any other status
		// gives -1. MalformedURLException and IOException are printed and give -1; any other
		// exception gives 6.
		URL url;
		URLConnection con;
		HttpURLConnection httCon;
		String authCode;
		int response = 0;
		
		try {
			url = new URL(mAuthUrl);

			con = url.openConnection();
			httCon = (HttpURLConnection) con;

			response = httCon.getResponseCode();
			httCon.setConnectTimeout(1500);
			httCon.setReadTimeout(1500);
			
			
			if (response == 200) {
				BufferedInputStream bis = new BufferedInputStream(httCon.getInputStream());					

				// Asks up to five times for a known content length; a reply without one (-1 each
				// time) ends with 0x10000.
				int retryCount = 5;
				int length = 0;
				while (retryCount != 0) {
					length = httCon.getContentLength();
					if (length != -1){
						break;
					}						
					retryCount--;
				}

				// content length could not be read
				if (retryCount == 0){
					return 0x10000;
				}
				
				// The body is read in one read call into a buffer sized from the content length.
				byte[] buf = new byte[length];
				bis.read(buf);
				
				String returnCode =""; 
				returnCode = new String(buf,"US_ASCII");
				setKeyElements(returnCode);
				// The result number comes from the res_no entry, for example "Res_No:0xFF<br>..."
				// returns 1 and "Res_No:03<br>" returns 5.
				authCode = mResponseTable.get(KEY_RES_NO.toLowerCase());
				if (authCode.equals("0xFF")) {
					return RETURNCODE_SUCCESSFUL_ACTIVATION;
				} else if (authCode.equals("0x01")) {
					return RETURNCODE_INVALID_CODE;
				} else if (authCode.equals("0x02")) {
					return RUTURNCODE_ONLY_THREE_DEVICE;
				} else if (authCode.equals("01") || authCode.equals("02")) {
					return RETURNCODE_AUTH_FAIL;
				} else if (authCode.equals("03")) {
					return RETURNCODE_INVALID_CODE_03;
				} else {
					return RETURNCODE_UNKNOWN_ERROR;
				}
			}else if(response == 400){
				return RETURNCODE_ERROR_400;
			}
			return RETURNCODE_FAIL_ACTIVATION;
		}catch(MalformedURLException e){
			e.printStackTrace();
		}catch(IOException e){
			e.printStackTrace();
		}catch(Exception e){
			return RETURNCODE_TIMEOUT;
		}
		return RETURNCODE_FAIL_ACTIVATION;
	}
	
	/**
	 * Parses "Res_No:v<br>Res_Msg:v<br>Res_Count:v<br>". Each key is cut by the fixed length of
	 * its expected name, not by finding the colon, so the reply must match that order exactly. A
	 * missing "<br>" makes indexOf return -1, and substring then throws; getNewAuthorize returns 6
	 * in that case. Returns true only when Res_No is "0xFF".
	 */
	private boolean setKeyElements(String returnCode ) {		
		String key = "";
		String value = "";
		boolean ret = false;

		final String szColon =  ":";
		final String szBR =  "<br>";
		
		final String szRes_No =  "Res_No";
		final String szRes_Msg =  "Res_Msg";
		final String szRes_Count =  "Res_Count";
		
		String szSubCode1= returnCode;
	
		key = szSubCode1.substring(0,szRes_No.length());
		szSubCode1 = szSubCode1.substring(key.length()+szColon.length());
		
		value = szSubCode1.substring(0,szSubCode1.indexOf(szBR));
		szSubCode1 = szSubCode1.substring(value.length()+szBR.length());
		
		if(key!= null){
			mResponseTable.put(key.toLowerCase().trim(), value.trim());
		}
		
		// Only a "0xFF" reply has the message and count fields read; for example
		// "Res_No:0xFF<br>Res_Msg:12-34<br>Res_Count:2<br>" stores 0xFF, 1234 and 2.
		if(value.equals("0xFF")){
			ret = true;
			
			key = szSubCode1.substring(0,szRes_Msg.length());
			szSubCode1 = szSubCode1.substring(key.length()+szColon.length());
			
			value =  szSubCode1.substring(0,szSubCode1.indexOf(szBR));
			// Hyphens are removed before storing, so a message of "AB-CD" is stored as "ABCD".
			String tmpValue =  value.replaceAll("-","");
			
			szSubCode1 = szSubCode1.substring(value.length()+szBR.length());
			
			if(key!= null && tmpValue!=null){
				mResponseTable.put(key.toLowerCase().trim(), tmpValue.trim());
			}
			
			key = szSubCode1.substring(0,szRes_Count.length());
			szSubCode1 = szSubCode1.substring(key.length()+szColon.length());
			
			value =  szSubCode1.substring(0,szSubCode1.indexOf(szBR));
			szSubCode1 = szSubCode1.substring(value.length()+szBR.length());
			if(key!= null){
				mResponseTable.put(key.toLowerCase().trim(), value.trim());
			}
		}
		
		return ret;
	}

	// User Input : PUC Serial
	// HotSync ID : sync id of the device
	public boolean compareSerialNumber(String szProductNum, String DeviceID) {
		// Returns false without running the check when either argument is null.
		return (szProductNum != null && DeviceID != null) ? OKMobiReaderAndroidNumber(szProductNum, DeviceID) : false;
	}

	/**
	 * Splits a serial of at least 16 characters into four 4-character groups. It derives the
	 * expected fourth group from the first three and the sync id, then compares the two
	 * case-sensitively. A shorter serial makes substring throw, and an empty sync id returns
	 * false.
	 */
	public boolean OKMobiReaderAndroidNumber(String szProductNum, String szHotsyncID) {
		int nSumHotsync = 0;
		char[] szwFourthPart = new char[NUM_PART_DIGIT];
		
		int nLen = szHotsyncID.length();
		int nTmpNum = 0;
		
		if(nLen == 0 ) return false;
		
		String first = szProductNum.substring(0,4);
		String second = szProductNum.substring(4,8);
		String third = szProductNum.substring(8,12);
		String last = szProductNum.substring(12,16);
	
		int nSum1 = DioSerial.getWeightedTotalSum(first.toCharArray(),4);
		// 1%nLen and 2%nLen keep the index in range for short ids; for a one-character id both
		// become 0.
		nSum1 += szHotsyncID.codePointAt(1%nLen);
		
		int nSum2 = DioSerial.getWeightedTotalSum(second.toCharArray(),4);
		nSum2 += szHotsyncID.codePointAt(0);
			
		int nSum3 = DioSerial.getWeightedTotalSum(third.toCharArray(),4);
		nSum3 += szHotsyncID.codePointAt(2%nLen);		
				
		for (int i = 0; i < nLen; i++) {
			nSumHotsync = nSumHotsync + szHotsyncID.codePointAt(i);
		}
		
		// Each check value from 0 to 35 becomes a character: below 26 it is 'A'+n, otherwise
		// '0'+(n-26), so 27 gives '1'.
		nTmpNum = ((nSum1 + nSum2 + nSumHotsync + KIND_PART_DIGIT) % N3RD_CHECK_DENO)
		        * ((nSum1 + nSum3) % N3RD_CHECK_DENO);
		nTmpNum = (nTmpNum % N3RD_CHECK_DENO);		
		if(nTmpNum < 26){
			szwFourthPart[0] = (char)(nTmpNum + ZERO_VALUE_26);
		}else{
			nTmpNum -= N1ST_CHECK_DENO;
			szwFourthPart[0] = (char)(nTmpNum + ZERO_VALUE_10);
		}
		
		nTmpNum = (6 + nSum1) % N3RD_CHECK_DENO;
		nTmpNum = nTmpNum * ((nSum2 + nSum3) % N3RD_CHECK_DENO);
		// (KIND_PART_DIGIT - PASSWD_LEN) / 3 is (7 - 4) / 3 = 1 in integer division, so 5 is added
		// before the modulo.
		nTmpNum = ((nTmpNum + PASSWD_LEN + ((KIND_PART_DIGIT - PASSWD_LEN) / 3)) % N3RD_CHECK_DENO);

		if(nTmpNum < 26){
			szwFourthPart[1] = (char)(nTmpNum + ZERO_VALUE_26);
		}else{
			nTmpNum -= N1ST_CHECK_DENO;
			szwFourthPart[1] = (char)(nTmpNum + ZERO_VALUE_10);
		}
				
		nTmpNum = (nSum2 * nSum3 * 3 + nSum1 + nSumHotsync + 5) % N3RD_CHECK_DENO;
		
		if(nTmpNum < 26){
			szwFourthPart[2] = (char)(nTmpNum + ZERO_VALUE_26);
		}else{
			nTmpNum -= N1ST_CHECK_DENO;
			szwFourthPart[2] = (char)(nTmpNum + ZERO_VALUE_10);
		}
				
		// The fourth slot first holds a temporary raw value so that the weighted sum at the next
		// step covers all four slots; the slot is then replaced by the final check character.
		szwFourthPart[3] = (char) (nSumHotsync / 3 % N3RD_CHECK_DENO);
		
		nTmpNum = DioSerial.getWeightedTotalSum(szwFourthPart,4) + PASSWD_LEN;
		nTmpNum %= N3RD_CHECK_DENO;
		
		if(nTmpNum < 26){
			szwFourthPart[3] = (char)( nTmpNum + ZERO_VALUE_26 );
		}else{
			nTmpNum -= N1ST_CHECK_DENO;
			szwFourthPart[3] = (char)( nTmpNum + ZERO_VALUE_10 );
		}
		
		String sztmpFourthPart = new String(szwFourthPart);
		
		boolean ret = last.equals(sztmpFourthPart);
		return ret;
	}

	public String getStatusCode() {
		// getStatusCode and getResNo read the same entry. Each getter returns null before a reply
		// has stored its key.
		String statusCode = mResponseTable.get(KEY_RES_NO.toLowerCase());
		return statusCode;
	}
	
	public String getTokenKey() {
		String tokenKey = mResponseTable.get(KEY_TOKEN.toLowerCase());
		return tokenKey;
	}

	public String getDBUrl() {
		String dbUrl = mResponseTable.get(KEY_RES_DBURL.toLowerCase());
		return dbUrl;
	}
	
	public String getResCount() {
		String resCount = mResponseTable.get(KEY_RES_COUNT.toLowerCase());
		return resCount;
	}
	
	public String getAuthCode() {
		// Returns the res_msg value with its hyphens already removed.
		String authCode = mResponseTable.get(KEY_RES_MSG.toLowerCase());
		return authCode;
	}
	
	public String getResNo() {
		String resNo = mResponseTable.get(KEY_RES_NO.toLowerCase());
		return resNo;
	}
	
	/**
	 * After close the table is null, so later getters throw NullPointerException and the instance
	 * cannot be used again.
	 */
	public void close() {
		mResponseTable.clear();
		mResponseTable = null;
	}
}
