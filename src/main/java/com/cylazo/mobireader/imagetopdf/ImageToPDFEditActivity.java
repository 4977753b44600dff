/*
 * Collects up to 24 images into a reorderable grid and builds a PDF from them on a background
 * thread. Images from the gallery, the camera or GalleryListActivity arrive in onActivityResult
 * and pass through addPDFPage, which writes a scaled JPEG temp copy and tags its grid cell with
 * that copy's path. makePDF starts a worker that feeds each tagged image to PDFMaker through
 * memory-mapped buffers and reports completion through mHandler, which then opens the post-action
 * list (view, mail, upload, save to document folder). uiState switches the toolbars between
 * display, delete and PDF-making modes, and onPause cancels and joins any running build.
 */
package com.cylazo.mobireader.imagetopdf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cylazo.gdocs.util.GDocsDefaultUploadObserver;
import com.cylazo.gdocs.util.GDocsUtils;
import com.cylazo.imageviewer.ImageLoader;
import com.cylazo.imageviewer.ImageLoaderFactory;
import com.cylazo.imageviewer.ImageScalerFactory;
import com.cylazo.mobireader.BuildInfo;
import com.cylazo.mobireader.CameraPreview;
import com.cylazo.mobireader.GDocsActivity;
import com.cylazo.mobireader.GalleryListActivity;
import com.cylazo.mobireader.Interfaces;
import com.cylazo.mobireader.MenuHelper;
import com.cylazo.mobireader.RecogAbleActivity;
import com.cylazo.mobireader.StockDialogFactory;
import com.cylazo.mobireader.engine.recogdata.Document;
import com.cylazo.mobireader.gallerydatahandler.GalleryDataHandler;
import com.cylazo.mobireader.gallerydatahandler.GalleryDataOperation;
import com.cylazo.mobireader.pro.R;
import com.cylazo.mobireader.util.MobiUtil;
import com.cylazo.mobireader.widget.ArrangeableGridView;
import com.cylazo.util.Logger;
import com.cylazo.util.MMFManager;
import com.cylazo.util.MiscUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * Observes grid cell checks and clicks, and handles clicks on the add, make-PDF and delete-mode
 * buttons.
 */
