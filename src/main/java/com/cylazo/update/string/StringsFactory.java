/*
 * Returns a shared Strings cached in static fields, rebuilding it only when the requested locale
 * differs from the last one: ko_KR or plain ko get Strings_ko, others get Strings.
 */
package com.cylazo.update.string;

import java.util.Locale;

public class StringsFactory
{

	private static Locale mLocale;
	private static Strings mStrings;

	public StringsFactory( )
	{
	}

	public static Strings makeStrings(Locale locale)
	{	
		boolean changeLocale = false;
		
		if ((mLocale == null) || !mLocale.equals(locale))
		{
			mLocale = locale;
			changeLocale = true;
		}
		
		if ( (mStrings == null) || changeLocale )
		{
			if (mLocale.equals(Locale.KOREA) || mLocale.equals(Locale.KOREAN))
				mStrings = new Strings_ko();
			else
				mStrings = new Strings();
		}
		
		return mStrings;

	}



}
