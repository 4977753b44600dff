/*
 * Lists the stored business cards or documents, lets the user open, sort, delete or share them,
 * and in the two select modes returns the chosen image paths to the caller. onResume starts
 * databaseLoad on a worker thread, which builds the adapter and posts HANDLE_DB_LOAD_FINISH to
 * mMainHandler; that handler attaches the adapter and starts drawTumbnail. The thumbnail worker
 * and the UI handler mThnmbnailIsReady pass one bitmap at a time through mThumbnailCache, guarded
 * by the mDrawThumbnailWait flag. Scrolling interrupts the worker and restarts it after a 300 ms
 * pause, and deleting reruns the load or finishes when nothing is left.
 */
package com.cylazo.mobireader;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cylazo.gdocs.util.GDocsDefaultUploadObserver;
import com.cylazo.gdocs.util.GDocsUtils;
import com.cylazo.imageviewer.ImageLoader;
import com.cylazo.imageviewer.ImageLoaderFactory;
import com.cylazo.imageviewer.ImageScalerFactory;
import com.cylazo.mobireader.engine.recogdata.Bizcard;
import com.cylazo.mobireader.engine.recogdata.Document;
import com.cylazo.mobireader.engine.recogdata.OcrResult;
import com.cylazo.mobireader.engine.recogdata.OcrResultContainer;
import com.cylazo.mobireader.gallerydatahandler.GalleryDataDocumentOperation;
import com.cylazo.mobireader.gallerydatahandler.GalleryDataHandler;
import com.cylazo.mobireader.gallerydatahandler.GalleryDataOperation;
import com.cylazo.mobireader.pro.R;
import com.cylazo.mobireader.util.MobiUtil;

import java.util.Iterator;
import java.util.List;

/**
 * In landscape, outside the image-to-PDF caller, the screen is handed to GalleryCoverFlowActivity,
 * so this list mostly runs in portrait.
 */
