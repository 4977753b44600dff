/*
 * Builds lists of a Bizcard's contact points: phone-section fields without the fax types, and
 * those phones followed by the e-mail fields.
 */
package com.cylazo.mobireader.contacts;

import com.cylazo.mobireader.engine.recogdata.Bizcard;
import com.cylazo.mobireader.engine.recogdata.BizcardField;

import java.util.ArrayList;
import java.util.List;

public class BizcardUtils {

	public static List<BizcardField> getPhoneListWithuoutFax(Bizcard bizcard){
		List<BizcardField> phones = new ArrayList<BizcardField>();;
		// phone section
		List<BizcardField> bizPhones = bizcard.getFieldsBySection(3);
		
		int fieldType = 0;
		for (BizcardField field : bizPhones){
			fieldType = field.getFieldType();
			// types 8 and 10 are the fax numbers
			if ((fieldType != 8) 
					&& (fieldType != 10)){
				phones.add(field);
			}
		}
		
		return phones;
	}
	
	public static List<BizcardField> getMessageListWithuoutFax(Bizcard bizcard){
		// The phone list is a new ArrayList, so appending e-mails to it leaves the Bizcard
		// untouched; phones come first, then e-mails in the order getFieldsBySection returns them.
		List<BizcardField> messageAbles = getPhoneListWithuoutFax(bizcard); 
		// e-mail section
		List<BizcardField> emails = bizcard.getFieldsBySection(4);
		
		for (BizcardField field : emails){
			messageAbles.add(field);
		}
		
		return messageAbles;
	}
}
