package com.cylazo.mobireader;

import android.app.Activity;
import android.net.Uri;

import com.cylazo.mobireader.pro.R;
import com.cylazo.mobireader.util.MobiUtil;
import com.cylazo.util.Logger;

import java.io.IOException;

/**
 * Wrapper class to hold frequent and common text operations such as saving
 * through TextFileExport and sending by email or MMS.
 * 
 */

public class TextOperationCommonWrapper {

    /**
     * The activity last registered by setActivity. It receives every toast and intent and stays
     * null until first set.
     */
    public static Activity mActivity;

    /**
     * @param act - the activity that needs common text operation
     */
    static void setActivity(Activity act) {
        mActivity = act;
    }

    /**
     * To save as RTF file, in the path specified by folderPath
     * @param text - result text
     * @param folderPath - target folder
     * @return <code>true</code> if the file is saved successfully
     */
    public static boolean saveRtfFile(String text, String folderPath) {
        // The generated name ends with the RTF extension, so saveTextFileWithDetection picks the
        // RTF writer.
        String source = MobiUtil.getNumbericFilePath(folderPath,
                "T", TextFileExport.RTF_EXT);
        return saveTextFile(text, source);
    }

    /**
     * To save as Txt file, in the path specified by folderPath
     * @param text - result text
     * @param folderPath - target folder
     * @return <code>true</code> if the file is saved successfully
     */
    public static boolean saveTxtFile(String text, String folderPath) {
        String source = MobiUtil.getNumbericFilePath(folderPath,
                "T", TextFileExport.TXT_EXT);
        return saveTextFile(text, source);
    }

    /**
     * To save text, with the file name specified by source
     * @param text - result text
     * @param source - target file name
     * @return <code>true</code> if the file is saved successfully
     */
    public static boolean saveTextFile(String text, String source) {
        boolean result = false;
        try {
            // I/O and unsupported-type errors are logged and treated as a failed save.
            result = TextFileExport.saveTextFileWithDetection(text,
                    Uri.parse(source));
        } catch (IOException e) {
            Logger.e("IO exception has occurred during saving of text file.");
        } catch (UnsupportedOperationException e) {
            Logger.e("Specified file type is not supported.");
        }
        // A toast is shown for both outcomes, so callers only act on the returned flag.
        if (result)
            MobiUtil.simpleToast(mActivity, R.string.c_err_save_success);
        else
            MobiUtil.simpleToast(mActivity, R.string.c_err_save_failed);

        return result;
    }

    /**
     * To send email with, contents parameter as main contend.
     * @param contents - main email contents.
     */
    public static void sendEmail(String contents) {
        // Null or empty contents show a toast instead of opening the mail composer.
        if (!TextFileExport.isTextEmpty(contents)) {
            MenuHelper.sendEmail(mActivity, null, null, contents);
        } else {
            MobiUtil.simpleToast(mActivity, R.string.c_err_empty_content);
        }
    }

    /**
     * To send MMS with, contents parameter as contend.
     * @param contents - main MMS contents.
     */
    public static void sendMMS(String contents) {
        if (!TextFileExport.isTextEmpty(contents))
            MenuHelper.sendMMS(mActivity, contents);
        else
            MobiUtil.simpleToast(mActivity, R.string.c_err_empty_content);
    }
}