public class GalleryListActivity extends RecogAbleActivity implements
		View.OnClickListener, AbsListView.OnScrollListener, Interfaces {

	/**
	 * The four modes share one layout; the SELECT variants show the add toolbar and return paths
	 * instead of opening items.
	 */
	public static final int MODE_BIZCARD = 0;
	public static final int MODE_DOCUMENT = 1;
	public static final int MODE_BIZCARD_SELECT = 2;
	public static final int MODE_DOCUMENT_SELECT = 3;
	public static final int REQUEST_CODE_SELECT_ITEM = 0;
	public static final String EXTRA_MODE = "mode";
	public static final String EXTRA_CALLER = "caller class";
	public static final String EXTRA_SELECT_ITEMS_PATH = "items_path";
	public static final String EXTRA_SELECTED_NUM = "selected numbers";
	public static final int DEFAULT_SELECTED_NUM = 0;
	public static final int RESULT_CODE_SELECT_ITEM = 0;
	public static final int CALLER_IMAGETOPDF = 0;
	public static final int CALLER_GALLERY = 1;
	private static final String KEY_BIZ_ORDER_CRITERIA = "bizcard_order_criteria";
	private static final String KEY_DOC_ORDER_CRITERIA = "document_order_criteria";

	private static final int DIALOG_LOADING = 1;
	private static final int DIALOG_DELETE_ITEMS = 2;
	private static final int DIALOG_SORT = 3;

	private static final int HANDLE_DB_LOAD_FINISH = 1;
	private static final int HANDLE_SCROLL_FINISH = 2;
	private static final int HANDLE_NO_DATA = 3;

	private GalleryListAdapter mAdapter;
	private ListView mListView;
	private Gallery mGalleryView;
	private int mMode;
	private int mCaller = -1;
	/**
	 * Static so that other screens can read the tapped or long-pressed item through
	 * getSelectedItem() after this one starts them.
	 */
	private static OcrResult mSelectedItem;

	/**
	 * Number used by the call and message buttons in onClick.
	 */
	String mPhone;

	private SharedPreferences mPreferences;
	/**
	 * One bitmap handed from the thumbnail worker to the UI handler; it is valid only while
	 * mDrawThumbnailWait is true.
	 */
	private Bitmap mThumbnailCache;
	private boolean mSelectAble = false;
	private static boolean USING_COVERFLOW = true;
	/**
	 * True from a debounced restart until the worker exits; while it is set, onScroll does not
	 * record the new visible range.
	 */
	private boolean mDrawThreadRun = false;
	private int mCurrentOrientation;
	/**
	 * First visible row and row count; together they set the range drawTumbnail walks, e.g. 5 and
	 * 7 give rows 5 to 11.
	 */
	private int mFirstVisibleItem = -1;
	private int mVisibleItemCount;
	private Thread mThumbnailDrawThread = null;
	private boolean mIsDeletable = false;

	/**
	 * Runs on the UI thread and receives the results of the load, delete and scroll-debounce work
	 * done elsewhere.
	 */
	private Handler mMainHandler = new Handler() {

		public void handleMessage(Message msg) {

			switch (msg.what) {
			// Sent by databaseLoad once mAdapter has been built and ordered.
			case HANDLE_DB_LOAD_FINISH:

				if (mListView != null) {
					mListView.setAdapter(mAdapter);
					mListView.invalidate();
				} else if (mGalleryView != null) {
					mGalleryView.setAdapter(mAdapter);
					mGalleryView.invalidate();
				}

				// Select modes start with check boxes shown; browse modes make sure the delete
				// toolbar is hidden after a reload.
				if (mMode == MODE_BIZCARD_SELECT
						|| mMode == MODE_DOCUMENT_SELECT) {
					setSelectAble(true);
				} else {
					setDeleteAble(false);
				}

				startDrawThread();
				dismissDialog(DIALOG_LOADING);

				// Cleared last so the next onResume does not reload unless a child activity or a
				// delete sets it again.
				mDbChanged = false;

				break;
			case HANDLE_SCROLL_FINISH:
				// A previous worker still holds the reference until it exits, so the check repeats
				// every 300 ms until it is gone.
				if (mThumbnailDrawThread != null) {
					sendEmptyMessageDelayed(HANDLE_SCROLL_FINISH, 300);
				} else {
					if (mAdapter != null) {
						mDrawThreadRun = true;
						startDrawThread();
					}
				}
				break;
			// Sent by deleteItem when the last record has been removed.
			case HANDLE_NO_DATA:
				showDataEmptyAlert();
				break;
			}
		}
	};

	/**
	 * Walks the visible rows, skips those the adapter already caches, and decodes one thumbnail
	 * per row.
	 */
	private Runnable drawTumbnail = new Runnable() {
		public void run() {
			try {
				for (int i = mFirstVisibleItem; i < mFirstVisibleItem
						+ mVisibleItemCount; i++) {
					// Waits until the UI handler has taken the previous bitmap out of
					// mThumbnailCache, since the field holds only one.
					while (mDrawThumbnailWait) {
						Thread.sleep(100);
					}

					if (mAdapter.isCached(i)) {
						continue;
					}

					Object obj = mAdapter.getItem(i);
					String path = null;
					try {
						// A card uses its first image; a document with no image list gives a null
						// path and the row is skipped.
						if (mMode == MODE_BIZCARD || mMode == MODE_BIZCARD_SELECT) {
							List<String> paths = ((Bizcard) obj).getBizcardImagePath();
							if (paths != null && !paths.isEmpty()) {
								path = paths.get(0);
							}
						} else {
							path = ((Document) obj).getDocumentImagePath();
							// A PDF shows the JPEG stored beside it, e.g. "x/scan.pdf" becomes
							// "x/scan.jpg" by replacing the last three characters.
							if (path.endsWith("pdf")) {
								path = path.substring(0, path.length() - 3) + "jpg";
							}
						}
					} catch (ArrayIndexOutOfBoundsException e) {
						continue;
					}

					if (path == null) {
						continue;
					}
					ImageLoader loader = null;
					try {
						loader = ImageLoaderFactory
								.getImageLoadMethod(
										ImageLoaderFactory.MethodType.LOCAL_THUMBNAIL,
										getApplicationContext());

						mThumbnailCache = loader.loadImage(Uri.parse(path),
								ImageScalerFactory.getScaler(0), new Point(
										THUMBNAIL_WIDTH, THUMBNAIL_HEIGHT));

						// A failed decode goes through the NullPointerException handler below,
						// where the storage state decides whether to stop.
						if (mThumbnailCache == null) {
							Log.e("MobiReader", "decoding fail " + path);
							throw new NullPointerException();
						} else {
							// The wait flag is set before posting, and the row position travels as
							// the message's what field.
							mDrawThumbnailWait = true;
							mThnmbnailIsReady.sendEmptyMessage(i);
						}
					} catch (NullPointerException e) {
						// storage status code reported by MobiUtil.checkStorage()
						if (MobiUtil.checkStorage() == STORAGE_DISABLE) {
							Log.e("MobiReader", "stotage disable");
							// With storage unavailable the remaining rows would fail too, so the
							// whole walk ends.
							throw new InterruptedException();
						} else {
							Log.e("MobiReader", "decoding error: " + path);
						}
					}
				}

			} catch (NullPointerException e) {
			} catch (InterruptedException e) {
			} catch (IndexOutOfBoundsException e) {
			}
			// Reached on every exit, normal or by exception, so startDrawThread and the scroll
			// debounce can start a new worker.
			mDrawThreadRun = false;
			mThumbnailDrawThread = null;
		}
	};

	/**
	 * The orientation follows the sensor, so landscape can bring up the cover flow screen.
	 */
	private void setRotationable() {
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
	}

	private void setUnrotationable() {
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	/**
	 * Allows one worker at a time; a second call while one runs only logs a warning.
	 */
	private void startDrawThread() {
		if (mThumbnailDrawThread == null) {
			mThumbnailDrawThread = new Thread(drawTumbnail);
			// Cleared before start so the new worker does not wait on a handshake left by an
			// interrupted one.
			mDrawThumbnailWait = false;
			mThumbnailDrawThread.start();
		} else {
			Log.w("MobiReader", "startDrawThread() is starting");
		}
	}

	/**
	 * The reference is kept until the worker clears it on exit. The interrupted thread only stops
	 * at its next sleep, while waiting for the UI handler or between items.
	 */
	private void stopDrawThread() {
		if (mThumbnailDrawThread != null) {
			mThumbnailDrawThread.interrupt();
		}
	}

	@Override
	protected void onPrepareDialog(int id, final Dialog dialog) {
		setUnrotationable();
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface d) {
				if (mCaller != CALLER_IMAGETOPDF) {
					setRotationable();
				}
			}
		});

		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface d) {
				if (mCaller != CALLER_IMAGETOPDF) {
					setRotationable();
				}
			}
		});

		super.onPrepareDialog(id, dialog);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
		// A spinner shown during loading and deleting and dismissed by HANDLE_DB_LOAD_FINISH.
		case DIALOG_LOADING:
			dialog = StockDialogFactory.getSpinProgressDialog(this,
					R.string.c_dlg_loading_msg);
			break;
		case DIALOG_DELETE_ITEMS:

			String str;
			if (mMode == MODE_BIZCARD || mMode == MODE_BIZCARD_SELECT)
				str = getString(R.string.gallery_biz_selected_delete);
			else
				str = getString(R.string.gallery_doc_selected_delete);

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			dialog = builder
					.setMessage(str)
					.setPositiveButton(R.string.c_bt_yes,
							new DialogInterface.OnClickListener() {
								// The delete runs on its own thread behind the spinner; deleteItem
								// then reloads or finishes.
								public void onClick(DialogInterface a,
										int whichButton) {
									showDialog(DIALOG_LOADING);

									Thread dbDeleteThread = new Thread(
											deleteItem);
									dbDeleteThread.start();
								}
							}).setNegativeButton(R.string.c_bt_no, null)
					.create();

			break;
		// Sorting is offered only in the two browse modes; in select modes no list is chosen and
		// the dialog stays null.
		case DIALOG_SORT:
			String[] itemList = null;

			if (mMode == MODE_BIZCARD) {
				itemList = getResources().getStringArray(
						R.array.gallery_sort_biz);
			} else if (MODE_DOCUMENT == mMode) {
				itemList = getResources().getStringArray(
						R.array.gallery_sort_doc);
			}

			if (itemList != null) {
				AlertDialog.Builder sortDlgBuilder = new AlertDialog.Builder(
						this).setTitle(R.string.gallery_bt_sort).setItems(
						itemList, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// The row chosen maps to a sort key: cards by name or company,
								// documents by date or file type.
								if (mMode == MODE_BIZCARD) {
									switch (which) {
									case 0:
										changeListOrder(GalleryListAdapter.ORDER_BY_NAME);
										break;
									case 1:

										changeListOrder(GalleryListAdapter.ORDER_BY_COMPANY);
										break;
									default:

										break;
									}
								} else if (MODE_DOCUMENT == mMode) {
									switch (which) {
									case 0:
										changeListOrder(GalleryListAdapter.ORDER_BY_DATE);
										break;
									case 1:

										changeListOrder(GalleryListAdapter.ORDER_BY_FILETYPE);
										break;
									default:

										break;
									}
								}

							}
						});

				dialog = sortDlgBuilder.create();
			}

			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	/**
	 * Opens and closes its own database handler on each call and counts the records for the
	 * current mode; zero means empty.
	 */
	boolean isDataEmpty() {
		GalleryDataHandler mDataHandler = new GalleryDataHandler(this);
		mDataHandler.open();
		// operator 0: business cards, 1: documents
		int choice = mMode == MODE_BIZCARD || mMode == MODE_BIZCARD_SELECT ? 0
				: 1;
		GalleryDataOperation op = mDataHandler.getDataOperator(choice);
		int n = op.getDataCount();
		mDataHandler.close();

		return (n == 0) ? true : false;

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mMode = getIntent().getIntExtra(EXTRA_MODE, MODE_BIZCARD);
		mCaller = getIntent().getIntExtra(EXTRA_CALLER, CALLER_GALLERY);
		mCurrentOrientation = getResources().getConfiguration().orientation;

		// The hand-off forwards only the mode, and this activity finishes at once.
		if ((mCurrentOrientation == Configuration.ORIENTATION_LANDSCAPE)
				&& (mCaller != CALLER_IMAGETOPDF) && USING_COVERFLOW) {
			Intent coverFlow = new Intent();
			coverFlow
					.setClassName(getPackageName(),
							GalleryCoverFlowActivity.class.getName());
			coverFlow.putExtra(EXTRA_MODE, mMode);
			startActivity(coverFlow);
			finish();

		} else {
			// A missing card makes checkExtStorage show a message and finish this activity, and
			// nothing else is built.
			if (checkExtStorage()) {
				// Picking documents needs at least one record of type 1; with none the user is
				// told and the screen closes before any layout is set.
				if (mMode == MODE_DOCUMENT_SELECT) {
					GalleryDataHandler dataHandler = new GalleryDataHandler(
							this);
					dataHandler.open();
					GalleryDataDocumentOperation operator = (GalleryDataDocumentOperation) dataHandler
							.getDataOperator(1);

					int total_input = operator
							.getDataCountByType(1);

					dataHandler.close();

					if (total_input == 0) {
						MobiUtil.simpleToast(this, R.string.c_err_no_content);
						finish();
						return;
					}
				}

				// requestWindowFeature has to come before setContentView, which is why the custom
				// title is requested here and filled in right after.
				requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

				// Selection lists stay in portrait.
				if (mMode == MODE_BIZCARD_SELECT
						|| mMode == MODE_DOCUMENT_SELECT) {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				}

				setContentView(R.layout.gallery_listview);
				getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
						R.layout.custom_title);

				if (mMode == MODE_BIZCARD || mMode == MODE_BIZCARD_SELECT) {
					((TextView) findViewById(R.id.custom_title))
							.setText(R.string.gallery_biz_title);
				} else if (mMode == MODE_DOCUMENT
						|| mMode == MODE_DOCUMENT_SELECT) {
					((TextView) findViewById(R.id.custom_title))
							.setText(R.string.gallery_doc_title);
				}

				mListView = (ListView) findViewById(R.id.listview);
				mPreferences = PreferenceManager
						.getDefaultSharedPreferences(this);

				if (mListView != null) {
					mListView
							.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {

								@Override
								public void onCreateContextMenu(ContextMenu menu,
										View v, ContextMenu.ContextMenuInfo menuInfo) {
									// The context menu appears only for documents in browse mode;
									// the item is kept in mSelectedItem for onContextItemSelected.
									if (mMode == MODE_DOCUMENT
											&& !mAdapter.getSelectable()) {
										AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
										mSelectedItem = (OcrResult) mListView
												.getItemAtPosition(info.position);
										Document doc = (Document) mSelectedItem;
										MenuInflater inflater = getMenuInflater();
										inflater.inflate(
												R.menu.gallery_doc_context,
												menu);
										menu.setHeaderTitle(R.string.imgtopdf_select_action);
										// A document whose path is not a pure image is offered as
										// a PDF, and sending by MMS is hidden for it.
										if (!doc.imagePathDirectsPureImage()) {
											menu.findItem(
													R.id.gallery_doc_context_view_doc)
													.setTitle(
															R.string.gallery_ctx_view_pdf);
											menu.findItem(
													R.id.gallery_doc_context_mms)
													.setVisible(false);
										}
									}
								}
							});

					final GalleryListActivity activity = this;

					mListView
							.setOnItemClickListener(new AdapterView.OnItemClickListener() {
								@Override
								public void onItemClick(AdapterView<?> arg0,
										View arg1, int position, long argl) {
									// In selection mode a tap ticks or unticks the row and
									// refreshes the buttons instead of opening the item.
									if (mAdapter.getSelectable()) {
										mAdapter.toggleSelect(position);
										mAdapter.notifyDataSetChanged();
										updateSelectedStatus();
									} else {
										mSelectedItem = mAdapter
												.getItem(position);
										if (mMode == MODE_DOCUMENT) {
											Document doc = (Document) mSelectedItem;
											String imgPath = doc
													.getDocumentImagePath();
											// A stored PDF opens in the PDF viewer; any other
											// document or card opens GalleryDetailedView with the
											// mode passed along.
											if (imgPath.endsWith(".pdf")) {
												MenuHelper
														.startPDFViewer(
																activity,
																Uri.parse(imgPath));
												return;
											}
										}

										Intent intent = new Intent();
										intent.setClassName(
												getPackageName(),
												GalleryDetailedView.class
														.getName());
										intent.putExtra(EXTRA_MODE, mMode);
										startActivityForResult(intent, 0);
									}
								}
							});

					// Scroll changes drive the thumbnail debounce in onScroll.
					mListView.setOnScrollListener(this);

					if (mMode == MODE_BIZCARD_SELECT
							|| mMode == MODE_DOCUMENT_SELECT) {
						findViewById(R.id.gallery_toolbar_add).setVisibility(
								View.VISIBLE);
					}

					// Static count shared with the adapter, reset for each new list.
					GalleryListAdapter.checkedCount = 0;

					findViewById(R.id.gallery_item_delete_done)
							.setOnClickListener(this);
					findViewById(R.id.gallery_item_delete_cancel)
							.setOnClickListener(this);
					findViewById(R.id.gallery_item_add_done).setOnClickListener(
							this);
					findViewById(R.id.gallery_item_add_cancel)
							.setOnClickListener(this);
				}
			} else {
				return;
			}
		}
	}

	/**
	 * Done buttons are enabled only while at least one row is ticked; the select-all box is
	 * checked only when every row is.
	 */
	private void updateSelectedStatus() {
		if (mAdapter.getSelectedCount() > 0) {
			findViewById(R.id.gallery_item_delete_done).setEnabled(true);
			findViewById(R.id.gallery_item_add_done).setEnabled(true);
		} else {
			findViewById(R.id.gallery_item_delete_done).setEnabled(false);
			findViewById(R.id.gallery_item_add_done).setEnabled(false);
		}

		if (mSelectAble) {
			if (mAdapter.getSelectedCount() == mAdapter.getCount()) {
				((CheckBox) findViewById(R.id.gallery_item_select_all))
						.setChecked(true);
			} else {
				((CheckBox) findViewById(R.id.gallery_item_select_all))
						.setChecked(false);
			}
		}
	}

	@Override
	protected void onPause() {
		// Storage events are listened for only while the screen is in the foreground.
		removeStorageReceiver();
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		installStorageReceiver();

		// An empty table shows a message and finishes; otherwise a reload happens only when
		// mDbChanged is set.
		if (isDataEmpty()) {
			showDataEmptyAlert();

		} else if (mDbChanged) {
			if (mListView != null) {
				// The adapter is detached first so the list does not draw from the container while
				// it is being cleared and refilled.
				mListView.setAdapter(null);
				mListView.invalidate();
			} else if (mGalleryView != null) {
				mGalleryView.setAdapter(null);
				mGalleryView.invalidate();
			}

			showDialog(DIALOG_LOADING);
			OcrResultContainer.instance().clear();
			loadDatabase();
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any child that returns RESULT_OK triggers a reload in the onResume that follows this
		// callback.
		if (resultCode == Activity.RESULT_OK)
			mDbChanged = true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.gallery_list_options, menu);
		return true;
	}

	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// Returning false while rows are selectable keeps the options menu from showing during
		// selection.
		return !mSelectAble;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		// Portrait is locked for every menu choice; the dialog or the selection toolbar unlocks it
		// later.
		setUnrotationable();
		boolean ret = true;

		switch (item.getItemId()) {
		case R.id.gallery_list_options_sort:
			showDialog(DIALOG_SORT);
			break;

		case R.id.gallery_list_options_delete:
			setDeleteAble(true);
			break;

		default:
			ret = false;
			break;
		}
		return ret;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// mSelectedItem was set when the context menu was created, which happens only in document
		// mode, so the cast holds.
		Document doc = (Document) mSelectedItem;

		switch (item.getItemId()) {
		case R.id.gallery_doc_context_view_doc:
			String imgPath = doc.getDocumentImagePath();
			if (imgPath.endsWith(".pdf")) {
				MenuHelper.startPDFViewer(this, Uri.parse(imgPath));
			} else {

				Intent intent = new Intent();
				intent.setClassName(getPackageName(),
						GalleryDetailedView.class.getName());
				intent.putExtra(EXTRA_MODE, mMode);
				startActivityForResult(intent, 0);
			}

			break;
		case R.id.gallery_doc_context_mms:
			MenuHelper.sendMMS(this, doc.getTextOnly());
			break;

		case R.id.gallery_doc_context_email:
			// A PDF document is attached by its path; a pure-image document is sent as its
			// recognised text.
			if (!doc.imagePathDirectsPureImage()) {
				MenuHelper.sendEmail(this, doc.getDocumentImagePath(), null,
						null);
			} else {
				String docContents = doc.getTextOnly();
				MenuHelper.sendEmail(this, null, null, docContents);
			}

			break;
		case R.id.gallery_doc_context_google_docs:
			String path;
			// the PDF's path is uploaded as the file, a text as a text file
			boolean is_path = !doc.imagePathDirectsPureImage();
			// source type: ISTEXT uploads the text, ISPDF uploads the file
			int source = (doc.imagePathDirectsPureImage() ? GDocsActivity.ISTEXT : GDocsActivity.ISPDF);

			path = doc.imagePathDirectsPureImage() ? doc.getTextOnly() : doc
					.getDocumentImagePath();

			GDocsUtils.upLoadonDocs(this, new GDocsDefaultUploadObserver(
					getApplicationContext()), path, source, is_path);
			break;

		case R.id.gallery_doc_context_delete:
			// Ticks kept from a left delete mode must not replace the long-pressed item.
			mAdapter.setSelectAllItem(false);
			showDialog(DIALOG_DELETE_ITEMS);
			break;
		}

		return true;
	}

	public void changeListOrder(int key) {
		// Choosing the current order again does nothing; a new key is saved for the current kind
		// of record so the next load uses it.
		if (mLastOrderKey == key)
			return;

		// save option to pref
		if (mMode == MODE_BIZCARD || mMode == MODE_BIZCARD_SELECT) {
			mPreferences.edit().putInt(KEY_BIZ_ORDER_CRITERIA, key).commit();
		} else {
			mPreferences.edit().putInt(KEY_DOC_ORDER_CRITERIA, key).commit();
		}

		mLastOrderKey = key;
		mAdapter.orderBy(key);
		if (mListView != null) {
			// Reattaching the adapter redraws the rows in the new order.
			mListView.setAdapter(mAdapter);
			mListView.invalidate();
		} else if (mGalleryView != null) {

			mGalleryView.setAdapter(mAdapter);
			mGalleryView.invalidate();
		}

		// Cached thumbnails are tied to positions, which the new order changes, so they are
		// dropped and redrawn.
		mAdapter.clearAllCache();
		startDrawThread();
	}

	public static Object getSelectedItem() {
		return mSelectedItem;
	}

	/**
	 * Entering delete mode shows the delete toolbar with its done button disabled until a row is
	 * ticked; both directions also switch row check boxes.
	 */
	private void setDeleteAble(boolean b) {
		if (b) {
			findViewById(R.id.gallery_toolbar_delete).setVisibility(
					View.VISIBLE);
			findViewById(R.id.gallery_item_delete_done).setEnabled(false);
			mIsDeletable = true;
		} else {
			findViewById(R.id.gallery_toolbar_delete).setVisibility(View.GONE);
			mIsDeletable = false;
		}

		setSelectAble(b);
	}

	/**
	 * Does nothing before the adapter exists, so calls made during the first load have no effect.
	 */
	private void setSelectAble(boolean b) {
		if (mAdapter != null) {
			if (b) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				findViewById(R.id.select_toolbar).setVisibility(View.VISIBLE);
				findViewById(R.id.gallery_item_select_all).setOnClickListener(
						this);
			} else {
				if (USING_COVERFLOW) {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
				} else {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				}
				findViewById(R.id.select_toolbar).setVisibility(View.GONE);
			}

			mAdapter.setSelectable(b);
			mSelectAble = b;
		}
	}

	public void onConfigurationChanged(Configuration newConfig) {
		// Any non-portrait orientation hands the list to the cover flow screen with the same mode
		// and closes this one.
		if (newConfig.orientation != Configuration.ORIENTATION_PORTRAIT
				&& USING_COVERFLOW) {
			Intent coverFlow = new Intent();
			coverFlow
					.setClassName(getPackageName(),
							GalleryCoverFlowActivity.class.getName());
			coverFlow.putExtra(EXTRA_MODE, mMode);
			startActivity(coverFlow);
			finish();
		}
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		if (mFirstVisibleItem != firstVisibleItem
				|| mVisibleItemCount != visibleItemCount) {
			stopDrawThread();

			if (!mDrawThreadRun) {
				mMainHandler.removeMessages(HANDLE_SCROLL_FINISH);
				mMainHandler.sendEmptyMessageDelayed(HANDLE_SCROLL_FINISH, 300);
				mFirstVisibleItem = firstVisibleItem;
				mVisibleItemCount = visibleItemCount;
			}
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.detailed_biz_btn_call:
			Uri uri = Uri.parse("tel:" + mPhone);
			Intent it = new Intent(Intent.ACTION_CALL, uri);
			it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(it);
			break;

		case R.id.detailed_biz_btn_msg:
			it = new Intent(Intent.ACTION_SENDTO, Uri.parse("sms:" + mPhone));
			it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(it);

			break;

		// Ticks or unticks every row to match the box, then refreshes the buttons.
		case R.id.gallery_item_select_all:
			mAdapter.setSelectAllItem(((CheckBox) findViewById(R.id.gallery_item_select_all))
					.isChecked());
			updateSelectedStatus();

			break;

		case R.id.gallery_item_delete_done:
			showDialog(DIALOG_DELETE_ITEMS);
			break;
		// Cancelling delete mode clears a full selection first, then hides the toolbars.
		case R.id.gallery_item_delete_cancel:

			if (((CheckBox) findViewById(R.id.gallery_item_select_all))
					.isChecked()) {

				((CheckBox) findViewById(R.id.gallery_item_select_all))
						.setChecked(false);
				mAdapter.setSelectAllItem(((CheckBox) findViewById(R.id.gallery_item_select_all))
						.isChecked());

				updateSelectedStatus();
			}

			setDeleteAble(false);

			break;

		case R.id.gallery_item_add_done:
			// Adding with nothing ticked shows a message and keeps the screen open.
			if (mAdapter.getSelectedCount() < 1) {
				MobiUtil.simpleToast(GalleryListActivity.this,
						"선택한  파일이 없습니다. 확인 해 주세요");
				break;
			}
			Object[] selectedItems = mAdapter.getSelectedItems();
			String[] selectedItemPath = new String[selectedItems.length];
			// Each entry holds a card's first image path or a document's image path; a card
			// without images leaves a null entry.
			for (int i = 0, counti = selectedItemPath.length; i < counti; i++) {
				String path = null;
				if (mMode == MODE_BIZCARD_SELECT) {
					List<String> bizcardImagePaths = ((Bizcard) selectedItems[i])
							.getBizcardImagePath();
					if (bizcardImagePaths != null && bizcardImagePaths.size() > 0) {
						path = bizcardImagePaths.get(0);
					}
				} else {
					path = ((Document) selectedItems[i]).getDocumentImagePath();
				}
				selectedItemPath[i] = path;
			}
			Intent intent = new Intent();
			intent.putExtra(EXTRA_SELECT_ITEMS_PATH, selectedItemPath);
			// The paths go back under EXTRA_SELECT_ITEMS_PATH with result code
			// RESULT_CODE_SELECT_ITEM.
			setResult(RESULT_CODE_SELECT_ITEM, intent);
			finish();
			break;

		case R.id.gallery_item_add_cancel:
			finish();
			break;
		}
	}

	/**
	 * Receives one thumbnail per message from drawTumbnail, with the row position in the message's
	 * what field.
	 */
	public Handler mThnmbnailIsReady = new Handler() {
		public void handleMessage(Message msg) {
			if (!isFinishing()) {
				if (mThumbnailCache != null) {
					// Runs on the UI thread. Always releases the worker's wait unless the activity
					// is finishing, in which case the worker is interrupted instead.
					mAdapter.addImage(msg.what, mThumbnailCache,
							mFirstVisibleItem, mVisibleItemCount);
				}
				mDrawThumbnailWait = false;
				super.handleMessage(msg);
			} else {
				stopDrawThread();
			}
		}
	};

	private boolean mDrawThumbnailWait = false;

	/**
	 * Requested thumbnail size in pixels, passed to the image loader as a Point.
	 */
	private static final int THUMBNAIL_WIDTH = 116;
	private static final int THUMBNAIL_HEIGHT = 78;

	protected void mobiRecogPreprocessing() {

	}

	protected void mobiRecognizeFail() {

	}

	protected void mobiRecognizeFinish() {

	}

	/**
	 * A storage change checks the card again; if it is gone, checkExtStorage finishes the screen.
	 */
	protected void mobiSDcardStatusChange() {
		checkExtStorage();
	}

	protected void mobiTextRecogFinish() {

	}

	protected void mobiWordRecogFinish() {

	}

	int mGalleryMiddlePosition = 0;

	/**
	 * Runs on a worker thread started by loadDatabase; reads every record for the mode, builds the
	 * adapter and reports through HANDLE_DB_LOAD_FINISH.
	 */
	private Runnable databaseLoad = new Runnable() {

		public void run() {
			int card_layout_id = 0;
			List<OcrResult> results = null;

			if (mMode == MODE_BIZCARD || mMode == MODE_BIZCARD_SELECT) {
				GalleryDataHandler dataHandler = new GalleryDataHandler(
						getApplicationContext());
				dataHandler.open();

				GalleryDataOperation bizOp = dataHandler
						.getDataOperator(0);

				results = bizOp.getAllDatas();

				dataHandler.close();

				card_layout_id = R.layout.gallery_item_bizcard;

			} else if (mMode == MODE_DOCUMENT
					|| mMode == MODE_DOCUMENT_SELECT) {
				GalleryDataHandler dataHandler = new GalleryDataHandler(
						getApplicationContext());
				dataHandler.open();

				GalleryDataOperation docuOp = dataHandler
						.getDataOperator(1);

				results = docuOp.getAllDatas();

				dataHandler.close();

				if (results != null) {
					// Picking documents keeps only those whose path points to a pure image.
					if (mMode == MODE_DOCUMENT_SELECT) {

						Iterator<OcrResult> iterator = results.iterator();
						Document item;

						do {
							item = (Document) iterator.next();

							if (!item.imagePathDirectsPureImage()) {
								iterator.remove();
							}

						} while (iterator.hasNext());
					}
				}

				card_layout_id = R.layout.gallery_item_document;
			}

			if (results != null) {
				// The records go into the shared OcrResultContainer, which the callers clear
				// before each load.
				OcrResultContainer.instance().addAll(results);
				int caller = getIntent().getIntExtra(EXTRA_CALLER, CALLER_GALLERY);

				mAdapter = new GalleryListAdapter(getApplicationContext(),
						card_layout_id, new int[] { R.id.item_nameInfo,
								R.id.item_companyInfo, R.id.item_telInfo },
						mMode, getIntent().getIntExtra(
								EXTRA_SELECTED_NUM, DEFAULT_SELECTED_NUM),
						caller);

				if (mMode == MODE_BIZCARD || mMode == MODE_BIZCARD_SELECT) {

					// The saved order for the kind of record is applied, defaulting to name for
					// cards and to date for documents.
					mLastOrderKey = mPreferences.getInt(KEY_BIZ_ORDER_CRITERIA,
							GalleryListAdapter.ORDER_BY_NAME);
					mAdapter.orderBy(mLastOrderKey);

				} else {

					mLastOrderKey = mPreferences.getInt(KEY_DOC_ORDER_CRITERIA,
							GalleryListAdapter.ORDER_BY_DATE);
					mAdapter.orderBy(mLastOrderKey);
				}

				mMainHandler.sendEmptyMessage(HANDLE_DB_LOAD_FINISH);
			}
		}
	};

	boolean mDbChanged = true;

	void loadDatabase() {
		Thread dbLoadThread = new Thread(databaseLoad);
		dbLoadThread.start();
	}

	private int mLastOrderKey = -1;

	/**
	 * Runs on the thread started from the delete dialog, and only in the two browse modes.
	 */
	private Runnable deleteItem = new Runnable() {

		public void run() {
			GalleryDataHandler dataHandler = new GalleryDataHandler(
					getApplicationContext());
			dataHandler.open();
			GalleryDataOperation dataOperation = null;

			if (mMode == MODE_BIZCARD) {
				dataOperation = dataHandler
						.getDataOperator(0);

			} else if (mMode == MODE_DOCUMENT) {
				dataOperation = dataHandler
						.getDataOperator(1);
			}
			int nCount = 0;
			if (dataOperation != null) {

				OcrResult[] deleteItems = mAdapter.getSelectedItems();

				// With no rows ticked, as after a context-menu delete, the long-pressed item is
				// deleted instead.
				if (deleteItems == null || deleteItems.length == 0) {
					deleteItems = new OcrResult[] { mSelectedItem };
				}

				dataOperation.deleteData(deleteItems);
				nCount = dataOperation.getDataCount();

			}

			dataHandler.close();
			OcrResultContainer.instance().clear();
			// Records left over are reloaded, which ends in HANDLE_DB_LOAD_FINISH; with none left
			// the UI thread shows the empty message and finishes.
			if (nCount > 0) {
				loadDatabase();
			} else {
				mMainHandler.sendEmptyMessage(HANDLE_NO_DATA);
			}
		}
	};

	/**
	 * Called on the UI thread, either from onResume or through HANDLE_NO_DATA.
	 */
	void showDataEmptyAlert() {
		Toast.makeText(this, R.string.c_err_no_content, Toast.LENGTH_SHORT)
				.show();
		finish();
	}

	@Override
	public void onBackPressed() {
		// Back first leaves delete mode, and a second press closes the screen.
		if (mIsDeletable) {
			setDeleteAble(false);
		} else {
			finish();
		}
	}

	/**
	 * Returns true while storage is usable or still being checked; otherwise it shows a message,
	 * finishes the activity and returns false.
	 */
	boolean checkExtStorage() {
		int mediaState = MobiUtil.checkStorage();
		// storage status codes reported by MobiUtil.checkStorage()
		if (STORAGE_ENABLE == mediaState
				|| STORAGE_CHECKING == mediaState) {
			return true;
		} else {
			MobiUtil.simpleToast(getApplicationContext(),
					R.string.c_err_sdcard_not_mount);
			finish();
			return false;
		}
	}
}
