package com.cylazo.mobireader.engine.recogdata;

import java.util.Comparator;

/**
 * Orders documents for the galleries: 1 by date, newest first; 2 by file type ("PDF" before
 * "Text"), newest first within a type.
 */
public class DocumentComparator implements Comparator<OcrResult>
{
    private static final int EOrderByDate = 1;
    private static final int EOrderByFileType = 2;

    /**
     * This value is static, so it changes the order for every comparator instance.
     */
    private static int sOrderCriteria = EOrderByDate;


    public static void setOrderCriteria(int orderCriteria)
    {
        sOrderCriteria = orderCriteria;
    }

    @Override
    public int compare(OcrResult one, OcrResult another)
    {
        // Both arguments must be Document, or the cast throws ClassCastException. Date order needs
        // both creation dates.
        Document docOne = (Document)one;
        Document docAnother = (Document)another;

        // Documents of the same date fall back to their file type.
        return EOrderByFileType == sOrderCriteria ? docOne.compareByFileType(docAnother, true, false)
                        : docOne.compareByDate(docAnother, true, true);
    }
}
