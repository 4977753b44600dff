/*
 * Shows a recognized or stored business card as an editable contact form and saves it to the app's
 * gallery database, the system contacts provider, or both. At startup the card is taken from the
 * OCR engine result or cloned from the gallery item. Its fields are laid out as rows in tagged
 * section views, and the first address field is geocoded on a background thread. Field edits
 * round-trip through other activities: the field is removed from the shared static card and cloned
 * into a working copy before the editor opens. On the result the form is rebuilt from the card,
 * and on a cancel the original is put back. Worker threads never touch views; they post result
 * codes to mHandler, which updates the screen on the main thread.
 */
package com.cylazo.mobireader.contacts;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.accounts.OnAccountsUpdateListener;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cylazo.imageviewer.ImageCropActivity;
import com.cylazo.mobireader.GalleryCoverFlowActivity;
import com.cylazo.mobireader.GalleryDetailedView;
import com.cylazo.mobireader.Interfaces;
import com.cylazo.mobireader.MenuHelper;
import com.cylazo.mobireader.RecogAbleActivity;
import com.cylazo.mobireader.StockDialogFactory;
import com.cylazo.mobireader.engine.OcrEngineHolder;
import com.cylazo.mobireader.engine.recogdata.Bizcard;
import com.cylazo.mobireader.engine.recogdata.Bizcard.StorablePoi;
import com.cylazo.mobireader.engine.recogdata.BizcardField;
import com.cylazo.mobireader.engine.recogdata.Poi;
import com.cylazo.mobireader.gallerydatahandler.GalleryDataHandler;
import com.cylazo.mobireader.gallerydatahandler.GalleryDataOperation;
import com.cylazo.mobireader.location.LocationHelper;
import com.cylazo.mobireader.mapview.SearchableMapActivity;
import com.cylazo.mobireader.pro.R;
import com.cylazo.mobireader.util.MobiUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Activity that drives the whole edit flow; it is also the click listener for every button and
 * row, and the account-update listener used to fill the account chooser.
 */
public class ContactEditorActivity extends Activity implements OnClickListener, OnAccountsUpdateListener, Interfaces {
	/**
	 * Lets anonymous handlers and dialog listeners, where this is not the activity, pass the
	 * activity to helpers such as returnToMainMenu.
	 */
	protected Activity getThisActivity() {
		return this;
	}

	/**
	 * Inserted as the raw contact's values when the phone pseudo-account is chosen, so the contact
	 * is created with no account name or type.
	 */
	private static final ContentValues sEmptyContentValues = new ContentValues();
	/**
	 * Card being edited; it is static so other activities can read it through getBizcard while
	 * this one waits for their result.
	 */
	private static Bizcard mBizcard;
	/**
	 * Working copy of the field being edited or inserted, exposed through getModifyField; it is a
	 * clone for existing fields and a new empty field for inserts.
	 */
	private static BizcardField mModifyBizcardField;
	/**
	 * Field as it was removed from the card before an edit; a cancel re-adds it, and it stays null
	 * for inserts and name edits, where there is nothing to restore.
	 */
	private static BizcardField mOrignalBizcardField;
	/**
	 * In gallery mode, a clone of the item chosen in the gallery; after a save it points at the
	 * saved card, and a "no" in the save confirmation clears it.
	 */
	private static Bizcard mModifyItem;

	public static boolean isEditingNameField = false;

	/**
	 * Gives other activities the item last saved or being modified, as kept in mModifyItem.
	 */
	public static Object getModifyItem() {
		return mModifyItem;
	}

	/**
	 * What codes for mHandler; each is one more than the one before, so they stay distinct.
	 */
	private static final int HANDLE_SAVE_CONTACT = 0;
	private static final int HANDLE_SAVE_BIZCARD_HOLDER = HANDLE_SAVE_CONTACT + 1;
	private static final int HANDLE_GET_LOCATION_BY_BIZCARD = HANDLE_SAVE_BIZCARD_HOLDER + 1;
	private static final int HANDLE_GET_LOCATION_BY_BIZCARDFIELD = HANDLE_GET_LOCATION_BY_BIZCARD + 1;
	private static final int HANDLE_GET_LOCATION_SUCCESS = HANDLE_GET_LOCATION_BY_BIZCARDFIELD + 1;
	private static final int HANDLE_GET_LOCATION_FAIL = HANDLE_GET_LOCATION_SUCCESS + 1;
	private static final int HANDLE_ACCOUNT_SELECTED = HANDLE_GET_LOCATION_FAIL + 1;

	/**
	 * Carried in arg1 of the save messages to tell the handler which branch to take.
	 */
	private static final int SAVE_RESULT_FAIL = 0;
	private static final int SAVE_RESULT_SUCCESS = 1;

	/**
	 * Read from EXTRA_KEY_EDIT_MODE; a missing extra means MODE_ENGINE, which takes the card from
	 * the OCR engine.
	 */
	public static final int MODE_ENGINE = 0;
	public static final int MODE_MODIFY_GALLERY = MODE_ENGINE + 1;	/* must be 1 */

	public static final String EXTRA_KEY_RETRY = "extra_retry";
	public static final String EXTRA_KEY_EDIT_MODE = "_mode";
	public static final String EXTRA_FROM = "extra_from";

	/**
	 * Dialog ids for showDialog; each dialog is removed after use, so the next showDialog builds
	 * it again from current data.
	 */
	private static final int DIALOG_GROUP_SELECT = 1;

	private static final int DIALOG_SAVING = DIALOG_GROUP_SELECT + 1;
	private static final int DIALOG_SAVE_CONFIRM = DIALOG_SAVING + 1;
	private static final int DIALOG_BIZCARD_HOLDER_SAVE_CONFIRM = DIALOG_SAVE_CONFIRM + 1;
	private static final int DIALOG_CONTACT_IMAGE_MENU = DIALOG_BIZCARD_HOLDER_SAVE_CONFIRM + 1;
	private static final int DIALOG_SELCET_ACCOUNT = DIALOG_CONTACT_IMAGE_MENU + 1;
	private static final int DIALOG_FIND_LOCATION = DIALOG_SELCET_ACCOUNT + 1;
	private static final int DIALOG_SAVE_MENU = DIALOG_FIND_LOCATION + 1;

	public static final String KEY_RESULTS = "results";
	public static final String KEY_PATH = "path";

	/**
	 * Request codes for startActivityForResult, handled in onActivityResult.
	 */
	private static final int REQUEST_FIELD_INSERT = 1;
	private static final int REQUEST_FIELD_MODIFY = REQUEST_FIELD_INSERT + 1;
	private static final int REQUEST_PICK_CONTACT = REQUEST_FIELD_MODIFY + 1;
	private static final int REQUEST_FACE_IMAGE_GALLERY = REQUEST_PICK_CONTACT + 1;
	private static final int REQUEST_FACE_IMAGE_CAMERA = REQUEST_FACE_IMAGE_GALLERY + 1;
	private static final int REQUEST_EDIT_FACE = REQUEST_FACE_IMAGE_CAMERA + 1;
	private static final int REQUEST_LOCATION_MODIFY = REQUEST_EDIT_FACE + 1;
	
	/**
	 * Values of EXTRA_FROM; in gallery mode they decide whether the item comes from the detailed
	 * view or the cover flow.
	 */
	public static final int FROM_COVERFLOW = 0;
	public static final int FROM_DETAILEDVIEW = FROM_COVERFLOW + 1;

	private ImageButton mContactImgBtn;
	private TextView mPersonNameText;

	/**
	 * Backing list of mAccountAdapter; onAccountsUpdated always puts the phone pseudo-account at
	 * index 0, and setGroupInfo relies on that when it starts its scan at 1.
	 */
	private ArrayList<AccountData> mAccountDatas;
	private AccountData mSelectAccount;

	private AccountAdapter mAccountAdapter;
	/**
	 * Groups confirmed in the group dialog, used to reselect the same groups by name after the
	 * group list has been reloaded.
	 */
	private List<GroupData> selectedItems;

	private CheckBox mAccountRemeberCheckBox;

	private GroupAdapter mGroupAdapter;

	/**
	 * Set for a retried recognition; it relabels the discard button as cancel and hides the retry
	 * menu item.
	 */
	private boolean mRetry;
	private int mEditMode;

