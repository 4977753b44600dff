/*
 * Lets the user pick a gallery image for business-card or document recognition, shrinks it, and
 * passes a JPEG copy to the capture-review screen. A button click stores the mode in
 * mRecognizeMode and opens the picker. onActivityResult then resolves the picked image to a file
 * path. ConvertAndCopyRecognizableImage downsamples it and writes tempImage.jpg in
 * Interfaces.mobiTmpFolder, and MenuHelper.startCaptureReview receives the mode and that path.
 * ViewHolder builds the layout in code and must run before any listener is attached.
 */
package com.cylazo.mobireader;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.cylazo.util.MiscUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The Activity of test-features.<br>
 * Test the various real-use-case functions of OCR and other image processing
 * capabilities.<br>
 */
public class TestFeaturesActivity extends Activity implements View.OnClickListener {
    /**
     * Checked in onActivityResult so that only results from launchGalleryImagePicker are
     * processed.
     */
    private static final int REQUEST_GALLERY_IMAGE = 10;

    /** 0: business card, 1: document */
    private int mRecognizeMode = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // makeLayout has to run first, because it creates the static buttons that the next two
        // lines attach listeners to.
        setContentView(ViewHolder.makeLayout(this));

        ViewHolder.btnBizRecogGalleryImage.setOnClickListener(this);
        ViewHolder.btnDocRecogGalleryImage.setOnClickListener(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            final Intent data) {
        // A cancelled pick or any other request code skips processing and only reaches super.
        if ((REQUEST_GALLERY_IMAGE == requestCode)
                && (resultCode == RESULT_OK)) {
            Uri uri = data.getData();
            String imagePath = MiscUtil.getFsImagePathFromMediaStorage(
                    getContentResolver(), uri);

            // If the media-store lookup yields no path, the URI's own path is used; if that is
            // null too, nothing happens.
            if (imagePath == null) {
                imagePath = uri.getPath();
            }

            if (imagePath != null) {
                // Every pick overwrites this same file.
                String targetPath = Interfaces.mobiTmpFolder + "/tempImage.jpg";
                boolean result = ConvertAndCopyRecognizableImage(imagePath,
                        targetPath);
                if (result) {
                    // mRecognizeMode still holds the value set by whichever button launched the
                    // picker.
                    MenuHelper.startCaptureReview(this, mRecognizeMode,
                            Uri.parse(targetPath));
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        // Switching on these ids works because the ViewHolder ids are compile-time constants, set
        // on the buttons in makeLayout.
        switch (v.getId()) {
        case ViewHolder.idBtnBizRecogGalleryImage:
            mRecognizeMode = 0;
            launchGalleryImagePicker();
            break;
        case ViewHolder.idBtnDocRecogGalleryImage:
            mRecognizeMode = 1;
            launchGalleryImagePicker();
            break;
        default:
            break;
        }
    }

    /**
     * Its static fields keep the buttons created by makeLayout so that onCreate can reach them
     * afterwards.
     */
    private static class ViewHolder {
        public static final int idBtnBizRecogGalleryImage = 0xFF000001;
        public static final int idBtnDocRecogGalleryImage = 0xFF000002;
        public static Button btnBizRecogGalleryImage;
        public static Button btnDocRecogGalleryImage;

        private static View makeLayout(Context c) {
            LinearLayout tl;
            tl = new LinearLayout(c);
            tl.setOrientation(LinearLayout.VERTICAL);

            btnBizRecogGalleryImage = new Button(c);
            btnBizRecogGalleryImage.setId(idBtnBizRecogGalleryImage);
            btnBizRecogGalleryImage.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            btnBizRecogGalleryImage
                    .setText("Recognize business card from gallery image");
            tl.addView(btnBizRecogGalleryImage);

            btnDocRecogGalleryImage = new Button(c);
            btnDocRecogGalleryImage.setId(idBtnDocRecogGalleryImage);
            btnDocRecogGalleryImage.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            btnDocRecogGalleryImage
                    .setText("Recognize documents from gallery image");
            tl.addView(btnDocRecogGalleryImage);

            return tl;
        }
    }

    /**
     * Decodes at a reduced power-of-two scale so the longest side is at most 1800 px, then writes
     * it as JPEG to targetPath; returns false if decoding or writing fails.
     */
    private boolean ConvertAndCopyRecognizableImage(String imagePath,
            String targetPath) {
        int inSampleSize = 1;
        final int MAX_SIZE = 1800;
        int originSize = 0;

        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the dimensions into options, without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, options);

        if (options.outWidth > options.outHeight)
            originSize = options.outWidth;
        else
            originSize = options.outHeight;

        // For example, with 4000x3000 the checks are 4000/1 and 4000/2=2000, both above 1800, then
        // 4000/4=1000, so inSampleSize is 4 and the result is about 1000x750.
        while (MAX_SIZE < originSize / inSampleSize) {
            inSampleSize <<= 1;
        }

        options.inJustDecodeBounds = false;
        options.inSampleSize = inSampleSize;

        Bitmap bitmap = BitmapFactory.decodeFile(imagePath, options);
        // null means the file could not be decoded, so nothing is written and false is returned.
        boolean isSuccess = (null != bitmap);

        if (isSuccess) {
            try {
                FileOutputStream fos = new FileOutputStream(new File(
                        targetPath));
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                fos.close();
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }

            // Frees the pixel memory right away instead of waiting for the bitmap to be collected.
            bitmap.recycle();
            System.gc();
        }

        return isSuccess;
    }

    private void launchGalleryImagePicker() {
        Intent intent = new Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, REQUEST_GALLERY_IMAGE);
    }
}
