/*
 * Loads language-specific recognition data from the app's assets into buffers obtained from
 * MMFManager and passes them to a native library during initializeEngine. It then runs
 * business-card or document recognition on the inherited gray image when run() is executed. A
 * failed library load in the constructor is remembered in mLastErrorCode and checked by
 * initializeEngine, run and finalizeEngine, which then return or report ERR_LIB_LOAD_FAIL without
 * a native call. initializeEngine must precede run, since it stores the mode, language codes,
 * buffer directory and observer the other methods use. finalizeEngine deletes all MMF buffers and
 * then finalizes the native side.
 */
package com.cylazo.mobireader.engine.eur;

import android.content.Context;

import com.cylazo.mobireader.engine.OcrEngine;
import com.cylazo.mobireader.engine.OcrEngineInitParam;
import com.cylazo.mobireader.engine.OcrEngineObserver;
import com.cylazo.mobireader.engine.recogdata.Bizcard;
import com.cylazo.mobireader.engine.recogdata.Document;
import com.cylazo.util.MMFManager;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * Runnable lets a Thread or executor perform the recognition step; the native methods at the end
 * of the class are bound to the library loaded in the constructor.
 */
public class OcrEngineEur4_Integrate extends OcrEngine implements Runnable {

    public final static int DIOOCR_MAX_PATH = 256;

   public final static int DIOOCR_LANG_ENG   = 0;
   public final static int DIOOCR_LANG_CARD_JAPANESE             = 50;
   public final static int DIOOCR_LANG_CARD_JAPANESE_ENGLISH     = 51;
   public final static int DIOOCR_LANG_CARD_JAPANESE_ENGLISH_AUTO= 52;
   public final static int DIOOCR_LANG_DOC_JAPANESE             = 53;
   public final static int DIOOCR_LANG_DOC_JAPANESE_ENGLISH     = 54;
   public final static int DIOOCR_LANG_DOC_JAPANESE_ENGLISH_AUTO= 55;
   public final static int DIOOCR_LANG_MAX                       = 56;

    private static final String FILENAME_AKW_CHINESE_SIMPLIFIED = "akw_chinese_simplified.akw";
    private static final String FILENAME_AKW_CHINESE_TRADITIONAL = "akw_chinese_traditional.akw";
    private static final String FILENAME_AKW_ENGLISH = "akw_english.akw";
    private static final String FILENAME_AKW_FRENCH = "akw_french.akw";
    private static final String FILENAME_AKW_GERMAN = "akw_german.akw";
    private static final String FILENAME_AKW_ITALIAN = "akw_italian.akw";
    private static final String FILENAME_AKW_JAPANESE = "akw_japanese.akw";
    private static final String FILENAME_AKW_KOREAN = "akw_korean.akw";
    private static final String FILENAME_AKW_RUSSIAN = "akw_russian.akw";
    private static final String FILENAME_AKW_SPANISH = "akw_spanish.akw";
    private static final String FILENAME_EDC_ENGLISH = "edc_english.edc";
    private static final String FILENAME_EDC_FRENCH = "edc_french.edc";
    private static final String FILENAME_EDC_GERMAN = "edc_german.edc";
    private static final String FILENAME_EDC_ITALIAN = "edc_italian.edc";
    private static final String FILENAME_EDC_RUSSIAN = "edc_russian.edc";
    private static final String FILENAME_EDC_SPANISH = "edc_spanish.edc";
    private static final String FILENAME_ROM_CHINESEJAPANESE = "rom_chinesejapanese.mpg";
    private static final String FILENAME_ROM_EUROPEAN = "rom_european.mpg";
    private static final String FILENAME_ROM_KOREANSPECIFIC = "rom_koreanspecific.mpg";

    protected String mMMFDirPath;
private Context m_context;

    public 	int			Bwidth 	= 0;
    public 	int			Bheight	= 0;

    // Mandatory
    private 	ByteBuffer		patterns = null;

    // Optional
    private		ByteBuffer[]	cjkPatterns = null;

    // Optional.
    private 	ByteBuffer[]	dictionaries = null;

    // Optional
    private 	ByteBuffer[] 	keywords = null;


