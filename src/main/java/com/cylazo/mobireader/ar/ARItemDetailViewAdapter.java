/*
 * Renders one detail card per AR business card in a list-style adapter: a thumbnail, the distance
 * in metres, the composed name, the first company, up to two non-fax phone numbers and the first
 * address. setItemList swaps in the items and triggers a redraw. One shared click listener is
 * attached to the close, call and message buttons of each row bound after it is set. The call and
 * message buttons are enabled only when the card has at least one matching entry.
 */
package com.cylazo.mobireader.ar;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cylazo.imageviewer.ImageLoader;
import com.cylazo.imageviewer.ImageLoaderFactory;
import com.cylazo.mobireader.contacts.BizcardUtils;
import com.cylazo.mobireader.engine.recogdata.Bizcard;
import com.cylazo.mobireader.engine.recogdata.BizcardField;
import com.cylazo.mobireader.pro.R;

import java.io.File;
import java.util.List;

public class ARItemDetailViewAdapter extends BaseAdapter {
	/**
	 * Stays null until setItemList is called; getCount then reports zero, so no rows are
	 * requested.
	 */
	private List<ARableBizcard> mItemList;
	private Context mContext;
	/**
	 * Built once for local thumbnails and reused for every row.
	 */
	private ImageLoader mImageLoader;
	private View.OnClickListener mOnClickListener;

	public ARItemDetailViewAdapter(Context context) {
		mContext = context;
		mImageLoader = ImageLoaderFactory.getImageLoadMethod(ImageLoaderFactory.MethodType.LOCAL_THUMBNAIL, mContext);
	}

	@Override
	public int getCount() {
		return mItemList == null ? 0 : mItemList.size();
	}

	@Override
	public Object getItem(int position) {
		return mItemList == null ? null : mItemList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the row id, so ids change when the list is reordered.
		return mItemList == null ? 0 : position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// A recycled row is reused as is; every view below is overwritten, so nothing from the
		// previously shown card remains.
		if (convertView == null) {
			LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = layoutInflater.inflate(R.layout.ar_floating_detail_view, null);
		}

		ImageView ivImgView = (ImageView) convertView.findViewById(R.id.ar_float_detail_v_bizcard_image);
		TextView tvDistance = (TextView) convertView.findViewById(R.id.ar_float_detail_v_distance);
		TextView tvName = (TextView) convertView.findViewById(R.id.ar_float_detail_v_name);
		TextView tvCompany = (TextView) convertView.findViewById(R.id.ar_float_detail_v_company);
		TextView tvPhone1 = (TextView) convertView.findViewById(R.id.ar_float_detail_v_phone1);
		TextView tvPhone2 = (TextView) convertView.findViewById(R.id.ar_float_detail_v_phone2);
		TextView tvAddress = (TextView) convertView.findViewById(R.id.ar_float_detail_v_address);

		ARableBizcard arBizcard = mItemList.get(position);
		Bizcard bizcard = arBizcard.getBizcard();

		View btnPhone = convertView.findViewById(R.id.ar_float_detail_v_call_btn);
		View btnMessage = convertView.findViewById(R.id.ar_float_detail_v_msg_btn);
		View btnClose = convertView.findViewById(R.id.ar_float_detail_v_close_btn);

		// Both lists leave out fax entries; a null list counts as zero entries.
		List<BizcardField> phoneFields = BizcardUtils.getPhoneListWithuoutFax(bizcard);
		List<BizcardField> emailFields = BizcardUtils.getMessageListWithuoutFax(bizcard);
		int callAbleCount = phoneFields == null ? 0 : phoneFields.size();
		int messageAbleCount = emailFields == null ? 0 : emailFields.size();

		// A card with no phone disables the call button, and a card with no message target
		// disables the message button, so a click can never reach a card with no target.
		if (btnPhone != null)
			btnPhone.setEnabled(callAbleCount >= 1 ? true : false);
		if (btnMessage != null)
			btnMessage.setEnabled(messageAbleCount >= 1 ? true : false);
		// Rows bound before setOnClickListener is called keep no listener until they are bound
		// again.
		if (mOnClickListener != null) {
			btnClose.setOnClickListener(mOnClickListener);
			btnPhone.setOnClickListener(mOnClickListener);
			btnMessage.setOnClickListener(mOnClickListener);
		}

		// Only the first image path of the card is used for the thumbnail.
		ivImgView.setImageBitmap(mImageLoader
				.loadImage(Uri.fromFile(new File(bizcard.getBizcardImagePath().get(0)))));
		// Kilometres become whole metres, with the fraction cut off: 1.2345 km shows as "1234m".
		tvDistance.setText(Integer.toString((int) (arBizcard.getDistanceKM() * 1000)) + "m");

		// Passes ELastNameFirst only when the locale language is exactly "ko", otherwise EFirstNameFirst.
		String name = bizcard.getCompositeName(mContext.getResources().getConfiguration().locale.getLanguage()
				.matches("ko") ? Bizcard.ELastNameFirst : Bizcard.EFirstNameFirst);
		tvName.setText(name);

		List<BizcardField> companyFlds = bizcard.getFieldsByType(Bizcard.ETypeCompany);
		// Only the first company field is shown; with none the text is cleared.
		tvCompany.setText(companyFlds.isEmpty() ? "" : companyFlds.get(0).getFieldText());

		String pho1 = "";
		String pho2 = "";
		// With one phone, the second lookup throws after pho1 is already set, so pho2 stays empty;
		// with no phones both stay empty.
		try {
			pho1 = phoneFields.get(0).getFieldText();
			pho2 = phoneFields.get(1).getFieldText();
		} catch (IndexOutOfBoundsException e) {
		}

		tvPhone1.setText(pho1);
		tvPhone2.setText(pho2);

		// The first field of the address section is shown, or an empty string when the section has
		// none.
		List<BizcardField> addressFlds = bizcard.getFieldsBySection(Bizcard.ESectionAddressInfo);
		tvAddress.setText(addressFlds.isEmpty() ? "" : addressFlds.get(0).getFieldText());

		return convertView;
	}

	public void setItemList(List<ARableBizcard> itemList) {
		mItemList = itemList;
		// The attached list view then asks getCount again and rebinds its rows.
		notifyDataSetChanged();
	}

	public void setOnClickListener(View.OnClickListener click) {
		mOnClickListener = click;
	}

}
