package com.cylazo.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 단말의 네트워크 연결 상태 확인하는 기능<br/>
 */
public class NetworkUtil {
	
	/**
     * Wi-Fi, 3G, Wimax types of network connection check
     * @param context
     * @return boolean isNetworkReachable (true - network connection available, false - netwrok connection not available )
     */
	static public boolean isNetworkReachable(Context context) {  
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);  
        // getNetworkInfo returns null for a network type the device lacks, so each type is
        // null-checked before use.
        NetworkInfo nwInfoWifi = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);  
        NetworkInfo nwInfoMobile = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);  
        NetworkInfo nwInfoWimax = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIMAX);  
        
        boolean isWifiConn = false;  
        boolean isMobileConn = false;  
        boolean isWimaxConn = false;  
        
        if (nwInfoWifi != null) {  
            isWifiConn = nwInfoWifi.isConnected();  
        }  
        if (nwInfoMobile != null) {  
            isMobileConn = nwInfoMobile.isConnected();  
        }  
        if (nwInfoWimax != null) {  
            isWimaxConn = nwInfoWimax.isConnected();  
        }  
        
        // Any one connected type counts as reachable.
        return isWifiConn || isMobileConn || isWimaxConn;  
    }
}
