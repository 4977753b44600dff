package com.cylazo.update;

/**
 * Kind of markets for content update. <br>
 */
public class KindOfMarket {
	/**
	 * constant code of unknown.
	 */
	public static int MARKET_FOR_UNKNOWN = 0;
	/**
	 * constant code of t-store.
	 */
	public static int MARKET_FOR_TSTORE = 1;
	/**
	 * constant code of diostore.
	 */
	public static int MARKET_FOR_DIOSTORE = 2;
	/**
	 * constant code of show store.
	 */
	public static int MARKET_FOR_SHOWSTORE = 3;
	/**
	 * constant code of market from google.
	 */
	public static int MARKET_FOR_ANDROIDMARKET = 4;
	/**
	 * constant code of ozstore.
	 */
	public static int MARKET_FOR_OZSTORE = 5;
	/**
	 * constant code of SAMSUNGAPPS.
	 */
	public static int MARKET_FOR_SAMSUNGAPPS = 6;
	/**
	 * constant code of LGAPPS.
	 */
	public static int MARKET_FOR_LGAPPS = 7;
	/**
	 * constant code of market without serial server.
	 */
	public static int MARKET_FOR_NOSERIAL = 8;
	/**
	 * constant code of android kor market.
	 */
	public static int MARKET_FOR_ANDROIDKOR = 9;
}
