/*
 * Edits one field of the business card that ContactEditorActivity holds statically, and writes the
 * result back to that Bizcard. onCreate reads the card and the field, then builds either a two-box
 * first/last-name editor or a single box whose input type follows the field's section, and shows a
 * crop of the card image at the field's rectangle. The type dialog changes the field type; the
 * substitute dialog pulls in another field's text, and on save the two fields swap types. The text
 * watcher and refreshSaveAbleStatus enable the save button; save returns RESULT_OK and discard
 * returns RESULT_CANCELED.
 */
package com.cylazo.mobireader.contacts;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cylazo.mobireader.engine.recogdata.Bizcard;
import com.cylazo.mobireader.engine.recogdata.BizcardField;
import com.cylazo.mobireader.pro.R;
import com.cylazo.mobireader.util.SafetyBitmapFactory;

import java.util.List;

public class ContactFieldEditor extends Activity implements View.OnClickListener, View.OnKeyListener{
	public static final String EXTRA_FIELD_TYPE = "field_type";
	public static final String EXTRA_CONTENT = "content";
	public final static String EXTRA_FIELD_RECT = "field_rect";
	public final static String EXTRA_IMAGE_PATH = "image_path";
	public final static String EXTRA_SUBSTITUTE = "substitute";
	
	/**
	 * Current type of the edited field, shown in the type label and used to pick the type dialog's
	 * list; it stays 0 when the original type is 1, 2 or 20.
	 */
	private int mFieldType;
	private int mSectionType;
	
	private EditText mEditField;
	private EditText mEditField2;

	/**
	 * Baseline for isModifiedContent; for name fields it is the composite name, not either part.
	 */
	private String mOrigContent;
	
	private BizcardField mModifyField;
	/**
	 * Set only when a substitute is picked; a non-null value switches saving from a plain update
	 * to the type swap.
	 */
	private BizcardField mSelectedField;
	
	/**
	 * Filled when the type dialog is built and indexed by the clicked row in that dialog's
	 * listener.
	 */
	private int[] fieldsTypeInSection;
	
	private int mOrigFieldType;
	
	/**
	 * Owned here: recycled before being replaced and in onDestroy.
	 */
	private Bitmap mFieldImage;
	private String mImagePath;
	
	/**
	 * These two flags together decide in refreshSaveAbleStatus whether saving is allowed.
	 */
	private boolean mContentChange = false;
	private boolean mFieldTypeChange = false;
	private Bizcard mBizcard;
	private List<BizcardField> mBizcardFields;
	
