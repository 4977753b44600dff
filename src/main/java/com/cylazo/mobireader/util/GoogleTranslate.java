/*
 * Translates a string between two languages that are chosen as small integer codes, using the
 * Google translate client library. A caller sets the source and target codes with the setters,
 * then calls translate. translate turns each stored code into the library's Language value through
 * getMatchedLanguage and passes the text to Translate.execute. Both codes start at 0, which is
 * AUTO_DETECT, until they are set. Each instance keeps its own pair of codes, while the referrer
 * set on the static Translate class is one value for the whole process.
 */
package com.cylazo.mobireader.util;

import com.google.api.translate.Language;
import com.google.api.translate.Translate;

public class GoogleTranslate {
	
	/**
	 * Codes 0 to 51 are the app's own numbering and only getMatchedLanguage gives them meaning, so
	 * a new language needs both a constant here and a case there.
	 */
	public static final int AUTO_DETECT    	=  0; 		
	public static final int AFRIKAANS	   	=  1;
	public static final int BELARUSIAN	   	=  2;
	public static final int CATALAN		  	=  3;
	public static final int CHINESE		  	=  4;
	public static final int CHINESE_SIMPLIFIED     	=  5;
	public static final int CHINESE_TRADITIONAL   	=  6;
	public static final int CROATIAN	  	=  7;
	public static final int CZECH		  	=  8;
	public static final int DANISH	  		=  9;
	public static final int DUTCH		  	= 10;
	public static final int ENGLISH			= 11;
	public static final int ESTONIAN	 	= 12;
	public static final int FINNISH	  		= 13;
	public static final int FRENCH		  	= 14;
	public static final int GALICIAN	  	= 15;
	public static final int GERMAN		  	= 16;
	public static final int GREEK			= 17;
	public static final int HUNGARIAN		= 18;
	public static final int ICELANDIC		= 19;
	public static final int INDONESIAN	  	= 20;
	public static final int IRISH		  	= 21;
	public static final int ITALIAN		  	= 22;
	public static final int JAPANESE	  	= 23;
	public static final int KOREAN	  		= 24; 	
	public static final int LITHUANIAN		= 25;
	public static final int MACEDONIAN	  	= 26;
	public static final int MALAY		  	= 27;
	public static final int MALTESE	  		= 28;
	public static final int NORWEGIAN	  	= 29;
	public static final int POLISH	  		= 30;
	public static final int PORTUGUESE	  	= 31;
	public static final int ROMANIAN	  	= 32;
	public static final int RUSSIAN	  		= 33;
	public static final int SERBIAN	  		= 34;
	public static final int SLOVAK	      	= 35;
	public static final int SLOVENIAN     	= 36;
	public static final int SPANISH	  		= 37;
	public static final int SWAHILI	  		= 38;
	public static final int SWEDISH	  		= 39;
	public static final int TAGALOG	  		= 40;
	public static final int TURKISH      	= 41;
	public static final int UKRANIAN   		= 42;
	public static final int VIETNAMESE    	= 43;
	public static final int WELSH	  		= 44;
	public static final int ALBANIAN  		= 45;
	public static final int ARABIC	 		= 46;
	public static final int HEBREW	  		= 47;
	public static final int HINDI			= 48;

	public static final int LATVIAN	  		= 49;
	public static final int PERSIAN	  		= 50;
	public static final int THAI	  		= 51;
	
	public static Language detectedLanguage;
	public int detectedLanguageCount;

	
	/**
	 * These hold one of the codes above as the caller set it; neither setter checks the range.
	 */
	private int inputLanguage;
	private int outputLanguage;
	