public class ImageToPDFEditActivity extends RecogAbleActivity implements ArrangeableGridView.CellActionObserver,
		View.OnClickListener {

	/**
	 * EArrangeState has no case in setUIState, so entering it only changes the field.
	 */
	enum UIState {
		EDisplayState, EDeleteState, EArrangeState, EPDFMakingState 
	};

	/**
	 * addPDFPage refuses a new page at this count, and the add button and AddImage menu item are
	 * disabled or removed once it is reached.
	 */
	public static final int MAX_PAGES = 24;

	/**
	 * Changed only through setUIState, which compares the old value with the requested one before
	 * storing it.
	 */
	private UIState uiState = UIState.EDisplayState;
	/**
	 * Produces thumbnails sized to a grid cell.
	 */
	private ImageLoader mThumbnailLoader;
	/**
	 * Capped at 1600x1200 in onCreate; used both to make the scaled temp copies and to reload them
	 * during the PDF build.
	 */
	private ImageLoader mFullImageLoader;
	/**
	 * Assigned when DLG_PROGRESS is created, so it stays null until the first build shows that
	 * dialog.
	 */
	private ProgressDialog mProgressDlg;
	/**
	 * Written on the PDF worker thread and read later by the post-action choices and by the
	 * document-folder save.
	 */
	private String mPDFFilePath;

	/**
	 * onCreateDialog reads this array resource each time the post-action dialog is built; the
	 * without-docfolder variant has no fourth entry, so after one folder save that choice
	 * disappears until pages are added or deleted.
	 */
	private int mPostActionList = R.array.imgetopdf_entries_list_pdf_post_action;

	/**
	 * Set before leaving for the viewer, mail or upload, so that onResume reopens the post-action
	 * list when the user returns.
	 */
	private boolean showPAListOnResume = false;

	/**
	 * Carried in msg.arg1 of the completion message sent by the PDF worker.
	 */
	private static final int PDF_RESULT_SUCCEEDED = 0;
	private static final int PDF_RESULT_FAILED = 1;

	// dialog identifiers
	private static final int DLG_PROGRESS = 0;
	private static final int DLG_SAVING = 1;
	private static final int DLG_POST_ACTION_LIST = 2;
	private static final int DLG_ASK_BRANCH = 3;
	private static final int DLG_DELETE = 4;
	private static final int DLG_PICK_IMAGE = 5;

	// request ids for sub activities
	private static final int REQUEST_GALLERY_IMAGE = 10;
	private static final int REQUEST_CAMERA = 11;
	private static final int REQUEST_BIZCARD_HOLDER = 12;
	private static final int REQUEST_DOCUMENT_FOLDER = 13;
	private static final int REQUEST_DETAILED_VIEW = 14;

	/**
	 * Values of msg.what; background work posts them so dialog changes run on the main thread.
	 * mHandler is also passed to PDFMaker.initPDF, and progress messages carry the new value in
	 * arg1.
	 */
	private static final int HANDLE_COMPLETION_OF_PDF_CREATION = 0;
	private static final int HANDLE_PDF_CREATION_PROGRESS = 1;
	private static final int HANDLE_COMPLETION_OF_DOCFOLDER_SAVING = 2;

	/**
	 * Created during field initialisation on the main thread, so handleMessage runs there.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case HANDLE_COMPLETION_OF_PDF_CREATION:
				setUIState(UIState.EDisplayState);
				// If the progress dialog was never created, the completion only resets the UI
				// state and no post-action list appears.
				if (mProgressDlg != null) {
					removeMessages(HANDLE_PDF_CREATION_PROGRESS); // prevent late
																	// update of
																	// progress
																	// bar
					if (msg.arg1 == PDF_RESULT_SUCCEEDED) {
						mProgressDlg
								.setProgress(mProgressDlg.getMax());
						// removeDialog rather than dismiss, so the next makePDF builds a fresh
						// dialog and reassigns mProgressDlg.
						removeDialog(DLG_PROGRESS);
						showDialog(DLG_POST_ACTION_LIST);
					} else if (msg.arg1 == PDF_RESULT_FAILED) {						
						removeDialog(DLG_PROGRESS);
					}
				}
				break;

			case HANDLE_PDF_CREATION_PROGRESS:
				if (mProgressDlg != null) {
					mProgressDlg.setProgress(msg.arg1);
				}
				break;
			// Sent by startDocFolderSavingThread after the insert; replaces the spinner with the
			// question whether to return to the action list or finish.
			case HANDLE_COMPLETION_OF_DOCFOLDER_SAVING:
				removeDialog(DLG_SAVING);
				showDialog(DLG_ASK_BRANCH);
				break;
			}
		}
	};

	private ArrangeableGridView gridView;
	private CheckBox wholeSelectionChkBox;
	private LinearLayout noticeLayout;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.imagetopdfeditview);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.custom_title);
		((TextView) findViewById(R.id.custom_title))
				.setText(R.string.imgtopdf_activity_title);

		// preparing objects
		wholeSelectionChkBox = (CheckBox) findViewById(R.id.ImagetoPDF_EditView_ChkSelectAll);
		// Select-all enables delete-done exactly when it is checked and checks or clears every
		// cell to match.
		wholeSelectionChkBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				findViewById(R.id.imgtopdf_btn_delete_done).setEnabled(wholeSelectionChkBox.isChecked());
				gridView.setCheckAllOrNone(wholeSelectionChkBox.isChecked());
			}
		});

		noticeLayout = (LinearLayout) findViewById(R.id.ImagetoPDF_NoticeLayout);

		// image gridview
		gridView = (ArrangeableGridView) findViewById(R.id.ImagetoPDF_EditView_GridView);
		gridView.setCellActionObserver(this);
		// The right edge passed works out to getScrollX(): right minus (right minus scrollX); with
		// right 480 and scrollX 0 it is 0.
		gridView.layout(gridView.getLeft(), gridView.getTop(), gridView
				.getRight()
				- (gridView.getRight() - gridView.getScrollX()), gridView.getBottom());

		// image loader
		mThumbnailLoader = ImageLoaderFactory.getImageLoadMethod(
				ImageLoaderFactory.MethodType.LOCAL_THUMBNAIL, this);
		mFullImageLoader = ImageLoaderFactory.getImageLoadMethod(
				ImageLoaderFactory.MethodType.LOCAL_FULLIMAGE, this);
		// Bounds the bitmaps this loader returns, which also bounds the buffer sizes computed per
		// page in makePDF.
		mFullImageLoader.imageSizeLimit().setMaximumLimit(new Point(1600, 1200));

		// button click handlers
		findViewById(R.id.imgtopdf_btn_add).setOnClickListener(this);
		findViewById(R.id.imgtopdf_btn_make_pdf).setOnClickListener(this);
		findViewById(R.id.imgtopdf_btn_delete_done).setOnClickListener(this);
		findViewById(R.id.imgtopdf_btn_delete_cancel).setOnClickListener(this);
	}

	/**
	 * Rebuilt each time the menu opens. Delete mode returns false so no menu appears; display mode
	 * drops delete and make on an empty grid and drops add on a full grid.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean isSuccess = true;

		MenuInflater inflater = getMenuInflater();
		menu.clear(); // remove all items in it

		switch (uiState) {
		case EDeleteState:
			isSuccess = false;
			break;

		case EDisplayState:
		default:
			int menuId;
			// Non-PRO builds use the biz menu resource.
			if (BuildInfo.isVersion(BuildInfo.PRO)) {
				menuId = R.menu.imagetopdfeditviewmenu;
			} else {
				menuId = R.menu.imagetopdfeditviewmenu_biz;
			}
			inflater.inflate(menuId,
					menu);
			if (isUIState(UIState.EDisplayState)) {
				if (gridView.isEmpty()) {
					menu.removeItem(R.id.DelImage);
					menu.removeItem(R.id.MakePDF);
				} else if (gridView.getCellCount() == MAX_PAGES) {
					menu.removeItem(R.id.AddImage);
				} 
			}
			break;
		}
		return isSuccess;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {	
		switch (item.getItemId()) {
		case R.id.AddFromGalleryImage:
			launchGalleryImagePicker();
			break;

		case R.id.AddFromTakingPhoto:
			launchCamera();
			break;

		case R.id.AddFromBizcardHolder:
			if(MobiUtil.checkSDCardAttached())
				launchBizcardHolderForSelection();
			else
				MobiUtil.simpleToast(this, R.string.c_err_sdcard_not_mount);
			break;
		case R.id.AddFromDocumentFolder:
			if(MobiUtil.checkSDCardAttached())
				launchDocumentFolderForSelection();
			else
				MobiUtil.simpleToast(this, R.string.c_err_sdcard_not_mount);
			break;
		// If the build is neither PRO nor BIZ, mPostActionList keeps whatever value it already
		// had.
		case R.id.MakePDF:
			if (BuildInfo.isVersion(BuildInfo.PRO)) {
				mPostActionList = R.array.imgetopdf_entries_list_pdf_post_action;
			} else if (BuildInfo.isVersion(BuildInfo.BIZ)) {
				mPostActionList = R.array.imgetopdf_entries_list_pdf_post_action_without_docfolder;
			}
			makePDF();
			break;

		case R.id.DelImage:
			setUIState(UIState.EDeleteState);
			break;
		}
		return true;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imgtopdf_btn_add:
			showDialog(DLG_PICK_IMAGE);
			break;

		case R.id.imgtopdf_btn_make_pdf:
			if (BuildInfo.isVersion(BuildInfo.PRO)) {
				mPostActionList = R.array.imgetopdf_entries_list_pdf_post_action;
			} else if (BuildInfo.isVersion(BuildInfo.BIZ)) {
				mPostActionList = R.array.imgetopdf_entries_list_pdf_post_action_without_docfolder;
			}
			makePDF();
			break;

		// Only asks for confirmation; the deletion itself happens in the DLG_DELETE listener.
		case R.id.imgtopdf_btn_delete_done:
			showDialog(DLG_DELETE);
			break;

		case R.id.imgtopdf_btn_delete_cancel:
			if (!isUIState(UIState.EDisplayState)) {
				setUIState(UIState.EDisplayState);
			}
			break;
		}
	}

	/**
	 * Each branch adds pages and relays out the grid; updateNoticeLayout runs for every result so
	 * the notice and make button track the cell count.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (REQUEST_GALLERY_IMAGE == requestCode) {
			if (resultCode == Activity.RESULT_OK) {
				// A null Uri from the picker reaches addPDFPage, which shows a load-failure toast.
				addPDFPage(data.getData());
				gridView.relayout();
			}
		} else if (REQUEST_CAMERA == requestCode) {
			if (CameraPreview.RES_ACQUIRE_SUCCESSFUL == resultCode && data != null) {
				String path = data
						.getStringExtra("acquired_image_path");
				Uri acqPath = Uri.parse(path);
				// addPDFPage writes its own scaled copy, so the captured file can be deleted right
				// after.
				addPDFPage(acqPath);
				File file = new File(path);
				file.delete();
				gridView.relayout();
			}
		} else if (REQUEST_BIZCARD_HOLDER == requestCode || REQUEST_DOCUMENT_FOLDER == requestCode) {
			// GalleryListActivity results are read only when the code is RESULT_CANCELED and data
			// is present; any path beyond MAX_PAGES gets its own limit toast from addPDFPage.
			if (resultCode == Activity.RESULT_CANCELED && data != null) {
				String[] paths = data
						.getStringArrayExtra("items_path");
				if (paths != null) {
					for (int i = 0; i < paths.length; i++) {
						addPDFPage(MiscUtil.uriFromLocalPath(paths[i]));
					}
				}
				gridView.relayout();
			}
		} else if (REQUEST_DETAILED_VIEW == requestCode
				&& ImgToPDFDetailedViewActicity.RESULT_PAGES_MODIFIED == resultCode) {
			// pages on edit are modified
			String[] pathsModified = data
					.getStringArrayExtra("pathsModified");
			// The detail view returns one path per cell in the same order. Walking from the last
			// index down keeps indexes not yet visited valid: with cells 0 to 3 and files 1 and 3
			// missing, deleting 3 first leaves 1 still at index 1.
			List<Object> originalPaths = gridView.getAllTags();
			for (int i = originalPaths.size() - 1; i >= 0; i--) {
				Uri originalPath = Uri.parse((String) originalPaths.get(i));
				Uri modifiedPath = Uri.parse(pathsModified[i]);
				// A missing file means the page was removed in the detail view.
				if (!MiscUtil.fileExists(modifiedPath)) {
					gridView.deleteCell(i);
				} else {
					// A different path means the page was edited: the thumbnail is reloaded, a
					// modified badge is overlaid, and the tag is replaced so the build uses the
					// new file.
					if (originalPath.compareTo(modifiedPath) != 0) {
						// modified, update corresponding grid item
						Bitmap bm = mThumbnailLoader.loadImage(modifiedPath,
								ImageScalerFactory.getScaler(0),
								gridView.getCellSize());
						gridView.modifyCell(i, bm, modifiedPath.toString());
						gridView.modifyCellSubImage(i, getResources()
								.getDrawable(R.drawable.ic_pdf_modified));
					}
					gridView.relayout();
				}
			}
		}
		updateNoticeLayout();
	}

	protected boolean isUIState(UIState state) {
		return (state == uiState);
	}

	/**
	 * The checks read the old uiState, so the field is updated only at the end. Leaving delete
	 * mode scrolls to the top, check mode is switched off only when coming from another mode, and
	 * the make button is enabled only when cells exist.
	 */
	protected void setUIState(UIState newState) {
		switch (newState) {
		case EDisplayState:
			wholeSelectionChkBox.setChecked(false);
			if (UIState.EDeleteState == uiState) {
				gridView.scrollTo(0, 0);
			}
			if (UIState.EDisplayState != uiState)
				gridView.setCheckMode(false);
			findViewById(R.id.ImagetoPDF_EditView_SelectLayout).setVisibility(
					View.GONE);
			findViewById(R.id.imgtopdf_toolbar_delete).setVisibility(View.GONE);
			findViewById(R.id.imgtopdf_toolbar_default).setVisibility(
					View.VISIBLE);

			findViewById(R.id.imgtopdf_btn_make_pdf).setEnabled(
					gridView.getCellCount() != 0);
			break;

		case EDeleteState:
			gridView.setCheckMode(true);
			findViewById(R.id.ImagetoPDF_EditView_SelectLayout).setVisibility(
					View.VISIBLE);
			findViewById(R.id.imgtopdf_toolbar_delete).setVisibility(
					View.VISIBLE);
			findViewById(R.id.imgtopdf_toolbar_default)
					.setVisibility(View.GONE);
			// Stays disabled until cellCheckChanged or the select-all box reports at least one
			// checked cell.
			findViewById(R.id.imgtopdf_btn_delete_done).setEnabled(false);
			
			break;

		case EPDFMakingState:
			findViewById(R.id.imgtopdf_btn_make_pdf).setEnabled(false);
			break;
		}
		uiState = newState;
	}

	/**
	 * Android keeps a created dialog for its id until removeDialog, so the code removes dialogs
	 * whose content depends on fields such as mPostActionList and mProgressDlg.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dlg;

		if (id == DLG_PROGRESS) { // Horizontal progress bar shown during PDF
									// building
			DialogInterface.OnCancelListener pdfCancelListener = new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// The worker sees PDFMaker's cancel state and posts PDF_RESULT_FAILED after
					// deleting the partial files.
					cancelPDFMaking();
					removeDialog(DLG_PROGRESS);
				}
			};

			// Progress runs on a 0 to 100 scale.
			mProgressDlg = (ProgressDialog) StockDialogFactory
					.getHorizontalProgressDialog(this,
							R.string.c_dlg_converting_msg, 100,
							R.string.c_bt_cancel, pdfCancelListener);
			dlg = mProgressDlg;
		} else if (DLG_SAVING == id) {
			dlg = StockDialogFactory.getSpinProgressDialog(this,
					R.string.c_dlg_saving_msg);
		} else if (DLG_POST_ACTION_LIST == id) {
			DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					removeDialog(DLG_POST_ACTION_LIST);
					// The positions must match the array resources: view, mail, Google Docs
					// upload, then document folder, which only the full list contains.
					switch (which) {
					case 0: // view pdf
						showPAListOnResume = true;
						MenuHelper.startPDFViewer(
								ImageToPDFEditActivity.this,
								Uri.parse(mPDFFilePath));
						break;
					case 1: // send by mail
						showPAListOnResume = true;
						MenuHelper.sendEmail(
								ImageToPDFEditActivity.this,
								mPDFFilePath, "MobiReader_Image to PDF", null);
						break;
					case 2: // send to Google Docs
						showPAListOnResume = true;
						// Reopens the action list once the upload finishes, after the default
						// observer's handling.
						class PDFGDocsUploadObserver extends GDocsDefaultUploadObserver {
							public PDFGDocsUploadObserver(Context context) {
								super(context);
							}
							@Override
							public void onFinishUpdate(int errCode) {
								super.onFinishUpdate(errCode);
								ImageToPDFEditActivity.this.showDialog(DLG_POST_ACTION_LIST);
							}
						}
						PDFGDocsUploadObserver obs = new PDFGDocsUploadObserver(getApplicationContext());
						GDocsUtils.upLoadonDocs(ImageToPDFEditActivity.this, obs, mPDFFilePath, GDocsActivity.ISPDF, true);
						break;
					case 3:
						startDocFolderSavingThread();
						// The list switches to the variant without the folder entry so the same
						// PDF is not saved there twice.
						mPostActionList = R.array.imgetopdf_entries_list_pdf_post_action_without_docfolder;
						break;
					}
				}
			};
			dlg = StockDialogFactory.getListDialog(this,
					R.string.imgtopdf_select_action, mPostActionList,
					onClickListener);
			// Removing on cancel makes the next showing rebuild with the current mPostActionList.
			dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					removeDialog(DLG_POST_ACTION_LIST);
				};
			});
		} else if (DLG_ASK_BRANCH == id) {
			DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The positive button returns to the action list; the other button finishes
					// the activity.
					if (which == DialogInterface.BUTTON_POSITIVE) {
						showDialog(DLG_POST_ACTION_LIST);
					} else {
						finish();
					}
				}
			};
			dlg = StockDialogFactory.getYesNoDialog(this,
					StockDialogFactory.INVALID_STR_ID,
					R.string.imgtopdf_operation_completed,
					R.string.imgtopdf_back, R.string.imgtopdf_main,
					onClickListener);
		} else if (DLG_DELETE == id) {
			DialogInterface.OnClickListener deleteListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					if (DialogInterface.BUTTON_POSITIVE == whichButton) {
						// delete the selected items and return to preview
						// state.
						mPostActionList = R.array.imgetopdf_entries_list_pdf_post_action;
						gridView.deleteSelectedCells();
						updateNoticeLayout();
						setUIState(UIState.EDisplayState);
						// Deleting may take the count below the limit, so add becomes available
						// again.
						if (gridView.getCellCount() < MAX_PAGES) {
							findViewById(R.id.imgtopdf_btn_add).setEnabled(true);
						}
					}
				}
			};
			dlg = StockDialogFactory.getYesNoDialog(this,
					R.string.imgtopdf_dlg_delete,
					R.string.imgtopdf_dlg_delete_message, R.string.c_bt_ok,
					R.string.c_bt_cancel, deleteListener);
		} else if (DLG_PICK_IMAGE == id) {
			String[] listString;
			// Positions 0 to 3 map to the same launchers as the options menu.
			if (BuildInfo.isVersion(BuildInfo.PRO)) {
				listString = getResources().getStringArray(
						R.array.imgetopdf_entries_pick_image);
			} else {
				listString = getResources().getStringArray(
						R.array.imgetopdf_entries_pick_image_biz);
			}
			ArrayAdapter<String> listAdapter = new ArrayAdapter<String>(this,
					android.R.layout.select_dialog_item, listString);
			dlg = new AlertDialog.Builder(this)
					.setTitle(R.string.imgtopdf_add_image)
					.setAdapter(listAdapter,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									switch (which) {
									case 0:
										launchGalleryImagePicker();
										break;
									case 1:
										launchCamera();
										break;
									case 2:
										if(MobiUtil.checkSDCardAttached())
											launchBizcardHolderForSelection();
										else
											MobiUtil.simpleToast(getApplicationContext(), R.string.c_err_sdcard_not_mount);
										break;

									case 3:
										if(MobiUtil.checkSDCardAttached())
											launchDocumentFolderForSelection();
										else
											MobiUtil.simpleToast(getApplicationContext(), R.string.c_err_sdcard_not_mount);
										break;
									}
								}
							}).create();
		} else {
			dlg = super.onCreateDialog(id);
		}

		return dlg;
	}

	/**
	 * Shows the spinner, then on a background thread inserts a Document whose image path is the
	 * PDF through data operator 1, closes the handler and posts completion to mHandler.
	 */
	private void startDocFolderSavingThread() {
		showDialog(DLG_SAVING);
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				GalleryDataHandler handler = new GalleryDataHandler(getApplicationContext());
				handler.open();
				GalleryDataOperation op = handler
						.getDataOperator(1);
				Document dummyDoc = new Document();
				dummyDoc.setText("This is a PDF file.");
				dummyDoc.setDocumentImagePath(mPDFFilePath);
				op.insertData(dummyDoc);
				handler.close();

				mHandler.sendEmptyMessage(HANDLE_COMPLETION_OF_DOCFOLDER_SAVING);
			}
		});
		thread.start();
	}

	/**
	 * Sent to GalleryListActivity as "selected numbers".
	 */
	public int getAddedItemNum() {
		return gridView.getCellCount();
	}

	/**
	 * Checks the page limit first, then the Uri. It loads a cell-sized thumbnail and a full image
	 * scaled to PDFMaker page size 3, writes the latter as a quality-100 JPEG into the temp
	 * folder, and adds a cell tagged with that file's Uri string.
	 */
	protected void addPDFPage(Uri imageUri) {
		if (gridView.getCellCount() == MAX_PAGES) {
			// prevent adding more than MAX_PAGES
			Toast.makeText(this, getText(R.string.imgtopdf_limit_error),
					Toast.LENGTH_LONG).show();
		} else if (imageUri == null) {
			MobiUtil.simpleToast(this, R.string.c_err_image_load_fail);
		} else {
			Bitmap thumbnailBmp = mThumbnailLoader.loadImage(imageUri,
					ImageScalerFactory.getScaler(0),
					gridView.getCellSize());
			Bitmap scaledBmp = mFullImageLoader.loadImage(imageUri,
					ImageScalerFactory.getScaler(1),
					PDFMaker.instance().getPageSize(3));
			if (thumbnailBmp != null && scaledBmp != null) {
				mPostActionList = R.array.imgetopdf_entries_list_pdf_post_action;

				// The temp folder must exist before the FileOutputStream opens.
				MobiUtil.checkTmpDirectory();
				// save the scaled-down image to a temp file
				Uri scaledImgUri = Uri
						.parse(Interfaces.mobiTmpFolder.getAbsolutePath()
								+ "/"
								+ MiscUtil.getTempFileName(
										"pdf", "jpg"));
				boolean saved = false;
				try {
					File tmpImgFile = new File(scaledImgUri.getPath());
					// Also deleted in onDestroy; deleteOnExit covers a process that ends without
					// it.
					tmpImgFile.deleteOnExit();
					FileOutputStream out = new FileOutputStream(tmpImgFile);
					scaledBmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
					out.close();
					saved = true;
					scaledBmp.recycle();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (SecurityException e) {
					e.printStackTrace();
				}
				// On a failed write no cell is added.
				if (!saved) {
					MobiUtil.simpleToast(this, R.string.c_err_image_load_fail);
					return;
				}
				gridView.addCell(thumbnailBmp, scaledImgUri.toString());

				// At two cells reordering first becomes possible, so the drag hint appears then.
				if (gridView.getCellCount() == 2) {
					Toast.makeText(this, R.string.imgtopdf_drag_notice,
							Toast.LENGTH_LONG).show();
				}
				if (gridView.getCellCount() >= MAX_PAGES) {
					findViewById(R.id.imgtopdf_btn_add).setEnabled(false);
				}
			} else {
				MobiUtil.simpleToast(this, R.string.c_err_image_load_fail);
			}
		}
	}

	/**
	 * One build at a time: makePDF joins any earlier worker, and onPause cancels and joins it.
	 */
	Thread mPdfMakingThread = null;

	/**
	 * Precondition: at least one cell, since the worker reads the first tag; the make button and
	 * MakePDF item are disabled or removed on an empty grid.
	 */
	protected void makePDF() {
		showDialog(DLG_PROGRESS);
		if (mProgressDlg != null) {
			mProgressDlg.setProgress(0);
		}
		setUIState(UIState.EPDFMakingState);

		// join runs on the UI thread and blocks it until the earlier build ends.
		if (mPdfMakingThread != null && mPdfMakingThread.isAlive()) {
			try {
				mPdfMakingThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		mPdfMakingThread = new Thread(new Runnable() {
			@Override
			public void run() {
				PDFMaker pdfMaker = PDFMaker.instance();
				mPDFFilePath = MobiUtil.getNumbericFilePath(Interfaces.mobiImagesFolder
						.getAbsolutePath(), "P",
						"pdf");

				pdfMaker.initPDF(mPDFFilePath, mHandler,
						1);
				List<Object> originalPaths = gridView.getAllTags();
				// save the thumbnail image for preview from the 1st original
				// image.
				String thumbPath = mPDFFilePath.substring(0, mPDFFilePath.length() - 3) + "jpg";
				try {
					MobiUtil.copyFile((String) originalPaths.get(0),
							thumbPath);
				} catch (IOException e) {
					e.printStackTrace();
				}
				// Per page: reload the scaled copy, copy its raw pixels into one mapped buffer,
				// convert them into a 3-bytes-per-pixel buffer and add that to the PDF.
				for (int i = 0; i < originalPaths.size(); ++i) {
					Bitmap bm = mFullImageLoader.loadImage(Uri
							.parse((String) originalPaths.get(i)));

					// For 1600x1200, 1,920,000 pixels times 3 plus 12 gives 5,760,012, and the
					// next line makes it 5,760,013 bytes.
					int allocSize = bm.getWidth() * bm.getHeight()
							* 3 + 12;
					allocSize = allocSize*1 + 1;
					
					// Bytes per pixel from the row stride, for example 6400 row bytes at width
					// 1600 give 4 for ARGB_8888.
					int bpp = bm.getRowBytes() / bm.getWidth();

					// Sized rowBytes times height to hold exactly what copyPixelsToBuffer writes.
					ByteBuffer buf = MMFManager.instance()
							.getMMFBuffer(Interfaces.mobiTmpFolder.getAbsolutePath(), bm.getRowBytes() * bm.getHeight())
							.getBuffer();
					ByteBuffer buf888 = MMFManager.instance()
							.getMMFBuffer(Interfaces.mobiTmpFolder.getAbsolutePath(), allocSize)
							.getBuffer();
					bm.copyPixelsToBuffer(buf);
					bm.recycle();
					pdfMaker.mobiRGBtoRGB888MMF(buf, buf.capacity(), buf888, bpp);
							
					// Cancellation is checked once per page, after conversion, and break ends the
					// loop.
					if (!pdfMaker.isCanceled()) {
						pdfMaker.addImage(buf888, bm.getWidth(), bm
								.getHeight(),
								3);
					} else {
						if (!bm.isRecycled()) {
							bm.recycle();
						}
						break;
					}
				}

				// Three outcomes: success posts SUCCEEDED; a cancel during writeAndDeInit deletes
				// both files and posts FAILED; a cancel during the page loop calls deInitPDF,
				// deletes both files and posts FAILED.
				Message msg = new Message();
				if (!pdfMaker.isCanceled()) {
					pdfMaker.writeAndDeInit();
					if (!pdfMaker.isCanceled()) {
						// not canceled, done with pdf creation
						msg.arg1 = PDF_RESULT_SUCCEEDED;
						mHandler.sendMessage(msg);
					} else {
						// job canceled during writeAndDeInit();
						MiscUtil.deleteFile(Uri
								.parse(mPDFFilePath));
						MiscUtil.deleteFile(Uri
								.parse(thumbPath));
						msg.arg1 = PDF_RESULT_FAILED;
						mHandler.sendMessage(msg);
					}
				} else {
					pdfMaker.deInitPDF();
					MiscUtil.deleteFile(Uri
							.parse(thumbPath));
					MiscUtil.deleteFile(Uri
							.parse(mPDFFilePath));
					// normally canceled during pdfMaker.addImage();
					msg.arg1 = PDF_RESULT_FAILED;
					mHandler.sendMessage(msg);
				}
				// Mapped buffers are released after every run, whatever the outcome.
				MMFManager.instance().deleteAll();
			}
		});
		mPdfMakingThread.start();
	}

	/**
	 * Only sets PDFMaker's cancel state and does not wait; callers join the worker when they need
	 * it finished.
	 */
	private void cancelPDFMaking() {
		Logger.d("Canceling PDF making.");
		PDFMaker.instance().cancelWrite();
	}

	private void launchGalleryImagePicker() {
		Intent intent = new Intent(Intent.ACTION_PICK,
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		startActivityForResult(intent, REQUEST_GALLERY_IMAGE);
	}

	/**
	 * Stores a fixed recognize_mode preference, then starts CameraPreview in acquire mode; the
	 * image path returns in the acquired_image_path extra.
	 */
	private void launchCamera() {
		SharedPreferences mPreferences = PreferenceManager
				.getDefaultSharedPreferences(this);
		mPreferences.edit().putInt("recognize_mode", 50397187).commit();
        
		Intent intent = new Intent();
		intent.setClassName(getPackageName(), CameraPreview.class.getName());
		intent.putExtra("capture_mode",
				CameraPreview.MODE_CAPTURE_ACQUIRE);
		startActivityForResult(intent, REQUEST_CAMERA);
	}

	/**
	 * Passes the current count and marks this activity as caller; the chosen paths return in
	 * items_path.
	 */
	private void launchBizcardHolderForSelection() {
		Intent bizIntent = new Intent();
		bizIntent.setClassName(getPackageName(), GalleryListActivity.class
				.getName());
		bizIntent.putExtra("selected numbers",
				getAddedItemNum());
		bizIntent.putExtra("mode",
				GalleryListActivity.MODE_BIZCARD_SELECT);
		bizIntent.putExtra(
				"caller class",
				GalleryListActivity.CALLER_IMAGETOPDF);
		startActivityForResult(bizIntent, REQUEST_BIZCARD_HOLDER);
	}

	private void launchDocumentFolderForSelection() {
		Intent docIntent = new Intent();
		docIntent.setClassName(getPackageName(), GalleryListActivity.class
				.getName());
		docIntent.putExtra("selected numbers",
				getAddedItemNum());
		docIntent.putExtra("mode",
				GalleryListActivity.MODE_DOCUMENT_SELECT);
		docIntent.putExtra(
				"caller class",
				GalleryListActivity.CALLER_IMAGETOPDF);
		startActivityForResult(docIntent, REQUEST_DOCUMENT_FOLDER);
	}

	/**
	 * Select-all is checked only when every cell is checked; delete-done is enabled while any cell
	 * is.
	 */
	@Override
	public void cellCheckChanged(int index, boolean newCheckState) {
		if (gridView.getCellCount() == gridView.getCheckedCellCount()) {
			wholeSelectionChkBox.setChecked(true);
		} else {
			wholeSelectionChkBox.setChecked(false);
		}
		findViewById(R.id.imgtopdf_btn_delete_done).setEnabled(gridView.getCheckedCellCount() > 0);
	}

	/**
	 * Sends all tags and the clicked index; the REQUEST_DETAILED_VIEW branch relies on the
	 * returned paths keeping this order and length.
	 */
	@Override
	public void cellClicked(int index, Object tag) {
		List<Object> uris = gridView.getAllTags();
		String[] uriStrings = new String[uris.size()];
		System.arraycopy(uris.toArray(), 0, uriStrings, 0, uris.size());
		Intent intent = new Intent(this, ImgToPDFDetailedViewActicity.class);
		intent.putExtra("paths",
				uriStrings);
		intent.putExtra("position",
				index);
		startActivityForResult(intent, REQUEST_DETAILED_VIEW);
	}

	private void updateNoticeLayout() {
		// The notice shows only on an empty grid, and the make button is enabled only when it is
		// not empty.
		noticeLayout.setVisibility(gridView.isEmpty() ? View.VISIBLE : View.INVISIBLE);
		findViewById(R.id.imgtopdf_btn_make_pdf).setEnabled(!gridView.isEmpty());
	}

	@Override
	public void onBackPressed() {
		// In delete mode Back leaves that mode instead of the activity.
		if (isUIState(UIState.EDeleteState))
			setUIState(UIState.EDisplayState);
		else
			super.onBackPressed();
	}

	@Override
	protected void onPause() {
		removeStorageReceiver();
		gridView.relayout(); // position all cells.
		// The build is cancelled and joined so it does not continue in the background; the join
		// blocks until the worker posts its result.
		if (mPdfMakingThread != null && mPdfMakingThread.isAlive()) {
			cancelPDFMaking();
			try {
				mPdfMakingThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		installStorageReceiver();
		// Re-enables add whenever the count is below the limit, since a pick may have been
		// cancelled after the button was disabled.
		if (gridView.getCellCount() < MAX_PAGES) {
			findViewById(R.id.imgtopdf_btn_add).setEnabled(true);
		}
		if (showPAListOnResume) {
			showPAListOnResume = false;
			showDialog(DLG_POST_ACTION_LIST);
		}
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// remove all the temp image file
		List<Object> originalPaths = gridView.getAllTags();
		// Tags are paths of temp copies made by addPDFPage or edited files from the detail view,
		// and each is deleted here.
		for (String s : (Iterable<String>) (Iterable<?>) originalPaths) {
			File file = new File(s);
			file.delete();
		}
		gridView.deleteAllCell();
		super.onDestroy();
	}

	/**
	 * Recognition callbacks are left empty.
	 */
	@Override
	protected void mobiRecognizeFinish(){
	}
	
	@Override
	protected void mobiRecogPreprocessing(){
	}

	@Override
	protected void mobiRecognizeFail() {
	}

	@Override
	protected void mobiWordRecogFinish() {
	}

	@Override
	protected void mobiTextRecogFinish() {
	}
	
	/**
	 * When storage is neither enabled nor being checked, any build is cancelled and the activity
	 * closes.
	 */
	@Override
	protected void mobiSDcardStatusChange() {
		int storageStat = MobiUtil.checkStorage();
		if (STORAGE_ENABLE!=storageStat &&
			STORAGE_CHECKING!=storageStat) {
			cancelPDFMaking();
			MobiUtil.simpleToast(getApplicationContext(), R.string.c_err_sdcard_not_mount);
			finish();
		}
	}
}