	/**
	 * Ids for showDialog. A managed dialog is created once in onCreateDialog and then reused, so
	 * the type and substitute lists reflect the state when each dialog is first opened.
	 */
	final private static int DIALOG_FIELD_CHANGE = 0;
	final private static int DIALOG_FIELD_SUBSTITUTE = 1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.contact_field_editor);

		mBizcard = ContactEditorActivity.getBizcard();
		// finish() does not stop onCreate, so the else branches are what keep view setup from
		// running when the card or the field is missing.
		if (mBizcard == null) {
			setResult(RESULT_CANCELED);
			finish();
		} else {
			mBizcardFields = mBizcard.getAllFields();
			mModifyField = ContactEditorActivity.getModifyField();
			if (mModifyField == null) {
				setResult(RESULT_CANCELED);
				finish();
			} else {
				mOrigFieldType = mModifyField.getFieldType();
				// field types 1 and 2 are the first and last name, edited together
				if (mOrigFieldType == 1
						|| mOrigFieldType == 2) {
					mOrigContent = mBizcard.getCompositeName();
				} else {
					mOrigContent = mModifyField.getFieldText();
				}
				// The side index picks which card image holds the field. With side 1 the path list
				// needs at least two entries; otherwise no image is shown.
				int side = mModifyField.getFieldAtSide();
				List<String> bizcardImagePaths = mBizcard.getBizcardImagePath();
				if (bizcardImagePaths != null && bizcardImagePaths.size() > side) {
					mImagePath = bizcardImagePaths.get(side);
				}

				LinearLayout fieldEditor = (LinearLayout) findViewById(R.id.contact_field_editor);
				if (mOrigFieldType == 1
						|| mOrigFieldType == 2) {
					
					final String firstName;
   					final String lastName;
   					
   					String strTempFirstName = mBizcard.getName(1);
   					String strTempLastName = mBizcard.getName(2);

   					// Missing name parts become empty strings so setText and setSelection(length)
   					// get a usable value.
   					if(strTempFirstName == null){
   						strTempFirstName = "";
   					}
   					if(strTempLastName == null){
   						strTempLastName = "";
   					}

   					firstName = strTempFirstName;
   					lastName = strTempLastName;
   					
					getLayoutInflater().inflate(R.layout.contact_field_editor_personal, fieldEditor);
					mEditField = (EditText) fieldEditor.findViewById(R.id.contact_field_first_name);
					mEditField2 = (EditText) fieldEditor.findViewById(R.id.contact_field_last_name);
					
					mEditField.setHint(ContactStringHolder.getFieldString(this, 1));
					mEditField2.setHint(ContactStringHolder.getFieldString(this, 2));
					// Text is filled in before the watchers are attached, so the initial values do
					// not enable save; setSelection puts the cursor at the end.
					mEditField.setText(firstName);
					mEditField2.setText(lastName);
					mEditField.setSelection(firstName.length());
					mEditField2.setSelection(lastName.length());
					mEditField.addTextChangedListener(mTextWatcher);
					mEditField2.addTextChangedListener(mTextWatcher);
					
					findViewById(R.id.contact_field_type).setVisibility(View.GONE);
					findViewById(R.id.contact_field_substitute).setVisibility(View.GONE);
					
					// From here mModifyField is the first type-1 field, and the image crop below
					// uses its rectangle. A card with no first name keeps the tapped field.
					List<BizcardField> modifyFieldList = mBizcard.getFieldsByType(1);
					if (!modifyFieldList.isEmpty())
						mModifyField = modifyFieldList.get(0);
				} else {

					getLayoutInflater().inflate(R.layout.contact_field_editor_default, fieldEditor);
					mEditField = (EditText) fieldEditor.findViewById(R.id.contact_field_text);
					mEditField.setText(mOrigContent);
					mEditField.setSelection(mOrigContent.length());
					mEditField.addTextChangedListener(mTextWatcher);
					mEditField2 = null;
					
					switch (Bizcard.getFieldSectionByFieldType(mOrigFieldType)) {
					// e-mail section
					case 4:
						mEditField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
						break;
					// phone section
					case 3:
						mEditField.setInputType(InputType.TYPE_CLASS_PHONE);
						break;
					// website section
					case 6:
						mEditField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);						
					default:
						break;
					}
					
					
					// Called with the original type, this fills the type label and leaves
					// mFieldTypeChange false; for type 20 it hides the type row instead.
					setFieldType(mOrigFieldType);
					
					// notes are multi-line and offer no type or substitute choice
					if (7 == Bizcard.getFieldSectionByFieldType(mOrigFieldType)) {
						findViewById(R.id.contact_field_image_section).setVisibility(View.GONE);
						findViewById(R.id.contact_field_type).setVisibility(View.GONE);
						findViewById(R.id.contact_field_substitute).setVisibility(View.GONE);
						
						((EditText)findViewById(R.id.contact_field_text)).setSingleLine(false);
					}

					findViewById(R.id.contact_field_type).setOnClickListener(this);
					findViewById(R.id.contact_field_type_more).setOnClickListener(this);
					findViewById(R.id.contact_field_substitute).setOnClickListener(this);
					findViewById(R.id.contact_field_substitute_more).setOnClickListener(this);
					// In this branch save starts disabled until the watcher or a type change
					// enables it.
					findViewById(R.id.contact_field_changed).setEnabled(false);
				}

				findViewById(R.id.contact_field_changed).setOnClickListener(this);
				findViewById(R.id.contact_field_discard).setOnClickListener(this);

				// The rectangle must have positive size and lie inside the decoded image, since
				// Bitmap.createBitmap throws if it runs past the edges. For example, a rect from
				// (10,20) to (110,60) gives a 100 by 40 crop.
				if (mImagePath != null) {
					Rect fieldRect = mModifyField.getFieldRect();
					if (fieldRect != null && fieldRect.width() > 0 && fieldRect.height() > 0) {
						mFieldImage = SafetyBitmapFactory.decodeFile(mImagePath);
						mFieldImage = Bitmap.createBitmap(mFieldImage, fieldRect.left, fieldRect.top, fieldRect.width(), fieldRect.height());
						((ImageView) findViewById(R.id.contact_field_image)).setImageBitmap(mFieldImage);
						findViewById(R.id.contact_field_image_section).setVisibility(View.VISIBLE);
					}
				}
				
				// Set for every field kind, not only names, and cleared in onDestroy.
				ContactEditorActivity.isEditingNameField = true;
			}
		}
	}

	@Override
	protected void onDestroy() {
		if (mFieldImage != null) {
			mFieldImage.recycle();
			mFieldImage = null;
		}
		ContactEditorActivity.isEditingNameField = false;
		
		super.onDestroy();
	}

	@Override
	public boolean onKey(View view, int keyCode, KeyEvent event) {

		if (view instanceof EditText) {
			EditText editText = (EditText) view;
			// Compares with the original text, so typing the original back turns the change off.
			// Returning false leaves the key to normal handling.
			mContentChange = isModifiedContent(editText.getText().toString());
			refreshSaveAbleStatus();
		}
		return false;
	}

	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.contact_field_type:
		case R.id.contact_field_type_more:
			showDialog(DIALOG_FIELD_CHANGE);
			break;

		case R.id.contact_field_substitute:
		case R.id.contact_field_substitute_more:
			showDialog(DIALOG_FIELD_SUBSTITUTE);
			break;

		case R.id.contact_field_changed:

			if (mSelectedField != null) {
				int modifyType = mModifyField.getFieldType();
				int tempType = 0;
				
				// An empty text skips re-adding here; the check below then deletes the edited
				// field, so only the substitute remains.
				if (!"".equals(mModifyField.getFieldText())) {
					tempType = mSelectedField.getFieldType();
					mModifyField.setFieldType(tempType);
					mBizcard.addField(mModifyField);
				}

				mBizcard.delField(mSelectedField);
				mSelectedField.setFieldType(modifyType);
				mSelectedField.setFieldText(mEditField.getText().toString());
				mBizcard.addField(mSelectedField);

				String tempStr = mModifyField.getFieldText();
				if (tempStr == null || tempStr.length() <= 0) {
					mBizcard.delField(mModifyField);
				}

				ContactEditorActivity.setSelectedField(mSelectedField);
				
			} else {
					if (mOrigFieldType == 1
							|| mOrigFieldType == 2) {
					// Both name parts are written through setName, even if only one box changed.
					mBizcard.setName(mEditField.getText().toString(), 1);
					mBizcard.setName(mEditField2.getText().toString(), 2);					
				} else {
					mModifyField.setFieldText(mEditField.getText().toString());
					mBizcard.addField(mModifyField);
				}
			}

			setResult(RESULT_OK);
			finish();
			break;

		case R.id.contact_field_discard:
			setResult(RESULT_CANCELED);
			finish();
			break;
		}

	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_FIELD_CHANGE:
			// The choices come from the section of the current type; for phone section 3 the
			// dialog lists types 6 to 12.
			mSectionType = Bizcard.getFieldSectionByFieldType(mFieldType);
			fieldsTypeInSection = ContactKeyHolder.getFieldsTypeInSection(mSectionType);
			dialog = new AlertDialog.Builder(this)
			.setItems(ContactStringHolder.getFieldsTypeString(this, fieldsTypeInSection),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							setFieldType(fieldsTypeInSection[which]);
						}
					}).create();
			break;

		case DIALOG_FIELD_SUBSTITUTE:

			// Rebuilt from the card, minus name-section fields. getFiledsText keeps list order, so
			// the clicked row index maps straight back into this list.
			mBizcardFields = mBizcard.getAllFields();
			// name section fields are not offered as substitutes
			List<BizcardField> name = mBizcard.getFieldsBySection(1);

			for (BizcardField del : name) {
				mBizcardFields.remove(del);
			}

			dialog = new AlertDialog.Builder(this).setItems(getFiledsText(mBizcardFields),
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					String changeText;

					mSelectedField = mBizcardFields.get(which);
					changeText = mSelectedField.getFieldText();
					// setText fires the watcher, which marks any non-blank text as changed; the
					// next line replaces that with a comparison to the original.
					mEditField.setText(changeText);
					mContentChange = isModifiedContent(changeText);
					refreshSaveAbleStatus();
					if (mImagePath != null) {
						Rect fieldRect = mSelectedField.getFieldRect();
						if (fieldRect != null && fieldRect.width() > 0 && fieldRect.height() > 0) {
							// The ImageView is cleared and hidden before the old bitmap is
							// recycled, so the view never draws a recycled bitmap.
							if (mFieldImage != null) {
								((ImageView) findViewById(R.id.contact_field_image)).setImageBitmap(null);
								findViewById(R.id.contact_field_image_section).setVisibility(View.GONE);
								mFieldImage.recycle();
							}
							mFieldImage = SafetyBitmapFactory.decodeFile(mImagePath);
							mFieldImage = Bitmap.createBitmap(mFieldImage, fieldRect.left, fieldRect.top, fieldRect.width(), fieldRect.height());
							if(mFieldImage != null){
								((ImageView) findViewById(R.id.contact_field_image)).setImageBitmap(mFieldImage);
								findViewById(R.id.contact_field_image_section).setVisibility(View.VISIBLE);
							}
						} else {
							// A substitute without a usable rectangle hides the image section.
							findViewById(R.id.contact_field_image_section).setVisibility(View.GONE);
						}
					}
				}
			}).create();
			
			break;
			
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	private String[] getFiledsText(List<BizcardField> list) {
		int size = list.size();
		String[] fields = new String[size];

		for (int i = 0; i < size; i++) {
			fields[i] = list.get(i).getFieldText();
		}

		return fields;
	}

	/**
	 * Compares with the original type, so picking the original again clears the type-change flag.
	 * Types 20, 1 and 2 only hide the type row. Other types update mFieldType, the label and
	 * mModifyField's type at once, before any save.
	 */
	private void setFieldType(int fieldType) {

		mFieldTypeChange = false;

		if (mOrigFieldType != fieldType) {
			mFieldTypeChange = true;
		}

		if (fieldType == 20
				|| fieldType == 1
				|| fieldType == 2) {
			findViewById(R.id.contact_field_type).setVisibility(View.GONE);

		} else {
			mFieldType = fieldType;
			((TextView) findViewById(R.id.contact_field_type_text)).setText(ContactStringHolder.getFieldString(this, mFieldType));
			mModifyField.setFieldType(mFieldType);
		}
		
		refreshSaveAbleStatus();
	}

	private void refreshSaveAbleStatus() {
		// Save needs non-empty text plus a content or type change. Example: unchanged text with a
		// new type enables it, and an empty box never does.
		if ((mEditField.getText().length() > 0) && (mContentChange == true || mFieldTypeChange == true)) {
			findViewById(R.id.contact_field_changed).setEnabled(true);
		} else {
			findViewById(R.id.contact_field_changed).setEnabled(false);
		}
	}
	
	/**
	 * Expects mOrigContent to be set, since equals is called on it.
	 */
	private boolean isModifiedContent(String newText)
	{
		return !mOrigContent.equals(newText);
	}
	
	final private TextWatcher mTextWatcher = new TextWatcher() {

		public void onTextChanged(CharSequence s, int start, int before, int count) 
		{
			// Any non-blank text in either box counts as a change, even text equal to the
			// original, and the button is set directly without the type-change flag. A box holding
			// only spaces counts as empty.
			boolean contentChanged = false;
			
			if( mEditField != null && mEditField.getText().toString().trim().length() > 0 )
			{
				contentChanged = true;
			}
			
			if( mEditField2 != null && mEditField2.getText().toString().trim().length() > 0 )
			{
				contentChanged = true;
			}
			
			mContentChange = contentChanged;
			findViewById(R.id.contact_field_changed).setEnabled(contentChanged);	
		}
		
		public void beforeTextChanged(CharSequence s, int start, int count,	int after) 
		{
		}

		public void afterTextChanged(Editable s) 
		{
			
		}
	};
}