	/**
	 * Maps an app code to the library's Language through a switch with one case per constant, e.g.
	 * 11 gives Language.ENGLISH and 33 gives Language.RUSSIAN.
	 */
	private Language getMatchedLanguage(int UILanguageCode){

		// This stays the result for any code the switch does not list, such as -1 or 52, because
		// the switch has no default branch.
		Language apiLanguageCode = Language.AUTO_DETECT;

		// The case labels use the constants above, so changing a constant's value changes which
		// Language it yields without touching the switch.
		switch (UILanguageCode) {

		case AUTO_DETECT:
			apiLanguageCode = Language.AUTO_DETECT;
			break;

		case AFRIKAANS:
			apiLanguageCode = Language.AFRIKAANS;
			break;

		case BELARUSIAN:
			apiLanguageCode = Language.BELARUSIAN;
			break;

		case CATALAN:
			apiLanguageCode = Language.CATALAN;
			break;

		case CHINESE:
			apiLanguageCode = Language.CHINESE;
			break;

		case CHINESE_SIMPLIFIED:
			apiLanguageCode = Language.CHINESE_SIMPLIFIED;
			break;

		case CHINESE_TRADITIONAL:
			apiLanguageCode = Language.CHINESE_TRADITIONAL;
			break;

		case CROATIAN:
			apiLanguageCode = Language.CROATIAN;
			break;

		case CZECH:
			apiLanguageCode = Language.CZECH;
			break;

		case DANISH:
			apiLanguageCode = Language.DANISH;
			break;

		case DUTCH:
			apiLanguageCode = Language.DUTCH;
			break;

		case ENGLISH:
			apiLanguageCode = Language.ENGLISH;
			break;

		case ESTONIAN:
			apiLanguageCode = Language.ESTONIAN;
			break;

		case FINNISH:
			apiLanguageCode = Language.FINNISH;
			break;

		case FRENCH:
			apiLanguageCode = Language.FRENCH;
			break;

		case GALICIAN:
			apiLanguageCode = Language.GALICIAN;
			break;

		case GERMAN:
			apiLanguageCode = Language.GERMAN;
			break;

		case GREEK:
			apiLanguageCode = Language.GREEK;
			break;

		case HUNGARIAN:
			apiLanguageCode = Language.HUNGARIAN;
			break;

		case ICELANDIC:
			apiLanguageCode = Language.ICELANDIC;
			break;

		case INDONESIAN:
			apiLanguageCode = Language.INDONESIAN;
			break;

		case IRISH:
			apiLanguageCode = Language.IRISH;
			break;

		case ITALIAN:
			apiLanguageCode = Language.ITALIAN;
			break;

		case JAPANESE:
			apiLanguageCode = Language.JAPANESE;
			break;

		case KOREAN:
			apiLanguageCode = Language.KOREAN;
			break;


		case LITHUANIAN:
			apiLanguageCode = Language.LITHUANIAN;
			break;
			
			
		case MACEDONIAN:
			apiLanguageCode = Language.MACEDONIAN;
			break;

		case MALAY:
			apiLanguageCode = Language.MALAY;
			break;

		case MALTESE:
			apiLanguageCode = Language.MALTESE;
			break;
			
		case NORWEGIAN:
			apiLanguageCode = Language.NORWEGIAN;
			break;

		case POLISH:
			apiLanguageCode = Language.POLISH;
			break;
			
		case PORTUGUESE:
			apiLanguageCode = Language.PORTUGUESE;
			break;

		case ROMANIAN:
			apiLanguageCode = Language.ROMANIAN;
			break;

		case RUSSIAN:
			apiLanguageCode = Language.RUSSIAN;
			break;

		case SERBIAN:
			apiLanguageCode = Language.SERBIAN;
			break;

		case SLOVAK:
			apiLanguageCode = Language.SLOVAK;
			break;

		case SLOVENIAN:
			apiLanguageCode = Language.SLOVENIAN;
			break;

		case SPANISH:
			apiLanguageCode = Language.SPANISH;
			break;

		case SWAHILI:
			apiLanguageCode = Language.SWAHILI;
			break;

		case SWEDISH:
			apiLanguageCode = Language.SWEDISH;
			break;

		case TAGALOG:
			apiLanguageCode = Language.TAGALOG;
			break;


		case TURKISH:
			apiLanguageCode = Language.TURKISH;
			break;
			
			
		case UKRANIAN:
			apiLanguageCode = Language.UKRANIAN;
			break;

		case VIETNAMESE:
			apiLanguageCode = Language.VIETNAMESE;
			break;

		case WELSH:
			apiLanguageCode = Language.WELSH;
			break;
		
		case ALBANIAN:
			apiLanguageCode = Language.ALBANIAN;
			break;
		
		case ARABIC:
			apiLanguageCode = Language.ARABIC;
			break;
		
		case HEBREW:
			apiLanguageCode = Language.HEBREW;
			break;

		case HINDI:
			apiLanguageCode = Language.HINDI;
			break;
			
			
		case LATVIAN:
			apiLanguageCode = Language.LATVIAN;
			break;
			
		case PERSIAN:
			apiLanguageCode = Language.PERSIAN;
			break;
			
		case THAI:
			apiLanguageCode = Language.THAI;
			break;
		}
		return apiLanguageCode;
	}
	
	/**
	 * Leaves both codes at 0, so an untouched instance maps both sides to AUTO_DETECT.
	 */
	public GoogleTranslate(){
		
	}
	
	/**
	 * Any int is stored here; a value outside 0 to 51 is only turned into AUTO_DETECT later, when
	 * translate runs.
	 */
	public void setInputLanguage(int inputLang){
		inputLanguage = inputLang;
		
	}
	
	public int getInputLanguage(){
		return inputLanguage;
	}
	
	
	
	public void setOutputLanguage(int outputLang){
		
		outputLanguage = outputLang;
		
	}

	public int getOutputLanguage(){
		return outputLanguage;
	}
	
	/**
	 * Returns the text that Translate.execute produces for the current pair of codes. The codes
	 * are read on each call, so a setter call between two translations changes the next one.
	 */
	public String translate(String inputString) throws Exception {
		
		// The referrer is static state on Translate, so setting it here affects every later
		// request in the process, not just this instance's requests.
		Translate.setHttpReferrer("http://www.referrer.example");

		String outputString = new String();

		
		// Any failure of the request is printed here and then passed on to the caller.
		try {
			// The input code picks the source and the output code picks the target, and both are
			// mapped just now through getMatchedLanguage.
			outputString = Translate.execute(inputString, getMatchedLanguage(inputLanguage), getMatchedLanguage(outputLanguage));
					
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
		
	    return outputString;
	}
}
