/*
 * Turns numeric contact field codes and section codes into localized labels from the app's string
 * resources. getFieldString chooses a string resource id for one field code and resolves it
 * through the Context. getFieldsTypeString applies that lookup to each entry of an array, keeping
 * the order. getSectionString works the same way for section codes but gives no label for codes it
 * lacks.
 */
package com.cylazo.mobireader.contacts;

import android.content.Context;

import com.cylazo.mobireader.pro.R;

public class ContactStringHolder
{
	public final static String getFieldString(Context context, int fieldId)
	{
		// Fallback for codes with no case, such as 25 or -1, so every field code resolves to some
		// label.
		int resId = R.string.contact_field_other;

		// Several codes share one label: 9, 14 and 18 all resolve to the office string, 6 and 15
		// to mobile, and 0, 12, 16, 19 and 40 to other.
		switch (fieldId)
		{
			case 1:
				resId = R.string.contact_field_first_name;
				break;
			case 2:
				resId = R.string.contact_field_last_name;
				break;
			case 3:
				resId = R.string.contact_field_company;
				break;
			case 4:
				resId = R.string.contact_field_department;
				break;
			case 5:
				resId = R.string.contact_field_job_title;
				break;
			case 7:
				resId = R.string.contact_field_home;
				break;
			case 8:
				resId = R.string.contact_field_home_fax;
				break;
			case 9:
				resId = R.string.contact_field_office;
				break;
			case 10:
				resId = R.string.contact_field_office_fax;
				break;
			case 6:
				resId = R.string.contact_field_mobile;
				break;
			case 11:
				resId = R.string.contact_field_pager;
				break;
			case 0:
			case 12:
			case 40:
				resId = R.string.contact_field_other;
				break;
			case 13:
				resId = R.string.contact_field_home_email;
				break;
			case 14:
				resId = R.string.contact_field_office;
				break;
			case 15:
				resId = R.string.contact_field_mobile;
				break;
			case 16:
				resId = R.string.contact_field_other;
				break;
			case 17:
				resId = R.string.contact_field_home_address;
				break;
			case 18:
				resId = R.string.contact_field_office;
				break;
			case 19:
				resId = R.string.contact_field_other;
				break;
			case 20:
				resId = R.string.contact_field_url;
				break;
			case 21:
				resId = R.string.contact_field_notes;
				break;
		}

		return context.getString(resId);
	}

	public final static String[] getFieldsTypeString(Context context, int[] fieldsType)
	{
		// The result has one label per input code in the same order; an empty array gives an empty
		// result.
		int fieldSize = fieldsType.length;
		String[] fieldsString = new String[fieldSize];
		
		for(int index = 0; index < fieldSize; index++)
		{
			fieldsString[index] = ContactStringHolder.getFieldString(context, fieldsType[index]);
		}
		
		return fieldsString;
	}

	public final static String getSectionString(Context context, int secType)
	{
		// Stays null for codes with no case, such as 1 or 9, so callers get null rather than a
		// label; codes 0 and 8 both give the other section.
		String sectionName = null;

		switch (secType)
		{
			case 2:
				sectionName = context.getString(R.string.contact_section_company);
				break;
			case 3:
				sectionName = context.getString(R.string.contact_section_phone);
				break;
			case 4:
				sectionName = context.getString(R.string.contact_section_email);
				break;
			case 5:
				sectionName = context.getString(R.string.contact_section_address);
				break;
			case 6:
				sectionName = context.getString(R.string.contact_section_url);
				break;
			case 7:
				sectionName = context.getString(R.string.contact_section_notes);
				break;
			case 8:
				sectionName = context.getString(R.string.contact_section_other);
				break;
			case 0:
				sectionName = context.getString(R.string.contact_section_other);
				break;
			default:
				break;
		}
		return sectionName;
	}
}
