package com.cylazo.mobireader.engine;

import android.content.Context;

import com.cylazo.mobireader.engine.recogdata.GrayRawImage;
import com.cylazo.mobireader.engine.recogdata.OcrResult;

/**
 * Contract shared by all OCR engines. Status results are ERR_* codes, where ERR_NONE (0) means
 * success.
 */
public interface IOcrEngine {
	
	/**
	 * Integer parameter keys. These are separate from the String keys that OcrEngineInitParam
	 * accepts.
	 */
	public static final int KEY_PARAM_LANG 		= 1;
	public static final int KEY_PARAM_DB_PATH 	= 2;
	public static final int KEY_PARAM_OBSERVER 	= 3;
	public static final int KEY_PARAM_HANJA_TO_HANGUL = 4;
	
	// Recognize language
	public static final int LANG_BRAZILIAN = 0x0000;
	/**
	 * LANG_* is its own numbering and does not match LID_*. For example, LANG_ENGLISH is 0x06 but
	 * LID_English is 0x0F, so never pass one where the other is expected.
	 */
	public static final int LANG_CHINESE_SMP = 0x0001;
	public static final int LANG_CHINESE_TRD = 0x0002;
	public static final int LANG_CZECH = 0x0003;
	public static final int LANG_DANISH = 0x0004;
	public static final int LANG_DUTCH = 0x0005;
	public static final int LANG_ENGLISH = 0x0006;
	public static final int LANG_ESTONIAN = 0x0007;
	public static final int LANG_FINNISH = 0x0008;
	public static final int LANG_FLEMMISH = 0x0009;
	public static final int LANG_FRENCH = 0x000A;
	public static final int LANG_GERMAN = 0x000B;
	public static final int LANG_GREEK = 0x000C;
	public static final int LANG_INDONESIAN = 0x000D;
	public static final int LANG_ITALIAN = 0x000E;
	public static final int LANG_JAPANESE = 0x000F;
	public static final int LANG_KOREAN = 0x0010;
	public static final int LANG_NORWEGIAN_BOK = 0x0011;
	public static final int LANG_NORWEGIAN_NYN = 0x0012;
	public static final int LANG_POLISH = 0x0013;
	public static final int LANG_PORTUGUESE = 0x0014;
	public static final int LANG_RUSSIAN = 0x0015;
	public static final int LANG_SPANISH = 0x0016;
	public static final int LANG_SWEDISH = 0x0017;
	public static final int LANG_TURKISH = 0x0018;
	public static final int LANG_UKRAINIAN= 0x0019;
	
