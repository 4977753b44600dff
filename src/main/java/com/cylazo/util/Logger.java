package com.cylazo.util;

import android.os.SystemClock;
import android.util.Log;

import java.util.TreeMap;

/**
 * 로그 출력 관련 class<br/>
 */
public class Logger {
    static private String  sTag       = new String();
    private static boolean sDisplayLog      = false;
    /**
     * Keys handed out by setWorkStart start at 1, because the counter is pre-incremented.
     */
    private static int timeIdx = 0;
    private static TreeMap<Integer, Long> sTimeMap = new TreeMap<Integer, Long>();
    
    static public void setTag(final String tag) {
        sTag = new String(tag);
    }
    
    static public void setDisplayLog(final boolean toDisplayLog) {
        sDisplayLog = toDisplayLog;
    }

    static public void i(final String infoMsg) {
        if( sDisplayLog ) { 
            Log.i(sTag, infoMsg );
        }
    }
    
    static public void e(final String errorMsg) {
        if( sDisplayLog ) { Log.e(sTag, errorMsg ); }
    }
    
    static public void v(final String verboseMsg) {
        if( sDisplayLog ) { Log.v(sTag, verboseMsg ); }
    }
    
    static public void d(final String debugMsg) {
        if( sDisplayLog ) { Log.d(sTag, debugMsg ); }
    }
    
    static public void w(final String warningMsg) {
        if( sDisplayLog ) { Log.w(sTag, warningMsg ); }
    }
    
    //for get time spent in doing work
    static public int setWorkStart(){
    	int key = Logger.timeIdx;
    	if( sDisplayLog ){
    		synchronized (sTimeMap) {
    			key = ++Logger.timeIdx;
    			sTimeMap.put(key, SystemClock.elapsedRealtime());
			}
    	}
    	return key;
    }

    /**
     * method to dispaly time what had been used<br/>
     * workend time = display time info.<br/>
     * for checking how long take a work<br/>
     * time unit is Msec
     * @param workStartHashKey - value from "Logger.setWorkStart()"<br/>
     * result log return with key
     * @param info - just comment string when display result<br/>
     * use for adding comment when you display time consumed<br/>  
     * example) "t cost > " -> while printf, you can see info flag first.
     * @return result time
     */
    static public long printWorkDuration(Integer workStartHashKey, String info){
    	long workTime = 0;
    	if(sDisplayLog ){
    		long startTime;
    		synchronized (sTimeMap) {
    			// Each key must come from setWorkStart while logging was on, and must be printed
    			// only once, because its entry is removed here.
    			startTime = sTimeMap.remove(workStartHashKey);	
			}
    		// For example, a start at 1000 ms and now at 1250 ms logs info followed by "250".
    		workTime = SystemClock.elapsedRealtime() - startTime;
    		Logger.d(info+workTime);
    	}
    	return workTime;
    }
}
