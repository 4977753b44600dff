package com.cylazo.mobireader;

import android.net.Uri;

import com.cylazo.DioRtfWriter.DioRtfDocSection;
import com.cylazo.DioRtfWriter.DioRtfFile;
import com.cylazo.mobireader.util.MobiUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * An utility class for saving the text in file.<br>
 * 
 */
public class TextFileExport {
    public static final String RTF_EXT = "rtf";
    public static final String TXT_EXT = "txt";
    /**
     * Extensions are matched with a case-sensitive endsWith, so only lowercase ".rtf" and ".txt"
     * names are recognised.
     */
    public static final String[] mSupportedExts = { RTF_EXT, TXT_EXT };

    /**
     * Checks whether the given string is empty or not.
     * 
     * @param textContent the text to save.
     * @see #saveTextFileWithDetection(String, Uri)
     * @return <code>true</code> if string is empty.<br>
     *         <code>false</code> if string is not empty.
     */
    public static boolean isTextEmpty(String textContent) {
        return (null == textContent) || (0 == textContent.length());
    }

    /**
     * Saves the text into the specified text file in the filesystem.<br>
     * If the file name ends with RTF_EXT, RTF-text content will be put into the
     * file.<br>
     * If TXT_EXT, text content will be put into the file.
     * 
     * @param textContent the text to save.
     * @param filePath the absolute filepath in which the text will be saved.
     * @return <code>true</code> if the file is saved successfully
     *         <code>false</code> if not.
     * @throws IOException if an I/O error has occurred while saving the file
     */
    public static boolean saveTextFileWithDetection(
            final String textContent, final Uri filePath) throws IOException,
            UnsupportedOperationException {
        boolean result = false;
        String lastPathSeg = filePath.getLastPathSegment();
        String detectedExt = null;

        // Check for supported file extension in the specified Uri
        for (int i = 0; i < mSupportedExts.length; i++) {
            if (lastPathSeg.endsWith("." + mSupportedExts[i])) {
                detectedExt = mSupportedExts[i];
                break;
            }
        }

        // If failed to determine the file type
        if (null == detectedExt) {
            // An unknown extension throws an unchecked exception instead of returning false;
            // callers must catch it.
            throw new UnsupportedOperationException();
        }

        // If succeeded to determine the file type, save content as that file type
        if (detectedExt.equalsIgnoreCase(RTF_EXT)) {
            result = saveAsRtfFile(textContent, filePath);
        } else if (detectedExt.equalsIgnoreCase(TXT_EXT)) {
            result = saveAsTxtFile(textContent, filePath);
        }

        return result;
    }

    /**
     * Saves the text into the specified RTF file in the filesystem.<br>
     * If sucessful, the specified file will have RTF-text content.<br>
     * Otherwise, the RTF file will not be created.
     * 
     * @param textContent the text to save.
     * @param filePath the absolute filepath in which the text will be saved.
     * @return <code>true</code> if the file is saved successfully
     *         <code>false</code> if not.
     * @throws IOException if an I/O error has occurred while saving the file
     */
    public static boolean saveAsRtfFile(final String textContent, final Uri filePath) throws IOException {
        boolean result = false;

        // Null or empty text writes nothing and returns false.
        if (!isTextEmpty(textContent)) {
            DioRtfFile rtfFile = new DioRtfFile();
            DioRtfDocSection wSection = null;
            wSection = rtfFile.doc.CreateNewSectionAfter(wSection);

            // Each line becomes one paragraph. String.split drops trailing empty strings, so
            // trailing blank lines are lost. The first paragraph gets no leading \par, which
            // would start the file with an empty line.
            final String[] splitsByNewLine = textContent.split("\n");

            for (int i = 0; i < splitsByNewLine.length; i++) {
                wSection.CreateParagraph(i > 0, splitsByNewLine[i]);
            }

            result = MobiUtil.saveByteArrayToFile(rtfFile.GetRtfFormatString().toString().getBytes(),
                    filePath.toString());
        }

        return result;
    }

    /**
     * Saves the text into the specified TXT file in the filesystem.<br>
     * If sucessful, the specified file will have UTF-8 encoded signed text
     * content.<br>
     * Otherwise, the TXT file will not be created.
     * 
     * @param textContent the text to save.
     * @param filePath the absolute filepath in which the text will be saved.
     * @return <code>true</code> if the file is saved successfully
     *         <code>false</code> if not.
     * @throws IOException if an I/O error has occurred while saving the file
     */
    public static boolean saveAsTxtFile(String textContent, Uri filePath) throws IOException {
        boolean result = false;
        if (!isTextEmpty(textContent)) {
            String fsPath = filePath.getPath();
            // Converts to CRLF line endings. Input should use bare "\n", because an existing
            // "\r\n" would become "\r\r\n".
            String sBuffer = textContent.replaceAll("\n", "\r\n");
            byte[] sBytes = sBuffer.getBytes("UTF8");

            // Ensure having more space than total text size
            if (((sBytes.length + 3) < MobiUtil.getAvailableByte()) || (0 > MobiUtil.getAvailableByte())) {
                BufferedOutputStream bos = null;
                try {
                    // Store signed file starting with 0xefbbbf.
                    File outputDir = new File(new File(fsPath).getParent());
                    outputDir.mkdir();
                    bos = new BufferedOutputStream(new FileOutputStream(fsPath));
                    // The UTF-8 byte order mark lets text editors recognise the encoding.
                    bos.write(0xef);
                    bos.write(0xbb);
                    bos.write(0xbf);

                    bos.write(sBytes);
                    // Set only after every write succeeds. An IOException propagates after the
                    // stream is closed in finally.
                    result = true;
                } finally {
                    if (bos != null) {
                        bos.close();
                    }
                }
            } else {
                result = false;
            }
        }

        return result;
    }
}