	//engine languge
	public static final int LID_Undefined = 0x0000; 	// unknown or not supported 
	/**
	 * Engine language identifiers. LID_Undefined (0) marks an unknown or unsupported language.
	 */
	public static final int LID_Afrikaans = 0x0001; 	// Afrikaans 
	public static final int LID_Albanian = 0x0002; 	    // Albanian 
	public static final int LID_Basque = 0x0003; 		// Basque 
	public static final int LID_Breton = 0x0004; 		// Breton 
	public static final int LID_Bulgarian = 0x0005; 	// Bulgarian 
	public static final int LID_Byelorussian = 0x0006; 	// Byelorussian 
	public static final int LID_Catalan = 0x0007; 	// Catalan 
	public static final int LID_Chechen = 0x0008; 	// Chechen 
	public static final int LID_CrimeanTatar = 0x0009; 	    // Crimean Tatar (Cyrillic) 
	public static final int LID_Croatian = 0x000A; 	// Croatian 
	public static final int LID_Czech = 0x000B; 	// Czech 
	public static final int LID_Danish = 0x000C; 	// Danish 
	public static final int LID_Dutch = 0x000D; 	// Dutch 
	public static final int LID_DutchBelgian = 0x000E; 	// Dutch (Belgian variant) 
	public static final int LID_English = 0x000F; 	// English 
	public static final int LID_Estonian = 0x0010; 	// Estonian 
	public static final int LID_Fijian = 0x0011; 	// Fijian 
	public static final int LID_Finnish = 0x0012; 	// Finnish 
	public static final int LID_French = 0x0013; 	// French 
	public static final int LID_German = 0x0014; 	// German 
	public static final int LID_GermanNewSpelling = 0x0015; 	// German (new spelling) 
	public static final int LID_Greek = 0x0016; 	// Greek 
	public static final int LID_Hawaiian = 0x0017; 	// Hawaiian 
	public static final int LID_Hungarian = 0x0018; 	    // Hungarian 
	public static final int LID_Icelandic = 0x0019; 	    // Icelandic 
	public static final int LID_Indonesian = 0x001A; 	    // Indonesian 
	public static final int LID_Irish = 0x001B; 	// Irish Gaelic 
	public static final int LID_Italian = 0x001C; 	// Italian 
	public static final int LID_Kabardian = 0x001D; 	    // Kabardian 
	public static final int LID_Latin = 0x001E; 	// Latin 
	public static final int LID_Latvian = 0x001F; 	// Latvian 
	public static final int LID_Lithuanian = 0x0020; 	    // Lithuanian 
	public static final int LID_Macedonian = 0x0021; 	    // Macedonian 
	public static final int LID_Malay = 0x0022; 	    // Malay 
	public static final int LID_Maori = 0x0023; 	// Maori 
	public static final int LID_Mixed = 0x0024; 	// Mixed dictionary
	public static final int LID_Moldavian = 0x0025; 	    // Moldavian 
	public static final int LID_Mongol = 0x0026; 	// Mongol 
	public static final int LID_Norwegian = 0x0027; 	// Norwegian 
	public static final int LID_NorwegianBokmal = 0x0028; 	    // Norwegian (Bokmal) 
	public static final int LID_NorwegianNynorsk = 0x0029; 	    // Norwegian (Nynorsk) 
	public static final int LID_Ossetic = 0x002A; 	// Ossetic 
	public static final int LID_Polish = 0x002B; 	// Polish 
	public static final int LID_Portuguese = 0x002C; 	    // Portuguese 
	public static final int LID_PortugueseBrazilian = 0x002D; 	// Portuguese (Brazilian variant) 
	public static final int LID_Provencal = 0x002E; 	    // Provencal (Occitan) 
	public static final int LID_RhaetoRomanic = 0x002F; 	// Rhaeto-Romanic 
	public static final int LID_Romanian = 0x0030; 	// Romanian 
	public static final int LID_Russian = 0x0031; 	// Russian 
	public static final int LID_Samoan = 0x0032;     // Samoan 
	public static final int LID_Serbian = 0x0033; 	// Serbian 
	public static final int LID_Slovak = 0x0034; 	// Slovak 
	public static final int LID_Slovenian = 0x0035; 	// Slovenian 
	public static final int LID_Spanish = 0x0036; 	// Spanish 
	public static final int LID_Swahili = 0x0037; 	// Swahili 
	public static final int LID_Swedish = 0x0038; 	// Swedish 
	public static final int LID_Tagalog = 0x0039; 	// Tagalog 
	public static final int LID_Tatar = 0x003A; 	// Tatar 
	public static final int LID_Turkish = 0x003B; 	// Turkish 
	public static final int LID_Ukrainian = 0x003C; 	    // Ukrainian  
	public static final int LID_Welsh= 0x003D; 	// Welsh 							 
	/**
	 * The values are not in declaration order: Digits is 0x3F and Yiddish is 0x3E. Keep each value
	 * as it is when reordering these lines.
	 */
	public static final int LID_Digits = 0x003F; 	// Digital mode 
	public static final int LID_Yiddish = 0x003E; 	// Yiddish 
	public static final int LID_WestEuropean = 0x0040; 	// West-European/Latin languages 
	// CJK engines identifiers 
	public static final int LID_FirstCJKLanguageID = 0x0041; 	// First CJK language identifier 
	/**
	 * The CJK range is inclusive, from LID_FirstCJKLanguageID (0x41) to LID_LastCJKLanguageID
	 * (0x45). Any ID added to it must move the bound constants too.
	 */
	public static final int LID_ChineseSimplified = LID_FirstCJKLanguageID; 	// Chinese (simplified version) 
	public static final int LID_ChineseTraditional = 0x0042; 	// Chinese (traditional version) 
	public static final int LID_Japanese = 0x0043; 	// Full Japanese (full version) 
	public static final int LID_Korean = 0x0044; 	// Full Korean (full version) 
	public static final int LID_KoreanHangul = 0x0045; 	// Korean (Hangul-only version) 
	public static final int LID_LastCJKLanguageID = LID_KoreanHangul; 	// Last CJK language identifier 
	
