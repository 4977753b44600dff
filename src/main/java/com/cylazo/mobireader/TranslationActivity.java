/*
 * Lets the user translate text between two languages picked from a source and a destination
 * spinner, with the source text arriving in the launching intent's extras. The chosen language ids
 * are read from shared preferences on create, handed to the GoogleTranslate instance and saved
 * again on every spinner change. The translate button checks the network and the input, disables
 * the controls, shows a progress dialog and runs the translation on a worker thread. The worker
 * then posts a message to mHandler on the UI thread, which re-enables the controls and shows the
 * output or a toast. When the output box has text, the options menu sends, uploads or saves it.
 */
package com.cylazo.mobireader;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.cylazo.gdocs.util.GDocsDefaultUploadObserver;
import com.cylazo.gdocs.util.GDocsUtils;
import com.cylazo.mobireader.pro.R;
import com.cylazo.mobireader.util.GoogleTranslate;
import com.cylazo.mobireader.util.MobiUtil;
import com.cylazo.util.NetworkUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TranslationActivity extends Activity implements View.OnClickListener, Interfaces {
    private static final int DLG_P_TRANSLATE = 1;
    private static final int DLG_L_SAVE_FILETYPE = 0;
    public static final String KEY_SRC_STRING = "results";
    public static final String KEY_FILEPATH = "file_path";
    /**
     * Created with the activity, so it is bound to the UI thread's looper and runs UI updates for
     * the worker thread. removeDialog both dismisses the progress dialog and discards it, so the
     * next showDialog builds a fresh one through onCreateDialog.
     */
    private Handler mHandler = new Handler() {
    	public void handleMessage(Message msg) {
    		switch(msg.what)
    		{
    		case HANDLE_COMPLETE_OF_TRANSLATION:
				removeDialog(TranslationActivity.DLG_P_TRANSLATE);
    			fromSpinner.setEnabled(true);
    			intoSpinner.setEnabled(true);
        		transBtn.setEnabled(true);
    			// The worker writes outputString before sending the message, so it is already set
    			// when arg1 reports success.
    			if ( msg.arg1 == TRANSLATION_SUCCEEDED) {
        			intoEditText.setText( outputString );
                } else {
                	Toast.makeText(getApplicationContext(), getText(R.string.translate_network_timeout), Toast.LENGTH_SHORT).show();
                }    			
    			break;
    		}
    	}
    };
    public static final int TRANSLATION_SUCCEEDED = 0;
    public static final int TRANSLATION_FAIL_TIMEOUT = 1;
    /**
     * Read from msg.what, while the TRANSLATION_* codes go in msg.arg1, so sharing the value 0
     * with TRANSLATION_SUCCEEDED causes no clash.
     */
    public static final int HANDLE_COMPLETE_OF_TRANSLATION = 0;
    public static final int TRANSLATION = 2;
    public static final int CHANGE_SOURCE_LANGUAGE = 0;
    public static final int CHANGE_DESTINATION_LANGUAGE = 1;
    private String inputString;
    private String outputString;
    private EditText fromEditText;
    private EditText intoEditText;
    private Spinner fromSpinner;
    private Spinner intoSpinner;
    private Button transBtn;
    
    private GoogleTranslate trans;
    private SharedPreferences mPreferences;
    private int inputLanguageId;
	private int outputLanguageId;
	
	/**
	 * This holds the pairs of language id and their language strings
	 * for the source and destination spinners.
	 *  */
	private List<LanguageNamePair> srcLangList = new ArrayList<LanguageNamePair>();
	private List<LanguageNamePair> dstLangList = new ArrayList<LanguageNamePair>();

	/**
	 * Container of output(destination) language strings drop down list.
	 */
	String dstLanguages[];
	/** Container of input(source) language strings drop down list. */
	String srcLanguages[];
	
	/**
	 * Returns a position in the sorted list, not the id itself, because sorting moves entries away
	 * from their resource order. The result is meant for Spinner.setSelection, whose positions
	 * match the sorted list.
	 */
	protected int getIndexOfLanguageId(int langId, boolean isSourceLang) {
		List<LanguageNamePair> langList;
		int index;
		
		if (isSourceLang)
			langList = srcLangList;
		else
			langList = dstLangList;
		
		/** search id in the chosen language table; returns the list size if not found. */
		for (index = 0; index < langList.size(); index ++) {
			if (langId == langList.get(index).getId() )
				return index;
		}
		
		return index;
	}
	
	/**
	 * Prepare language name list for spinner menu's drop down list.
	 */
	protected void prepareLanguageNameContainer() {
		/** get all initial languages of source and destination. */
        String[] languageStrings = getResources().getStringArray(R.array.translate_entries_list_languages);
        int index;
        
        // Each pair keeps its position in the resource array as its id. That id is what the
        // translator setters take and what the preferences store, whatever the sorted order.
        for (index = 0; index < languageStrings.length; index++)
        {
        	srcLangList.add(new LanguageNamePair(index, languageStrings[index]));
        	dstLangList.add(new LanguageNamePair(index, languageStrings[index]));
        }
        
        /** remove the entries not offered as source languages (higher index first). */
        srcLangList.remove(6);
        // If the removals ran in the other order, remove(5) would shift the original entry 6 down
        // to index 5, and remove(6) would then drop original entry 7. The array must hold at least
        // seven entries, or remove throws IndexOutOfBoundsException.
        srcLangList.remove(5);
        // Sorting has to wait until after the removals, because those indices refer to resource
        // order. compareTo puts the auto-detect entry first and orders the rest alphabetically,
        // ignoring case.
        Collections.sort(srcLangList);

        /** remove the entries not offered as destination languages (higher index first). */
        dstLangList.remove(4);
        // Removing 4 before 0 keeps index 4 pointing at the original fifth entry.
        dstLangList.remove(0);
        Collections.sort(dstLangList);
        
        // Built in the same order as the sorted list, so a spinner position p shows
        // srcLangList.get(p) and the listeners can map p back to its id.
        srcLanguages = new String[srcLangList.size()];
        /** Language name container for dropdown menu. */
        for (index = 0; index < srcLangList.size(); index++)
			srcLanguages[index] = srcLangList.get(index).getName();

        dstLanguages = new String[dstLangList.size()];
        for (index = 0; index < dstLangList.size(); index++)
			dstLanguages[index] = dstLangList.get(index).getName();
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);      
        // Window features must be requested before setContentView, and setFeatureInt must come
        // after it, so these three calls keep their order.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

        setContentView(R.layout.translator);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);

        TextView tv = (TextView)findViewById(R.id.custom_title);
        tv.setText(R.string.translate_title);


        trans = new GoogleTranslate();
        mPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Preferences are loaded before the translator and the spinners are set up, so both start
        // from the saved languages.
        readPreferences();
        trans.setInputLanguage(inputLanguageId);
        trans.setOutputLanguage(outputLanguageId);
        fromEditText = (EditText)findViewById(R.id.trans_from_TV);
        intoEditText = (EditText)findViewById(R.id.trans_into_TV);


        /* ***** Initialize Components ***** */
      

        transBtn = (Button)findViewById(R.id.translation);
        transBtn.setEnabled(true);       

        /** Initialize components of the left spinners. */
        prepareLanguageNameContainer();
        
        ArrayAdapter<String> srcAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, srcLanguages);
        srcAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        
        fromSpinner = (Spinner)findViewById(R.id.from_trans);
        fromSpinner.setAdapter(srcAdapter);
        /** Set the spinner to the stored input language. */
        fromSpinner.setSelection(getIndexOfLanguageId(inputLanguageId, true));
        // Maps the spinner position through srcLangList to the language id. It then updates the
        // translator, the field and the stored preference together, so all three stay in step.
        fromSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				int indexOfLanguage;
				indexOfLanguage = (srcLangList.get(position).getId());
    			trans.setInputLanguage(indexOfLanguage);
    			inputLanguageId = indexOfLanguage;
    			savePreferences();
			}
			public void onNothingSelected(AdapterView<?> parent) { } } );
        
        /** Set up the right spinners. */
        ArrayAdapter<String> dstAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, dstLanguages);
        dstAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        
        intoSpinner = (Spinner) findViewById(R.id.into_trans);
        intoSpinner.setAdapter(dstAdapter);
        intoSpinner.setSelection(getIndexOfLanguageId(outputLanguageId, false));        
        
        // Mirror of the source listener, working on dstLangList and the output language.
        intoSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				int indexOfLanguage;
				indexOfLanguage = (dstLangList.get(position).getId());
    			trans.setOutputLanguage(indexOfLanguage);
    			outputLanguageId = indexOfLanguage;
    			savePreferences();
			}
			public void onNothingSelected(AdapterView<?> parent) { } } );
        
		// getExtras() must return a Bundle, so the intent needs some extras. If KEY_SRC_STRING is
		// missing, the input box is left as laid out.
		inputString = this.getIntent().getExtras().getString(KEY_SRC_STRING);
        
        if(inputString != null){
        	fromEditText.setText(inputString);  
        	// Places the cursor after the prefilled text.
        	fromEditText.setSelection(inputString.length());
        }

        findViewById(R.id.translation).setOnClickListener(this);
        
        intoEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				// Puts the cursor at the end of the output when the box gains focus, but only if
				// it holds text.
				if (hasFocus && intoEditText.length() > 0)
					intoEditText.setSelection(intoEditText.length());
				}
			}
			);
    }
    
    @Override
    protected void onResume()
    {
    	super.onResume();
    	// Runs on every resume, so TextOperationCommonWrapper has this activity before any menu
    	// action uses its static send and save methods.
    	TextOperationCommonWrapper.setActivity(this);
    }
    
    public void readPreferences() {

		// The same two keys are written by savePreferences. When nothing is stored yet, the
		// defaults come from Preferences.
		inputLanguageId = mPreferences.getInt("translate_mode", Preferences.DEFAULT_TRANSLATE_FROM_MODE);
		outputLanguageId = mPreferences.getInt("transInto_mode", Preferences.DEFAULT_TRANSLATE_INTO_MODE);
    }

    public void savePreferences() {
    	// Each of the two edits is committed on its own, and commit writes synchronously on the
    	// calling UI thread.
    	mPreferences.edit()
		.putInt("translate_mode", inputLanguageId)
		.commit();
    	mPreferences.edit()
		.putInt("transInto_mode", outputLanguageId)
		.commit();
    }


    
    @Override
	public boolean onPrepareOptionsMenu(Menu menu) {
    	
    	// Called each time the menu is opened. Clearing first stops the items being inflated
    	// twice, and when the output is blank the menu stays empty.
    	menu.clear();
    	/** the options are offered only when there is translated content. */
    	if (getTextInEditbox().trim().length() > 0)
    		getMenuInflater().inflate(R.menu.translator_options, menu);
		return true;
	}

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
    	switch(item.getItemId())
    	{
    	/**
    	 * Following are operation implementation of the options menu list. 
    	 */
    	case R.id.translator_options_mms:
    		TextOperationCommonWrapper.sendMMS(getTextInEditbox());
    		break;
    	case R.id.translator_options_email:
    		TextOperationCommonWrapper.sendEmail(getTextInEditbox());
    		break;
    	case R.id.translator_options_googledocs:
    		// Uploads the raw output text, which is the same string getTextInEditbox returns.
    		GDocsUtils.upLoadonDocs(this, 
					new GDocsDefaultUploadObserver(getApplicationContext()), 
					intoEditText.getText().toString(),
					GDocsActivity.ISTEXT,
					false);
    		break;
    	case R.id.translator_options_save:
    		/** Don't save document if there is no content. */
    		if (getTextInEditbox().trim().length() > 0)
    			showDialog(TranslationActivity.DLG_L_SAVE_FILETYPE);
    		else
    			MobiUtil.simpleToast(getApplicationContext(), R.string.c_err_no_content);
    		break;
    	default:
    		break;
    	}
		return true;
	}

    
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dlg;
		switch(id)
		{
			case DLG_L_SAVE_FILETYPE:
				// showDialog builds this dialog once and reuses it afterwards. Which item was
				// chosen is passed to onClick as its position in the resource array.
				dlg = new AlertDialog.Builder(this)
				.setTitle(R.string.translate_dlg_save_message)
				.setItems(R.array.translate_entries_list_save_textfile, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String textContent = getTextInEditbox();
						String filepath = mobiImagesFolder.getAbsolutePath();
			        	
			            /** 0: plain text, 1: RTF. */
			            if(which == 0) {
			            	TextOperationCommonWrapper.saveTxtFile(textContent, filepath);
			        	} else if(1 == which) {
			        		TextOperationCommonWrapper.saveRtfFile(textContent, filepath);
			        	}
					}
				})
				.create();
				break;
			case DLG_P_TRANSLATE:
				// This dialog is removed after each translation, so it is rebuilt every time.
				// Cancelling it only re-enables the controls: the worker thread keeps running, and
				// its message later still sets the output or shows the timeout toast.
				dlg = StockDialogFactory.getSpinProgressDialog(this, R.string.translate_in_progress);
				dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						fromSpinner.setEnabled(true);
						intoSpinner.setEnabled(true);
		    			transBtn.setEnabled(true);
					}
				});
				break;
			default:
				dlg = super.onCreateDialog(id);
				break;
			
		}
		return dlg;
	}

	void startTranslationThread() {
		// The input is read here on the UI thread, before the worker starts, and the worker
		// touches no views. The progress dialog appears before the thread exists, so the handler
		// always has a dialog to remove.
		showDialog(TranslationActivity.DLG_P_TRANSLATE);
		inputString = fromEditText.getText().toString();
		
		/** Translate on a worker thread and report the result to mHandler; one retry on failure. */
		Runnable r = new Runnable() {
			public void run() {
				Message msg;
				msg = new Message();
				msg.what = HANDLE_COMPLETE_OF_TRANSLATION;
				msg.arg1 = TRANSLATION_SUCCEEDED;				
				
  				try {
  					// An empty result is marked as a failure with no retry. An exception gets
  					// exactly one more attempt, and that attempt's result is kept with arg1 still
  					// at success.
  					outputString = trans.translate(inputString);
					if ( outputString.length() == 0)
						msg.arg1 = TRANSLATION_FAIL_TIMEOUT;
   				} catch(Exception e) {
   					e.printStackTrace();
					try {
						outputString = trans.translate(inputString);
					} catch (Exception e1) {
						msg.arg1 = TRANSLATION_FAIL_TIMEOUT;
						e1.printStackTrace();
					}					
				}
			// Delivered to handleMessage on the UI thread, which clears the progress dialog and
			// restores the controls.
			mHandler.sendMessage(msg);
		}
	};
	new Thread(r).start();
	
	}

	public void onClick(View v) {
		switch(v.getId())
		{
		case R.id.from_trans:
			showDialog(DLG_L_SAVE_FILETYPE);
			break;
		case R.id.into_trans:	
			showDialog(DLG_P_TRANSLATE);
			break;
		case R.id.translation:
	        	// The controls are disabled first. Each early exit below re-enables them;
	        	// otherwise the handler or the dialog's cancel listener does.
	        	fromSpinner.setEnabled(false);
				intoSpinner.setEnabled(false);
        		transBtn.setEnabled(false);
        	
    	    	if(NetworkUtil.isNetworkReachable(this) == true) {
    	    		String content = fromEditText.getText().toString().trim();
 	        	   	// Blank input, spaces included, is rejected, although the untrimmed text is
 	        	   	// what gets translated.
 	        	   	if (content.length() == 0) {
 	        	   		MobiUtil.simpleToast(this, R.string.c_err_empty_content);
 	        	   		fromSpinner.setEnabled(true);
 						intoSpinner.setEnabled(true);
 		        		transBtn.setEnabled(true);
 	        	   	} else {
 	        	   		startTranslationThread();
 	        	   	}
    	    	} else {
    	    		MobiUtil.simpleToast(this, R.string.c_err_network_not_reachable_gtranslate);
    	    		fromSpinner.setEnabled(true);
					intoSpinner.setEnabled(true);
	        		transBtn.setEnabled(true);
    	    	}
    	    	
    	    	break;
		default:
				break;
		}
	}
	
	private String getTextInEditbox() {
		return intoEditText.getText().toString();
	}


	/**
	 * An inner, non-static class, so compareTo can call getString on the enclosing activity.
	 */
	class LanguageNamePair implements Comparable<LanguageNamePair> {
		int id;
	    String name;
	    
	    LanguageNamePair (int id, String name) {
	    	setId(id);
	    	setName(name);
	    }
	    
	    public void setId(int id) {
	    	this.id = id;
	    }
	   
	    public int getId() {
	    	return id;
	    }
	   
	    public void setName(String name) {
	    	this.name = name;
	    }
	    
	    public String getName() {
	    	return name;
	    }        

	    /**
	     * The auto-detect name sorts before everything else. For example, comparing that entry
	     * against "French" returns -1, while "german" against "French" falls to
	     * compareToIgnoreCase and comes out positive, so German sorts after French.
	     */
	    public int compareTo(LanguageNamePair another) {
	    	String strAutoDetect = 
	    		TranslationActivity.this.getString(R.string.translate_auto_detect);
	    	String anotherName = another.getName();
	    	boolean thisAuto = getName().compareTo(strAutoDetect) == 0;
	    	boolean anotherAuto = anotherName.compareTo(strAutoDetect) == 0;
	    	if (thisAuto != anotherAuto)
	    		return thisAuto ? -1 : 1;
	    	return getName().compareToIgnoreCase(anotherName); 
	    }
	}
}
