/*
 * Holds the recognized fields of one business card, one list per section in a TreeMap keyed by
 * section number, along with image paths, a face bitmap, a data-store id and a location entry per
 * address field. addField files each field under the section derived from its type and keeps that
 * list sorted by type, then text. It also creates an empty StorablePoi for address fields, and
 * delField undoes both. Name lookups, composite names, comparisons, merging two cards and cloning
 * are all built on these per-section lists. The default name order is a static setting shared by
 * every card.
 */
package com.cylazo.mobireader.engine.recogdata;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class Bizcard implements OcrResult, Cloneable
{
    /**
     * The constructor creates one list per section from ESectionBegin to ESectionEnd. Iterating
     * the TreeMap yields sections in ascending order.
     */
    private TreeMap<Integer, List<BizcardField>> mFieldMap = new TreeMap<Integer, List<BizcardField>>();
        
    private BitmapDrawable mFaceImage;
    private ArrayList<String> mBizcardImagePath = new ArrayList<String>();
    private long mIdForDataStore = -1;
    /**
     * Keyed by BizcardField, whose compareTo looks only at the text. Two address fields with the
     * same text therefore share one entry whatever their types.
     */
    private TreeMap<BizcardField, StorablePoi> locationInfoMap = new TreeMap<BizcardField, StorablePoi>();
    
    /**
     * Because this is static, setNameAlign changes the default order of getCompositeName and of
     * the name tie-break in compareByCompany for all cards at once.
     */
    private static int sNameAlign = Bizcard.EFirstNameFirst;
    
    public static final int EFirstNameFirst = 0;
    public static final int ELastNameFirst = 1;
    
    public static final int ESectionBegin = 0;
    public static final int ESectionPersonalInfo = 1;
    public static final int ESectionCompanyInfo = 2;
    public static final int ESectionPhoneInfo = 3;
    public static final int ESectionEmailInfo = 4;
    public static final int ESectionAddressInfo = 5;
    public static final int ESectionURLInfo = 6;
    public static final int ESectionNotes = 7;
    public static final int ESectionOther = 8;
    /**
     * ESectionEnd equals ESectionOther and ESectionUnknown equals ESectionBegin, so the
     * constructor creates nine lists, keyed zero through eight.
     */
    public static final int ESectionEnd = 8;
    public static final int ESectionUnknown = 0;
    
    public static final int ETypeFirstName = 1;
    public static final int ETypeLastName = 2;
    public static final int ETypeCompany = 3;
    public static final int ETypeDepartment = 4;
    public static final int ETypeJobtitle = 5;
    public static final int ETypePhoneMobile = 6;
    public static final int ETypePhoneHome = 7;
    public static final int ETypePhoneHomeFax = 8;
    public static final int ETypePhoneOffice = 9;
    public static final int ETypePhoneOfficeFax = 10;
    public static final int ETypePhonePager = 11;
    public static final int ETypePhoneOther = 12;
    public static final int ETypeEmailHome = 13;
    public static final int ETypeEMailOffice = 14;
    public static final int ETypeEmailMobile = 15;
    public static final int ETypeEmailOther = 16;
    public static final int ETypeAddressHome = 17;
    public static final int ETypeAddressOffice = 18;
    public static final int ETypeAddressOther = 19;
    public static final int ETypeURLHomepage = 20;
    public static final int ETypeNotes = 21;
    /**
     * Types 22 to 39 have no name here. getFieldSectionByFieldType puts them, ETypeOther and
     * ETypeUnknown into ESectionOther.
     */
    public static final int ETypeOther = 40;
    public static final int ETypeUnknown = 0;
    
    public static final int ESideFront = 0;
    public static final int ESideBack = 1;
    public static final int ESideBoth = -1;
    
    /**
     * Creating every section list up front lets getFieldsBySection return a list, not null, for
     * any section from zero to eight. Other section numbers still return null.
     */
    public Bizcard() {
        for (int i = ESectionBegin; i <= ESectionEnd; i++) {
            List<BizcardField> fieldList = new ArrayList<BizcardField>();
            mFieldMap.put(i, fieldList);
        }
    }

    public static void setNameAlign(int align)
    {
        sNameAlign = align;
    }

    /**
     * @return name align
     */
    public static int getNameAlign()
    {
        return sNameAlign;
    }
    
    /**
     * @return face image Drawable Image
     */
    public BitmapDrawable getFaceImage() {
        return mFaceImage;
    }
    
    public Bitmap getFaceImageBitmap() {
        Bitmap bm = null;
        if (mFaceImage != null) {
            bm = mFaceImage.getBitmap();
        }
        return bm;
    }


    /**
     * The previous bitmap is recycled before it is replaced, so any other holder of that Bitmap
     * can no longer draw it. A null argument still creates a BitmapDrawable wrapper, and its
     * getBitmap then returns null.
     */
    public void setFaceImage(Bitmap faceImage) {
        if (mFaceImage != null) {
        	Bitmap b = mFaceImage.getBitmap();
            if (b != null && !b.isRecycled()) {
                b.recycle();
                mFaceImage = null;
            }
        }

        mFaceImage = new BitmapDrawable(faceImage);
    }

    public List<String> getBizcardImagePath() {
        return mBizcardImagePath;
    }

    /**
     * Null paths are ignored, so the list never holds null.
     */
    public void addBizcardImagePath(String bizcardImagePath) {
        if (bizcardImagePath != null) {
            mBizcardImagePath.add(bizcardImagePath);
        }
    }

    public void clearBizcardImagePath() {
        mBizcardImagePath.clear();
    }


    public void setIdForDataStore(long idForStore) {
        mIdForDataStore = idForStore;
    }    

    public long getIdForDataStore() {
        return mIdForDataStore;
    }
    
    /**
     * After every insertion the section list is re-sorted with comparatorByFieldType, which keeps
     * fields ordered by type and then by text. For example, a mobile phone (type 6) stays ahead of
     * an office phone (type 9). Address fields also get a blank StorablePoi, which later location
     * calls update in place.
     */
    public void addField(BizcardField field)
    {
        List<BizcardField> fieldArray = getFieldsBySection(field.getFieldSection());
        fieldArray.add(field);
        Collections.sort(fieldArray, BizcardField.comparatorByFieldType);

        if(ESectionAddressInfo == field.getFieldSection()) {
    		StorablePoi poi = new StorablePoi();
			locationInfoMap.put(field, poi);
    	}
    }
    
    /**
     * List removal matches by object identity, since BizcardField does not override equals. The
     * location map removes by text, through compareTo.
     */
    public void delField(BizcardField field)
    {
        List<BizcardField> fieldArray = getFieldsBySection(field.getFieldSection());
        fieldArray.remove(field);
        
        if(ESectionAddressInfo == field.getFieldSection()) {
    		locationInfoMap.remove(field);
    	}
    }
    
    /**
     * Only the first-name and last-name types are accepted. The text of the first existing field
     * of that type is replaced; if there is none, a new field with no rectangle is added through
     * addField.
     */
    public void setName(String name, int nameType)
    {
        if (ETypeFirstName != nameType && ETypeLastName != nameType) {
            throw new IllegalArgumentException();
        }

        List<BizcardField> fieldArray = getFieldsByType(nameType);

        if (fieldArray.isEmpty()) {
            addField(new BizcardField(nameType, name, null));
        }
        else {
            BizcardField f = fieldArray.get(0);
            f.setFieldText(name);
        }
    }
    
    /**
     * Returns the text of the first field of that type, which after sorting has the lowest text,
     * or null when the card has none.
     */
    public String getName(int nameType)
    {
        if (ETypeFirstName != nameType && ETypeLastName != nameType) {
            throw new IllegalArgumentException();
        }
        
        List<BizcardField> fieldArray = getFieldsByType(nameType);
        
        return fieldArray.isEmpty() ? null : fieldArray.get(0).getFieldText();
    }
    
    /**
     * @return composite name string
     */
    public String getCompositeName()
    {
        return getCompositeName(sNameAlign);
    }
    
    /**
     * @param NameType
     * @return composite name string
     */
    public String getCompositeName(int NameType)
    {
        // Only EFirstNameFirst or ELastNameFirst pass this check; any other value throws.
        if (NameType != EFirstNameFirst && ELastNameFirst != NameType) {
            throw new IllegalArgumentException();
        }
        
        final String firstName = getName(ETypeFirstName);
        final String lastName = getName(ETypeLastName);
        
        boolean isFirstNameEmpty = (firstName == null || firstName.length() == 0);
        boolean isLastNameEmpty = (lastName == null || lastName.length() == 0);
        
        // Null and empty names are treated alike, and the space appears only when both parts
        // exist. For first name Taro and last name Yamada, EFirstNameFirst gives Taro Yamada and
        // ELastNameFirst gives Yamada Taro. With only Yamada set, both orders give Yamada, and
        // with neither set the result is the empty string.
        return NameType == EFirstNameFirst
                        ? (isFirstNameEmpty ? "" : firstName)
                                + (isLastNameEmpty ? ""
                                        : (isFirstNameEmpty ? "" : " ") + lastName)
                        : (isLastNameEmpty ? "" : lastName)
                                + (isFirstNameEmpty ? ""
                                        : (isLastNameEmpty ? "" : " ")
                                                + firstName);
    } 
    
    
    
    /**
     * Maps a type to its section by fixed ranges. For example, ETypePhoneOffice (9) falls in the
     * six-to-twelve phone range and gives ESectionPhoneInfo, while 0, 22 and 40 all fall through
     * to ESectionOther.
     */
    public static int getFieldSectionByFieldType(int fieldType)
    {
        int fieldSection = ESectionOther;

        if (ETypeFirstName == fieldType || ETypeLastName == fieldType) {
            fieldSection = ESectionPersonalInfo;
        }
        else if (fieldType >= ETypeCompany && fieldType <= ETypeJobtitle) {
            fieldSection = ESectionCompanyInfo;
        }
        else if (fieldType >= ETypePhoneMobile && fieldType <= ETypePhoneOther) {
            fieldSection = ESectionPhoneInfo;
        }
        else if (fieldType >= ETypeEmailHome && fieldType <= ETypeEmailOther) {
            fieldSection = ESectionEmailInfo;
        }
        else if (fieldType >= ETypeAddressHome
                        && fieldType <= ETypeAddressOther) {
            fieldSection = ESectionAddressInfo;
        }
        else if ( fieldType == ETypeURLHomepage ) {
            fieldSection = ESectionURLInfo;
        }
        else if ( fieldType == ETypeNotes ) {
            fieldSection = ESectionNotes;
        }
        
        return fieldSection;
    }
    
    /**
     * Joins the section lists into a new list in ascending section order. The result is ordered by
     * section, then type, then text, and changing it leaves the card as it is.
     */
    public List<BizcardField> getAllFields()
    {
        List<BizcardField> fieldArray = new ArrayList<BizcardField>();
        
        Set<Integer> sectionKeys = mFieldMap.keySet();
        Iterator<Integer> kit = sectionKeys.iterator();
        while (kit.hasNext()) {
            int sectionType = kit.next();

            List<BizcardField> fieldListForSection = mFieldMap
                            .get(sectionType);

            Iterator<BizcardField> fit = fieldListForSection.iterator();
            while (fit.hasNext()) {
                fieldArray.add(fit.next());
            }
        }
        
        return fieldArray;
    }

    /**
     * Returns the stored list itself, so adding to it skips the sorting and location bookkeeping
     * that addField does.
     */
    public List<BizcardField> getFieldsBySection(int fieldSection)
    {
        return mFieldMap.get(fieldSection);
    }

    
    /**
     * Searches only the section the type belongs to and returns a new list of matches, which is
     * empty when none match.
     */
    public List<BizcardField> getFieldsByType(int fieldType)
    {
        List<BizcardField> fieldArray = getFieldsBySection(getFieldSectionByFieldType(fieldType));
        List<BizcardField> resultArray = new ArrayList<BizcardField>();
        
        Iterator<BizcardField> it = fieldArray.iterator();
        while(it.hasNext()) {
            BizcardField f = it.next();
            if (fieldType == f.getFieldType()) {
                resultArray.add(f);
            }
        }

        return resultArray;
    }
    
    /**
     * @param atWhichSide
     * @return
     */
    public List<BizcardField> getFieldsBySide(int atWhichSide)
    {
        // ESideBoth returns every field. Any other side removes the non-matching fields from the
        // fresh list that getAllFields returns, so the card itself is untouched.
        List<BizcardField> fields = getAllFields();
        
        if (ESideBoth != atWhichSide) {
            Iterator<BizcardField> iterator = fields.iterator();
            while ( iterator.hasNext() ) {
                BizcardField field = iterator.next();
                if ( atWhichSide != field.getFieldAtSide()) {
                    iterator.remove();
                }
            }
        }
        
        return fields;
    }
    
    /**
     * @param anotherBizcard
     * @param firstNameFirstNameType
     * @param alsoCheckCompany
     * @return 
     */
    public int compareByName(Bizcard anotherBizcard, int firstNameFirstNameType,
            boolean alsoCheckCompany)
    {
        // Names are trimmed and compared without regard to case. On a tie, the company comparison
        // runs with alsoCheckName false, so the two methods cannot keep calling each other.
        String thisFullName = getCompositeName(firstNameFirstNameType).trim();
        String anotherFullName = anotherBizcard.getCompositeName(
                firstNameFirstNameType).trim();
        
        int order = thisFullName.compareToIgnoreCase(anotherFullName);
        if (order == 0 && alsoCheckCompany) {
            order = compareByCompany(anotherBizcard, false);
        }
        
        return order;
    }
    
    /**
     * @param anotherBizcard
     * @param alsoCheckName
     * @return
     */
    public int compareByCompany(Bizcard anotherBizcard, boolean alsoCheckName)
    {
        List<BizcardField> fieldsA = getFieldsByType(ETypeCompany);
        List<BizcardField> fieldsB = anotherBizcard.getFieldsByType(ETypeCompany);
        
        int order = 0;
        
        // Only the first company field of each card is used. A card without a company sorts before
        // one that has it: none against some gives -1, some against none gives 1, and none against
        // none gives 0.
        BizcardField fieldA = (!fieldsA.isEmpty()) ? fieldsA.get(0) : null;
        BizcardField fieldB = (!fieldsB.isEmpty()) ? fieldsB.get(0) : null;
        
        if (fieldA == null) {
            order = (fieldB == null) ? 0 : -1;
        }
        else {
            if (fieldB == null) {
                order = 1;
            }
            else {
                
                // The first match of the literal pattern is removed from each company text before
                // trimming and the case-insensitive comparison.
                String a = fieldA.getFieldText().replaceFirst("\\(주\\)", "")
                                .trim();
                String b = fieldB.getFieldText().replaceFirst("\\(주\\)", "")
                                .trim();
                
                order = a.compareToIgnoreCase(b);
            }
        }
        
        if (order == 0 && alsoCheckName) {
            // This tie-break uses the shared static name order, not one chosen by the caller.
            order = compareByName(anotherBizcard, sNameAlign, false);
        }
        
        return order;
    }
    
    /**
     * @param anotherBizcard
     * @return
     */
    public Bizcard add(Bizcard anotherBizcard)
    {
        // This card is merged into an empty card first, so the result keeps this card's names and
        // takes the other card's names only when this card has none. combine replaces the
        // image-path list and store id each time, so the result ends with anotherBizcard's paths
        // and id.
        Bizcard newResult = new Bizcard();
        newResult.combine(this);
        newResult.combine(anotherBizcard);
        
        return newResult;
    }
    
    /**
     * Merges anotherBizcard into this card and returns this card. Image paths and store id are
     * taken from the other card outright; the face image is taken only when this card has none.
     */
    public Bizcard combine(Bizcard anotherBizcard)
    {
        // This snapshot is taken before anything is added, so duplicate checks compare only
        // against this card's original fields. Two equal fields from the other card are therefore
        // both added.
        List<BizcardField> myArray = getAllFields();
        
        List<String> anotherBizcardImagePath = anotherBizcard.getBizcardImagePath();
        Iterator<String> it = anotherBizcardImagePath.iterator();
        mBizcardImagePath.clear();
        while (it.hasNext()) {
            addBizcardImagePath(it.next());
        }
        
        if (getFaceImageBitmap() == null) {
            setFaceImage(anotherBizcard.getFaceImageBitmap());
        }
        
        setIdForDataStore(anotherBizcard.getIdForDataStore());
        
        boolean dupilicated = false;
        
        // name fields of the other card are taken only when this card has none
        boolean takeOtherNames = true;
        if(getFieldsBySection(ESectionPersonalInfo).size() > 0) {
        	takeOtherNames = false;
        }
        
        // Each field that is not skipped is matched against this card's fields by exact,
        // case-sensitive text, whatever its type.
        for (BizcardField newField : anotherBizcard.getAllFields()) {
            dupilicated = false;

            if (ESectionPersonalInfo == newField.getFieldSection() && takeOtherNames != true) {
                continue;
            }
            
            Iterator<BizcardField> i = myArray.iterator();
            String t = newField.getFieldText();
            while (i.hasNext()) {
                BizcardField oldField = i.next();
                String oldT = oldField.getFieldText();
                // A matching field counts as a duplicate and is not added. It only fills in the
                // rectangle when the existing field has none.
                if (t.compareTo(oldT)==0) {
                    if (oldField.getFieldRect() == null) {
                        oldField.setFieldRect(newField.getFieldRect());
                    }
                    dupilicated = true;
                    break;
                }
            }
            
            if (!dupilicated) {
                try {
                    // Unmatched fields are added as clones, so the two cards never share a field
                    // object, and addField keeps the section sorted.
                    addField((BizcardField)newField.clone());
                }
                catch (CloneNotSupportedException e) {
                    e.printStackTrace();
                }
            }
        }
        
        return this;
    }
    
    /**
     * Builds the copy by hand on a new Bizcard. It copies the store id, clones of the fields,
     * valid address locations and image paths, and leaves out the face bitmap.
     */
    @Override
    @SuppressWarnings("unchecked")
    public Bizcard clone() {
        Bizcard newBizcard = null;

        try {
            super.clone();
        }
        catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }

        newBizcard = new Bizcard();
        newBizcard.setIdForDataStore(getIdForDataStore());

        List<BizcardField> fieldList = getAllFields();
        Iterator<BizcardField> it = fieldList.iterator();
        while(it.hasNext()) {
            try {
                BizcardField field = it.next(); 
                newBizcard.addField((BizcardField) field.clone());
                BizcardField f = field;
                // The location is stored in the new card with the original field as key. This
                // finds the clone's entry because the map orders keys by text, and the clone has
                // the same text.
                if(f.getFieldSection() == ESectionAddressInfo) {
                	Poi poi = getPoiFromAddress(f);
                	if(poi != null) {
                		// A fresh Poi is passed, and setPoiForField copies its coordinates into
                		// the clone's own StorablePoi, so the cards share no location objects.
                		newBizcard.setPoiForField(new Poi(poi.getLatitude(), poi.getLongitude()), f);
                	}
                }
            }
            catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
        }
        
        for (String ImagePath : getBizcardImagePath()) {
            newBizcard.addBizcardImagePath(ImagePath);
        }
            
        // The copy gets no face bitmap, so it never shares a Bitmap with this card.
        newBizcard.setFaceImage(null);
        
        return newBizcard;
    }
    
    /**
     * Throws for fields outside the address section. A field without an entry, or whose entry has
     * latitude Double.MAX_VALUE, gives null.
     */
    public Poi getPoiFromAddress(BizcardField field) throws IllegalArgumentException {
    	if(ESectionAddressInfo != field.getFieldSection()) throw new IllegalArgumentException("Field section must be address.");
    	Poi poi = locationInfoMap.get(field);
    	if(poi != null && poi.getLatitude() != Double.MAX_VALUE) return poi;
    	else return null;
    }

    /**
     * Scans the entries in key order using Poi.equals and returns the first matching address
     * field, or null if none matches.
     */
    public BizcardField getAddressFromPoi(Poi poi) {
    	Set<Map.Entry<BizcardField, StorablePoi>> locationSet = locationInfoMap.entrySet();
    	BizcardField  key = null;
    	Iterator<Map.Entry<BizcardField,StorablePoi>> it = locationSet.iterator();
		while(it.hasNext()) {
			Map.Entry<BizcardField, StorablePoi> entry = it.next();
			Poi p = entry.getValue();
			
			if(poi.equals(p)) {
				key = entry.getKey();
				break;
			}
		}
		return key;
    }
    
    /**
     * Uses the first address field in sorted order, which has the lowest type and then the lowest
     * text. Unlike getPoiFromAddress, it returns the stored entry even when its latitude is
     * Double.MAX_VALUE.
     */
    public Poi getDefaultPoi() {
    	List<BizcardField> fields = getFieldsBySection(ESectionAddressInfo);
    	
    	if(fields == null || fields.size() <= 0) {
    		return null;
    	}
    	else {
    		return getPoiByField(fields.get(0));
    	}
    }
    
    public Poi getPoiByField(BizcardField field) {
    	if(locationInfoMap == null) return null;
    	else return locationInfoMap.get(field);
    }
    
    /**
     * Copies the map's values into a new list, ordered by the text of their address fields.
     */
    public List<Poi> getPoiList() {
    	List<Poi> poiList = new ArrayList<Poi>();
    	Collection<StorablePoi> poiCollections = locationInfoMap.values();
    	
    	Iterator<StorablePoi> it = poiCollections.iterator();
    	while(it.hasNext()) {
    		poiList.add(it.next());
    	}
    	
    	return poiList;
    }

    /**
     * Updates the existing entry's coordinates in place and does nothing when the field has no
     * entry. Only fields added through addField can therefore receive a location.
     */
    public void setPoiForField(Poi poi, BizcardField field) {
    	StorablePoi newPoi = locationInfoMap.get(field);
    	if(newPoi != null) {
    		newPoi.set(poi.getLatitude(), poi.getLongitude());
    	}
    }
    /**
     * Also copies the store id, and expects an entry for the field to exist already.
     */
    public void setStorablePoiForField(StorablePoi poi, BizcardField field) {
    	StorablePoi newPoi = locationInfoMap.get(field);
    	newPoi.set(poi.getLatitude(), poi.getLongitude());
    	newPoi.setIdForStore(poi.getIdForStore());    	
    }
    
    /**
     * A Poi that also carries a data-store id, which stays -1 until set. One is kept for each
     * address field in locationInfoMap.
     */
    public static class StorablePoi extends Poi {
    	private long mIdForStore = -1;

		public StorablePoi(double latitude, double longitude) {
			super(latitude, longitude);
		}

		public StorablePoi(int latitudeE6, int longitudeE6) {
			super(latitudeE6, longitudeE6);
		}

		public StorablePoi() {
			super();
		}

		public long getIdForStore() {
			return mIdForStore;
		}

		public void setIdForStore(long idForStore) {
			mIdForStore = idForStore;
		}	   
    }
}