	private TextView mAccountLabel1;
	private TextView mAccountLabel2;
	private ImageView mAccountIcon;
	private String selectedAccountLabel = "";
	private String selectedAccountName = "";
	private Drawable accountIcon;
	/**
	 * Set when onResume reloads the group list, so that displaySelectedGroupName reapplies
	 * selectedItems to the fresh entries instead of reading the adapter's selection.
	 */
	private boolean groupAccountUpdated = false;

	Uri mUri;

	/**
	 * Number of sections clearContactItem builds, one per case of its switch.
	 */
	private static final int SECTION_COUNT = 6;

	/**
	 * Created on the main thread, so every message from the save and geocoding threads is handled
	 * where views may be touched.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// After the contacts batch succeeds, the card is also stored in the gallery without
			// another dialog; the saving dialog from runContactSavingThread stays up until that
			// second save reports back.
			case HANDLE_SAVE_CONTACT:
				if (SAVE_RESULT_SUCCESS == msg.arg1) {
					runBizcardHolderSavingThread(false);
				}
				else if (msg.arg1 == SAVE_RESULT_FAIL) {
					MobiUtil.simpleToast(getApplicationContext(), R.string.c_err_save_failed);
					finish();
				}
				break;

			case HANDLE_SAVE_BIZCARD_HOLDER:
				// Both save paths end here, so this is where the saving dialog is dismissed.
				removeDialog(DIALOG_SAVING);
				if (SAVE_RESULT_SUCCESS == msg.arg1) {
					MobiUtil.simpleToast(getApplicationContext(), R.string.c_err_save_success);
					// When the editor was reached from the preview screen, the flag is cleared and
					// the app returns to the main menu instead of only closing this screen.
					if (RecogAbleActivity.mOnPreview) {
						RecogAbleActivity.mOnPreview = false;
						MenuHelper.returnToMainMenu(getThisActivity());
					}
					else {
						finish();
					}
				}
				else if (msg.arg1 == SAVE_RESULT_FAIL) {
					MobiUtil.simpleToast(getApplicationContext(), R.string.c_err_save_failed);
				}
				break;

			case HANDLE_GET_LOCATION_BY_BIZCARD:
				runFillPoiToBizcard();
				break;

			case HANDLE_GET_LOCATION_FAIL:
				MobiUtil.simpleToast(getApplicationContext(), R.string.loc_not_found_location);
				// falls through to refresh the fields
			case HANDLE_GET_LOCATION_SUCCESS:
				// The form is rebuilt from the card so that the coordinates just found, or their
				// absence, show in the location row.
				if (mBizcard != null) {
					clearContactItem();
					setReconizeResult(mBizcard);
				}
				removeDialog(DIALOG_FIND_LOCATION);
				break;

			case HANDLE_ACCOUNT_SELECTED:
				runFillPoiToBizcard();
				break;
			}
		}
	};

	String mPeopleId = null;

	/**
	 * Face images are cropped to 256 by 256 with a fixed ratio; the same size goes to the picker,
	 * the camera and the crop activity.
	 */
	final Point CROP_SIZE = new Point(256, 256);

	/**
	 * layoutInitialize must run before any card is shown, because addBizcardField places each row
	 * into the section views that clearContactItem creates.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.contact_editor_activity);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);
		((TextView) findViewById(R.id.custom_title)).setText(R.string.contact_activity_title);

		Intent intent = getIntent();

		// Both extras have defaults, so a plain launch edits the engine result as a first attempt.
		mEditMode = intent.getIntExtra(EXTRA_KEY_EDIT_MODE, MODE_ENGINE);
		mRetry = intent.getBooleanExtra(EXTRA_KEY_RETRY, false);

		layoutInitialize();
		buttonInitialize();

		mAccountDatas = new ArrayList<AccountData>();
		mAccountAdapter = new AccountAdapter(this, mAccountDatas);
		mAccountAdapter.setMode(AccountAdapter.MODE_REMEMBER_ABLE);
		mGroupAdapter = new GroupAdapter(this);

		// Gallery mode edits a clone, so the stored item stays unchanged until a save; the
		// account, merge, discard and face controls are hidden, since only the gallery record is
		// updated.
		if (MODE_MODIFY_GALLERY == mEditMode) {
			// A missing EXTRA_FROM reads as 0, which is FROM_COVERFLOW.
			if(intent.getIntExtra(EXTRA_FROM, 0) == FROM_DETAILEDVIEW)
				mModifyItem = ((Bizcard) GalleryDetailedView.getSelectedItem()).clone();
			else
				mModifyItem = GalleryCoverFlowActivity.getFrontItem().clone();
			List<BizcardField> fields = mModifyItem.getAllFields();
			// Each rect is set to a zero-sized but non-null Rect; a field removed later is then
			// still kept in the card with type 40, because removal only checks the rect against
			// null.
			for (BizcardField bf : fields) {
				bf.setFieldRect(new Rect(0, 0, 0, 0));
			}
			setReconizeResult(mModifyItem);
			mContactImgBtn.setVisibility(View.GONE);
			findViewById(R.id.contact_editor_account).setVisibility(View.GONE);
			findViewById(R.id.merge_layout).setVisibility(View.GONE);
			findViewById(R.id.discardButton).setVisibility(View.GONE);
			findViewById(R.id.imgviewButton).setVisibility(View.VISIBLE);
			mPersonNameText = ((TextView) findViewById(R.id.contact_person_name_text));
			mPersonNameText.setVisibility(View.VISIBLE);
		}
		else {
			final AccountManager accountManager = AccountManager.get(this);
			// With a null handler, updates are delivered on the main thread; the true flag also
			// asks for a first call with the current accounts, and that call fills the account
			// chooser.
			accountManager.addOnAccountsUpdatedListener(this, null, true);

			// Add items from the engine result
			setReconizeResult((Bizcard) OcrEngineHolder.instance(OcrEngineHolder.TYPE_ENGINE_KOR).getResult());
			// Geocodes the first address of the fresh card, so the location row is filled without
			// user action.
			runFillPoiToBizcard();
		}
	}
	
	/**
	 * Reloads the groups of the chosen account each time the screen returns and flags the reload,
	 * so the earlier group choice is reapplied by name; this is skipped while no account has been
	 * chosen.
	 */
	@Override
	protected void onResume() {
		if (mSelectAccount != null) {
			groupAccountUpdated = true;
			setGroupInfo(mSelectAccount.getName());
		}
		super.onResume();
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (Activity.RESULT_OK == resultCode) {

			switch (requestCode) {
			case REQUEST_FACE_IMAGE_GALLERY:
			case REQUEST_FACE_IMAGE_CAMERA:

				// The picker and the camera both return their image as the "data" bitmap, which is
				// passed straight to the crop activity; the crop result comes back as
				// REQUEST_EDIT_FACE.
				Bitmap srcBm = (Bitmap) data.getParcelableExtra("data");
				Intent i = new Intent(getApplicationContext(), ImageCropActivity.class);
				i.putExtra("key_image", srcBm);
				i.putExtra("crop_x", CROP_SIZE.x);
				i.putExtra("crop_y", CROP_SIZE.y);
				i.putExtra("fix_ratio", true);
				startActivityForResult(i, REQUEST_EDIT_FACE);
				break;
			case REQUEST_EDIT_FACE:
				// The cropped bitmap becomes both the button image and the card's face image,
				// which saveContacts later writes as the contact photo.
				final Bitmap bm = (Bitmap) data.getParcelableExtra("CroppedImage");
				mContactImgBtn.setImageBitmap(bm);
				mBizcard.setFaceImage(bm);
				break;

			case REQUEST_LOCATION_MODIFY:
				StorablePoi poi;
				// Coordinates missing from the map result read as 0.
				double latitude = data.getDoubleExtra("_extra_latitude", 0);
				double longitude = data.getDoubleExtra("_extra_longitude", 0);

				poi = new StorablePoi(latitude, longitude);
				// Without a working field there is nothing to attach the coordinates to, so the
				// map result is dropped.
				if (mModifyBizcardField == null) {
					return;
				}

				// The original is null only when the card had no address before the map opened;
				// the new field then takes the address text from the map. An existing address
				// keeps its text, and only its coordinates change.
				if (mOrignalBizcardField == null) {
					String address = data.getStringExtra("_extra_address");
					mModifyBizcardField.setFieldText(address);
				}
				mBizcard.addField(mModifyBizcardField);
				mBizcard.setPoiForField(poi, mModifyBizcardField);
				break;
			}

			// Every handled request ends with the form rebuilt from mBizcard. Edits that touch an
			// address (section 5) get special care, because only the card's first address is
			// geocoded.
			if (requestCode == REQUEST_FIELD_INSERT || requestCode == REQUEST_FIELD_MODIFY
							|| requestCode == REQUEST_PICK_CONTACT || requestCode == REQUEST_LOCATION_MODIFY) {
				if (requestCode == REQUEST_FIELD_INSERT || requestCode == REQUEST_FIELD_MODIFY) {
					if (mOrignalBizcardField != null && 5 == mOrignalBizcardField.getFieldSection()
									|| mModifyBizcardField != null && 5 == mModifyBizcardField.getFieldSection()) {
						List<BizcardField> fields = mBizcard.getFieldsBySection(5);

						if (fields != null && fields.size() > 0) {
							BizcardField bf = fields.get(0);
							// Carries the old coordinates of an edited address over to the edited copy.
							if (mOrignalBizcardPoi != null && mOrignalBizcardField != null && 5 == mOrignalBizcardField.getFieldSection()) {
								mBizcard.setPoiForField(mOrignalBizcardPoi, mModifyBizcardField);
							}
							// When the edited field, or the one set through setSelectedField, is
							// now the first address, it is geocoded again, and the success message
							// rebuilds the form. Any other edit only rebuilds it.
							if (bf.equals(mModifyBizcardField) || mSelectedField != null && bf.equals(mSelectedField)) {
								runFillPoiToBizcard();
								mSelectedField = null;
							}
							else {
								clearContactItem();
								setReconizeResult(mBizcard);
							}
						}
						else {
							clearContactItem();
							setReconizeResult(mBizcard);
						}
					}
					else {
						clearContactItem();
						setReconizeResult(mBizcard);
					}
				}
				else {
					clearContactItem();
					setReconizeResult(mBizcard);
				}

			}
		}
		else if (Activity.RESULT_CANCELED == resultCode && (requestCode == REQUEST_FIELD_MODIFY || requestCode == REQUEST_LOCATION_MODIFY)) {
			// The field was removed from the card before its editor or the map opened. A cancel
			// there re-adds the original, and for an address also its coordinates.
			if (mOrignalBizcardField != null) {
				mBizcard.addField(mOrignalBizcardField);
				if (5 == mOrignalBizcardField.getFieldSection()) {
					if (mOrignalBizcardPoi != null) {
						mBizcard.setPoiForField(mOrignalBizcardPoi, mOrignalBizcardField);
					}
				}
			}
		}
		// Cleared on every result, including cancels, so the next tap can open an editor again.
		mIsShowingFiledEditor = false;
		// The group label is refreshed from the adapter, because a rebuild does not carry the
		// group choice over.
		if(mSelectAccount!=null) {
			displaySelectedGroupName();
		}
	}