    @Override
    public void run() {
        int res = 0;


        // Checked first so a missing library yields ERR_LIB_LOAD_FAIL through the observer instead
        // of an UnsatisfiedLinkError; grayImage is still cleared below, so it must be non-null
        // even in this case.
        if (mLastErrorCode == ERR_LIB_LOAD_FAIL) {
            res = ERR_LIB_LOAD_FAIL;
        } else if (mRecognizeMode == MODE_BIZCARD) {
            result = new Bizcard();
            res = nativeRecognizeBizCard(grayImage.getImageData(), grayImage.getWidth(), grayImage.getHeight());
        } else if (MODE_DOCUMENT == mRecognizeMode) {
            result = new Document();
            // Unlike the card path, the document path also hands this engine object to native
            // code.
            res = nativeRecognizeDocument(grayImage.getImageData(), this, grayImage.getWidth(), grayImage.getHeight());
        }

        // Releases the image bytes after recognition; since grayImage becomes null, a new image
        // must be set before the next run.
        grayImage.setImageData(null);
        grayImage = null;
        if (mObserver != null) {
            // The observer is called on whatever thread executes run(), with the native code,
            // ERR_LIB_LOAD_FAIL or 0.
            mObserver.recognizeFinish(res);
        }

        System.gc();
    }

    @Override
    public int finalizeEngine() {

        // Runs on every call, before the native finalize and even after a failed library load.
        MMFManager.instance().deleteAll();
        // Without a loaded library the native finalize is skipped, since calling it would throw
        // UnsatisfiedLinkError.
        return (mLastErrorCode == ERR_LIB_LOAD_FAIL) ? ERR_LIB_LOAD_FAIL : FinalizeEngine();// 释放资源

    }

    @Override
    public int initializeEngine(Context applicationContext, OcrEngineInitParam initParam) throws IllegalArgumentException {
        int res;
        m_context = applicationContext;

        // Unboxing throws NullPointerException if "recognize_mode" is missing and
        // ClassCastException if it is not an Integer; the reference casts below accept null.
        mRecognizeMode = (Integer) initParam.getParameter("recognize_mode");

        mLanguage = (int[]) initParam.getParameter("language");
        mMMFDirPath = (String) initParam.getParameter("mmf_dir_path");
        mRecogBizFields = (List) initParam.getParameter("recog_biz_fields");
        mObserver = (OcrEngineObserver) initParam.getParameter("observer");
        // The parameters are stored before this check; with no library, no asset is read and no
        // MMF buffer is requested.
        if (mLastErrorCode == ERR_LIB_LOAD_FAIL) {
            return ERR_LIB_LOAD_FAIL;
        }

        // load data
        try {
            // An IOException from a missing asset or from a stream that ends early in readFile
            // ends initialization with ERR_FAILURE before any native call.
            loadData();
        } catch (IOException e) {
            e.printStackTrace();
            return ERR_FAILURE;
        }

        // actual engine init
            res = Initialize_EUR(mLanguage, patterns, cjkPatterns, dictionaries, keywords);

            // The native init has already returned its code into res; these assignments only drop
            // this object's references to the per-language arrays, and the buffers are released
            // through deleteAll in finalizeEngine.
            dictionaries = null;
        keywords = null;
        dictionaries = null;
        cjkPatterns = null;
        System.gc();


        return res;
    }


    public static final int MAX_LANG 		= 100;
    public static final int MAX_FIELD_COUNT = 100;
    public static final int MAX_FIELD_SIZE  = 256;

    /**
     * Load failures are stored in mLastErrorCode rather than thrown, so construction always
     * succeeds and later calls decide how to report the failure.
     */
    public OcrEngineEur4_Integrate() {
        try {
            System.loadLibrary("OcrEngineEur4_Integrate");
        } catch (UnsatisfiedLinkError e) {
            mLastErrorCode = ERR_LIB_LOAD_FAIL;
        } catch (SecurityException e) {
            mLastErrorCode = ERR_LIB_LOAD_FAIL;
        }
    }

    public void Progress(int nProgress) {
        this.progress(nProgress);
    }

    public int Cancel() {
        return this.cancel();
    }

