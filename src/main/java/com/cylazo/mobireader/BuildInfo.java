package com.cylazo.mobireader;

/**
 * Each constant is a distinct bit, so one build value can combine version, region and market.
 */
public class BuildInfo
{
	// Version
	// This will be used for change UI or behavior at runtime.
	private static final int BASE_VALUE = (0x00000001);
	public static final int PRO = BASE_VALUE;
	public static final int BIZ = (BASE_VALUE << 1);
	public static final int DOC = (BASE_VALUE << 2);
	
	// Region
	public static final int WESTERN = (BASE_VALUE << 10);
	public static final int CHN = (BASE_VALUE << 12);
	public static final int KOR = (BASE_VALUE << 11);
	/**
	 * Region bits are declared out of order. Each stays a single distinct bit, so the order does
	 * not matter.
	 */
	public static final int JPN = (BASE_VALUE << 13);
	
	// Market
	public static final int MARKET_DIOSTORE = (BASE_VALUE << 20);
	public static final int MARKET_TSTORE = (BASE_VALUE << 21);
	public static final int MARKET_SHOWAPPSTORE = (BASE_VALUE << 22);
	public static final int MARKET_GOOGLEMARKET = (BASE_VALUE << 23);
	
	// B2B Market
	public static final int B2B_LGE_OPTIMUS_BLACK_JPN = (BASE_VALUE << 24);
	
	// O/Z Store
	public static final int MARKET_OZSTORE = (BASE_VALUE << 25);
	
	// Demo
	public static final int DEMO = (BASE_VALUE << 30);
	
	// This is a global build information value.
	// This can support POSITIVE constants.
	public static final int BUILD_INFO = 
		PRO
		| WESTERN  // Version / Region
		| MARKET_GOOGLEMARKET
		;
	
	// If this flag is set, this application can migrate data when version is updated.
	private static final boolean mIsMigrationable = true;	
	
	// If this flag is set, this application can check and prompt update notification.
	private static final boolean mIsUpdateable = true;	
	
	// Demo expiration date
	public static final int LIMIT_YEAR = 2011;
	public static final int LIMIT_MONTH = 7;	
	
	public static boolean isVersion(int version)
	{
		// Compare POSITIVE build information value and version.
		return compareValue(version);
	}
	
	public static boolean isRegion(int region)
	{
		// Compare POSITIVE build information value and region.
		return compareValue(region);
	}
	
	public static boolean isMarket(int market)
	{
		// Compare POSITIVE build information value and market.
		return compareValue(market);
	}
	
	public static boolean isDemo()
	{
		return compareValue(DEMO);
	}
	
	/**
	 * Check availability of migration.
	 * @return migratable or not
	 */
	public static boolean isMigrationable()
	{		
		// Inverse value of prohibitive flag.
		return !BuildInfo.isMarket(BuildInfo.B2B_LGE_OPTIMUS_BLACK_JPN);		
	}
	
	public static boolean isUpdateable()
	{
		// Inverse value of prohibitive flag.
		return !BuildInfo.isMarket(BuildInfo.B2B_LGE_OPTIMUS_BLACK_JPN);	
	}
	
	// Compare POSITIVE build information value and mask value.
	// If arbitrary mask value is matching with build information value, this function will be returned true.
	private static boolean compareValue(int mask)
	{		
		// True if any bit of the mask is set, so a combined mask matches when either part matches.
		return ( (BUILD_INFO & mask) != 0x00000000 );		
	}
}
