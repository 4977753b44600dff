/*
 * Builds a Bizcard from one contact in the Android contacts provider. getBizcard reads the contact
 * row behind a uri, keeps its _id in mPeopleId and then calls each add* method. Each of those
 * queries the provider for that contact id, usually with one MIME type, and adds BizcardField
 * entries or the face image to mBizcard. The add* methods rely on mCr, mPeopleId, mBizcard and,
 * for phones, the still-open mPeopleCur row, so they must run inside getBizcard after those are
 * set and before the cursor is closed. Provider type constants become the numeric field codes that
 * ContactStringHolder labels.
 */
package com.cylazo.mobireader.contacts;

import android.app.Activity;
import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.cylazo.mobireader.engine.recogdata.Bizcard;
import com.cylazo.mobireader.engine.recogdata.BizcardField;

public class ContactToBizcardAdapter
{
	private Activity mActivity = null;
	/**
	 * Row of the contact being read; addPhoneFields reads HAS_PHONE_NUMBER from it, so it stays
	 * open until every add* call returns.
	 */
	private Cursor mPeopleCur = null;
	private ContentResolver mCr = null;
	private Bizcard mBizcard;
	/**
	 * Contact id passed as the first selection argument of every per-contact query.
	 */
	private String mPeopleId;
	
	public ContactToBizcardAdapter(Activity activity)
	{
		mActivity = activity;
	}

	/**
	 * A uri that matches no rows still yields a new, empty Bizcard; only a null uri gives null.
	 */
	public Bizcard getBizcard(Uri uri)
	{
		// A null uri yields no bizcard.
		if (uri == null) mBizcard = null;
		else
		{
			mBizcard = new Bizcard();
			mPeopleCur = mActivity.getContentResolver().query(uri, null, null, null, null);
			mCr = mActivity.getContentResolver();

			// Only the first row is used; any further rows are ignored.
			if (mPeopleCur.moveToFirst())
			{
				int tempColumn = mPeopleCur.getColumnIndex("_id");
				mPeopleId = mPeopleCur.getString(tempColumn);

				// These calls share mPeopleId and mBizcard, and addPhoneFields needs mPeopleCur
				// positioned on this row, which is why the close comes after them.
				this.addContactImage();
				this.addPersonalInfoFields();
				this.addCompanyFields();
				this.addPhoneFields();
				this.addEmailFields();
				this.addURLFields();
				this.addAddressFields();
			}
			mPeopleCur.close();
		}
		return mBizcard;
	}

	/**
	 * Selects this contact's Data rows with the photo MIME type; every non-null blob is decoded
	 * and handed to setFaceImage, so with several photo rows the last one is set last.
	 */
	public void addContactImage()
	{
		String imageWhere = ContactsContract.Data.CONTACT_ID + " = ?" + " AND " + ContactsContract.Data.MIMETYPE
				+ " = ?";
		String[] imageWhereParams = new String[] { mPeopleId, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE };

		// Get images of this contact
		Cursor imageCur = mCr.query(ContactsContract.Data.CONTENT_URI, null, imageWhere, imageWhereParams, null);
		while (imageCur.moveToNext())
		{
			int imageColumn = imageCur.getColumnIndex(ContactsContract.CommonDataKinds.Photo.PHOTO);
			byte[] buf = imageCur.getBlob(imageColumn);
			if (buf != null)
			{
				Bitmap contactImage = BitmapFactory.decodeByteArray(buf, 0, buf.length, null);
				mBizcard.setFaceImage(contactImage);
			}
		}

		imageCur.close();
	}

