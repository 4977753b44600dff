/*
 * Shows accounts as list rows, one AccountData per row, in one of two row layouts chosen by
 * setMode. addAccounts filters the AccountManager accounts, pairs each with its authenticator
 * description and appends the result to the adapter. getView fills the type label, name and icon
 * of each row. In single-choice mode, selectSingleChoice stores a position and redraws the list so
 * only that row's radio button is checked.
 */
package com.cylazo.mobireader.contacts;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.cylazo.mobireader.pro.R;

import java.util.ArrayList;

public class AccountAdapter extends ArrayAdapter<AccountData> {
	
	/**
	 * Picks the row layout and whether a radio button is looked up. The layout is chosen only when
	 * convertView is null, so a reused row keeps the layout it was first inflated with.
	 */
	private int mMode = MODE_SINGLE_CHOICE;
	/**
	 * -1 matches no position, so no radio button is checked until selectSingleChoice is called.
	 */
	private int mSingleChoicePosition = -1;
	
	public static final int MODE_SINGLE_CHOICE = 0;
	public static final int MODE_REMEMBER_ABLE = 1;
	
	/**
	 * Resource id 0 is passed because getView inflates its own layouts instead of using
	 * ArrayAdapter's default view.
	 */
	public AccountAdapter(Context context, ArrayList<AccountData> accountData) {
        super(context, 0, accountData);
    }
    
	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // The adapter's context must be an Activity, or this cast throws ClassCastException.
            LayoutInflater inflater = ((Activity)getContext()).getLayoutInflater();
            if( mMode == MODE_REMEMBER_ABLE )
            	convertView = inflater.inflate(R.layout.contact_editor_account_entry, parent, false);
            else
            	convertView = inflater.inflate(R.layout.contact_editor_account_entry_single_choice, parent, false);
        }

        TextView accountTypeView = (TextView) convertView.findViewById(R.id.contact_editor_account_type_label);
        TextView accountNameView = (TextView) convertView.findViewById(R.id.contact_editor_account_name);
        ImageView icon = (ImageView) convertView.findViewById(R.id.contact_editor_account_icon);

        if( mMode == MODE_SINGLE_CHOICE ){
        	RadioButton radioButton = (RadioButton)convertView.findViewById(R.id.contact_editor_account_radio);
        	radioButton.setChecked(mSingleChoicePosition == position);
        }
        
        AccountData entry = getItem(position);
        String name = entry.getName();
        
        // The names _phone and _ask mark entries that are not accounts. Both hide the account-name
        // line, and _ask also hides the icon, so only the type label shows.
        if( name.equals("_phone") || name.equals("_ask"))
        {
        	accountNameView.setVisibility(View.GONE);
        	if( name.equals("_ask"))
        		icon.setVisibility(View.GONE);
        	else
        		icon.setVisibility(View.VISIBLE);
        }
        else
        {
        	accountNameView.setVisibility(View.VISIBLE);
            icon.setVisibility(View.VISIBLE);
            accountNameView.setText(entry.getName());
        }
        accountTypeView.setText(entry.getTypeLabel());

        Drawable entryIcon = entry.getIcon();
        // Entries without an icon fall back to the bundled phone drawable.
        if (entryIcon == null) {
            entryIcon = getContext().getResources().getDrawable(
                    R.drawable.ic_contacts_account_phone);
        }
        icon.setImageDrawable(entryIcon);
        return convertView;
    }

	/**
	 * notifyDataSetChanged makes the list call getView again, so the row checked before is redrawn
	 * unchecked.
	 */
	public void selectSingleChoice(int position) 
	{
		mSingleChoicePosition = position;
		notifyDataSetChanged();
	}

	public void setMode(int mode)
	{
		mMode = mode;
	}
	
	public void addAccounts(Account[] currentAccountsList) 
	{
		if (currentAccountsList == null || currentAccountsList.length < 0)
		{
			return;
		}
		
		Context context = getContext();
		// Fetched once and searched for each account, instead of querying AccountManager inside
		// the loop.
		AuthenticatorDescription[] dictionary = AccountManager.get(context).getAuthenticatorTypes();
		
       	for (int i = 0; i < currentAccountsList.length; i++) {
       		String accountType = currentAccountsList[i].type;
       		String accountName = currentAccountsList[i].name;
       		
       		// Accounts with these exact names, and the two account types below, are skipped and
       		// never added.
       		if( accountName.equals("Weather") || accountName.equals("Stocks") || accountName.equals("News") || accountName.equals("TouchDown") )
       				continue;
       		
       		if(accountType.equals("com.twitter.android.auth.login"))
       			continue;
       		
       		if(accountType.equals("com.facebook.auth.login"))
       			continue;
       			
       		
       		// Throws RuntimeException when the type has no registered authenticator; accounts
       		// added earlier in the loop stay in the adapter.
       		AuthenticatorDescription authDescription = getAuthenticatorDescription(accountType, dictionary);
       	
       		AccountData accountData = new AccountData(context, currentAccountsList[i].name, authDescription);
       		add(accountData);
        }       
	}
	
	private AuthenticatorDescription getAuthenticatorDescription(String type, AuthenticatorDescription[] dictionary) {
		for (int i = 0; i < dictionary.length; i++) {
			if (dictionary[i].type.equals(type)) {
				return dictionary[i];
			}
		}
		// No match found
		throw new RuntimeException("Unable to find matching authenticator");
	}
}
