/*
 * Lets the user edit text received in the "doc_contents" extra, then return it or send it on. A
 * text watcher keeps the Done button and mIsEditorNotEmpty in step with whether the trimmed text
 * is non-empty, and onPrepareOptionsMenu uses that flag to show or hide Save. Done and Save both
 * go through saveAndFinish, which returns the text under the same extra with RESULT_FIRST_USER,
 * while Cancel returns RESULT_CANCELED. The other menu items hand the current text to MMS, email,
 * a Google Docs upload or translation without closing the editor.
 */
package com.cylazo.mobireader;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.cylazo.gdocs.util.GDocsDefaultUploadObserver;
import com.cylazo.gdocs.util.GDocsUtils;
import com.cylazo.mobireader.pro.R;
import com.cylazo.mobireader.util.MobiUtil;

/**
 * 화면보기 할때에 보여주는 문서 편집기능.
 *
 */
public class GalleryDetailedDocEditor extends Activity implements
		View.OnClickListener {
	private EditText mEditor;
	/**
	 * Starts true and is cleared in onCreate when the initial text is blank; it decides whether
	 * Save appears in the menu.
	 */
	private boolean mIsEditorNotEmpty = true;
	private String mEditingText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.gallery_detailed_document_edit);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.custom_title);

		((TextView) findViewById(R.id.custom_title))
				.setText(R.string.gallery_detailed_doc_edit_title);

		// saveAndFinish sends the edited text back under this same key.
		mEditingText = getIntent().getStringExtra("doc_contents");

		mEditor = (EditText) findViewById(R.id.detailed_doc_editor);
		((EditText) findViewById(R.id.detailed_doc_editor))
				.setText(mEditingText);
		// Whitespace counts as empty here: for example "  " trims to length 0, so Done starts
		// disabled.
		if (mEditingText.trim().length() == 0) {
			findViewById(R.id.detailed_doc_edit_done).setEnabled(false);
			mIsEditorNotEmpty = false;
		}
		findViewById(R.id.detailed_doc_edit_done).setOnClickListener(this);
		findViewById(R.id.detailed_doc_edit_cancel).setOnClickListener(this);

		mEditor.addTextChangedListener(mTextWatcher);
	}

	private TextWatcher mTextWatcher = new TextWatcher() {
		@Override
		public void afterTextChanged(Editable s) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			boolean isneedEnabled = false;
			// Trimming again means that typing only spaces keeps Done disabled and hides Save.
			if (mEditor != null && mEditor.getText().toString().trim().length() > 0) {
				isneedEnabled = true;
			}
			findViewById(R.id.detailed_doc_edit_done)
					.setEnabled(isneedEnabled);
			mIsEditorNotEmpty = isneedEnabled;
		}
	};

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.detailed_doc_edit_done:
			// Checks the untrimmed length, so the toast appears only when the field is completely
			// empty.
			if (mEditor.length() >=1) {
				saveAndFinish();
			} else {
				MobiUtil.simpleToast(this, R.string.gallery_detailed_no_content);
			}
			break;
		case R.id.detailed_doc_edit_cancel:
			setResult(Activity.RESULT_CANCELED);
			finish();
			break;
		default:
			break;
		}
	}

	void saveAndFinish() {
		Intent intent = new Intent();
		intent.putExtra("doc_contents", mEditor.getText().toString());
		// RESULT_FIRST_USER lets the caller tell a save apart from RESULT_CANCELED.
		setResult(RESULT_FIRST_USER, intent);
		finish();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.gallery_doc_detailed_edit_options, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.findItem(R.id.gallery_detailed_doc_edit_save).setVisible(
				mIsEditorNotEmpty);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.gallery_detailed_doc_edit_save:
			saveAndFinish();
			break;
		case R.id.gallery_detailed_doc_edit_mms:
			MenuHelper.sendMMS(this, mEditor.getText().toString());
			break;
		case R.id.gallery_detailed_doc_edit_email:
			MenuHelper.sendEmail(this, null, null, mEditor.getText().toString());
			break;
		case R.id.gallery_detailed_doc_edit_googledocs:
			// Uploads the current text as ISTEXT, and GDocsDefaultUploadObserver receives the
			// outcome; the editor stays open.
			GDocsUtils.upLoadonDocs(this, new GDocsDefaultUploadObserver(getApplicationContext()), mEditor.getText().toString(), GDocsActivity.ISTEXT, false);
			break;
		case R.id.gallery_detailed_doc_edit_translate:
			MenuHelper.startTranslateView(this, mEditor.getText().toString());
			break;
		case R.id.gallery_detailed_doc_edit_cancel:
			setResult(Activity.RESULT_CANCELED);
			finish();
			break;
		}
		// Every item is handled above and then still passes to the superclass, whose return value
		// is used.
		return super.onOptionsItemSelected(item);
	}
}