    /**
     * Order is pattern data, then CJK patterns, then keywords and dictionaries, each read through
     * readFile, which may return null. Example: mLanguage {20, 68} gives the European patterns,
     * cjkPatterns [Chinese-Japanese, Korean-specific, null], keywords [German, Korean] and
     * dictionaries [German, null].
     */
    private void loadData() throws IOException
    {
        int languageICount = mLanguage.length;
        // An empty language array leaves every buffer field null, and those nulls are what the
        // native init receives.
        if (languageICount < 1) {
            return;
        }
        // pattern data mandatory
        patterns = readFile(FILENAME_ROM_EUROPEAN);

        // CJK pattern data optional
        loadCJKPatterns();

        // keyword data optional
        keywords = new ByteBuffer[languageICount];
        for (int i = 0; i < languageICount; ++i) {
            String fileName = getKeywordsFileName(mLanguage[i]);
            if (fileName != null) {
                keywords[i] = readFile(fileName);
            }
        }

        // dictionary data optional
        dictionaries = new ByteBuffer[languageICount];
        for (int i = 0; i < languageICount; ++i) {
            String fileName = getDictionaryFileName(mLanguage[i]);
            if (fileName != null) {
                dictionaries[i] = readFile(fileName);
            }
        }
    }

    /**
     * Example: {67} sets only the first flag, giving cjkLength 1 and the array [Chinese-Japanese,
     * null]; {69} gives [Korean-specific, null]; a list with no code from 65 to 69 leaves
     * cjkPatterns null.
     */
    private void loadCJKPatterns() throws IOException
    {
        int languageICount = mLanguage.length;
        if (languageICount < 1) {
            return;
        }

        // needChineseJapanese selects the Chinese-Japanese pattern file and needKoreanSpecific the
        // Korean-specific one. cjkLength sets the array size.
        boolean needChineseJapanese = false;
        boolean needKoreanSpecific = false;
        int cjkLength = 0;
        for (int i = 0; i < languageICount; ++i) {
            if (!needChineseJapanese && (65 == mLanguage[i] || 66 == mLanguage[i] || 67 == mLanguage[i] || 68 == mLanguage[i])) {
                needChineseJapanese = true;
                cjkLength++;
            }
            // needKoreanSpecific is counted at most once. Code 68 passes both tests, so it alone
            // brings in two pattern files.
            if (!needKoreanSpecific && (68 == mLanguage[i] || 69 == mLanguage[i])) {
                needKoreanSpecific = true;
                cjkLength++;
            }

        }

        if (cjkLength > 0) {
            int current = 0;
            cjkPatterns = new ByteBuffer[cjkLength + 1];
            if (needChineseJapanese) {
                // Chinese-Japanese data, when needed, always occupies slot 0, so Korean-specific
                // data ends up in slot 0 or 1.
                cjkPatterns[current++] = readFile(FILENAME_ROM_CHINESEJAPANESE);
            }
            if (needKoreanSpecific) {
                cjkPatterns[current++] = readFile(FILENAME_ROM_KOREANSPECIFIC);
            }
        }
    }

    /**
     * Codes 65 to 68 have keyword files but no dictionary; code 69 and any unlisted code return
     * null, leaving that keywords slot empty.
     */
    private String getKeywordsFileName(int language)
    {
        String fileName = null;
        switch(language){
            case 15:
                fileName =  FILENAME_AKW_ENGLISH;
                break;

            case 54:
                fileName =  FILENAME_AKW_SPANISH;
                break;

            case 19:
                fileName =  FILENAME_AKW_FRENCH;
                break;

            case 28:
                fileName =  FILENAME_AKW_ITALIAN;
                break;

            case 20:
                fileName =  FILENAME_AKW_GERMAN;
                break;

            case 49:
                fileName =  FILENAME_AKW_RUSSIAN;
                break;

            case 65:
                fileName =  FILENAME_AKW_CHINESE_SIMPLIFIED;
                break;

            case 66:
                fileName =  FILENAME_AKW_CHINESE_TRADITIONAL;
                break;

            case 67:
                fileName =  FILENAME_AKW_JAPANESE;
                break;

            case 68:
                fileName =  FILENAME_AKW_KOREAN;
                break;

            default:;
        }

        return fileName;
    }