	/**
	 * Field that other activities can mark through setSelectedField; an insert or modify result
	 * re-geocodes when this field is the first address, and the mark is cleared only in that case.
	 */
	private static BizcardField mSelectedField;

	public static void setSelectedField(BizcardField selectedField) {
		mSelectedField = selectedField;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
		case DIALOG_GROUP_SELECT:
			// The current selection is saved before the dialog opens, so cancel and the negative
			// button can put it back with replaceSelected.
			mGroupAdapter.saveSelected();
			dialog = new AlertDialog.Builder(this).setTitle(R.string.contact_item_groups).setAdapter(mGroupAdapter, null)
							.setOnCancelListener(new OnCancelListener() {
								@Override
								public void onCancel(DialogInterface dialog) {
									mGroupAdapter.replaceSelected();
									removeDialog(DIALOG_GROUP_SELECT);
								}
							}).setPositiveButton(R.string.c_bt_ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// OK keeps the new selection in selectedItems for later
									// reselection, drops the saved copy and updates the group
									// label.
									selectedItems = mGroupAdapter.getSelected();
									mGroupAdapter.clearSelected();
									displaySelectedGroupName();
									removeDialog(DIALOG_GROUP_SELECT);
								}
							}).setNegativeButton(R.string.c_bt_cancel, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									mGroupAdapter.replaceSelected();
									removeDialog(DIALOG_GROUP_SELECT);
								}
							}).create();
			break;
		case DIALOG_SELCET_ACCOUNT:
			// Builds a row with a "remember my choice" check box, shown under the account list.
			LinearLayout rememberIndicator = new LinearLayout(this);
			rememberIndicator.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

			int padding_side = (int) getResources().getDimension(R.dimen.indicator_padding_left_right);

			rememberIndicator.setPadding(padding_side, 0, padding_side, 0);

			mAccountRemeberCheckBox = new CheckBox(this);
			mAccountRemeberCheckBox.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

			TextView rememberIndicatorText = new TextView(this);
			rememberIndicatorText.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			rememberIndicatorText.setText(R.string.contact_account_remeber_choice);

			rememberIndicator.addView(mAccountRemeberCheckBox);
			rememberIndicator.addView(rememberIndicatorText);

			dialog = new AlertDialog.Builder(this).setTitle(R.string.contact_account_setting).setAdapter(mAccountAdapter,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									if (mAccountAdapter != null) {

										// The picked account becomes the save target; when
										// remember is checked, its name goes to the
										// default_account preference, which onAccountsUpdated
										// reads on the next start.
										mSelectAccount = mAccountAdapter.getItem(which);

										if (mAccountRemeberCheckBox != null && mAccountRemeberCheckBox.isChecked()) {
											SharedPreferences preferences = PreferenceManager
															.getDefaultSharedPreferences(getApplicationContext());
											preferences.edit().putString("default_account", mSelectAccount.getName()).commit();
										}

										setGroupInfo(mSelectAccount.getName());
										removeDialog(DIALOG_SELCET_ACCOUNT);

										selectedAccountLabel = mSelectAccount.getTypeLabel().toString();
										selectedAccountName = mSelectAccount.getName();
										accountIcon = mSelectAccount.getSmallIcon();

										mAccountLabel1.setText(selectedAccountLabel);
										mAccountIcon.setImageDrawable(accountIcon);

										// The phone pseudo-account shows only its type label; a
										// real account also shows its name on the second label.
										if (!selectedAccountName.equals("_phone")) {
											if (mAccountLabel2.getVisibility() == View.GONE) {
												mAccountLabel2.setVisibility(View.VISIBLE);
											}

											mAccountLabel2.setText(selectedAccountName);

										}
										else {
											mAccountLabel2.setVisibility(View.GONE);
										}
									}
								}
							}).setView(rememberIndicator).create();
			break;
		case DIALOG_FIND_LOCATION:
			String addressText;

			// The progress text shows the first address, the one being geocoded; with no address
			// no dialog is built, and null is returned.
			List<BizcardField> fields = mBizcard.getFieldsBySection(5);
			if (fields == null || fields.size() < 1) {
				dialog = null;
				break;
			}
			else {
				BizcardField bizcardField = fields.get(0);
				addressText = bizcardField.getFieldText();
			}

			String message = getString(R.string.map_searching);
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage(message + " :\n" + addressText);
			// Cancelling does not stop the geocoding thread. It only posts the success code, so
			// the form is rebuilt and the dialog dismissed at once.
			progressDialog.setOnCancelListener(new OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					mHandler.sendEmptyMessage(HANDLE_GET_LOCATION_SUCCESS);
				}
			});
			dialog = progressDialog;
			break;
		case DIALOG_CONTACT_IMAGE_MENU:
			// A face image that exists and is not recycled selects the longer "manage" list;
			// otherwise only the "add" list is offered.
			Bitmap faceImage = mBizcard.getFaceImageBitmap();
			boolean isEnable = (faceImage != null && !faceImage.isRecycled());
			int resItems = (!isEnable) ? R.array.contact_entries_list_contact_icon_add
							: R.array.contact_entries_list_contact_icon_manage;
			int dialogTitle = R.string.contact_ctx_contact_icon;
			String[] itemsFull = getResources().getStringArray(resItems);

			// Hide the take-photo item on the XT720 model.
			List<String> items = new ArrayList<String>();
			for (String item : itemsFull) {
				// An item is dropped only when it is the take-photo entry and the device model is
				// XT720.
				if (!getString(R.string.s_take_photo).equals(item) || !"XT720".equals(Build.MODEL)) {
					items.add(item);
				}
			}

			String[] arrItems = new String[items.size()];
			items.toArray(arrItems);

			DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
					// The take-photo item is hidden on XT720, so the items after it shift by one.
					int click = (which >= 1 && "XT720".equals(Build.MODEL)) ? which + 1 : which;
					// After mapping: 0 picks from the gallery, 1 takes a photo, 2 crops from the
					// card's first scanned image, 3 re-crops the current face and 4 removes it.
					// For example, a tap on row 2 of the XT720 list becomes case 3.
					switch (click) {
					case 0:
						MenuHelper.launchGalleryImagePicker(ContactEditorActivity.this, true, CROP_SIZE, REQUEST_FACE_IMAGE_GALLERY);
						break;
					case 1:
						MenuHelper.launchCamera(ContactEditorActivity.this, true, CROP_SIZE, REQUEST_FACE_IMAGE_CAMERA);
						break;
					case 2:
						Intent i = new Intent(getApplicationContext(), ImageCropActivity.class);
						i.putExtra("paths", mBizcard.getBizcardImagePath().get(0));
						i.putExtra("crop_x", CROP_SIZE.x);
						i.putExtra("crop_y", CROP_SIZE.y);
						i.putExtra("fix_ratio", true);
						startActivityForResult(i, REQUEST_EDIT_FACE);
						break;
					case 3:
						Intent j = new Intent(getApplicationContext(), ImageCropActivity.class);
						j.putExtra("key_image", mBizcard.getFaceImageBitmap());
						j.putExtra("crop_x", CROP_SIZE.x);
						j.putExtra("crop_y", CROP_SIZE.y);
						j.putExtra("fix_ratio", true);
						startActivityForResult(j, REQUEST_EDIT_FACE);
						break;
					case 4:
						resetContactImage();
						break;
					}
					removeDialog(DIALOG_CONTACT_IMAGE_MENU);
				}
			};
			dialog = StockDialogFactory.getListDialog(this, dialogTitle, arrItems, dialogClickListener);
			break;
		case DIALOG_BIZCARD_HOLDER_SAVE_CONFIRM:
		case DIALOG_SAVE_CONFIRM:
			// One listener serves both confirmation dialogs; they differ only in their message.
			dialogClickListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case DialogInterface.BUTTON_NEGATIVE:
						// "No" forgets the saved item and leaves, going to the main menu when the
						// editor came from the preview.
						mModifyItem = null;
						if (RecogAbleActivity.mOnPreview) {
							RecogAbleActivity.mOnPreview = false;
							MenuHelper.returnToMainMenu(getThisActivity());
						}
						else {
							finish();
						}
						break;

					case DialogInterface.BUTTON_POSITIVE:
						// "Yes" copies the first card image to a new auto-save file and points the
						// path list at the copy before saving the card again with a progress
						// dialog. If the copy fails, a toast is shown and the save still goes
						// ahead with the old path.
						List<String> imgPath = mBizcard.getBizcardImagePath();
						if (imgPath.size() > 0) {
							String targetPath = MobiUtil.getAutoSaveFileName(0);
							try {
								MobiUtil.copyFile(imgPath.get(0), targetPath);
								imgPath.clear();
								imgPath.add(targetPath);
							} catch (IOException e) {
								MobiUtil.simpleToast(getApplicationContext(), R.string.c_err_sdcard_io_error);
								e.printStackTrace();
							}
						}
						runBizcardHolderSavingThread(true);
						mModifyItem = mBizcard;
						break;
					}
				}
			};
			if (DIALOG_SAVE_CONFIRM == id) {
				dialog = StockDialogFactory.getYesNoDialog(this, R.string.c_err_save_success,
								R.string.contact_dlg_confirm_save_bizcard_holder_msg, R.string.c_bt_yes, R.string.c_bt_no,
								dialogClickListener);
			}
			else {
				dialog = StockDialogFactory.getYesNoDialog(this, R.string.c_err_save_success,
								R.string.contact_dlg_confirm_save_bizcard_holder_from_gallery_msg, R.string.c_bt_yes, R.string.c_bt_no,
								dialogClickListener);
			}
			break;

		case DIALOG_SAVING:
			dialog = StockDialogFactory.getSpinProgressDialog(this, R.string.c_dlg_saving_msg);
			break;
		
		case DIALOG_SAVE_MENU:
			// Item 0 saves only to the gallery; item 1 writes the phone contact first, and
			// HANDLE_SAVE_CONTACT then chains the gallery save.
			dialog = new AlertDialog.Builder(this).setTitle(R.string.migrate_dlg_s_do_you_want_to_save)
							.setItems(R.array.migrate_dialog_save, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									switch (which) {
									case 0:
										runBizcardHolderSavingThread(false);
										break;
									case 1:
										runContactSavingThread();
										break;

									default:
										break;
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

	/**
	 * Sets up the static parts of the form; the card rows are added later by setReconizeResult.
	 */
	private void layoutInitialize() {
		if (mRetry) {
			((Button) findViewById(R.id.discardButton)).setText(R.string.c_bt_cancel);
		}
		findViewById(R.id.contact_person_name).setOnClickListener(this);

		clearContactItem();

		findViewById(R.id.contact_field_location_text).setOnClickListener(this);
		findViewById(R.id.contact_field_group_text).setOnClickListener(this);
		findViewById(R.id.contact_editor_account).setOnClickListener(this);

		mAccountIcon = (ImageView) findViewById(R.id.contact_editor_account_icon);
		mAccountLabel1 = (TextView) findViewById(R.id.contact_editor_account_label1);
		mAccountLabel2 = (TextView) findViewById(R.id.contact_editor_account_label2);

	}

	/**
	 * Empties the form and rebuilds one empty section per section type. Each section is a vertical
	 * layout tagged with its type, holding an "add" row whose button carries the same tag, and a
	 * divider follows each section.
	 */
	private void clearContactItem() {
		LayoutInflater inflater = getLayoutInflater();

		LinearLayout itemListView = (LinearLayout) findViewById(R.id.contacts_list);
		itemListView.removeAllViews();
		((EditText) findViewById(R.id.contact_person_name)).setText("");

		for (int sectionIdx = 0; sectionIdx < SECTION_COUNT; sectionIdx++) {

			int sectionType = 1;

			// Sets the order of sections on screen: types 3, 2, 4, 6, 5 and 7. Type 1 has no
			// section, since names go to the separate name view.
			switch (sectionIdx) {
			case 0:
				sectionType = 3;
				break;
			case 1:
				sectionType = 2;
				break;
			case 2:
				sectionType = 4;
				break;
			case 3:
				sectionType = 6;
				break;
			case 4:
				sectionType = 5;
				break;
			case 5:
				sectionType = 7;
				break;
			default:
				break;
			}

			LinearLayout section = new LinearLayout(this);
			section.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
			section.setOrientation(LinearLayout.VERTICAL);
			section.setTag(sectionType);
			View sectionItemAdder = inflater.inflate(R.layout.contact_editor_section_adder, null);

			// Section titles come from ContactStringHolder by section type, so a new type needs an
			// entry there as well as a case here.
			String title = ContactStringHolder.getSectionString(this, sectionType);
			((TextView) sectionItemAdder.findViewById(R.id.contact_item_add_title)).setText(title);

			sectionItemAdder.findViewById(R.id.contact_item_add).setOnClickListener(this);
			sectionItemAdder.findViewById(R.id.contact_item_add).setTag(sectionType);
			section.addView(sectionItemAdder);
			itemListView.addView(section);
			itemListView.addView(getLayoutInflater().inflate(R.layout.contact_editor_divider, null));

		}

		// Group membership is only written to the phone contact, so the group row is hidden when
		// editing a gallery record.
		if (MODE_MODIFY_GALLERY == mEditMode) {
			findViewById(R.id.contact_editor_section_group).setVisibility(View.GONE);
		}

	}

	@Override
	protected void onDestroy() {
		// Unregisters the account listener added in onCreate, so no account update reaches this
		// activity after it is destroyed.
		final AccountManager accountManager = AccountManager.get(this);
		accountManager.removeOnAccountsUpdatedListener(this);
		
		if (mBizcard != null) {
			// Clears the face image from the static card, which outlives this activity.
			mBizcard.setFaceImage(null);
		}
		try {
			// getCurrentFocus returns null when no view has focus, and that exception is caught
			// below.
			getCurrentFocus().clearFocus();
		} catch (NullPointerException e) {
			//There is no focused view
		}

		super.onDestroy();
	}

	// create options menu
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.contacts_options, menu);
		// Retry would only rerun recognition, so it is hidden for a retry that is already running
		// and for gallery edits.
		if (mRetry || mEditMode == MODE_MODIFY_GALLERY) {
			menu.findItem(R.id.contacts_options_retry).setVisible(false);
		}
	
		return true;
	}
	
	// options menu events
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
		
		case R.id.contacts_options_preview:
			// Opens the first scanned image of the card; a card without images gets a toast
			// instead.
			List<String> imagePaths = mBizcard.getBizcardImagePath();
			if (imagePaths != null && imagePaths.size() > 0)
				MenuHelper.startImageViewer(this, imagePaths.get(0));
			else
				MobiUtil.simpleToast(this, "image path is null");
			break;
		
		case R.id.contacts_options_save:
			showDialog(DIALOG_SAVE_MENU);
			break;
		case R.id.contacts_options_retry:
			finish();
			return true;
		}
		return true;
	}

	// show the result came from Engine

	private void addBizcardField(BizcardField bf) {
		int sectionType = bf.getFieldSection();
		int fieldType = bf.getFieldType();

		if (sectionType != 1) {
			LinearLayout contact_editor = (LinearLayout) findViewById(R.id.contacts_list);
			LinearLayout section = null;
			int count = contact_editor.getChildCount();
			for (int i = 0; i < count; i++) {
				View child = contact_editor.getChildAt(i);

				if (child != null) {
					Object tag = child.getTag();

					// Dividers carry no tag, so only section layouts can match.
					if (!(tag instanceof Integer))
						continue;

					int type = (Integer) tag;
					if (sectionType == type) {
						section = (LinearLayout) child;
						break;
					}
				}
			}

			if (null != section) {
				View field = getLayoutInflater().inflate(R.layout.contact_editor_item, null);
				TextView label = (TextView) field.findViewById(R.id.contact_item_name);
				TextView value = (TextView) field.findViewById(R.id.contact_item_value);

				// Sections 6 and 7 show only the value, without a type label.
				if (7 == bf.getFieldSection() || 6 == bf.getFieldSection()) {
					label.setVisibility(View.GONE);
				}

				String fieldString = ContactStringHolder.getFieldString(this, fieldType);
				label.setText(fieldString);

				value.setText(bf.getFieldText());
				value.setOnClickListener(this);
				// The value view and the row are both tagged with the field, so a click or remove
				// can find the field from the view alone.
				value.setTag(bf);
				field.findViewById(R.id.contact_item_remove).setOnClickListener(this);
				field.setTag(bf);
				// Child 0 is the add row, so the scan starts at 1, and the new row goes before the
				// first row of a higher field type. For example, with rows of types 8 and 12 at
				// children 1 and 2, a type 10 field goes in at index 2, between them; equal types
				// go after the rows already there.
				int index = section.getChildCount();

				// keep the fields of a section ordered by field type
				for (int j = 1; j < section.getChildCount(); j++) {
					int currFieldType = ((BizcardField) section.getChildAt(j).getTag()).getFieldType();
					if (currFieldType > fieldType) {
						index = j;
						break;
					}
				}
				section.addView(field, index);
			}
		} else {
			String compositeName = mBizcard.getCompositeName();
			((TextView) findViewById(R.id.contact_person_name)).setText(compositeName);

			((TextView) findViewById(R.id.contact_person_name)).setTag(bf);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.contact_editor_account:
			showDialog(DIALOG_SELCET_ACCOUNT);
			break;

		case R.id.saveButton:
			showDialog(DIALOG_SAVE_MENU);
			break;

		case R.id.discardButton:
			finish();
			break;

		case R.id.imgviewButton:
			List<String> imagePaths = mBizcard.getBizcardImagePath();
			if (imagePaths != null && imagePaths.size() > 0)
				MenuHelper.startImageViewer(this, imagePaths.get(0));
			else
				MobiUtil.simpleToast(this, "image path is null");
			break;

		case R.id.contact_field_group_text:
			showDialog(DIALOG_GROUP_SELECT);
			break;

		case R.id.contact_item_value:
			// Editing an existing field: the field is taken out of the card, and its clone goes to
			// the editor through getModifyField. For an address, its coordinates are kept first,
			// so that a cancel can restore both.
			mModifyFieldView = (View) v.getParent();
			EditText fieldValue = (EditText) mModifyFieldView.findViewById(R.id.contact_item_value);
			Object tagObject = fieldValue.getTag();
			if (tagObject instanceof BizcardField) {

				mOrignalBizcardField = (BizcardField) fieldValue.getTag();
				if (mOrignalBizcardField.getFieldSection() == 5) {
					mOrignalBizcardPoi = mBizcard.getPoiByField(mOrignalBizcardField);
				}
				mBizcard.delField(mOrignalBizcardField);
				try {
					mModifyBizcardField = (BizcardField) mOrignalBizcardField.clone();
				} catch (CloneNotSupportedException e) {
					e.printStackTrace();
				}

				// Blocks a second editor launch from repeated taps until onActivityResult clears
				// the flag.
				if (!mIsShowingFiledEditor) {
					mIsShowingFiledEditor = true;
					Intent modifyIntent = new Intent();
					modifyIntent.setClassName(getPackageName(), ContactFieldEditor.class.getName());
					startActivityForResult(modifyIntent, REQUEST_FIELD_MODIFY);
				}
			}
			break;

		case R.id.contact_item_remove:
			LinearLayout field = (LinearLayout) v.getParent();
			LinearLayout section = (LinearLayout) field.getParent();
			EditText value = (EditText) field.findViewById(R.id.contact_item_value);
			// The remove button's row holds the value view, whose tag is the field to drop.
			BizcardField selectedField = (BizcardField) value.getTag();
			int orignalFieldSection = selectedField.getFieldSection();

			mBizcard.delField(selectedField);

			// recognized fields stay in the card with the unknown type
			if (null != selectedField.getFieldRect()) {
				selectedField.setFieldType(40);
				mBizcard.addField(selectedField);
			}
			section.removeView(field);
			// Removing an address can change which address is first, so geocoding runs again.
			if (5 == orignalFieldSection) {
				runFillPoiToBizcard();
			}

			break;

		case R.id.contact_field_location_text:
			// The location row's tag is a Poi only when setLocationSection found valid
			// coordinates.
			Object locationTagObject = ((EditText) findViewById(R.id.contact_field_location_text)).getTag();
			Intent mapIntent = new Intent();
			try {
				// If the map activity class cannot be loaded, the user gets a toast and no map
				// opens.
				mapIntent.setClassName(getPackageName(), SearchableMapActivity.class.getName());
			} catch (NoClassDefFoundError e) {
				MobiUtil.simpleToast(this, R.string.c_err_need_google_api);
				return;
			}

			// With coordinates, the address field that owns them is taken out of the card and
			// cloned as in a field edit. The map opens on those coordinates, titled with the first
			// type-3 field's text, or with the card's composite name when there is none.
			if (locationTagObject != null && locationTagObject instanceof Poi) {
				Poi poi = (StorablePoi) locationTagObject;
				mOrignalBizcardField = mBizcard.getAddressFromPoi(poi);
				mOrignalBizcardPoi = poi;
				mBizcard.delField(mOrignalBizcardField);

				try {
					mModifyBizcardField = (BizcardField) mOrignalBizcardField.clone();
				} catch (CloneNotSupportedException e) {
					e.printStackTrace();
				}
				String title;
				try {
					title = mBizcard.getFieldsByType(3).get(0).getFieldText();
				} catch (IndexOutOfBoundsException e) {
					title = mBizcard.getCompositeName(1);
				}
				mapIntent.putExtra("_extra_location_title", title);
				mapIntent.putExtra("_extra_latitude", poi.getLatitude());
				mapIntent.putExtra("_extra_longitude", poi.getLongitude());
			}
			else {
				// Without coordinates, the first address serves as both original and working copy,
				// so a cancel re-adds it. With no address at all, a new empty type-18 field is
				// used, and the map starts at the device's current location.
				mOrignalBizcardField = null;
				mOrignalBizcardPoi = null;
				try {
					mModifyBizcardField = mBizcard.getFieldsBySection(5).get(0);
					mOrignalBizcardField = mModifyBizcardField;
					mBizcard.delField(mOrignalBizcardField);
				} catch (IndexOutOfBoundsException e) {
					mModifyBizcardField = new BizcardField(18, "", null);
				}
				mapIntent.putExtra("extra_curr_loc", true);
			}
			startActivityForResult(mapIntent, REQUEST_LOCATION_MODIFY);

			break;

		case R.id.contact_person_face:
			showDialog(DIALOG_CONTACT_IMAGE_MENU);
			break;

		case R.id.contact_person_name:
			mModifyFieldView = (View) v.getParent();
			EditText nameField = (EditText) mModifyFieldView.findViewById(R.id.contact_person_name);

			mOrignalBizcardField = null;
			// A name edit has no original to restore on cancel; the name view's tag is the field
			// itself, or a new first name when the card has no name yet.
			mModifyBizcardField = nameField.getTag() != null ? (BizcardField) nameField.getTag() : new BizcardField(1, "", null);


			if (!mIsShowingFiledEditor) {
				mIsShowingFiledEditor = true;
				Intent personalIntent = new Intent();
				personalIntent.setClassName(getPackageName(), ContactFieldEditor.class.getName());
				startActivityForResult(personalIntent, REQUEST_FIELD_MODIFY);
			}
			break;
		case R.id.contact_item_add:
			// The add button's tag is its section type, and ContactKeyHolder picks the field type
			// a new field in that section starts with.
			int sectionType = (Integer) v.getTag();
			int insertFieldType = ContactKeyHolder.getDefaultTypeBySection(sectionType);

			mOrignalBizcardField = null;
			mModifyBizcardField = new BizcardField(insertFieldType, "", null);

			if (!mIsShowingFiledEditor) {
				mIsShowingFiledEditor = true;
				Intent insertIntent = new Intent();
				insertIntent.setClassName(getPackageName(), ContactFieldEditor.class.getName());
				startActivityForResult(insertIntent, REQUEST_FIELD_INSERT);
			}

			break;

		}
	}

	/**
	 * The bitmap is detached from the button before it is recycled, so the button never draws a
	 * recycled bitmap; this assumes the button currently holds a BitmapDrawable.
	 */
	private void resetContactImage() {
		Bitmap oldBitmap = ((BitmapDrawable) mContactImgBtn.getDrawable()).getBitmap();
		mContactImgBtn.setImageBitmap(null);
		if (null != oldBitmap && !oldBitmap.isRecycled()) {
			oldBitmap.recycle();
		}
		mBizcard.setFaceImage(null);
	}

	/**
	 * Set while a field editor is open, so repeated taps start only one.
	 */
	private boolean mIsShowingFiledEditor = false;
	/**
	 * Row of the field last tapped for editing.
	 */
	private View mModifyFieldView;
	/**
	 * Coordinates of the address taken out for editing, put back on its clone after an edit or on
	 * the original after a cancel.
	 */
	private static Poi mOrignalBizcardPoi;

	/**
	 * Other activities read the field to edit or fill from here while this activity waits for
	 * their result.
	 */
	public static BizcardField getModifyField() {
		return mModifyBizcardField;
	}

	public static Bizcard getBizcard() {
		return mBizcard;
	}

	/**
	 * Stores the card in the gallery database on a worker thread and reports through
	 * HANDLE_SAVE_BIZCARD_HOLDER. The dialog flag is false when a saving dialog is already up, as
	 * after a contact save.
	 */
	public void runBizcardHolderSavingThread(boolean showDialog) {
		if (showDialog) {
			showDialog(DIALOG_SAVING);
		}
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				boolean saveResult = true;

				// save image to mass storage
				if (MODE_MODIFY_GALLERY != mEditMode) {
					saveResult = saveImageToMassStorage();
				}

				if (saveResult) {
					GalleryDataHandler handler = new GalleryDataHandler(getApplicationContext());
					handler.open();
					GalleryDataOperation bizOp = handler.getDataOperator(0);
					// A new engine result is inserted as a record, while a gallery edit updates
					// its existing record.
					if (MODE_MODIFY_GALLERY != mEditMode) {
						bizOp.insertData(mBizcard);
					}
					else {
						bizOp.modifyData(mBizcard);
					}
					handler.close();
					// Recorded so getModifyItem returns the card that was just saved.
					mModifyItem = mBizcard;
					setResult(Activity.RESULT_OK);
				}

				Message msg = new Message();
				msg.what = HANDLE_SAVE_BIZCARD_HOLDER;
				msg.arg1 = (saveResult) ? SAVE_RESULT_SUCCESS : SAVE_RESULT_FAIL;
				mHandler.sendMessage(msg);
			}

			// Copies each image to a new numbered jpg and replaces its path in the card's list, so
			// the record stores the new paths. The first failure stops the loop, so earlier paths
			// may already be replaced while later ones are not.
			boolean saveImageToMassStorage() {
				String targetPath;
				boolean retValue = true;
				List<String> imgPaths = mBizcard.getBizcardImagePath();

				for (int i = 0; i < imgPaths.size(); i++) {
					String imgPath = imgPaths.get(i);
					targetPath = MobiUtil.getNumbericFilePath(0, "jpg");
					if (imgPath != null) {
						retValue = MobiUtil.saveImageToMassStorage(ContactEditorActivity.this, imgPath, targetPath);

						if (!retValue) {
							return retValue;
						}
						imgPaths.set(i, targetPath);
					}
				}
				return retValue;
			}
		});
		thread.start();
	}

	/**
	 * The contact write goes through the contacts provider, so it runs off the main thread behind
	 * the saving dialog.
	 */
	private void runContactSavingThread() {
		showDialog(DIALOG_SAVING);
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				saveContacts();
			}
		});
		thread.start();
	}

	/**
	 * Builds one batch for the contacts provider. Operation 0 inserts the raw contact, and every
	 * later insert refers back to index 0 for its raw contact id, so the raw contact must stay
	 * first in the list.
	 */
	private void saveContacts() {
		ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();
		ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(RawContacts.CONTENT_URI);
		// The phone pseudo-account has the contacts authority as its type, and it gets a contact
		// with no account; with no account chosen, no account values are set.
		if (mSelectAccount != null && mSelectAccount.getType().equals("com.android.contacts")) {
			builder.withValues(sEmptyContentValues);
		}
		else if (mSelectAccount != null) {
			builder.withValue(RawContacts.ACCOUNT_NAME, mSelectAccount.getName());
			builder.withValue(RawContacts.ACCOUNT_TYPE, mSelectAccount.getType());
		}

		// Aggregation is disabled, so the new contact is never merged with an existing one.
		builder.withValue(ContactsContract.RawContacts.AGGREGATION_MODE, ContactsContract.RawContacts.AGGREGATION_MODE_DISABLED);
		operationList.add(builder.build());

		// insert group membership
		List<GroupData> selectedGroup = mGroupAdapter.getSelected();
		for (GroupData groupData : selectedGroup) {
			String groupName = groupData.getName();
			String groupID = groupData.getGroupId();
			// Skips groups with no name or id and the placeholder entry shown when no group
			// exists.
			if (null != groupName && groupName.length() > 0 && groupID != null
							&& !groupName.equals(getString(R.string.contact_item_group_no_exist))) {
				builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
				builder.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0);
				builder.withValue(ContactsContract.Data.MIMETYPE, GroupMembership.CONTENT_ITEM_TYPE);
				builder.withValue(GroupMembership.GROUP_ROW_ID, groupID);
				operationList.add(builder.build());
			}
		}

		Bitmap contactImage = mBizcard.getFaceImageBitmap();
		if (contactImage != null && !contactImage.isRecycled()) {
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			// The face image is stored as PNG, and for PNG the quality value of 100 has no effect.
			contactImage.compress(CompressFormat.PNG, 100, stream);
			byte[] buf = stream.toByteArray();

			ContentProviderOperation operation = ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Photo.RAW_CONTACT_ID, 0)
							.withValue(Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE).withValue(Photo.PHOTO, buf).build();
			operationList.add(operation);
		}

		List<BizcardField> fields = mBizcard.getAllFields();
		// Company (type 3) and job title (type 5) fields are taken out of the general list and
		// written afterwards, so that a job title can share a row with a company. Department (type
		// 4) fields stay in the general list as well.
		List<BizcardField> companyFields = mBizcard.getFieldsByType(3);
		List<BizcardField> jobtitleFields = mBizcard.getFieldsByType(5);
		List<BizcardField> departmentFields = mBizcard.getFieldsByType(4);
		for (BizcardField removeField : companyFields) {
			fields.remove(removeField);
		}
		for (BizcardField removeField : jobtitleFields) {
			fields.remove(removeField);
		}

		for (BizcardField field : fields) {
			int fieldType = field.getFieldType();
			String keyMimeype = ContactKeyHolder.getKeyOfMimetype(fieldType);
			String keyType = ContactKeyHolder.getKeyOfType(fieldType);
			int valueType = ContactKeyHolder.getValueOfType(fieldType);
			String keyData = ContactKeyHolder.getKeyOfData(fieldType);

			// Type 40 produces no data row; it is the type given to recognized fields the user
			// removed. Type 2 has a row of its own only when there is no first name to carry it.
			if ((fieldType != 2 || mBizcard.getName(1) == null) && fieldType != 40) {
				builder = ContentProviderOperation.newInsert(Data.CONTENT_URI);
				builder.withValueBackReference(Data.RAW_CONTACT_ID, 0);

				if (null != keyMimeype) {
					builder.withValue(ContactsContract.Data.MIMETYPE, keyMimeype);
				}

				// A negative value type means the field has no type column.
				if (null != keyType && 0 <= valueType) {
					builder.withValue(keyType, valueType);
				}

				if (null != keyData) {
					String fieldText;
					// A first-name field (type 1) also carries the family name, so the name ends
					// up as one structured-name row.
					if (1 == fieldType) {
						fieldText = mBizcard.getName(2);
						builder.withValue(StructuredName.FAMILY_NAME, fieldText);

					}
					fieldText = field.getFieldText();
					builder.withValue(keyData, fieldText);
				}
				operationList.add(builder.build());
			}
		}

		for (BizcardField field : companyFields) {
			int fieldType = field.getFieldType();
			String keyMimeype = ContactKeyHolder.getKeyOfMimetype(fieldType);
			String keyType = ContactKeyHolder.getKeyOfType(fieldType);
			int valueType = ContactKeyHolder.getValueOfType(fieldType);
			String keyData = ContactKeyHolder.getKeyOfData(fieldType);

			builder = ContentProviderOperation.newInsert(Data.CONTENT_URI);
			builder.withValueBackReference(Data.RAW_CONTACT_ID, 0);

			if (null != keyMimeype) {
				builder.withValue(ContactsContract.Data.MIMETYPE, keyMimeype);
			}

			if (null != keyType && 0 <= valueType) {
				builder.withValue(keyType, valueType);
			}

			if (null != keyData) {
				String fieldText = field.getFieldText();
				builder.withValue(keyData, fieldText);

				// Each company row also takes the next remaining job title, prefixed by the first
				// department when one exists, for example "Sales, Manager". That job title is then
				// removed from the list, so it is not written again.
				if (jobtitleFields != null && jobtitleFields.size() > 0) {
					BizcardField jobtitle = jobtitleFields.get(0);

					String jobtitleKeyData = ContactKeyHolder.getKeyOfData(jobtitle.getFieldType());

					if (departmentFields.size() > 0) {
						BizcardField department = departmentFields.get(0);
						builder.withValue(jobtitleKeyData, department.getFieldText() + ", " + jobtitle.getFieldText());
					}
					else {
						builder.withValue(jobtitleKeyData, jobtitle.getFieldText());
					}

					jobtitleFields.remove(jobtitle); // remove JOB field which was attached with text of company.
				}
			}
			operationList.add(builder.build());

		}

		// Job titles left over after every company has taken one get rows of their own.
		for (BizcardField field : jobtitleFields) {
			int fieldType = field.getFieldType();
			String keyMimeype = ContactKeyHolder.getKeyOfMimetype(fieldType);
			String keyType = ContactKeyHolder.getKeyOfType(fieldType);
			int valueType = ContactKeyHolder.getValueOfType(fieldType);
			String keyData = ContactKeyHolder.getKeyOfData(fieldType);

			builder = ContentProviderOperation.newInsert(Data.CONTENT_URI);
			builder.withValueBackReference(Data.RAW_CONTACT_ID, 0);

			if (null != keyMimeype) {
				builder.withValue(ContactsContract.Data.MIMETYPE, keyMimeype);
			}

			if (null != keyType && 0 <= valueType) {
				builder.withValue(keyType, valueType);
			}

			if (null != keyData) {

				String fieldText = field.getFieldText();
				builder.withValue(keyData, fieldText);
			}
			operationList.add(builder.build());

		}

		Message msg = new Message();
		msg.what = HANDLE_SAVE_CONTACT;
		// The result stays at fail unless applyBatch returns normally.
		msg.arg1 = SAVE_RESULT_FAIL;
		try {
			ContentResolver cr = getContentResolver();
			cr.applyBatch(ContactsContract.AUTHORITY, operationList);
			msg.arg1 = SAVE_RESULT_SUCCESS;
		} catch (RemoteException e) {
			Log.e("MobiReader", String.format("%s: %s", e.toString(), e.getMessage()));
		} catch (OperationApplicationException e) {
			Log.e("MobiReader", String.format("%s: %s", e.toString(), e.getMessage()));
		}
		setResult(Activity.RESULT_OK);
		mHandler.sendMessage(msg);
	}

	private void buttonInitialize() {
		findViewById(R.id.saveButton).setOnClickListener(this);
		findViewById(R.id.discardButton).setOnClickListener(this);
		findViewById(R.id.imgviewButton).setOnClickListener(this);
		mContactImgBtn = (ImageButton) findViewById(R.id.contact_person_face);
		mContactImgBtn.setOnClickListener(this);
	}

	/**
	 * Adopts the given card as the shared card and adds a view for each of its fields. Callers
	 * clear the form first with clearContactItem, since rows are only added here. A null card is
	 * logged and the previous card is kept.
	 */
	private void setReconizeResult(Bizcard bizcard) {
		if (null != bizcard) {
			mBizcard = bizcard;
			List<BizcardField> fields = mBizcard.getAllFields();

			for (BizcardField bf : fields) {
				addBizcardField(bf);
			}
			// The location row shows the card's default coordinates, or "not found" when it has
			// none.
			setLocationSection(mBizcard.getDefaultPoi());
		}
		else {
			Log.e("MobiReader", "setReconizeResult(Bizcard) >>> Bizcard is null");
		}
	}

	/**
	 * Geocodes the address text and gives the field the first match's coordinates. With no match
	 * the card is left unchanged and no exception is thrown, so the caller counts it as a success.
	 */
	private void fillPoiFromBizcardField(Bizcard bizcard, BizcardField addressField) throws IllegalArgumentException, IOException {
		if (5 != addressField.getFieldSection()) {
			throw new IllegalArgumentException("not Address field");
		}
		String addressText = addressField.getFieldText();
		List<Address> addresses = LocationHelper.getLocationByString(this, addressText);

		if (null != addresses && addresses.size() > 0) {
			Address address = addresses.get(0);

			StorablePoi poi = new StorablePoi(address.getLatitude(), address.getLongitude());
			bizcard.setPoiForField(poi, addressField);
		}
	}

	/**
	 * Number of geocoding attempts before the location is reported as not found.
	 */
	private static final int MAX_RETRY = 2;

	/**
	 * Geocodes the card's first address on a worker thread. Two failed attempts post the fail
	 * code, and any other outcome posts the success code; both make the handler rebuild the form
	 * and dismiss the progress dialog.
	 */
	private Runnable mGetPoiFromBizcardThread = new Runnable() {
		@Override
		public void run() {
			if (null != mBizcard) {

				List<BizcardField> fields = mBizcard.getFieldsBySection(5);
				if (null != fields && fields.size() > 0) {

					int retry = 0;
					while (retry < MAX_RETRY) {
						BizcardField addressField = fields.get(0);

						try {
							fillPoiFromBizcardField(mBizcard, addressField);
						} catch (IllegalArgumentException e) {
							retry++;
							continue;
						} catch (IOException e) {
							retry++;
							continue;
						}
						break;
					}
					if (retry >= MAX_RETRY) {
						mHandler.sendEmptyMessage(HANDLE_GET_LOCATION_FAIL);
						return;
					}
				}
				mHandler.sendEmptyMessage(HANDLE_GET_LOCATION_SUCCESS);
			}
		}
	};

	/**
	 * The progress dialog is shown before the thread starts, because the thread's result message
	 * is what dismisses it. With no address, the location row is simply set to "not found".
	 */
	private void runFillPoiToBizcard() {

		if (null != mBizcard) {
			List<BizcardField> fields = mBizcard.getFieldsBySection(5);
			if (null != fields && fields.size() > 0) {
				showDialog(DIALOG_FIND_LOCATION);

				Thread getPoiThread = new Thread(mGetPoiFromBizcardThread);
				getPoiThread.start();
			} else {
				setLocationSection(null);
			}
		}
	}

	/**
	 * Double.MAX_VALUE in either coordinate marks a location that was not found. Only a valid
	 * location is stored in the row's tag, and the location click handler reads that tag to choose
	 * between editing a point and picking a new one.
	 */
	private void setLocationSection(Poi poi) {
		TextView poiContents = (TextView) findViewById(R.id.contact_field_location_text);

		if (null != poi) {
			if (poi.getLatitude() == Double.MAX_VALUE || poi.getLongitude() == Double.MAX_VALUE) {
				poiContents.setText(R.string.loc_not_found_location);
				poiContents.setTag(null);
				poiContents.setSelected(false);
			} else {
				poiContents.setText(poi.getLatitude() + "/" + poi.getLongitude());
				poiContents.setTag(poi);
				poiContents.setSelected(true);
			}
		} else {
			poiContents.setText(R.string.loc_not_found_location);
			poiContents.setTag(null);
			poiContents.setSelected(false);
		}
	}

	@Override
	public void onAccountsUpdated(Account[] accounts) {
		// Rebuilds the account list with the phone pseudo-account first; its name "_phone" and its
		// contacts-authority type are what the rest of the class checks for.
		mAccountAdapter.clear();

		AuthenticatorDescription phoneAd = new AuthenticatorDescription(ContactsContract.AUTHORITY, getPackageName(),
						R.string.contact_account_phone_label, 0, 0, 0);

		mAccountAdapter.add(new AccountData(this, "_phone", phoneAd));
		mAccountAdapter.addAccounts(accounts);
		mAccountAdapter.notifyDataSetChanged();

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// Without a saved choice the default "_ask" is used, which is meant to match no account,
		// so the chooser is shown.
		String prefAccountName = preferences.getString("default_account", "_ask");

		for (AccountData accountData : mAccountDatas) {
			if (accountData.getName().equals(prefAccountName)) {
				mSelectAccount = accountData;
				break;
			}
		}

		if (mSelectAccount == null) {
			// showDialog returns before the user picks, so mSelectAccount is still null here. The
			// phone entry at index 0 is used meanwhile, and the chooser's click replaces it.
			showDialog(DIALOG_SELCET_ACCOUNT);
			if (mSelectAccount == null) {
				// fall back to the first account until the user picks one
				mSelectAccount = mAccountDatas.get(0);

				selectedAccountLabel = mSelectAccount.getTypeLabel().toString();
				selectedAccountName = mSelectAccount.getName();
				accountIcon = mSelectAccount.getSmallIcon();

				mAccountLabel1.setText(selectedAccountLabel);
				mAccountIcon.setImageDrawable(accountIcon);

				if (!selectedAccountName.equals("_phone")) {
					if (mAccountLabel2.getVisibility() == View.GONE) {
						mAccountLabel2.setVisibility(View.VISIBLE);
					}

					mAccountLabel2.setText(selectedAccountName);

				}
				else {
					mAccountLabel2.setVisibility(View.GONE);
				}

				setGroupInfo(mSelectAccount.getName());
			}
		}
		else {
			selectedAccountLabel = mSelectAccount.getTypeLabel().toString();
			selectedAccountName = mSelectAccount.getName();
			accountIcon = mSelectAccount.getSmallIcon();

			mAccountLabel1.setText(selectedAccountLabel);
			mAccountIcon.setImageDrawable(accountIcon);

			if (!selectedAccountName.equals("_phone")) {
				if (mAccountLabel2.getVisibility() == View.GONE) {
					mAccountLabel2.setVisibility(View.VISIBLE);
				}

				mAccountLabel2.setText(selectedAccountName);

			}
			else {
				mAccountLabel2.setVisibility(View.GONE);
			}

			setGroupInfo(mSelectAccount.getName());
		}
	}

	/**
	 * Reloads the group list for an account: groups not deleted, limited to that account's name
	 * unless the phone pseudo-account is given. Every group is added unselected, and the group
	 * label is refreshed afterwards.
	 */
	private void setGroupInfo(String account) {
		ContentResolver resolver = getContentResolver();
		mGroupAdapter.clear();

		if (account != null) {
			String accountName = account;
			String where = Groups.DELETED + " = '0'";
			String[] whereArgs = null;
			if (accountName.compareTo("_phone") != 0) {
				where += " AND " + Groups.ACCOUNT_NAME + " = ?";
				whereArgs = new String[] { accountName };
			}

			// Columns are read by position below, in the order of GroupQuery.COLUMNS.
			Cursor groupCursor = resolver.query(Groups.CONTENT_URI, GroupQuery.COLUMNS, where, whereArgs, null);

			try {
				if (groupCursor.moveToFirst()) {
					int rowCount = groupCursor.getCount();
					groupCursor.moveToFirst();
					for (int row = 0; row < rowCount; row++) {
						String groupId = groupCursor.getString(0);
						String title = groupCursor.getString(1);
						String grpAccount = groupCursor.getString(2);

						if (grpAccount != null) {
							// For the phone pseudo-account, groups owned by any real account in
							// the list are skipped, starting at index 1 past the phone entry. A
							// real account with a null name makes every group skipped.
							if (accountName.compareTo("_phone") == 0) {
								boolean skipThis = false;
								for (int cnt = 1; cnt < mAccountDatas.size(); cnt++) {
									if (mAccountDatas.get(cnt).getName() == null) {
										skipThis = true;
										break;
									}

									if (mAccountDatas.get(cnt).getName().compareTo(grpAccount) == 0) {
										skipThis = true;
										break;
									}
								}

								if (skipThis) {
									groupCursor.moveToNext();
									continue;
								}
							}

							// Groups with no account or no title are never listed; the cursor
							// still advances for them.
							if (title != null) {
								mGroupAdapter.add(new GroupData(title, groupId, false));
							}

							groupCursor.moveToNext();
						}
						else {
							groupCursor.moveToNext();
						}
					}
				}
			} finally {
				if (groupCursor != null) {
					groupCursor.close();
				}
			}
		}

		displaySelectedGroupName();
	}

	/**
	 * Writes the chosen groups to the group label as a comma-separated list, for example "Work,
	 * Family". After a reload it first reselects the remembered groups by name in the new list.
	 * With no remembered groups it returns and leaves the flag set and the label as it is.
	 */
	private void displaySelectedGroupName() {
		if (mGroupAdapter != null && mGroupAdapter.getCount() > 0) {
			String groupsText = "";

			if (groupAccountUpdated) {
				if (!(selectedItems==null||selectedItems.isEmpty())) {
					List<GroupData> items = mGroupAdapter.getAllGroupItem();

					int i = 0;
					for (GroupData item : selectedItems) {
						i = 0;
						for (GroupData item2 : items) {
							if (i == 0) {
								mGroupAdapter.setSelect(0, false);
							}

							if (item.getName().equals(item2.getName())) {
								mGroupAdapter.setSelect(i, true);
								if (groupsText.length() > 0) {
									groupsText = groupsText + ", ";
								}
								groupsText = groupsText + item.getName();
								i = 0;
								break;
							}
							i++;
						}
					}
				} else {
					return;
				}

				groupAccountUpdated = false;
			}
			else {
				// Without a reload, the label is built from the adapter's current selection.
				List<GroupData> selectedGroup = mGroupAdapter.getSelected();
				for (GroupData selectedItem : selectedGroup) {
					if (groupsText.length() > 0) {
						groupsText = groupsText + ", ";
					}
					groupsText = groupsText + selectedItem.getName();
				}
			}

			((TextView) findViewById(R.id.contact_field_group_text)).setText(groupsText);
		}
	}

	/**
	 * Columns of the group query; setGroupInfo reads id, title and account name by position 0 to
	 * 2.
	 */
	private interface GroupQuery {
		public static final String[] COLUMNS = new String[] { Groups._ID, Groups.TITLE, Groups.ACCOUNT_NAME, Groups.GROUP_VISIBLE,
						Groups.DIRTY, };
	}

}
