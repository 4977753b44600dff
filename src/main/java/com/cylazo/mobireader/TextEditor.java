/*
 * Shows the text from the current OCR engine's Document in an editable field and offers saving,
 * sending, translating, uploading and previewing the image. The Save button opens a destination
 * list. One choice leads to a file-type list that saves a TXT or RTF file in mobiImagesFolder
 * through TextOperationCommonWrapper. The other saves to the document folder: a progress dialog is
 * shown, and a worker thread copies the image and inserts the Document into the gallery database.
 * A Handler then dismisses the dialog and shows a toast. onResume registers this activity with the
 * wrapper, which uses it for its toasts and sends.
 */
package com.cylazo.mobireader;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.cylazo.gdocs.util.GDocsDefaultUploadObserver;
import com.cylazo.gdocs.util.GDocsUtils;
import com.cylazo.mobireader.engine.OcrEngineHolder;
import com.cylazo.mobireader.engine.recogdata.Document;
import com.cylazo.mobireader.gallerydatahandler.GalleryDataHandler;
import com.cylazo.mobireader.gallerydatahandler.GalleryDataOperation;
import com.cylazo.mobireader.pro.R;
import com.cylazo.mobireader.util.MobiUtil;

/**
 * Activity that shows the OCR result for editing.<br>
 * 
 */