    /**
     * Only six codes map to a dictionary; all others return null and their dictionaries slot stays
     * null.
     */
    private String getDictionaryFileName(int language)
    {
        String fileName = null;
        switch(language) {
            case 15:
                fileName =  FILENAME_EDC_ENGLISH;
                break;

            case 54:
                fileName =  FILENAME_EDC_SPANISH;
                break;

            case 19:
                fileName =  FILENAME_EDC_FRENCH;
                break;

            case 28:
                fileName =  FILENAME_EDC_ITALIAN;
                break;

            case 20:
                fileName =  FILENAME_EDC_GERMAN;
                break;

            case 49:
                fileName =  FILENAME_EDC_RUSSIAN;
                break;

            default:;
        }

        return fileName;
    }

    /**
     * Copies an asset into a buffer from MMFManager sized by the stream's available() count, and
     * rewinds it to position 0 so the reader starts at the first byte.
     */
    private ByteBuffer readFile(String assetName) throws IOException
    {
        InputStream fis = m_context.getAssets().open(assetName);
        int fSize = fis.available();
        ByteBuffer buffer = null;
        try {
            // A NullPointerException from this chain, such as getMMFBuffer returning null, closes
            // the stream and makes readFile return null instead of throwing.
            buffer = MMFManager.instance().getMMFBuffer(mMMFDirPath, fSize).getBuffer();
        } catch (NullPointerException e) {
            fis.close();
            return null;
        }

        int READ_BUFFER_SIZE = 1*1024*1024;
        // Reads in 1 MiB chunks. Example: fSize 1500000 gives 1500000 / 1048576 = 1, plus 1, so 2
        // passes of 1048576 and 451424 bytes; fSize 0 gives one pass with readLen 0.
        int numOfRead = (fSize / READ_BUFFER_SIZE) + 1;
        byte[] readBuffer = new byte[READ_BUFFER_SIZE];
        int remainLen;
        int readLen;

        try {
            for (int i = 0; i < numOfRead; i++) {
                remainLen = fSize - (READ_BUFFER_SIZE * i);

                if (READ_BUFFER_SIZE < remainLen) {
                    readLen = READ_BUFFER_SIZE;
                } else {
                    readLen = remainLen;
                }
                int offset = 0;
                // read() may return fewer bytes than requested, so it is repeated until the chunk
                // is full; if the stream ends first, EOFException propagates out of readFile and
                // loadData, and no partly filled buffer is returned.
                while (offset < readLen) {
                    int count = fis.read(readBuffer, offset, readLen - offset);
                    if (count < 0) {
                        throw new EOFException();
                    }
                    offset += count;
                }
                buffer.put(readBuffer, 0, readLen);
            }
        } finally {
            // Closes the asset stream on both normal completion and the EOFException path.
            fis.close();
        }
        ((Buffer) buffer).rewind();

        return buffer;
    }

    private byte[] readFileSmallSize(String assetName) throws IOException
    {
        InputStream fis = m_context.getAssets().open(assetName);
        int fSize = fis.available();
        byte[] buffer = new byte[fSize];

        fis.read(buffer);
        fis.close();

        return buffer;
    }

    /**
     * Thin public wrapper; any buffer argument may be null as produced by loadData.
     */
    public 	int  	Initialize_EUR(int[] lang, ByteBuffer Pattern_Data, ByteBuffer[] Pattern_CJ_Data,
                                    ByteBuffer[] Dictionary_Data, ByteBuffer[] Assist_Data)
    {
        return nativeInitialize(lang, Pattern_Data, Pattern_CJ_Data, Dictionary_Data, Assist_Data);
    }

    public  int		FinalizeEngine() {
        return nativeFinalize();
    }
    private native int nativeRecognizeBizCard(byte[] image, int imgWidth, int imgHeight);
    /**
     * The document variant receives this engine object in addition to the image and its size.
     */
    private native int nativeRecognizeDocument(byte[] image, OcrEngineEur4_Integrate engine, int imgWidth, int imgHeight);

    private native int nativeInitialize(int[] lang, ByteBuffer Pattern_Data, ByteBuffer[] Pattern_CJ_Data,
                                        ByteBuffer[] Dictionary_Data, ByteBuffer[] Assist_Data);

    private native int nativeFinalize();
}
