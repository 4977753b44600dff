/*
 * Holds constants shared across the reader app: capture picture sizes and edge-check timing, ids
 * for dialogs, requests, storage states, recognition modes and native errors, a list of device
 * model names, and the app's storage folders. Each id is built from a category in the top byte, an
 * optional subcategory in the next byte, and a small offset, which keeps ids from different groups
 * distinct.
 */
package com.cylazo.mobireader;

import android.os.Environment;

import java.io.File;

public interface Interfaces
{
    public static final String TAG = "MobiReader";
    
    /**
     * 4:3, the same ratio as the default 1600x1200 and minimum 1200x900 picture sizes.
     */
    public final static double CAPTURE_IMAGE_RATIO = 4.0 / 3.0;
    public final static int CAPTURE_JPEG_QUALITY = 100;
    public final static int DEFAULT_PICTURE_SIZE_W = 1600;
    public final static int DEFAULT_PICTURE_SIZE_H = 1200;
    public final static int MAX_PICTURE_SIZE_W = 1800;
    public final static int MAX_PICTURE_SIZE_H = 1400;
    public final static int MIN_PICTURE_SIZE_W = 1200;
    public final static int MIN_PICTURE_SIZE_H = 900;
    public final static int EDGE_CHECK_INTERVAL_MSEC = 300;
    public final static int EDGE_CHECK_THRESHOLD = 45;
    public final static int EDGE_CHECK_INVALID_VALUE = 4;
    

    /**
     * Example: DIALOG_ID is 0x2 << 24 = 0x02000000, so DIALOG_DELETE is 0x02000005.
     */
    public final static int ID_CATEGORY_SHIFT = 24;
    public final static int ID_SUB_CATEGORY_SHIFT = 16;
    public final static int CROP_MINIMUM_WIDTH_SIZE = 150;
    public final static int CROP_MINIMUM_HEIGHT_SIZE = 150;
    
    public final static int MODE_ID = 0x3 << ID_CATEGORY_SHIFT;
    

    public final static int REQUEST_ID = 0x4 << ID_CATEGORY_SHIFT;
    public final static int REQUEST_PREVIEW_RESTART = REQUEST_ID + 1;
    public final static int REQUEST_PREVIEW_NOT_RESTART = REQUEST_ID + 2;
    public final static int REQUEST_SETTING_CHANGE = REQUEST_ID + 3;
    public final static int REQUEST_RESULT_SAVED = REQUEST_ID + 4;
    
    
    public final static int DIALOG_ID = 0x2 << ID_CATEGORY_SHIFT;
    public final static int DIALOG_CHK_LICENSE = DIALOG_ID + 1;
    public final static int DIALOG_LOADING = DIALOG_ID + 2;
    public final static int DIALOG_RECOG_PROGRESS = DIALOG_ID + 3;
    public final static int DIALOG_ABOUT = DIALOG_ID + 4;
    public final static int DIALOG_DELETE = DIALOG_ID + 5;
    public final static int DIALOG_BATTERY_LOW = DIALOG_ID + 6;
    public final static int DIALOG_MANUAL_SAVE = DIALOG_ID + 7;
    public final static int DIALOG_DELETE_BIZHOLDER = DIALOG_ID + 8;
    public final static int DIALOG_DELETE_DOCUHOLDER = DIALOG_ID + 9;
    public final static int DIALOG_CALLING_LIST = DIALOG_ID + 10;
    public final static int DIALOG_MAILING_LIST = DIALOG_ID + 11;
    
    

    public final static int RECOG_PROGRESS_MAX = 100;
    public final static int STORAGE_ID = 0x5 << ID_CATEGORY_SHIFT;
    public final static int STORAGE_ENABLE = STORAGE_ID + 1;
    public final static int STORAGE_DISABLE = STORAGE_ID + 2;
    public final static int STORAGE_READONLY = STORAGE_ID + 3;
    public final static int STORAGE_REMOVED = STORAGE_ID + 4;
    public final static int STORAGE_CHECKING = STORAGE_ID + 5;
    

    public final static int JNI_ERR_CODE = 0x1 << ID_CATEGORY_SHIFT;
    public final static int JNI_ERR_NONE = JNI_ERR_CODE + 1;
    public final static int JNI_ERR_LOAD_FAIL = JNI_ERR_CODE + 2;
    
    /**
     * Adds a subcategory: 0x03000000 + (0x1 << 16) = 0x03010000, so RECOG_MODE_BIZCARD is
     * 0x03010001.
     */
    public final static int RECOG_MODE_ID = MODE_ID + (0x1 << ID_SUB_CATEGORY_SHIFT);
    public final static int RECOG_MODE_BIZCARD = RECOG_MODE_ID + 1;
    public final static int RECOG_MODE_DOCUMENT = RECOG_MODE_ID + 2;
    public final static int RECOG_MODE_TEXTSEARCH = RECOG_MODE_ID + 3;
    public final static int RECOG_MODE_WORDSEARCH = RECOG_MODE_ID + 4;
    

    /**
     * Interface fields are implicitly public, static and final, so this eleven-entry array of
     * model name strings is shared by every implementor.
     */
    final String[] licensedModel = 
    {
            "sdk",
            "Nexus One",
            "HTC Desire",
            "XT720",
            "XT800C",
            "SHW-M110S",
            "SHW-M130L",
            "SHW-M130K",
            "OMAP",
            "KU9500",
            "LU3000"
    };
    
    /**
     * Evaluated when the interface is first initialized; the app folder is MobiReader under
     * external storage, with tmp under that.
     */
    public static final File stoageDir = Environment.getExternalStorageDirectory();
    public static final File mobiImagesFolder = new File(stoageDir.getAbsolutePath()+"/"+"MobiReader");
    public static final File mobiTmpFolder = new File(mobiImagesFolder.getAbsolutePath()+"/tmp");
    
    
    /**
     * These continue the dialog numbering after DIALOG_MAILING_LIST (offset 11), so offsets 12 to
     * 14 stay unique within DIALOG_ID.
     */
    public static final int DIALOG_MIGRATION = DIALOG_ID + 13;
    public static final int DIALOG_AR_AGREEMENT = DIALOG_ID + 14;
    public static final int DIALOG_LICENSE_CHECK = DIALOG_ID + 12;
}
