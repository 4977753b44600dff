/*
 * Orders recognized results, which must be Bizcard instances or the casts throw
 * ClassCastException, by a sort criterion held in a static field shared by every comparator
 * instance.
 */
package com.cylazo.mobireader.engine.recogdata;

import java.util.Comparator;

public class BizcardComparator implements Comparator<OcrResult>
{
    public static final int EOrderByFirstName = 0;
    public static final int EOrderByLastName = 1;
    public static final int EOrderByCompany = 2;
    
    private static int sOrderCriteria = EOrderByFirstName;

    
    public static void setOrderCriteria(int orderCriteria)
    {
        sOrderCriteria = orderCriteria;
    }
    
    @Override
    public int compare(OcrResult one, OcrResult another)
    {
        Bizcard cardOne = (Bizcard)one;
        Bizcard cardAnother = (Bizcard)another;
        
        // Both name criteria compare composite names with a company tie-break, using
        // last-name-first only for EOrderByLastName. EOrderByCompany and any other value compare
        // companies alone.
        return (EOrderByFirstName == sOrderCriteria || EOrderByLastName == sOrderCriteria) ? cardOne
                        .compareByName(
                                        cardAnother,
                                        EOrderByLastName == sOrderCriteria ? Bizcard.ELastNameFirst
                                                        : Bizcard.EFirstNameFirst,
                                        true)
                        : cardOne.compareByCompany(cardAnother, false);
    }
}