public class TextEditor extends Activity implements View.OnClickListener,
        Interfaces {

    /** dialog ID: saving to massstorage */
    private static final int DLG_P_SAVING = 1;

    /** dialog ID: entry list for filetype */
    private static final int DLG_L_SAVE_FILETYPE = 2;

    /** dialog ID: saving location */
    private static final int DLG_L_SAVE_DST = 4;

    public static final String EXTRA_RESULT = "result";

    /**
     * Supplies the image path that the preview menu item opens.
     */
    public static final String EXTRA_IMAGEPATH = "imagePath";

    private String mImagePath;
    private EditText mEditText;
    private Document mDocument;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.texteditor_activity);

        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
                R.layout.custom_title);

        ((TextView) findViewById(R.id.custom_title))
                .setText(R.string.textedit_title);

        Bundle extras = getIntent().getExtras();

        mEditText = (EditText) findViewById(R.id.text_field);
        mImagePath = extras.getString(EXTRA_IMAGEPATH);
        // The text comes from whatever result the current engine holds, not from the intent, so
        // recognition has to be finished before this activity starts.
        mDocument = (Document) OcrEngineHolder.getCurrentEngine()
                .getResult();

        // Trimmed so leading and trailing blank lines from recognition are not shown.
        mEditText.setText(mDocument.getTextOnly().trim());

        findViewById(R.id.text_editor_btn_save).setOnClickListener(this);
        findViewById(R.id.text_editor_btn_discard).setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered on every resume because the wrapper keeps a single static Activity, which the
        // most recently resumed screen overwrites.
        TextOperationCommonWrapper.setActivity(this);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.texteditor_options, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);

        // Every branch returns true, including ids not listed here.
        switch (item.getItemId()) {
        case R.id.texteditor_options_preview:
            MenuHelper.startImageViewer(this, mImagePath);
            break;
        case R.id.texteditor_options_save_into_textfile:
            showDialog(DLG_L_SAVE_FILETYPE);
            break;
        case R.id.texteditor_options_save_into_doc_folder:
            showDocFolderSavePopupOrSave();
            break;
        case R.id.texteditor_options_mms:
            TextOperationCommonWrapper.sendMMS(getTextInEditbox());
            break;
        case R.id.texteditor_options_email:
            TextOperationCommonWrapper.sendEmail(getTextInEditbox());
            break;
        case R.id.texteditor_options_googledocs:
            GDocsUtils.upLoadonDocs(this, new GDocsDefaultUploadObserver(
                    getApplicationContext()), mEditText.getText().toString(),
                    GDocsActivity.ISTEXT, false);
            break;
        case R.id.texteditor_options_trans:
            MenuHelper.startTranslateView(this, getTextInEditbox());
            break;
        case R.id.texteditor_options_recapture:
            // Recapture just closes the editor and returns to the activity that launched it.
            finish();
            break;
        }
        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result = null;

        // showDialog calls this only the first time for each id and reuses the built dialog until
        // removeDialog discards it.
        switch (id) {
        case DLG_P_SAVING:
            result = StockDialogFactory.getSpinProgressDialog(this,
                    R.string.c_dlg_saving_msg);
            break;
        case DLG_L_SAVE_FILETYPE:
            DialogInterface.OnClickListener listenerTypeList = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    boolean result = false;
                    String txt = getTextInEditbox();
                    final String path = Interfaces.mobiImagesFolder
                            .getAbsolutePath();

                    // Position 1 saves RTF and position 0 saves TXT; other positions do nothing,
                    // and the file gets a numbered name inside mobiImagesFolder.
                    if (1 == which) {
                        result = TextOperationCommonWrapper.saveRtfFile(txt,
                                path);
                    } else if (which == 0) {
                        result = TextOperationCommonWrapper.saveTxtFile(txt,
                                path);
                    }
                    if (result) {
                        // Leaves for the main menu only on success; the wrapper has already shown
                        // a success or failure toast.
                        MenuHelper.returnToMainMenu(TextEditor.this);
                    }
                }
            };
            result = StockDialogFactory.getListDialog(this,
                    R.string.textedit_dlg_save_type,
                    R.array.textedit_entries_list_save_textfile,
                    listenerTypeList);
            break;
        case DLG_L_SAVE_DST:
            DialogInterface.OnClickListener listenerDstList = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == 0) { // Text File
                        showDialog(DLG_L_SAVE_FILETYPE);
                    } else if (1 == which) {
                        showDocFolderSavePopupOrSave();
                    }
                    // Removed rather than kept, so the next Save press builds a fresh list.
                    removeDialog(DLG_L_SAVE_DST);
                }
            };

            result = StockDialogFactory.getListDialog(this,
                    R.string.textedit_opt_save,
                    R.array.textedit_entries_list_save_document,
                    listenerDstList);
            break;
        default:
            result = super.onCreateDialog(id);
            break;
        }

        return result;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.text_editor_btn_save:
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            // Hides the keyboard before the destination list is shown.
            imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);

            showDialog(DLG_L_SAVE_DST);
            break;
        case R.id.text_editor_btn_discard:
            finish();
            break;
        }
    }

    private String getTextInEditbox() {
        return mEditText.getText().toString();
    }

    /**
     * Save document
     */
    private void showDocFolderSavePopupOrSave() {
        // The progress dialog goes up before the worker starts and is removed by msgHandler when
        // the worker reports back.
        showDialog(DLG_P_SAVING);

        saveDocFolder();
    }

    /** @internal can be accessed from an external */
    public void saveDocFolder() {
        // The Handler field is created when this Runnable is constructed on the calling thread, so
        // the saving happens on the worker while results are delivered back to the caller's Looper
        // (normally the UI thread).
        Thread t = new Thread(new Runnable() {
            // what: 1 = saved, 2 = failed
            final Handler msgHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    // removeDialog instead of dismiss, so a later save builds a new progress
                    // dialog.
                    removeDialog(DLG_P_SAVING);
                    switch (msg.what) {
                    case 1:
                        MobiUtil.simpleToast(getApplicationContext(),
                                R.string.c_err_save_success);
                        MenuHelper.returnToMainMenu(TextEditor.this);
                        break;
                    case 2:
                        // On failure the user stays in the editor with the text intact and can try
                        // again.
                        MobiUtil.simpleToast(getApplicationContext(),
                                R.string.c_err_save_failed);
                    }
                }
            };

            public void run() {
                saveIntoDocumentFolder();
            }

            private void saveIntoDocumentFolder() {
                String imgPath = mDocument.getDocumentImagePath();
                String targetPath = MobiUtil
                        .getNumbericFilePath(1, "jpg");
                boolean result = MobiUtil.saveImageToMassStorage(TextEditor.this,
                        imgPath, targetPath);

                if (result) {
                    // The path is updated only after the copy succeeded, so the database row
                    // points to the copied image.
                    mDocument.setDocumentImagePath(targetPath);

                    GalleryDataHandler dbHandler = new GalleryDataHandler(
                            getApplicationContext());
                    dbHandler.open();

                    GalleryDataOperation docuOp = dbHandler
                            .getDataOperator(1);
                    // Stores the edited text from the field, not the original recognition text.
                    mDocument.setText(getTextInEditbox());
                    docuOp.insertData(mDocument);
                    dbHandler.close();

                    // Message 1 triggers the success path in handleMessage; message 2 triggers the
                    // failure toast.
                    msgHandler.sendEmptyMessage(1);
                } else {
                    msgHandler.sendEmptyMessage(2);
                }
            }
        });
        t.start();
    }
}
