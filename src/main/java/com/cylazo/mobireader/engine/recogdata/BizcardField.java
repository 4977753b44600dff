/*
 * Holds one recognized business-card entry: its type, the section derived from that type, its
 * text, its image rectangle, the card side and a data-store id. comparatorByFieldType sorts by
 * type and then text, and it keeps Bizcard's section lists ordered. compareTo uses the text alone,
 * and it decides which keys count as the same in Bizcard's location map.
 */
package com.cylazo.mobireader.engine.recogdata;

import android.graphics.Rect;

import java.util.Comparator;

public class BizcardField implements Comparable<BizcardField>, Cloneable
{
    public static final Comparator<BizcardField> comparatorByFieldType = new Comparator<BizcardField>() {
        @Override
        public int compare(BizcardField object1, BizcardField object2) {
            int t1 = object1.getFieldType();
            int t2 = object2.getFieldType();
            // Equal types fall back to comparing text, so two ETypePhoneOffice fields are ordered
            // by their strings.
            return (t1 == t2 ? object1.getFieldText().compareTo(object2.getFieldText()) : (t1-t2));
        }
    };
        
    /**
     * Both constructors set the type, which recomputes this section, so it does not stay at
     * ESectionBegin after construction.
     */
    private int fieldSection = Bizcard.ESectionBegin;
    private int fieldType = Bizcard.ETypeUnknown;
    private String fieldText;
    private Rect fieldRect;
    /**
     * Starts as the front side; only the four-argument constructor sets another side.
     */
    private int fieldAtWhichSide = Bizcard.ESideFront;
    private long idForDataStore = -1;
    
    /**
     * @param fieldType
     * @param fieldText
     * @param fieldRect
     */
    public BizcardField(int fieldType, String fieldText, Rect fieldRect)
    {
        setFieldType(fieldType);
        setFieldText(fieldText);
        setFieldRect(fieldRect);
    }
    
    /**
     * @param fieldType
     * @param fieldText
     * @param fieldRect
     * @param atWhichSide
     */
    public BizcardField(int fieldType, String fieldText, Rect fieldRect,
            int atWhichSide)
    {
        setFieldType(fieldType);
        setFieldText(fieldText);
        setFieldRect(fieldRect);
        setFieldAtWhichSide(atWhichSide);
    }

    private void setFieldSection(int fieldSection)
    {
        this.fieldSection = fieldSection;
    }
    
    public int getFieldSection()
    {
        return fieldSection;
    }
    
    /**
     * Setting the type is the only way the section changes. A field already stored in a Bizcard
     * stays in the section list it was first added to.
     */
    public void setFieldType(int fieldType)
    {
        this.fieldType = fieldType;
        setFieldSection(Bizcard.getFieldSectionByFieldType(fieldType));
    }
    
    public int getFieldType()
    {
        return fieldType;
    }
    
    public void setFieldText(String fieldText)
    {
        this.fieldText = fieldText;
    }
    
    public String getFieldText()
    {
        return fieldText;
    }
    
    public void setFieldRect(Rect fieldRect)
    {
        this.fieldRect = fieldRect;
    }
    
    public Rect getFieldRect()
    {
        return fieldRect;
    }
    
    public void setFieldAtWhichSide(int atWhichSide)
    {
        this.fieldAtWhichSide = atWhichSide;
    }
    
    public int getFieldAtSide()
    {
        return fieldAtWhichSide;
    }
    
    public void setIdForDataStore(long idForDataStore)
    {
        this.idForDataStore = idForDataStore;
    }

    public long getIdForDataStore()
    {
        return idForDataStore;
    } 
    
    @Override
   public int compareTo(BizcardField another)
    {
        String anotherText = another.getFieldText();
        // Compares the text only. Null text is ordered after any non-null text, and two nulls are
        // equal.
        return anotherText == null ? (fieldText == null ? 0 : -1) : (fieldText == null ? 1 : fieldText
                        .compareTo(anotherText));
    }
    
    @Override
    public Object clone() throws CloneNotSupportedException
    {
        // The text and rectangle are copied into new objects, so editing the clone leaves this
        // field unchanged. The side and store id carry over.
        super.clone();
        
        BizcardField newField = new BizcardField(fieldType, fieldText != null ? (new String(
                fieldText)) : null, fieldRect != null ? new Rect(fieldRect)
                : null, fieldAtWhichSide);
        newField.setIdForDataStore(getIdForDataStore());
        
        return newField;
    }
}
