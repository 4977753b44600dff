/*
 * Static tables that turn the card's numeric sections and field types into Android
 * ContactsContract MIME types, column names and type values, plus the default and allowed types
 * for each section. getKeyOfMimetype, getKeyOfData and getKeyOfType first map the field type to
 * its section with Bizcard.getFieldSectionByFieldType and branch on that section. The other
 * methods branch on their argument directly.
 */
package com.cylazo.mobireader.contacts;

import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import com.cylazo.mobireader.engine.recogdata.Bizcard;

public class ContactKeyHolder
{
	/**
	 * Sections outside 0 to 7 give 40. Example: section 3 gives 6, and section 4 gives 14.
	 */
	public final static int getDefaultTypeBySection(int section) {
		int defaultType;
		switch (section){
		case 0:
			defaultType = 0;
			break;
		case 1:
			defaultType = 1;
			break;
		case 2:
			defaultType = 3;
			break;
		case 3:
			defaultType = 6;
			break;
		case 4:
			defaultType = 14;
			break;
		case 5:
			defaultType = 18;
			break;
		case 6:
			defaultType = 20;
			break;
		case 7:
			defaultType = 21;
			break;
		default:
			defaultType = 40;
			break;
		}
		return defaultType;
	}
	
	/**
	 * Sections 7 and 8 share the Note MIME type; section 0 and unknown sections return null.
	 */
	public final static String getKeyOfMimetype(int fieldType) {
		String mimetype = null;
		int section = Bizcard.getFieldSectionByFieldType(fieldType);
		switch (section)
		{
			case 1:
				mimetype = ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE;
				break;
				
			case 2:
				mimetype = ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE;
				break;
				
			case 3:
				mimetype = ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE;
				break;
							
			case 4:
				mimetype = ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE;
				break;
								
			case 5:
				mimetype = ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE;
				break;
				
			case 6:
				mimetype = ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE;
				break;
				
			case 7:
			case 8:
				mimetype = ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE;
				break;
				
		}
	 
		return mimetype;
	}

	
	public final static String getKeyOfData(int fieldType) {
		String key = null;
		switch (Bizcard.getFieldSectionByFieldType(fieldType)){
		
		// In section 1, types 1 and 2 get the name columns. Other types in that section run on
		// into the organization checks and then to DATA1. Example: type 4 gives DEPARTMENT and
		// type 3 gives COMPANY.
		case 1:
			if (1 == fieldType) {
				key = StructuredName.GIVEN_NAME;
				break;
			} else if (2 == fieldType) {
				key = StructuredName.FAMILY_NAME;
				break;
			}
			// other types fall through to the organization keys
			
		case 2:
			if (3 == fieldType) {
				key = Organization.COMPANY;
				break;
			} else if (5 == fieldType) {
				key = Organization.TITLE;
				break;
			}
			else if (4 == fieldType) {
				key = Organization.DEPARTMENT;
				break;
			}
			// other types fall through to the generic data key
			
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:	
			// Sections 3 to 8 keep their value in the generic DATA1 column; unknown sections leave
			// key null.
			key = ContactsContract.Data.DATA1;
			break;
	
		default:
			break;
		}
		
		return key;
	}	
	
	public final static String getKeyOfType(int fieldType) {
		String key = null;
		
		switch (Bizcard.getFieldSectionByFieldType(fieldType)){
		// Only sections 2 to 6 have a type column, DATA2; every other section returns null.
		case 2:		
		case 3:
		case 4:
		case 6:
		case 5:
			key =  ContactsContract.Data.DATA2;	
			break;
				
		default:
			break;
		}
		
		return key;		
	}	
	
	// maps a field type to the matching contacts provider type value
	final public static int getValueOfType(int fieldType) {
		// Types not listed, such as 1, 2 or 21, return -1. Example: type 14 gives 2, and type 9
		// gives 3.
		int type = -1;
		switch(fieldType) {
			case 3:
			case 4:
			case 5:
			case 7:
			case 13:
			case 17:
			case 20:
				type = 1;
				break;
			case 6:
				type = 2;
				break;
			case 8:
				type = 5;
				break;
			case 9:
				type = 3;
				break;
			case 10:
				type = 4;
				break;
			case 11:
				type = 6;
				break;
			case 12:
				type = 7;
				break;
			case 14:
				type = 2;
				break;
			case 15:
				type = 4;
				break;
			case 16:
				type = 3;
				break;
			case 18:
				type = 2;
				break;
			case 19:
				type = 3;
				break;
		}
		
		return type;
	}
	
	public static int[] getFieldsTypeInSection(int section){
		int[] fieldsType;
		switch (section){
		case 0:
			// Section 0 yields one entry equal to 0, the array's default value.
			fieldsType = new int[1];
			break;
			
		case 1:
			fieldsType = new int[2];
			fieldsType[0] = 1;
			fieldsType[1] = 2;
			break;
			
		case 2:
			fieldsType = new int[3];
			fieldsType[0] = 3;
			fieldsType[1] = 4;
			fieldsType[2] = 5;
			break;
			
		case 3:
			fieldsType = new int[7];
			fieldsType[0] = 6;
			fieldsType[1] = 7;
			fieldsType[2] = 8;
			fieldsType[3] = 9;
			fieldsType[4] = 10;
			fieldsType[5] = 11;
			fieldsType[6] = 12;	
			break;
			
		case 4:
			fieldsType = new int[4];
			fieldsType[0] = 13;
			fieldsType[1] = 14;
			fieldsType[2] = 15;
			fieldsType[3] = 16;
			break;
			
		case 5:
			fieldsType = new int[3];
			fieldsType[0] = 17;
			fieldsType[1] = 18;
			fieldsType[2] = 19;
			break;
			
		case 6:
			fieldsType = new int[1];
			fieldsType[0] = 20;
			break;
			
		case 7:
			fieldsType = new int[1];
			fieldsType[0] = 21;
			break;
		
		case 8:
			// Section 8 offers type 4, which also appears in section 2, and type 40, which
			// getDefaultTypeBySection returns for unknown sections.
			fieldsType = new int[2];			
			fieldsType[0] = 4;	 				
			fieldsType[1] = 40;
			break;			
		default:
			// Unknown sections give null, not an empty array, so callers must check before
			// indexing.
			fieldsType = null;
			break;
		}
		
		return fieldsType;
	}
}
