package com.cylazo.mobireader.mapview;

import android.content.Context;
import android.location.Address;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/**
 * Lists Geocoder results for the map's chooser. Each row shows an address the way the map pin
 * shows it: the last address line as the title and the earlier lines below it.
 */
public class AddressResultsAdapter extends ArrayAdapter<Address> {

	private LayoutInflater mInflater;

	public AddressResultsAdapter(Context context, int textViewResourceId) {
		super(context, textViewResourceId);
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(android.R.layout.simple_list_item_2, parent, false);
		}
		Address address = getItem(position);
		int last = address.getMaxAddressLineIndex();
		StringBuilder detail = new StringBuilder();
		for (int i = 0; i < last; i++) {
			if (detail.length() > 0) {
				detail.append(' ');
			}
			detail.append(address.getAddressLine(i));
		}
		((TextView) convertView.findViewById(android.R.id.text1)).setText(last < 0 ? address.getFeatureName() : address.getAddressLine(last));
		TextView detailView = (TextView) convertView.findViewById(android.R.id.text2);
		detailView.setText(detail);
		detailView.setVisibility(detail.length() > 0 ? View.VISIBLE : View.GONE);
		return convertView;
	}
}