	/**
	 * IDs from 0x0400 up to LID_Max (0xFFFF) are open for user languages. The range 0x46 to 0x3FF
	 * has no name here.
	 */
	public static final int LID_FirstUserLanguageID = 0x0400; 	// First allowed user's language ID
	public static final int LID_Max = 0xFFFF;
	
	/**
	 * Codes are grouped by range: 0 is success, 1xx are general and system failures, 2xx are
	 * parameter errors, and 3xx are recognition errors.
	 */
	public static final int ERR_NONE						= 0;
	public static final int ERR_FAILURE						= 100;
	public static final int ERR_LIB_LOAD_FAIL				= 101;
	public static final int ERR_FILE_OPERATION				= 102;
	public static final int ERR_FAILURE_SYSTEM_CALL			= 103;
	public static final int ERR_NO_HEAP_MEMORY				= 104;
	public static final int ERR_NO_RECOGNIZER				= 105;
	public static final int ERR_REJECTION					= 106;
	public static final int ERR_ENGINE_IS_RUNNING			= 107;
	public static final int ERR_NOT_IMPLEMENTED				= 199;
	public static final int ERR_PARAM_NULL					= 201;
	public static final int ERR_PARAM_INVALID				= 202;
	public static final int ERR_PARAM_UNSUPPORTED_LANG		= 211;
	public static final int ERR_PARAM_LARGE_IMAGE			= 231;
	public static final int ERR_PARAM_INVALID_IMAGE			= 232;
	public static final int ERR_RECOG_UNKNOWN_MODE			= 302;
	public static final int ERR_RECOG_OUT_OF_BOUNDARY		= 322;
	public static final int ERR_RECOG_INSUFFICIENT_MEMORY	= 323;
	public static final int ERR_RECOG_ABNORMAL_MEMORY		= 324;
	public static final int ERR_RECOG_NO_TEXT				= 341;
	public static final int ERR_RECOG_INSUFFICIENT_INFO		= 342;
	public static final int ERR_RECOG_PREDEFINE_ERROR		= 343;
	public static final int ERR_RECOG_CANCELED				= 345;
	/**
	 * This value is 321, so it belongs with the 32x memory and boundary codes even though it is
	 * declared last.
	 */
	public static final int ERR_RECOG_SMALL_ARRAY_SIZE		= 321;

	/**
	 * <p>initializeEngine</p>
	 * <p>Return Value: int</p>
	 * <p>Arguments: Context context, OcrEngineInitParam param</p>
	 * <p>Function: Initialize engine library</p>
	 */
	public abstract int initializeEngine(Context context, OcrEngineInitParam param) throws IllegalArgumentException;
	
	/**
	 * <p>finalizeEngine</p>
	 * <p>Return Value: int</p>
	 * <p>Arguments: null</p>
	 * <p>Function: Finalize engine library</p>
	 */
	public abstract int finalizeEngine();
	
	/**
	 * <p>recognize</p>
	 * <p>Return Value: int</p>
	 * <p>Arguments: GrayRawImage grayImage</p>
	 * <p>Function: Recognize document</p>
	 */
	public abstract int recognize(GrayRawImage grayImage) throws IllegalArgumentException;
	
	/**
	 * <p>setCancel</p>
	 * <p>Return Value: void</p>
	 * <p>Arguments: boolean cancel</p>
	 * <p>Function: Cancels a recognize job.</p>
	 */
	public abstract void setCancel(boolean cancel);
	
	/**
	 * <p>getResult</p>
	 * <p>Return Value: OcrResult</p>
	 * <p>Arguments: null</p>
	 * <p>Function: Get document OCR result</p>
	 */
	public abstract OcrResult getResult();
	
	/**
	 * <p>clearResult</p>
	 * <p>Return Value: void</p>
	 * <p>Arguments: null</p>
	 * <p>Function: clear document OCR result</p>
	 */
	public abstract void clearResult();
	
	/**
	 * <p>getRecognizeMode</p>
	 * <p>Return Value: int; MODE_BIZCARD(0) or MODE_DOCUMENT(1)</p>
	 * <p>Arguments: null</p>
	 * <p>Function: Get OcrEngine's recognize mode</p>
	 */
	public abstract int getRecognizeMode();
	
	/**
	 * <p>getLastError</p>
	 * <p>Return Value: int</p>
	 * <p>Arguments: null</p>
	 * <p>Function: Get last error code</p>
	 */
	public abstract int getLastError();

}
