/*
 * Lets a user sign in to a Google documents list account with ClientLogin, browse the documents
 * from the feed, and rename, star, sort or delete them. Network calls run on plain worker threads
 * that report back through mHandler messages, while executeRefreshDocList publishes each fetched
 * list onto the UI thread and waits for it. The static docsStruct list and the parallel docsNames
 * array hold the shown rows, and each row's originalIndex points into doclist, the entries of the
 * latest fetch; the rename, star and delete calls all reach the server through that index.
 * listMode switches the list between browsing, rename and delete modes, which decides the options
 * menu, the checkboxes and what Back does. Login state, the account name and the auth header
 * persist in the MyPrefs preferences.
 */
package com.cylazo.mobireader;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cylazo.gdocs.util.Category;
import com.cylazo.gdocs.util.DocsEntry;
import com.cylazo.gdocs.util.DocsObserver;
import com.cylazo.gdocs.util.DocsStruct;
import com.cylazo.gdocs.util.DocsUrl;
import com.cylazo.gdocs.util.UserFeed;
import com.cylazo.mobireader.pro.R;
import com.cylazo.mobireader.util.MobiUtil;
import com.cylazo.util.NetworkUtil;
import com.google.api.client.apache.ApacheHttpTransport;
import com.google.api.client.googleapis.GoogleTransport;
import com.google.api.client.googleapis.auth.clientlogin.ClientLogin;
import com.google.api.client.http.HttpResponseException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.xml.atom.AtomParser;
import com.google.api.data.docs.v3.atom.GoogleDocumentsListAtom;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public final class GDocsActivity extends Activity implements View.OnClickListener {

	public static final int UPLOAD_OK = 0;

	public static final int ERR_FILE_NOT_FOUND = 1;

	public static final int ERR_FAILED = 2;

	public static final int ERR_CANCEL = 3;

	public static final int ERR_NETWORK = 4;

	public static final int ISPDF = 1;

	public static final int ISTEXT = 2;

	public static final int ISRTF = 3;

	private static final int REQUEST_CODE_INSERT_FILE_NAME = 1;

	public static final int NameSort = 0;

	public static final int DateSort = 1;

	public static final int StarSort = 2;

	public static final int NameStarSort = 3;

	public static final int DateStarSort = 4;

	/**
	 * Sort to apply again after every refresh; -1 means none. The sort dialog sets it, startLogin
	 * resets it to -1, and FINISH_REFRESH reads it.
	 */
	public static int savedSortState = -1;
	
	/**
	 * One transport for the whole process: onCreate configures it and startLogin puts the
	 * authorization header on it, so every feed, patch and delete call carries that header.
	 */
	public static final GoogleTransport transport = new GoogleTransport();

	/**
	 * Holds the account name and password; initializeContent fills it from preferences, and the
	 * login button fills it from the form.
	 */
	private ClientLogin authenticator;

	private DocsListAdapter dAdapter;

	private String defaultID;

	/**
	 * Set to the Documentlist object by each refresh; holds the DocsEntry objects of the latest
	 * feed, indexed by DocsStruct.originalIndex.
	 */
	private List<DocsEntry> doclist;

	public DocsObserver docsOb;

	private static final String PREF = "MyPrefs";

	private static final int DIALOG_SORT_BY_STAR = 0;

	private static final int DIALOG_SORT_BY_NAME = 1;

	private static final int DIALOG_SORT_BY_DATE = 2;

	/**
	 * Rows in display order; the sorts replace it, and executeRefreshDocList refills it on the UI
	 * thread.
	 */
	private static List<DocsStruct> docsStruct;

	/**
	 * Scratch list: the sorts build the new order here and then point docsStruct at it, and
	 * refreshDoc keeps a snapshot of the old rows in it.
	 */
	private static List<DocsStruct> OriginalStruct;

	/**
	 * Titles in the same order as docsStruct, rebuilt after each change; the adapter shows this
	 * array, and startLogin and setAdapterOnLogin treat null as no list fetched yet.
	 */
	private static String[] docsNames;

	/**
	 * Row position of the last long press, used by the delete confirmation when it was opened from
	 * the context menu.
	 */
	private int contextSelectedIndex;

	private String contextTitleString;

	private static ListView DocsListView;

	private static String[] updatedDate;

	private static int listlayoutID;

	private static int listSize = 0;

	static SharedPreferences settings;

	/**
	 * True when the rename dialog was opened from the context menu; the dialog's text watcher then
	 * takes contextTitleString as the name to compare against once and clears the flag.
	 */
	private boolean isNameCMbyContext;

	private int selectedDocsIndex;

	private String selectedDocsName;

	/**
	 * Shows the row checkboxes in getView; set to true when delete mode is entered.
	 */
	private boolean deleteable = false;

	private boolean isSorting = false;

	private boolean isPassedEsecuteRefreshDocListFunc = false;

	private static boolean isAllChecked = false;

	private static boolean isDeleteAllPressing = false;

	private static int checkedCount = 0;

	/**
	 * Number of rows flagged for deletion; getView enables the Delete button only while it is
	 * above zero.
	 */
	public static int deletedCount = 0;
	
	/**
	 * When 1 at login time, a successful login opens GDocsInputFileNameActivity instead of showing
	 * the list, and it is reset to 0 afterwards.
	 */
	public static int isStartOutterLogin = 0;
	
	public static boolean isAppStart = false;
	
	/**
	 * Cleared by logout; startLogin sets it back to true, and HANDLE_LOGED and the menu code act
	 * only while it holds.
	 */
	private boolean isRightLog = true;
	
	private Menu mMenu;
	
	/**
	 * changeNameMode or deleteMode, or any other value (0 or -1) for browsing; static, so onCreate
	 * resets it.
	 */
	private static int listMode = 0;
	
	private static final int changeNameMode = 1;
	
	private static final int deleteMode = 2;
	
	//delete method handling
	private int mDeleteState = DELETE_BY_NONE;
	/**
	 * How the current delete was started; executeDelete leaves delete mode through onBackPressed
	 * only for DELETE_BY_SELECTED_ITEM.
	 */
	private static int DELETE_BY_NONE = 0;
	private static int DELETE_BY_CONTEXT_MENU = 1;
	private static int DELETE_BY_SELECTED_ITEM = 2;
	
	private CheckBox defaultIDCheck;
	
	/**
	 * Tells getView to uncheck rows and clear their isDeleted flags as they are drawn; getView
	 * resets it when it draws the last row.
	 */
	private static boolean deleteCanceled = false;
	
	/**
	 * Backing list for doclist; executeRefreshDocList clears and refills this same object on every
	 * fetch.
	 */
	private final List<DocsEntry> Documentlist= new ArrayList<DocsEntry>();
	private Dialog changeNameDialog = null;
	private EditText changeNameView = null;
	private final Activity thisActivity = this;
	
	private static Dialog loginDialog;
	
	/**
	 * Row view from the most recent getView call.
	 */
	private View v;
	static String uploadFileName;
	
	

	/* handler */
	private static final int HANDLE_LOGED = 0;

	private static final int HANDLE_OUTTER_LOGED = 1;

	private static final int HANDLE_SHOW_INPUTNAME = 2;

	private static final int WRONG_LOGED = 3;

	static private final int HANDLE_FINISH = 4;

	/**
	 * Dialog ids share values with the handler codes around them, but they are separate spaces:
	 * these go to showDialog and onCreateDialog, the others to mHandler.
	 */
	static private final int SHOWLOGIN = 2;

	private static final int SHOWDELETEBOX = 3;

	private static final int EXECUTES = 4;

	private static final int LIST_CHANGE_NAME = 0;

	private static final int LIST_SORT = 1;

	private static final int FINISH_REFRESH = 6;

	private static final int HANDLE_EXCEPTION = 7;

	private static final int HANDLE_OUTTER_LOGFINISH = 8;

	private static final int HANDLE_FINISHED_NAMECHANGE = 9;

	private static final int HANDLE_LIST_FAILED = 10;

	private static final int HANDLE_CHANGE_NAME_DIALOG_OPEN = 11;

	private static final int WRONG_NETSTATE = 5;

	/**
	 * Created on the UI thread, so worker threads send these codes here to touch views, dialogs
	 * and the activity's lifecycle.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case HANDLE_LOGED:
				removeDialog(SHOWLOGIN);
				setAdapterOnLogin();
				if (isRightLog) {
					findViewById(R.id.gdocs_listview)
							.setVisibility(View.VISIBLE);
					findViewById(R.id.gdocs_clientlogin).setVisibility(
							View.INVISIBLE);
				}
				break;

			case HANDLE_OUTTER_LOGED:
				removeDialog(SHOWLOGIN);
				// Opens the file-name screen; its RESULT_OK reply finishes this activity through
				// onActivityResult.
				mHandler.sendEmptyMessage(HANDLE_SHOW_INPUTNAME);
				isStartOutterLogin = 0;
				break;

			case HANDLE_SHOW_INPUTNAME: {
				Intent intent = new Intent();
				intent.setClassName(getPackageName(), GDocsInputFileNameActivity.class.getName());
				startActivityForResult(intent, REQUEST_CODE_INSERT_FILE_NAME);
				break;
			}

			case WRONG_LOGED:
				Toast.makeText(getContext(),
						R.string.gdocs_err_check_id_and_password,
						Toast.LENGTH_SHORT).show();
				removeDialog(SHOWLOGIN);
				break;

			case HANDLE_FINISH:
				finish();
				break;

			case WRONG_NETSTATE:
				Toast.makeText(getContext(), R.string.c_err_network_not_reachable, Toast.LENGTH_SHORT).show();
				MobiUtil.simpleToast(getContext(), R.string.c_err_network_not_reachable);
				break;

			case FINISH_REFRESH:
				// A fresh fetch arrives in feed order, so the last chosen sort is applied again.
				// For the combined states the key sort runs first and the star sort second;
				// because the star sort keeps relative order, NameStarSort yields starred rows by
				// name, then unstarred rows by name.
				switch (savedSortState) {
				case NameSort:
					docsStructSort(NameSort);
					break;
				case DateSort:
					docsStructSort(DateSort);
					break;
				case StarSort:
					docsStructSort(StarSort);
					break;
				case NameStarSort:
					docsStructSort(NameSort);
					docsStructSort(StarSort);
					break;
				case DateStarSort:
					docsStructSort(DateSort);
					docsStructSort(StarSort);
					break;
				default:	
					break;
				}
				// A new adapter is built because docsNames is a new array after the refresh and
				// sort, while the old adapter still wraps the previous array.
				dAdapter = new DocsListAdapter(thisActivity,
						R.layout.gdocs_leftcheckbox_listview, docsNames);
				DocsListView.setAdapter(dAdapter);
				dAdapter.notifyDataSetChanged();
				// Closes the spinner opened for a refresh, rename or star change.
				removeDialog(EXECUTES);
				break;

			case HANDLE_EXCEPTION:
				MobiUtil.simpleToast(getContext(), R.string.c_err_network_not_reachable);
				finish();
				break;
				
			case HANDLE_OUTTER_LOGFINISH:
				isStartOutterLogin = 0;
				finish();
				break;
				
			case HANDLE_FINISHED_NAMECHANGE:
				InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				mgr.hideSoftInputFromWindow(findViewById(R.id.gdocs_listview)
						.getWindowToken(), 0);
				mHandler.sendEmptyMessage(HANDLE_CHANGE_NAME_DIALOG_OPEN);
				removeDialog(EXECUTES);
				break;

			case HANDLE_LIST_FAILED:
				MobiUtil.simpleToast(getContext(), R.string.gdocs_err_unknown_error);
				finish();
				break;

			// Sent right after showDialog; it is handled after the current callback returns, so
			// the rename field is on screen before the keyboard is requested.
			case HANDLE_CHANGE_NAME_DIALOG_OPEN:
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(changeNameView, InputMethodManager.SHOW_IMPLICIT);
				break;
			}
		}
	};
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Loaded first because initializeContent and the login code read it.
		settings = getSharedPreferences(PREF, Activity.MODE_PRIVATE); 

		// Without a reachable network the activity closes before any transport setup or layout.
		if(!NetworkUtil.isNetworkReachable(this))
		{
			MobiUtil.simpleToast(getContext(), R.string.c_err_network_not_reachable);
			
			finish();
		}
		else
		{

			// The transport is static, so this setup runs again for each new activity instance.
			transport.applicationName = "MobiReaderB2C_2.0";
			transport.setVersionHeader("3");	
			
			AtomParser parser = new AtomParser();
			parser.namespaceDictionary = GoogleDocumentsListAtom.NAMESPACE_DICTIONARY;
			transport.addParser(parser);
			
			// Makes the client library send every request through the Apache HTTP stack.
			HttpTransport.setLowLevelHttpTransport(ApacheHttpTransport.INSTANCE);
			
			
			// Must come before the setContentView in initializeContent, which is why the custom
			// title layout is set only afterwards.
			requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
			initializeContent();
			listMode = 0;
	      	getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);
			TextView titlebar_title =	 (TextView) findViewById(R.id.custom_title);
			titlebar_title.setText(R.string.gdocs_activity_title);
		}
	}

	public void initializeContent() {
		setContentView(R.layout.gdocs_main);

		findViewById(R.id.docs_submit_button).setOnClickListener(this);
		findViewById(R.id.gdocs_list_checkbox_delete_all).setOnClickListener(this);
		findViewById(R.id.delete_yes).setOnClickListener(this);
		findViewById(R.id.delete_no).setOnClickListener(this);
		findViewById(R.id.gdocs_logout).setOnClickListener(this);
		findViewById(R.id.docs_set_default_id).setOnClickListener(this);
		defaultIDCheck = (CheckBox)findViewById(R.id.docs_set_default_id);

		findViewById(R.id.listview_top_title).setVisibility(View.GONE);

		// The authenticator starts with the stored account name and password, which startLogin
		// needs when it re-authenticates a saved session without the form.
		authenticator = new ClientLogin();
		authenticator.authTokenType = "writely";
		authenticator.username = settings.getString("accountName",""); 
		authenticator.password = settings.getString("accountPW",""); 
		// These are static, so they are reset for the new instance.
		docsStruct = new ArrayList<DocsStruct>();
		checkedCount = 0;

		DocsListView = (ListView) findViewById(R.id.docs_list);
		DocsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
			}
		});

		DocsListView.setScrollingCacheEnabled(false);
		DocsListView
				.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {

					@Override
					public void onCreateContextMenu(ContextMenu menu, View v,
							ContextMenu.ContextMenuInfo menuInfo) {
						// On a long press the row position is saved both as the context index and
						// as selectedDocsIndex, so a rename chosen from this menu edits the same
						// row.
						GDocsActivity.this.getMenuInflater().inflate(
								R.menu.docs_context_menu, menu);
						AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
						contextSelectedIndex = info.position;
						contextTitleString = new String(
								docsNames[contextSelectedIndex]);
						menu.setHeaderTitle(contextTitleString);
			
						selectedDocsIndex = contextSelectedIndex;
					}
				});
		
		// A saved login skips the form: the spinner shows and startLogin reuses the stored auth
		// header; otherwise the form is shown with the default ID filled in if its checkbox was
		// saved as checked.
		if(settings.getBoolean("logging", false))
		{
			showDialog(SHOWLOGIN);
			startLoginThread(true); 
			((TextView)findViewById(R.id.docs_user_id)).setText(settings.getString("accountName",""));
			((TextView)findViewById(R.id.docs_user_id)).setGravity(Gravity.LEFT);
		}
		else
		{
			setDefaultID();
			findViewById(R.id.gdocs_listview).setVisibility(View.INVISIBLE);
			findViewById(R.id.gdocs_clientlogin).setVisibility(View.VISIBLE);
		}
	}

	private Context getContext() {
		return this;
	}

	/**
	 * Rebuilds the titles from docsStruct; called after any change to its rows or names so the
	 * adapter and context menu see the same positions.
	 */
	private void setDocsNames() {
		docsNames = new String[docsStruct.size()];

		for (int i = 0; i < docsStruct.size(); i++)
			docsNames[i] = new String(docsStruct.get(i).getFilename());
	}

	/**
	 * Same as setDocsNames but from OriginalStruct, which is the same list as docsStruct after a
	 * sort.
	 */
	private void setOriDocsNames() {
		docsNames = new String[OriginalStruct.size()];

		for (int i = 0; i < OriginalStruct.size(); i++)
			docsNames[i] = new String(OriginalStruct.get(i).getFilename());
	}

	public void setDefaultID() {
		// if Check Mark == true -> readDefaultId();
		if (settings.getBoolean("checkState",false)) {
			defaultIDCheck.setChecked(true);
			readDefaultId();
			((EditText) findViewById(R.id.docs_insert_id_edit)).setText(defaultID);
		} else {
			defaultIDCheck.setChecked(false);
			((EditText) findViewById(R.id.docs_insert_id_edit)).setText("");
		}
	}

	/**
	 * Reorders docsStruct in place of the old list and rebuilds docsNames from it; runs on the UI
	 * thread, and dAdapter must already exist.
	 */
	public void docsStructSort(int kind) {
		/* 0: Name Sort 1: Date Sort 2: Starred Sort */
		switch (kind)
		{
		case NameSort:
		{
			isSorting = true;
			int newNameCount = 0;
			OriginalStruct = new ArrayList<DocsStruct>();
			// Natural String order, so capitalised titles sort before lowercase ones.
			Arrays.sort(docsNames);
	
			// Each sorted title picks every row with that name, in current order. For titles b, a,
			// a: the first a adds both a rows, the second a adds none, and b adds the last row.
			for (int i = 0; i < docsNames.length; i++) {
				for (int j = 0; j < docsStruct.size(); j++) {
					boolean isAleadyExist = false;
					if (docsNames[i]
							.equals(docsStruct.get(j).fileName)) {
	
						// Checks by fileID whether the row is already placed, so rows with
						// duplicate titles are added once each.
						for (int k = 0; k < newNameCount; k++) {
							if (OriginalStruct.get(k) != null) {
								if (OriginalStruct.get(k).fileID
										.equals(docsStruct.get(j).fileID))
									isAleadyExist = true;
							}
						}
	
						if (!isAleadyExist) {
							OriginalStruct.add(newNameCount, docsStruct.get(j));
							newNameCount++;
						}
	
					}
				}
			}
	
			// The old list is emptied and dropped; docsStruct and OriginalStruct now name the same
			// list.
			docsStruct.clear();
			docsStruct = OriginalStruct;
	
			setOriDocsNames();
			dAdapter.notifyDataSetChanged();
			isSorting = false;
			break;
		}
		
		case DateSort:
		{
			isSorting = true;
			OriginalStruct = new ArrayList<DocsStruct>();
	
			// Collects every row's upDatedDate and clears its placed flag, so each row can be
			// placed exactly once below.
			updatedDate = new String[docsStruct.size()];
			for (int i = 0; i < docsStruct.size(); i++) {
				updatedDate[i] = docsStruct.get(i).upDatedDate;
				docsStruct.get(i).isDateIndexChanged = false;
			}
	
			Arrays.sort(updatedDate, String.CASE_INSENSITIVE_ORDER);
	
			// Walking the ascending array from the end puts the greatest date string first, and
			// isDateIndexChanged stops rows with equal dates from being added twice. For dates B,
			// A, B on rows 0, 1, 2: the first B adds rows 0 and 2, the second B adds nothing, and
			// A adds row 1.
			for (int i = updatedDate.length - 1; i > -1; i--)
				for (int j = 0; j < docsStruct.size(); j++) {
					if (updatedDate[i].equals(docsStruct.get(j).upDatedDate)) {
						if (docsStruct.get(j).isDateIndexChanged == false) {
							OriginalStruct.add(docsStruct.get(j));
							docsStruct.get(j).isDateIndexChanged = true;
						}
					}
				}
	
			docsStruct.clear();
			docsStruct = OriginalStruct;
			setOriDocsNames();
			dAdapter.notifyDataSetChanged();
			isSorting = false;
			break;
		}
	
		case StarSort:
		{
			isSorting = true;
			OriginalStruct = new ArrayList<DocsStruct>();
	
			// Two passes keep the current order inside each group, which lets FINISH_REFRESH stack
			// the star sort on a name or date sort.
			for (int j = 0; j < docsStruct.size(); j++) {
				if (docsStruct.get(j).isStarred)
					OriginalStruct.add(docsStruct.get(j));
			}
	
			for (int j = 0; j < docsStruct.size(); j++) {
				if (!docsStruct.get(j).isStarred)
					OriginalStruct.add(docsStruct.get(j));
			}
	
			docsStruct.clear();
			docsStruct = OriginalStruct;
			setOriDocsNames();
			dAdapter.notifyDataSetChanged();
			isSorting = false;
	
			break;
		}
		
		default:
			break;
		}
		 
	}

	/**
	 * showDialog builds each id once and reuses it, so the rename dialog's field and listeners are
	 * created only once; later openings preset changeNameView directly from the click handlers.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id)
		{
		case LIST_CHANGE_NAME:
			// On the first opening the name to compare against falls back to the long-pressed
			// title.
			if(selectedDocsName == null)
				selectedDocsName = new String(contextTitleString);
			changeNameView = new EditText(this);
			changeNameView.setSingleLine(true);
			changeNameView
					.addTextChangedListener(new TextWatcher() {

						public void afterTextChanged(Editable arg0) {
						}

						public void beforeTextChanged(CharSequence arg0,
								int arg1, int arg2, int arg3) {
						}

						public void onTextChanged(CharSequence arg0,
								int arg1, int arg2, int arg3) {

							// OK is enabled only for a non-empty name that differs from
							// selectedDocsName; for example, leaving a title unchanged or clearing
							// it keeps OK disabled.
							if(isNameCMbyContext)
								selectedDocsName =  contextTitleString;
							
							int textLength = changeNameView.getText()
									.toString().length();

							if (changeNameDialog != null) {
								Button ok = (Button) changeNameDialog
										.findViewById(android.R.id.button1);
								if (ok != null) {
									if ((textLength > 0)
											&& !(changeNameView.getText()
													.toString()
													.equals(selectedDocsName))) {
										ok.setEnabled(true);
									} else {
										ok.setEnabled(false);
									}
								}
							}
							isNameCMbyContext = false;
						}

					});
			changeNameView.setText(selectedDocsName);
			if (contextTitleString == null)
				changeNameView.setText(selectedDocsName);
			changeNameView.setSelection(changeNameView.length());

			changeNameDialog = new AlertDialog.Builder(
					GDocsActivity.this)
					.setTitle(R.string.gdocs_dlg_changename_title)
					.setView(changeNameView)
					.setPositiveButton(R.string.c_bt_ok,
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int whichButton) {
									KeyEvent keyevent = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER);
									onKeyUp(KeyEvent.KEYCODE_ENTER, keyevent);
									
									// The row is renamed locally first so the new title shows at
									// once; the refresh after the server patch then reloads names
									// from the feed.
									docsStruct.get(selectedDocsIndex).fileName = new String(changeNameView.getText().toString());
									docsStruct.get(selectedDocsIndex).isNameChanged = true;
									
									setDocsNames();
									changeNameView.setText(docsStruct.get(selectedDocsIndex).fileName);
									// The spinner stays until refreshDoc's FINISH_REFRESH message
									// removes it.
									showDialog(EXECUTES);
									executeChangeName(docsStruct.get(selectedDocsIndex));
								}
							})
					.setNegativeButton(R.string.c_bt_cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									dAdapter.notifyDataSetChanged();
								}
							}).create();
			dialog = changeNameDialog;
			break;
			
		case LIST_SORT:
			// which is the tapped item's position in gdocs_dialog_list_sort, so the DIALOG_SORT_BY
			// values must follow that array's order.
			dialog = new AlertDialog.Builder(GDocsActivity.this)
			.setTitle(R.string.gdocs_list_sort)
			.setItems(R.array.gdocs_dialog_list_sort,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {
							switch (which) {
							case DIALOG_SORT_BY_NAME:
								docsStructSort(NameSort);
								savedSortState = NameSort;
								break;

							case DIALOG_SORT_BY_DATE:
								docsStructSort(DateSort);
								savedSortState = DateSort;
								break;

							case DIALOG_SORT_BY_STAR:
								docsStructSort(StarSort); 
								
								// The star sort is stacked on the previous key, so after a name
								// sort the saved state becomes NameStarSort and later refreshes
								// repeat both steps.
								if(savedSortState == NameSort)
									savedSortState = NameStarSort; //by name starred
								else if(savedSortState == DateSort)
									savedSortState = DateStarSort; //by date starred
								else
									savedSortState = StarSort; //only by starred w/o sort
								
								break;
							}
						}
					}).create();
			break;
			
		case SHOWLOGIN:
			dialog = loginDialog = StockDialogFactory.getSpinProgressDialog(this, R.string.c_dlg_logging_msg);
			break;
			
		case SHOWDELETEBOX:
			dialog = new AlertDialog.Builder(GDocsActivity.this).
					setTitle(R.string.gdocs_dlg_delete_title).
					setMessage(R.string.gdocs_dlg_delete_document_msg).setPositiveButton(R.string.c_bt_yes,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							// Outside delete mode the dialog came from the context menu, so the
							// long-pressed row is flagged here; in delete mode the checkboxes have
							// already set the flags.
							if (listMode != deleteMode) {
								docsStruct.get(contextSelectedIndex).isDeleted = true;
								findViewById(R.id.listview_top_title).setVisibility(
										View.GONE);
							}
							if (listMode == deleteMode) {
								findViewById(R.id.listview_top_title)
										.setVisibility(View.VISIBLE);
								deletedCount = 0;

							}
							deleteCheckedListData();

							((Button) findViewById(R.id.delete_yes)).setEnabled(false);

						}
					}).setNegativeButton(R.string.c_bt_no,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							if (listMode == deleteMode) {
								findViewById(R.id.listview_top_title)
										.setVisibility(View.VISIBLE);
							}
							dialog.dismiss();
						}
					}).setCancelable(false).create();
			break;
			
		case EXECUTES:
			ProgressDialog executeDialog = new ProgressDialog(this);
			// Not cancelable either; it closes only through removeDialog(EXECUTES).
			executeDialog.setCancelable(false);
			executeDialog.setMessage(this.getResources().getString(R.string.s_updating));
			executeDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dialog = executeDialog;
			break;

		}
		
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) 
	{
		// Runs on every showing, so OK always starts disabled and needs an edit before it can be
		// pressed.
		if (id == LIST_CHANGE_NAME) 
		{
			View ok = dialog.findViewById(android.R.id.button1);
		
			if(ok != null)
				ok.setEnabled(false);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// requestCode is not checked: any RESULT_OK finishes this activity, and the file-name
		// screen is the only activity started for a result here.
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == Activity.RESULT_OK) {
			mHandler.sendEmptyMessage(HANDLE_FINISH);
		}
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu){

		mMenu = menu;
		// The menu is filled only while the list is showing after a login: an empty list gets the
		// reduced menu, otherwise the menu matches listMode.
		if(findViewById(R.id.gdocs_listview).getVisibility() == View.VISIBLE &&
				isRightLog && mMenu != null)
		{
			if(docsNames.length == 0)
			{
				mMenu.clear();
				MenuInflater inflater = getMenuInflater();
				inflater.inflate(R.menu.docs_listview_options_no, mMenu);
			}
			else if (listMode == changeNameMode) {
				mMenu.clear();
				MenuInflater inflater = getMenuInflater();
				inflater.inflate(R.menu.docs_listview_options_onchangename, mMenu);
			} else if (listMode == deleteMode) {
				mMenu.clear();
				MenuInflater inflater = getMenuInflater();
				inflater.inflate(R.menu.docs_listview_options_ondelete, mMenu);
			} else {
				mMenu.clear();
				MenuInflater inflater = getMenuInflater();
				inflater.inflate(R.menu.docs_listview_options, mMenu);
			}
		}
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		switch (item.getItemId()) 
		{
		case R.id.docs_list_change_name:
			// Rename mode hides the delete controls and turns off the checkboxes, so a row tap
			// opens the rename dialog instead.
			listMode = changeNameMode;
			((TextView) findViewById(R.id.listview_top_title))
					.setText(R.string.gdocs_list_change_name);
			findViewById(R.id.list_delete_all).setVisibility(View.GONE);

			closeOptionsMenu();
			findViewById(R.id.list_delete_bottom).setVisibility(View.GONE);
			findViewById(R.id.listview_top_title).setVisibility(View.VISIBLE);
			deleteable = false;
			isDeleteAllPressing = false;

			dAdapter.notifyDataSetChanged();

			break;

		case R.id.docs_list_delete:
			isDeleteAllPressing = false;
			deleteCanceled = false;
			// Entering delete mode clears every row's flag and the count, and leaves Delete
			// disabled until a row is checked.
			listMode = deleteMode;
			mDeleteState = DELETE_BY_SELECTED_ITEM;
			
			((TextView) findViewById(R.id.listview_top_title))
					.setText(R.string.gdocs_list_delete);
			
			closeOptionsMenu();
			
			((Button) findViewById(R.id.delete_yes)).setText(R.string.c_bt_delete);
			((Button) findViewById(R.id.delete_yes)).setEnabled(false);
			
			if(docsNames.length > 0)
			{
				findViewById(R.id.list_delete_all).setVisibility(View.VISIBLE);
				((CheckBox) findViewById(R.id.gdocs_list_checkbox_delete_all))
					.setChecked(false);
			}
			else
				findViewById(R.id.list_delete_all).setVisibility(View.GONE);
			for (int i = 0; i < docsStruct.size(); i++)
				docsStruct.get(i).isDeleted = false;

			findViewById(R.id.listview_top_title).setVisibility(View.VISIBLE);
			findViewById(R.id.list_delete_bottom).setVisibility(View.VISIBLE);
			deleteable = true;
			deletedCount = 0;
			break;

		case R.id.docs_list_sort:
			showDialog(LIST_SORT);
			closeOptionsMenu();
			break;

		case R.id.docs_list_refresh:
			// The spinner is closed by FINISH_REFRESH once the background refresh has finished.
			showDialog(EXECUTES);
			refreshDoc();
			closeOptionsMenu();
			break;
		}
		
		return false;
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean isSelected = true;
		switch (item.getItemId()) {
		case R.id.gdocs_context_change_name:
			// If the rename dialog was built before, its field is preset here because
			// onCreateDialog will not run again, and isNameCMbyContext makes its watcher compare
			// against this title.
			if (changeNameDialog != null) {
				if (changeNameView != null) {
					isNameCMbyContext = true;
					changeNameView.setText(contextTitleString);
					changeNameView.setSelection(changeNameView.length());
				}
			}
			
			showDialog(LIST_CHANGE_NAME);
			mHandler.sendEmptyMessage(HANDLE_CHANGE_NAME_DIALOG_OPEN);

			break;

		case R.id.gdocs_context_delete:
			// A context-menu delete during delete mode drops back to browsing, so the confirmation
			// treats it as a single-row delete.
			if (listMode == deleteMode)
				listMode = -1;
			mDeleteState = DELETE_BY_CONTEXT_MENU;
			showDialog(SHOWDELETEBOX);

			break;

		default:
			isSelected = super.onContextItemSelected(item);
			break;
		}
		
		return isSelected;
	}

	/**
	 * Fetches the feed on the calling worker thread and swaps the result into docsStruct on the UI
	 * thread. Callers read docsStruct and docsNames right after it returns, so it waits on a latch
	 * until the UI thread has published.
	 */
	private void executeRefreshDocList()
	{
		doclist = Documentlist;
		// doclist is cleared before the fetch, so from here on row indexes point into the new
		// entries.
		doclist.clear();
		final List<DocsStruct> fresh = new ArrayList<DocsStruct>();
		
	  	try
   		{
	  		  DocsUrl url = DocsUrl.fromRelativePath("default/private/full/-/mine");
			  UserFeed userFeed = UserFeed.executeGet(transport,url);
			  
			  // A feed without documents leaves doclist empty, which gives an empty list rather
			  // than a null docsNames.
			  if(userFeed.documents != null)
				  doclist.addAll(userFeed.documents); 
			  
			  listSize = doclist.size();
			  boolean Starred = false;

			  for (int i=0;i< listSize;i++)
			  {
				  Starred = false;
				  
				  for(int j=0;j<doclist.get(i).category.size();j++)
				  {
					  // A document counts as starred when any of its categories has the label
					  // starred.
					  if(doclist.get(i).category.get(j).label.equals("starred"))
						  Starred = true;
				  }
				  
				  // The loop index becomes originalIndex, tying each row to its doclist entry.
				  fresh.add(new DocsStruct(false, doclist.get(i).title, Starred, doclist.get(i).updated,i,doclist.get(i).id));				  
			  }

			  final CountDownLatch published = new CountDownLatch(1);
			  runOnUiThread(new Runnable() {
				  public void run() {
					  docsStruct.clear();
					  docsStruct.addAll(fresh);
					  setDocsNames();
					  published.countDown();
				  }
			  });
			  try {
				  published.await();
			  } catch (InterruptedException e) {
				  // Restores the interrupt flag so the caller's thread can still see it.
				  Thread.currentThread().interrupt();
			  }
   		}
	  	catch (IOException e)
   		{
	  		// On a fetch failure docsStruct and docsNames keep their previous values, and the
	  		// handler shows a toast and closes the activity.
	  		mHandler.sendEmptyMessage(HANDLE_EXCEPTION);   
   		}
	}
	
	private void setAdapterOnLogin()
	{
		// docsNames is still null when no fetch succeeded, so the activity closes instead of
		// showing a list.
		if (docsNames == null)
		{
			MobiUtil.simpleToast(getContext(), R.string.gdocs_err_unknown_error);
			
			finish();
			return;
		}

		dAdapter = new DocsListAdapter(this, listlayoutID, docsNames);
		DocsListView.setAdapter(dAdapter);
		findViewById(R.id.gdocs_clientlogin).setVisibility(View.INVISIBLE);
		findViewById(R.id.gdocs_listview).setVisibility(View.VISIBLE);

		// Hides the keyboard left over from the login form.
		InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		mgr.hideSoftInputFromWindow(findViewById(R.id.gdocs_listview)
				.getWindowToken(), 0);
	}
	
	/**
	 * Sorts a login failure: an HTTP 403 means rejected credentials and keeps the form open with a
	 * toast, while other HTTP errors and all other exceptions close the activity.
	 */
	private void handleException(Exception e)
	{
		if (e instanceof HttpResponseException) {

			// if your username and password is wrong, this would happen.
			if (((HttpResponseException) e).response.statusCode == 403) {
				mHandler.sendEmptyMessage(WRONG_LOGED);
			} else
				mHandler.sendEmptyMessage(HANDLE_LIST_FAILED);
		
		} else {
			mHandler.sendEmptyMessage(HANDLE_EXCEPTION);
		}
	}
	
	/**
	 * Runs startLogin off the UI thread because authentication and the feed fetch are network
	 * calls.
	 */
	private void startLoginThread(final boolean isHaveAuth)
	{
		Thread thread = new Thread(new Runnable() {

			public void run() {
				startLogin(isHaveAuth); 
			}
		});

		thread.start();
	}
	
	/**
	 * With isHaveAuth the stored auth header is put on the transport before authenticate runs
	 * again with the stored account; otherwise the form's credentials are used and the new header
	 * is kept in Auth.
	 */
	public void startLogin(final boolean isHaveAuth) {
		String Auth = null;
		isRightLog = true;
		savedSortState = -1;
		
		if(isHaveAuth)
   		{ 
			try 
			{
				transport.defaultHeaders.authorization = settings.getString("Auth",""); 
				authenticator.authenticate().setAuthorizationHeader(transport);
				
				// Fetches here only when no list exists yet; the flag stops the path below from
				// fetching a second time.
				if(docsNames == null) 
				{
					executeRefreshDocList();
					isPassedEsecuteRefreshDocListFunc = true;
				}
				
			} 
			catch (IOException e) 
			{
				// Any failure with a saved session closes the activity instead of going through
				// handleException.
				mHandler.sendEmptyMessage(HANDLE_EXCEPTION);
				return;
			}
   		}
		else
   		{
			try
			{
				authenticator.authenticate().setAuthorizationHeader(transport);
				Auth = transport.defaultHeaders.authorization;
			}
			catch (IOException e)
			{
				handleException(e);
				return;
			}
   		}
		if (isRightLog)
		{
			// Only the branch below commits, so the account name, password, logging flag and auth
			// header are written together on a login that started logged out.
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("accountName", authenticator.username);
			editor.putString("accountPW", authenticator.password);
			
			boolean currentSetting = settings.getBoolean("logging", false);
	        
			if(!currentSetting)
	        {
	        	editor.putBoolean("logging", true);
	        	editor.putString("Auth", Auth);
	            editor.commit();
	        }
			
	       	// Login started from outside: the file-name screen is opened, the list is fetched, and
	       	// then the activity closes.
	       	if(isStartOutterLogin == 1)
	       	{
	       		mHandler.sendEmptyMessage(HANDLE_OUTTER_LOGED);
	       		executeRefreshDocList();
	       		isStartOutterLogin = 0;
	       		mHandler.sendEmptyMessage(HANDLE_OUTTER_LOGFINISH);
	       	}
	       	else
	       	{
	       		// If the saved-session path already fetched, a second fetch runs only if that one
	       		// left docsNames null.
	       		if(isPassedEsecuteRefreshDocListFunc)
	       		{
	       			if(docsNames == null)
	       				executeRefreshDocList();
	       			isPassedEsecuteRefreshDocListFunc = false;
	       		}
	       		else
	       			executeRefreshDocList();
			
		   		// A failed fetch leaves docsNames null and closes the activity; HANDLE_LOGED still
		   		// follows, and setAdapterOnLogin's null check covers it.
		   		if (docsNames == null)
		   		{
		   			mHandler.sendEmptyMessage(HANDLE_LIST_FAILED);
		   		}
			
	       		mHandler.sendEmptyMessage(HANDLE_LOGED);
       		}
		}
	   	else
	   	{
	   		removeDialog(SHOWLOGIN);
	   	}
    }
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		// Older Android builds create the options menu only once, so the menu key rebuilds it here
		// to follow listMode and the list size.
		if(keyCode == KeyEvent.KEYCODE_MENU)
			if(isRightLog && mMenu != null
					&& findViewById(R.id.gdocs_listview).getVisibility() == View.VISIBLE)
			{
				if(docsNames.length == 0)
				{
					mMenu.clear();
					MenuInflater inflater = getMenuInflater();
					inflater.inflate(R.menu.docs_listview_options_no, mMenu);
				}
				else if (listMode == changeNameMode) {
					mMenu.clear();
					MenuInflater inflater = getMenuInflater();
					inflater.inflate(R.menu.docs_listview_options_onchangename, mMenu);
				} else if (listMode == deleteMode) {
					mMenu.clear();
					MenuInflater inflater = getMenuInflater();
					inflater.inflate(R.menu.docs_listview_options_ondelete, mMenu);
				} else {
					mMenu.clear();
					MenuInflater inflater = getMenuInflater();
					inflater.inflate(R.menu.docs_listview_options, mMenu);
				}
			}
		 return super.onKeyDown(keyCode, event);
	 }
	
	private void readDefaultId(){
		defaultID = new String(settings.getString("accountName", "")); 
	}

	/**
	 * With the box checked the ID becomes the stored account name and checkState is set;
	 * setDefaultID reads both on the next start.
	 */
	private void saveDefaultId(String defaultId, boolean checkValue){
	
		SharedPreferences.Editor editor = settings.edit();
		
		if(checkValue){
			editor.putString("accountName", defaultId);
			editor.putBoolean("checkState",true);
		}
		else{
			editor.putString("",defaultId);
			editor.putBoolean("checkState",false);
		}	
		editor.commit();
		
	}
	
	public void onBackPressed(){
		

		// Back first leaves rename or delete mode and closes the activity only while browsing.
		if (listMode == changeNameMode
				|| listMode == deleteMode) {
			
			if(listMode == changeNameMode)
			{
				listMode = -1;
				findViewById(R.id.list_delete_bottom)
						.setVisibility(View.GONE);
			}
			else
			{
				// Unchecks the rows as getView redraws them, dropping the selection made in delete
				// mode.
				deleteCanceled = true;

				listMode = -1;
				findViewById(R.id.list_delete_all)
						.setVisibility(View.GONE);
				findViewById(R.id.list_delete_bottom)
						.setVisibility(View.GONE);
				deleteable = false;
				dAdapter.notifyDataSetChanged();
			} 
			
			findViewById(R.id.listview_top_title)
					.setVisibility(View.GONE);
		} 
		else if(isStartOutterLogin == 1 && findViewById(
				R.id.gdocs_clientlogin).getVisibility() == View.VISIBLE)
		{
			// Backing out of the login form ends the outside login request before closing.
			isStartOutterLogin = 0;
			super.onBackPressed();
		}
		else
			super.onBackPressed();
	}
	
	
	public void onClick(View v) {
		
		switch (v.getId()) {
		case R.id.docs_submit_button:
   				
			if (!NetworkUtil.isNetworkReachable(this))
			{
				MobiUtil.simpleToast(getContext(), R.string.c_err_network_not_reachable);
	   			break;
			}

			EditText userID = (EditText)findViewById(R.id.docs_insert_id_edit);
			EditText userPW = (EditText)findViewById(R.id.docs_insert_pw_edit);
			
			authenticator.username = userID.getText().toString();
			authenticator.password = userPW.getText().toString();
			
			// The remember-ID choice is saved before the login runs, so it sticks even if the
			// login fails.
			if(defaultIDCheck.isChecked())
				saveDefaultId(authenticator.username,true);
			else
				saveDefaultId("",false);
			
			((TextView)findViewById(R.id.docs_user_id)).setText(authenticator.username.toString());
			((TextView)findViewById(R.id.docs_user_id)).setGravity(Gravity.LEFT);
			
			showDialog(SHOWLOGIN);

			startLoginThread(false); 

			break;
			
		case R.id.gdocs_logout:
			// Clears the logging flag and the stored password but keeps the account name, then
			// leaves through the base Back handling, bypassing the mode logic in onBackPressed.
			isRightLog = false;
			boolean currentSetting = settings.getBoolean("logging", false);
	        
			if(currentSetting)
	        {
	            SharedPreferences.Editor editor = settings.edit();
	            editor.putBoolean("logging", false);
	            editor.remove("accountPW");
	            editor.commit();
	        }
			
			super.onBackPressed();
			break;
		case R.id.gdocs_list_checkbox_delete_all:
			isDeleteAllPressing = true;

			// Checking the delete-all box flags every row and adds one to deletedCount per row;
			// unchecking clears all flags and sets the count to 0.
			if (((CheckBox) findViewById(R.id.gdocs_list_checkbox_delete_all))
					.isChecked()) { 
				for (int i = 0; i < docsStruct.size(); i++) {
					docsStruct.get(i).isDeleted = true;
					deletedCount++;
				}
			} else {
				for (int i = 0; i < docsStruct.size(); i++) {
					docsStruct.get(i).isDeleted = false;
				}
				deletedCount = 0;
			}

			dAdapter.notifyDataSetChanged();

			break;
		case R.id.delete_yes:	// Delete
		{
			// The Delete button only asks for confirmation; the delete runs from the dialog's Yes
			// button.
			showDialog(SHOWDELETEBOX);
			break;
		}
		case R.id.delete_no:
			{
				// Cancels delete mode the same way Back does.
				listMode = -1;
				deleteCanceled = true;
				findViewById(R.id.list_delete_all).setVisibility(View.GONE);
				findViewById(R.id.list_delete_bottom)
						.setVisibility(View.GONE);
				deleteable = false;
				isDeleteAllPressing = false;
				dAdapter.notifyDataSetChanged();
				
				findViewById(R.id.listview_top_title).setVisibility(
					View.GONE);
			}
			break;
		}
	}
	
	/**
	 * Removes flagged rows from docsStruct and then deletes on the server every doclist entry no
	 * longer referenced by a row. For four rows with rows 1 and 3 flagged, those two become
	 * placeholders with originalIndex -1 and are dropped, leaving rows 0 and 2.
	 */
	public void deleteCheckedListData() {
		int j, k;
		List<DocsStruct> bufList = new ArrayList<DocsStruct>(docsStruct);

		int docsStructSize = bufList.size();
		docsNames = new String[docsStructSize];

		for (j = docsStructSize - 1; j > -1; j--) {
			if (bufList.get(j).isDeleted) {

				bufList.remove(j);
				docsStructSize--;
				// The placeholder keeps the list positions intact during the backward walk; its
				// originalIndex of -1 marks it for removal below.
				bufList.add(j, new DocsStruct(true, "", false,"", -1,""));

			}
		}

		docsStruct.clear();

		if (bufList.size() > 0) {
			for (k = 0; k < bufList.size(); k++) {
				if(bufList.get(k).originalIndex != -1)
				{
					docsStruct.add(bufList.get(k));
				}
			}
		}

		// bufferDS records the surviving order before executeDelete starts its thread.
		List<DocsStruct> bufferDS = new ArrayList<DocsStruct>(docsStruct); 
		List<DocsStruct> sortDS = new ArrayList<DocsStruct>();

		if (docsStruct.size() == 0)
			findViewById(R.id.list_delete_all).setVisibility(android.view.View.INVISIBLE);

		bufList.clear();
		
		showDialog(EXECUTES);
		
		// executeDelete copies docsStruct at once, so the server deletes rest on the rows kept
		// above.
		executeDelete();

		// Rebuilds docsStruct in bufferDS order by matching originalIndex.
		for(int bufferSize=0;bufferSize<bufferDS.size();bufferSize++)
		{
			for(int docsSize=0;docsSize<docsStruct.size();docsSize++)
			{
				if(docsStruct.get(docsSize).originalIndex == bufferDS.get(bufferSize).originalIndex)
				{
					sortDS.add(docsStruct.get(docsSize));
				}
			}
		}

		docsStruct.clear();

		for(j=0;j<sortDS.size();j++)
			if(sortDS.get(j) != null)
				docsStruct.add(sortDS.get(j));
			
			setDocsNames();

			// A new adapter wraps the rebuilt docsNames array.
			dAdapter = new DocsListAdapter(this,
			R.layout.gdocs_leftcheckbox_listview, docsNames);
			DocsListView.setAdapter(dAdapter);
			// The delete-all box stays visible only while rows remain and delete mode is still on.
			if (docsNames.length > 0 && listMode == deleteMode)
				findViewById(R.id.list_delete_all).setVisibility(
				android.view.View.VISIBLE);
			else
				findViewById(R.id.list_delete_all).setVisibility(
				android.view.View.GONE); 
	}
	
	/**
	 * Reloads the feed on a worker thread, keeps the rows' delete flags across the reload, and
	 * ends with FINISH_REFRESH, which re-sorts, rebuilds the adapter and closes the spinner.
	 */
	public void refreshDoc() {
		
		Thread thread = new Thread(new Runnable() {

			public void run() {
				int i, j, dc = 0;

				// The rows are copied into a separate list because executeRefreshDocList clears
				// docsStruct in place.
				OriginalStruct = new ArrayList<DocsStruct>();
				OriginalStruct.clear();
				for (i = 0; i < docsStruct.size(); i++) {
					OriginalStruct.add(docsStruct.get(i));
				}

				executeRefreshDocList();
				
				// Flags are carried over by fileID, not position: a row with fileID X that was
				// checked before the refresh comes back checked wherever X now sits.
				for (i = 0; i < docsStruct.size(); i++) {
					for (j = 0; j < OriginalStruct.size(); j++)
						if (docsStruct.get(i).fileID
								.equals(OriginalStruct.get(j).fileID)) {
							docsStruct.get(i).isDeleted = OriginalStruct.get(j).isDeleted;

							if (docsStruct.get(i).isDeleted)
								dc++;
						}
				}
				// With nothing flagged the count is reset; otherwise it is left as it was.
				if(dc == 0)
					deletedCount = 0;
				
				OriginalStruct.clear();
				OriginalStruct = null;
				
				mHandler.sendEmptyMessage(FINISH_REFRESH);
			}
		});

		thread.start();
		
	}
	
	/**
	 * Patches the title of the entry at ds.originalIndex on the server, then reloads through
	 * refreshDoc, whose FINISH_REFRESH closes the spinner. The unchanged doclist entry is passed
	 * as the base of the patch, with the edited clone as the new state.
	 */
	private void executeChangeName(final DocsStruct ds) {
		Thread thread = new Thread(new Runnable() {
			public void run() {
				try
				{
					DocsEntry clonedDE = doclist.get(ds.originalIndex).clone();
					clonedDE.title = ds.fileName;
					clonedDE.executePatchRelativeToOriginal(transport, doclist.get(ds.originalIndex));
					refreshDoc();
				}
				catch(IOException e) 
	   			{ 
					mHandler.sendEmptyMessage(HANDLE_EXCEPTION);
	   			}
			}
		});
		thread.start();
	}
	
	private void executeChangeName() {
		Thread thread = new Thread(new Runnable() {
			public void run() {
				try
				{

					for (int k=0; k< docsStruct.size();k++)
					{
						DocsEntry clonedDE = doclist.get(docsStruct.get(k).originalIndex).clone();

						if(docsStruct.get(k).isNameChanged){
							clonedDE.title = docsStruct.get(k).fileName;
							clonedDE.executePatchRelativeToOriginal(transport, doclist.get(docsStruct.get(k).originalIndex));
						}
					}
					refreshDoc();
					removeDialog(EXECUTES); 
				}
				catch(IOException e) 
	   			{
					mHandler.sendEmptyMessage(HANDLE_EXCEPTION);
	   			}
			}
		});
		thread.start();
	}
	
	/**
	 * Deletes on the server every doclist entry whose index no row in docsStruct points at, so
	 * docsStruct must hold every entry that should survive. The rows are copied at call time, and
	 * alreadyDeleted stops an entry from being sent twice across calls.
	 */
	private void executeDelete() {
		final List<DocsStruct> kept = new ArrayList<DocsStruct>(docsStruct);
		Thread thread = new Thread(new Runnable() {
			public void run() {
				boolean isDeleted = true;
				//Deleting selected items
				for (int j=0; j<doclist.size();j++){
					isDeleted = true;
					for (int k=0; k< kept.size();k++)
					{
						if(kept.get(k).originalIndex == j){
							isDeleted = false;
							break;
						}
					}
					if(isDeleted){
						if(!doclist.get(j).alreadyDeleted){
							try {
								doclist.get(j).executeDelete(transport);
								doclist.get(j).alreadyDeleted = true;
							} catch (IOException e) {
								// A failure posts HANDLE_EXCEPTION, which closes the activity,
								// while the loop goes on with the remaining entries.
								mHandler.sendEmptyMessage(HANDLE_EXCEPTION);
							}
						}
					}
				}
				runOnUiThread(new Runnable() {
					public void run() {
						removeDialog(EXECUTES);
					}
				});
				
				// A delete started from the delete-mode button leaves delete mode afterwards
				// through onBackPressed on the UI thread.
				if ( mDeleteState == DELETE_BY_SELECTED_ITEM ) {
					runOnUiThread(
							new Runnable() {								
								public void run() {
									onBackPressed();
								}
							});
				}
			}
		});
		thread.start();
	}
	
	/**
	 * Adds or removes the starred category on a clone of the row's entry and patches it against
	 * the original, then reloads. The caller has already flipped isStarred and the icon, so the
	 * refresh brings back the state as the feed reports it.
	 */
	private void executeStarred(final boolean Starred,final int index)
	{
		Thread thread = new Thread(new Runnable() {

			public void run() {
				DocsEntry clonedDE;
				int starredCategoryIndexNumber = -1;
				
				clonedDE = doclist.get(docsStruct.get(index).originalIndex).clone();
				Category newCate = new Category();
				newCate.label = "starred";
				newCate.scheme = "http://schemas.google.com/g/2005/labels";
				newCate.term = "http://schemas.google.com/g/2005/labels#starred";
				
				if(!Starred)
				{	
					//find delete target number
					for(int l=0;l<clonedDE.category.size();l++)
					{
						// If more than one category has the label starred, only the last one is
						// removed.
						if(clonedDE.category.get(l).label.equals("starred"))
							starredCategoryIndexNumber = l;
					}
					
					if (starredCategoryIndexNumber != -1)
						clonedDE.category.remove(starredCategoryIndexNumber);
				}
				else
				{
					clonedDE.category.add(newCate);
				}
				
				try {
					 
					clonedDE.executePatchRelativeToOriginal(transport, doclist.get(docsStruct.get(index).originalIndex));
					refreshDoc();
					
				} catch(IOException e)   
   				{
					mHandler.sendEmptyMessage(HANDLE_EXCEPTION);
   				}
				
			}
		});
		thread.start();
	}	
	
	/**
	 * Shows docsNames but reads each row's flags from docsStruct at the same position, so both
	 * must stay in step; every getView call rebinds the row's listeners.
	 */
	private class DocsListAdapter extends ArrayAdapter<String> {

		public DocsListAdapter(Context context, int textViewResourceId,
				String[] items) {
			super(context, textViewResourceId, items);
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			
			v = convertView;
			
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.gdocs_leftcheckbox_listview, null);
				
				// Context menus are registered only on newly inflated rows; recycled rows already
				// have it.
				registerForContextMenu(v);
			}
			
			// A position equal to docsStruct's size has no row data, so that row is hidden.
			if (position == docsStruct.size()) { 
				if (v.getVisibility() == View.VISIBLE) { 
					v.setVisibility(View.GONE);
				}
			} else if (position <= docsStruct.size()) {
				if (docsStruct.get(position).isDeleted == true) {
					if (!((CheckBox) v.findViewById(R.id.gdocs_list_checkbox))
							.isChecked()) {
						checkedCount++;
					}

					((CheckBox) v.findViewById(R.id.gdocs_list_checkbox))
							.setChecked(true);
					((Button) findViewById(R.id.delete_yes)).setEnabled(true);
				} else
				{
					if (((CheckBox) v.findViewById(R.id.gdocs_list_checkbox))
							.isChecked()) {
						checkedCount--;
					}
					((CheckBox) v.findViewById(R.id.gdocs_list_checkbox))
							.setChecked(false);
					((Button) findViewById(R.id.delete_yes))
							.setEnabled(false);
				}

				// Even and odd rows get alternating background colours.
				if (position % 2 == 0) {
					v.setBackgroundColor(Color.rgb(226, 224, 217));
				} else {
					v.setBackgroundColor(Color.rgb(241, 239, 234));
				}

				// This overrides the per-row setEnabled calls above, so the Delete button follows
				// deletedCount.
				if (deletedCount > 0)
					((Button) findViewById(R.id.delete_yes)).setEnabled(true);
				else
					((Button) findViewById(R.id.delete_yes))
							.setEnabled(false);

				if (deleteable) {
					v
							.findViewById(R.id.gdocs_list_checkbox)
							.setVisibility(View.VISIBLE);

					if (docsStruct.get(position).isDeleted)
						if (!((CheckBox) v
								.findViewById(R.id.gdocs_list_checkbox))
								.isChecked())
							((CheckBox) v
									.findViewById(R.id.gdocs_list_checkbox))
									.setChecked(true);
				} else {
					if (v.findViewById(R.id.gdocs_list_checkbox)
							.getVisibility() == View.VISIBLE) {
						v
								.findViewById(R.id.gdocs_list_checkbox)
								.setVisibility(View.INVISIBLE);
					}
				}

				// Each row drawn while the cancel flag is set is unchecked and unflagged; the flag
				// is cleared when the last row is drawn.
				if (deleteCanceled) {
					((CheckBox) v.findViewById(R.id.gdocs_list_checkbox))
							.setChecked(false);
					docsStruct.get(position).isDeleted = false;

					if (position == docsStruct.size() - 1)
						deleteCanceled = false;
				}

				final String DocumentTitle = docsNames[position];

				final LinearLayout listLayout = (LinearLayout)v.findViewById(R.id.gdocs_list_layout);
				listLayout.setClickable(true);
				// Tapping the row opens the rename dialog in rename mode, preset with the row's
				// title; in other modes the tap does nothing here.
				listLayout.setOnClickListener(new android.view.View.OnClickListener() {

					public void onClick(View v) { 
						selectedDocsName = new String(((TextView) v.findViewById(R.id.docs_name_tv)).getText().toString());

						int position = DocsListView.getPositionForView(v);
						if (listMode == changeNameMode) {
							selectedDocsIndex = position;
							if (changeNameDialog != null) {
								if (changeNameView != null) {
									changeNameView.setText(selectedDocsName);
									changeNameView.setSelection(changeNameView.length());
								}
							}
							
								showDialog(LIST_CHANGE_NAME);
								mHandler.sendEmptyMessage(HANDLE_CHANGE_NAME_DIALOG_OPEN);
						}
					}
				});

				if (DocumentTitle != null) {

					((CheckBox) v.findViewById(R.id.gdocs_list_checkbox)).setOnClickListener(new android.view.View.OnClickListener() {

						public void onClick(View v) {

							// The checkbox sits two levels below the ListView, so its grandparent
							// is the list used to find the row position.
							ListView parent = (ListView) v.getParent()
									.getParent();

							int position = parent.getPositionForView(v);
							int listsize;
							if (((CheckBox) v.findViewById(R.id.gdocs_list_checkbox))
									.isChecked())
							{
								deletedCount = 0;
								docsStruct.get(position).isDeleted = true;
								
								for (listsize = 0; listsize < docsStruct
										.size(); listsize++) {
									if (docsStruct.get(listsize).isDeleted)
										deletedCount++;
								}

								// When every row is flagged the delete-all box is checked too.
								if (deletedCount == docsStruct.size()) {
									((CheckBox) findViewById(R.id.gdocs_list_checkbox_delete_all))
											.setChecked(true);
									isAllChecked = true;
								}
							}
							else
							{
								if (!((CheckBox) v
										.findViewById(R.id.gdocs_list_checkbox))
										.isChecked()) {
									docsStruct.get(position).isDeleted = false;

									if (((CheckBox) findViewById(R.id.gdocs_list_checkbox_delete_all))
											.isChecked()) {
										((CheckBox) findViewById(R.id.gdocs_list_checkbox_delete_all))
												.setChecked(false);
										isAllChecked = false;
									}
								}
							}

							// Recounted from all flags rather than adjusted by one, so the count
							// stays right whichever branch ran.
							deletedCount = 0;

							for (listsize = 0; listsize < docsStruct.size(); listsize++) {
								if (docsStruct.get(listsize).isDeleted)
									deletedCount++;
							}

							if (deletedCount > 0)
								((Button) findViewById(R.id.delete_yes)).setEnabled(true);
							else
								((Button) findViewById(R.id.delete_yes)).setEnabled(false);
						}

					});

					if ((TextView) v.findViewById(R.id.docs_name_tv) != null) {
						((TextView) v.findViewById(R.id.docs_name_tv)).setText(DocumentTitle);

						final ImageButton starredButton = (ImageButton) v.findViewById(R.id.docs_starred_view);

						// The star icon is set from the row's flag except while a sort is running.
						if (docsStruct.get(position).isStarred && !isSorting) {
							starredButton.setBackgroundResource(R.drawable.gd_starred_on);
						} else if(!docsStruct.get(position).isStarred && !isSorting) {
							starredButton.setBackgroundResource(R.drawable
									.gd_starred_off);
						}

						starredButton.setOnClickListener(new android.view.View.OnClickListener() {

							public void onClick(View v) {
								ListView parent = (ListView) v.getParent()
										.getParent();

								int position = parent.getPositionForView(v);
								// The position check guards against a tap on a row that no longer
								// has data in docsStruct.
								if (position < docsStruct.size()) {
									if (docsStruct.get(position).isStarred == true) {
										starredButton
												.setBackgroundResource(R.drawable.gd_starred_off);
										docsStruct.get(position).isStarred = false;
										showDialog(EXECUTES);
										executeStarred(false,position);
										
									} else {
										starredButton
												.setBackgroundResource(R.drawable.gd_starred_on);
										docsStruct.get(position).isStarred = true;
										showDialog(EXECUTES);
										executeStarred(true,position);
									}
								}
							}
						});

						((TextView) v.findViewById(R.id.docs_name_tv))
								.setOnClickListener(new android.view.View.OnClickListener() {

									public void onClick(View v) { 
										selectedDocsName = new String(((TextView) v
												.findViewById(R.id.docs_name_tv))
												.getText().toString());

										int position = DocsListView
												.getPositionForView(v);
	
										if (listMode == changeNameMode) {
											selectedDocsIndex = position;
											if (changeNameDialog != null) {
												if (changeNameView != null) {
													changeNameView.setText(selectedDocsName);
													changeNameView.setSelection(changeNameView.length());
												}
											}
											showDialog(LIST_CHANGE_NAME);
											mHandler.sendEmptyMessage(HANDLE_CHANGE_NAME_DIALOG_OPEN);
										}
									}
								});
		
						((TextView) v.findViewById(R.id.docs_name_tv))
								.setOnLongClickListener(new android.view.View.OnLongClickListener() {

									// Returning false leaves the long press unhandled, so the
									// list's context menu can still open.
									public boolean onLongClick(View v) {
										return false; 
									}
								});
					}
				}

				// Long presses are turned off in rename and delete modes, so the context menu
				// opens only while browsing.
				if (listMode == changeNameMode) {
					listLayout.setLongClickable(false);
					((TextView) v.findViewById(R.id.docs_name_tv))
							.setLongClickable(false);
					} 
				else if(listMode == deleteMode)
				{
					listLayout.setLongClickable(false);
					((TextView) v.findViewById(R.id.docs_name_tv)).setLongClickable(false);
				}
		
				else {
					listLayout.setLongClickable(true);
					((TextView) v.findViewById(R.id.docs_name_tv))
							.setLongClickable(true);
					}
				}

				return v;
			}
	}
}