	/**
	 * Structured-name rows give family name as code 2 and given name as code 1; a null part adds
	 * no field.
	 */
	public void addPersonalInfoFields()
	{
		String nameWhere = ContactsContract.Data.CONTACT_ID + " = ?" + " AND "
				+ ContactsContract.Data.MIMETYPE + " = ?";
		String[] nameWhereParams = new String[] { mPeopleId, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE };

		// Get personal infos of this contact
		Cursor nameCur = mCr.query(ContactsContract.Data.CONTENT_URI, null, nameWhere, nameWhereParams, null);

		while (nameCur.moveToNext())
		{
			String lastName = nameCur.getString(nameCur.getColumnIndex(CommonDataKinds.StructuredName.FAMILY_NAME));
			String firstName = nameCur.getString(nameCur.getColumnIndex(CommonDataKinds.StructuredName.GIVEN_NAME));
			if (lastName != null) mBizcard.addField(new BizcardField(2, lastName, null));
			if (firstName != null) mBizcard.addField(new BizcardField(1, firstName, null));
		}

		nameCur.close();
	}

	/**
	 * HAS_PHONE_NUMBER is read as text and parsed, and a value of 0 skips the phone query
	 * entirely.
	 */
	public void addPhoneFields()
	{
		// Get phone numbers of this contact
		if (Integer.parseInt(mPeopleCur.getString(mPeopleCur.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0)
		{
			Cursor pCur = mCr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
					ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[] { mPeopleId }, null);

			while (pCur.moveToNext())
			{
				String pNumber = pCur.getString(pCur.getColumnIndex(CommonDataKinds.Phone.NUMBER));
				int pType = pCur.getInt(pCur.getColumnIndex(CommonDataKinds.Phone.TYPE));
				// Unlike the name, company and URL fields, the number is added without a null
				// check.
				BizcardField phoneField = new BizcardField(getPhoneType(pType), pNumber, null);
				mBizcard.addField(phoneField);
			}
			pCur.close();

		}
	}

	/**
	 * Maps a provider phone type to a field code: home gives 7, mobile 6, work 9, work fax 10, and
	 * every other type, such as home fax or pager, gives 12 (other).
	 */
	public int getPhoneType(int pContactphoneType)
	{
		int phoneType;
		switch (pContactphoneType)
		{
			case Phone.TYPE_HOME:
				phoneType = 7;
				break;
			case Phone.TYPE_MOBILE:
				phoneType = 6;
				break;
			case Phone.TYPE_WORK:
				phoneType = 9;
				break;
			case Phone.TYPE_FAX_WORK:
				phoneType = 10;
				break;
			default:
				phoneType = 12;
				break;
		}

		return phoneType;
	}

	/**
	 * Organization rows give company as code 3 and title as code 5; null values add no field.
	 */
	public void addCompanyFields()
	{
		String orgWhere = ContactsContract.Data.CONTACT_ID + " = ?" + " AND "
				+ ContactsContract.Data.MIMETYPE + " = ?";
		String[] orgWhereParams = new String[] { mPeopleId, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE };

		// Get Company Infos of this contact
		Cursor orgCur = mCr.query(ContactsContract.Data.CONTENT_URI, null, orgWhere, orgWhereParams, null);
		while (orgCur.moveToNext())
		{
			String company = orgCur.getString(orgCur.getColumnIndex(CommonDataKinds.Organization.COMPANY));
			String jobtitle = orgCur.getString(orgCur.getColumnIndex(CommonDataKinds.Organization.TITLE));
			if (company != null) mBizcard.addField(new BizcardField(3, company, null));
			if (jobtitle != null) mBizcard.addField(new BizcardField(5, jobtitle, null));
		}

		orgCur.close();
	}

	/**
	 * The email table holds only email rows, so filtering by contact id alone is enough;
	 * Email.DATA is the address column.
	 */
	public void addEmailFields()
	{
		// Get Email Infos of this contact
		Cursor emailCur = mCr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null,
				ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", new String[] { mPeopleId }, null);

		while (emailCur.moveToNext())
		{
			String emailAddr = emailCur.getString(emailCur.getColumnIndex(CommonDataKinds.Email.DATA));
			int emailType = emailCur.getInt(emailCur.getColumnIndex(CommonDataKinds.Email.TYPE));
			BizcardField field = new BizcardField(getEmailType(emailType), emailAddr, null);
			mBizcard.addField(field);
		}

		emailCur.close();
	}

	/**
	 * Home gives 13, work 14 (labelled office), mobile 15, and any other email type 16.
	 */
	public int getEmailType(int pContactEmailType)
	{
		int emailType;
		switch (pContactEmailType)
		{
			case Email.TYPE_HOME:
				emailType = 13;
				break;
			case Email.TYPE_WORK:
				emailType = 14;
				break;
			case Email.TYPE_MOBILE:
				emailType = 15;
				break;
			default:
				emailType = 16;
				break;
		}

		return emailType;
	}

	/**
	 * Each postal row becomes one text joined as postcode, region, city, street, with a space
	 * after each present part except the street. For example zip "Z1", no region, city "C1" and
	 * street "S1" give "Z1 C1 S1", while a missing street leaves a trailing space, "Z1 C1 ".
	 */
	public void addAddressFields()
	{
		String addrWhere = ContactsContract.Data.CONTACT_ID + " = ?" + " AND "
				+ ContactsContract.Data.MIMETYPE + " = ?";
		String[] addrWhereParams = new String[] { mPeopleId, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE };

		// Get Address Infos of this contact
		Cursor addrCur = mCr.query(ContactsContract.Data.CONTENT_URI, null, addrWhere, addrWhereParams, null);
		while (addrCur.moveToNext())
		{
			String poBox = addrCur.getString(addrCur.getColumnIndex(CommonDataKinds.StructuredPostal.STREET));
			String city = addrCur.getString(addrCur.getColumnIndex(CommonDataKinds.StructuredPostal.CITY));
			String province = addrCur.getString(addrCur.getColumnIndex(CommonDataKinds.StructuredPostal.REGION));
			String zip = addrCur.getString(addrCur.getColumnIndex(CommonDataKinds.StructuredPostal.POSTCODE));
			int addrType = addrCur.getInt(addrCur.getColumnIndex(CommonDataKinds.StructuredPostal.TYPE));
			int fieldType = getAddressType(addrType);

			String addrValue = "";
			addrValue += ( zip != null ? String.valueOf(zip) + " " : "");
			addrValue += (province != null ? String.valueOf(province) + " " : "");
			addrValue += (city != null ? String.valueOf(city) + " " : "");
			addrValue += (poBox != null ? String.valueOf(poBox) : "");

			BizcardField field = new BizcardField(fieldType, addrValue, null);
			mBizcard.addField(field);
		}

		addrCur.close();
	}

	/**
	 * Home gives 17, work 18, and any other postal type 19.
	 */
	public int getAddressType(int pContactAddrType)
	{
		int addrType;
		switch (pContactAddrType)
		{
			case CommonDataKinds.StructuredPostal.TYPE_HOME:
				addrType = 17;
				break;
			case CommonDataKinds.StructuredPostal.TYPE_WORK:
				addrType = 18;
				break;
			default:
				addrType = 19;
				break;
		}
		return addrType;
	}

	/**
	 * Website rows become code 20 fields; null URLs are skipped.
	 */
	public void addURLFields()
	{
		String urlWhere = ContactsContract.Data.CONTACT_ID + " = ?" + " AND "
				+ ContactsContract.Data.MIMETYPE + " = ?";
		String[] urlWhereParams = new String[] { mPeopleId, ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE };

		// Get WEB Infos of this contact
		Cursor urlCur = mCr.query(ContactsContract.Data.CONTENT_URI, null, urlWhere, urlWhereParams, null);
		while (urlCur.moveToNext())
		{
			String url = urlCur.getString(urlCur.getColumnIndex(CommonDataKinds.Website.DATA));
			if (url != null) mBizcard.addField(new BizcardField(20, url, null));
		}

		urlCur.close();
	}
}
