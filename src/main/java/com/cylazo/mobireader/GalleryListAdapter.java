/*
 * Binds the shared OCR result list to rows of a ListView or to image cells of a Gallery, choosing
 * business-card rows or document rows by mode. orderBy sorts the shared container in place, then
 * calls refreshHeaderPoint, which rebuilds the parallel headerPositions and headerStrings lists
 * that getView reads to place group headers. Because of this, sorting must come before the header
 * rebuild, and both must come before the next redraw. Thumbnails arrive through addImage into a
 * position-keyed cache bounded by a FIFO queue. Selections are kept as positions in selectList,
 * capped together with a count from the caller, and shown through row checkboxes and two static
 * flags.
 */
package com.cylazo.mobireader;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cylazo.mobireader.engine.recogdata.Bizcard;
import com.cylazo.mobireader.engine.recogdata.BizcardComparator;
import com.cylazo.mobireader.engine.recogdata.BizcardField;
import com.cylazo.mobireader.engine.recogdata.Document;
import com.cylazo.mobireader.engine.recogdata.DocumentComparator;
import com.cylazo.mobireader.engine.recogdata.OcrResult;
import com.cylazo.mobireader.engine.recogdata.OcrResultContainer;
import com.cylazo.mobireader.pro.R;
import com.cylazo.mobireader.util.MobiUtil;
import com.cylazo.util.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.TreeMap;
import java.util.TreeSet;

public class GalleryListAdapter extends ArrayAdapter<OcrResult>
{
    /**
     * Shared across every instance; getView sets it to false whenever it binds a checked row, and
     * nothing here sets it back to true.
     */
    public static boolean isNoSeleted = true;
    /**
     * Shared across every instance; getView changes it only when a recycled checkbox flips state,
     * so it counts checkbox flips on bound rows rather than the size of selectList.
     */
    public static int checkedCount=0;
    
    /**
     * Selected positions, in the order they were selected, as indices into the current order of
     * the shared container.
     */
    private List<Integer> selectList = new ArrayList<Integer>();
    /**
     * The character 0xffff, appended as the last character of both index strings below.
     */
    private char endChar = 0xffff;
    private final String biz_index = "ABCDEFGHIJKLMNOPQRSTUVWXYZ가나다라마바사아자차카타파하"+(new Character(endChar)).toString();
    /**
     * Only its length is read, in the document branch of refreshHeaderPoint.
     */
    private final String doc_index = "0123456789"+(new Character(endChar)).toString();
    /**
     * Compared with 0 in setSelectAllItem: only for that value does select-all enforce the limit
     * of 24.
     */
    private int mCaller;
    /**
     * Parallel with headerStrings: entry i is the list position where header string i is drawn.
     */
    private List<Integer> headerPositions = new ArrayList<Integer>();
    private List<String> headerStrings = new ArrayList<String>();

    /**
     * One thumbnail per list position, filled by addImage and read by getView for both ListView
     * rows and Gallery cells.
     */
    private TreeMap<Integer, Bitmap> bitmapCache = new TreeMap<Integer, Bitmap>();
    /**
     * Insertion order of cached positions, oldest first; addImage polls it to pick what to evict.
     */
    private Queue<Integer> positionQueue = new LinkedList<Integer>();
    /**
     * When true, getView shows the row checkboxes.
     */
    private boolean mSelectable = false;
    
    /**
     * The same container the superclass is built on, so sorting it reorders the adapter's data
     * directly.
     */
    private OcrResultContainer mOcrResults = OcrResultContainer.instance();
    /**
     * The last parent passed to getView.
     */
    ViewGroup mParent = null;
    
    private Context mContext;
    /**
     * Modes 0 and 2 show business cards; modes 1 and 3 show documents.
     */
    private int mMode;
    
    /**
     * Number of items selected through this adapter; it is added to mPrevSelectNum when checking
     * the limit of 24.
     */
    private int mSelectNum = 0;
    /**
     * Count supplied by the caller at construction and never changed here.
     */
    private int mPrevSelectNum = 0;
    
    /**
     * Keys accepted by orderBy; any other value leaves the list unsorted and the headers
     * unchanged.
     */
    public static final int ORDER_BY_NAME=1, ORDER_BY_COMPANY=2, ORDER_BY_DATE=3, ORDER_BY_FILETYPE=4;

    /**
     * Only the first text view id is passed to ArrayAdapter and the rest of the array is ignored;
     * the data is always the shared container.
     */
    public GalleryListAdapter(Context context, int resource, int[] textviewResourceIds, int mode, int prevSelectNum,int caller)
    {
        super(context, resource, textviewResourceIds[0], OcrResultContainer.instance());
        mMode = mode;
        mContext = context;
        mPrevSelectNum = prevSelectNum;
        mCaller = caller;
    }
    
    /**
     * Caches a thumbnail and, once the queue holds more than 20 positions, evicts the oldest
     * first, so the queue never exceeds 21 entries. Eviction skips positions inside the inclusive
     * range visiblePostion to visiblePostion+visivleCount by rotating them to the back. Example:
     * the queue has 21 entries, the oldest is 12, and the range is 10 with count 5; 12 lies in
     * 10..15, so it is requeued and the next oldest is tried. The method ends with
     * notifyDataSetChanged so the new image gets drawn.
     */
    public void addImage(int position, Bitmap newImage, int visiblePostion, int visivleCount)
    {
        if (positionQueue.size() > 20)
        {
            int firstSeen = positionQueue.poll(); // remove eldest
            
            // Do not allow to remove cached images of current visible items.
            int tries = positionQueue.size();
            // The number of tries is bounded by the queue size, so if every queued position is
            // visible, the last one polled is evicted anyway.
            while(tries-- > 0 && visiblePostion <= firstSeen && firstSeen <= visiblePostion+visivleCount)
            {
                positionQueue.offer(firstSeen);
                firstSeen = positionQueue.poll();
            }
            
            bitmapCache.remove(firstSeen);
        }

        // Replaces any image already cached for this position; in that case the queue then holds
        // the position twice.
        bitmapCache.put(position, newImage);
        positionQueue.offer(position);
        notifyDataSetChanged();
    }

    public boolean isCached(int position)
    {
        return bitmapCache.containsKey(position);
    }

    public void clearAllCache()
    {
        positionQueue.clear();
        bitmapCache.clear();
    }

    /**
     * Maps each selected position to whatever item currently sits at that position in the shared
     * container, keeping the order of selection.
     */
    public OcrResult[] getSelectedItems()
    {
        int itemCount = selectList.size();
        OcrResult[] mSelectItems = new OcrResult[itemCount];
        
        for(int count = 0; count < itemCount; count++)
        {
            mSelectItems[count] = mOcrResults.get(selectList.get(count));
        }
        
        return mSelectItems;
    }

    public int getSelectedCount()
    {
        return selectList.size();
    }

    /**
     * With true, adds every unselected position in ascending order. When mCaller is 0, it stops
     * once mPrevSelectNum+mSelectNum reaches 24, shows the limit toast and drops the whole
     * selection. Example: with mPrevSelectNum 20 and nothing selected, positions 0 to 3 are added
     * (sum 24); at position 4 the toast appears and deselectAll removes all four. With false, it
     * clears the list and the count. Both paths invalidate the data set.
     */
    public void setSelectAllItem(boolean b)
    {
        if(b)
        {
            // 모두 선택
            int itemSize = mOcrResults.size();
            
            for(int count = 0; count < itemSize; count++)
            {
                if(!selectList.contains(count))
                {              
                    if(mCaller == 0)
                    {
                        if (mPrevSelectNum+mSelectNum >= 24)
                        {
                            MobiUtil.simpleToast(mContext,R.string.imgtopdf_limit_error);     
                            // Undoes the partial select-all, so nothing stays selected after the
                            // limit is reached.
                            deselectAll();
                            break;
                        }
                        selectList.add(count);
                        mSelectNum++;
                    }
                    else
                    {
                        selectList.add(count);
                        mSelectNum++;
                    }
                }
            }
            notifyDataSetInvalidated();
        }
        else
        {
            // 모두 해제
            mSelectNum=0;
            selectList.clear();
            notifyDataSetInvalidated();
        }
    }

    /**
     * Removes each selected position below the current container size and decrements mSelectNum
     * once per removal, so positions at or past the size stay in selectList; mPrevSelectNum is
     * left as is.
     */
    public void deselectAll()
    {        
        // 모두 해제        
        int itemSize = mOcrResults.size();
        
        for(int count = 0; count < itemSize; count++)
        {
            if(selectList.contains(count))
            {
                selectList.remove(Integer.valueOf(count));
                mSelectNum--;
            }
        }
        notifyDataSetInvalidated();
    }

    /**
     * Turning selection on always starts from an empty selection; turning it off keeps selectList
     * and only hides the checkboxes on the next redraw.
     */
    public void setSelectable(boolean b)
    {
        mSelectable = b;
        if(b)
        {
            selectList.clear();
            mSelectNum = 0;
        }
        notifyDataSetChanged();
    }
    
    public boolean getSelectable()
    {
        return mSelectable;
    }
    
    /**
     * Adds or removes one position and enforces the limit of 24 whatever mCaller is; it does not
     * notify the adapter, so the checkbox reflects the change only when getView runs again.
     */
    public void toggleSelect(int position)
    {      
        if(!selectList.contains(position))
        {            
            if (mPrevSelectNum+mSelectNum < 24)
            {
                selectList.add(position);
                mSelectNum++;
            }
            else
            {
                MobiUtil.simpleToast(mContext,R.string.imgtopdf_limit_error);
            }
        }
        else
        {
            selectList.remove(Integer.valueOf(position));
            mSelectNum--;
        }
    }    
    
    /**
     * Sorts the shared container in place, using a static criterion set on the comparator class,
     * then rebuilds the headers with a key that refreshHeaderPoint understands. Name order uses
     * key 1 (last name) for Korean and key 0 (first name) otherwise; company uses 3, date uses 1
     * and file type uses 2. It does not notify the adapter itself.
     */
    public void orderBy(int orderKey)
    {
        switch(orderKey)  //order 방법에 따라 
        {
            case ORDER_BY_NAME:
                Resources res = mContext.getResources();
                String currentLang = res.getConfiguration().locale.getLanguage(); 
                
                // matches needs the whole string to match, so only a language code of exactly "ko"
                // takes this branch.
                if(currentLang.matches("ko")) 
                {
                    BizcardComparator.setOrderCriteria(BizcardComparator.EOrderByLastName);  
                    Collections.sort(mOcrResults, new BizcardComparator());       //명함정렬   
                    refreshHeaderPoint(1);
                }
                else // ENG
                {
                    BizcardComparator.setOrderCriteria(BizcardComparator.EOrderByFirstName);   
                    Collections.sort(mOcrResults, new BizcardComparator());       //명함정렬
                    refreshHeaderPoint(0);
                }
                break;
                
            case ORDER_BY_COMPANY:
                BizcardComparator.setOrderCriteria(BizcardComparator.EOrderByCompany); 
                Collections.sort(mOcrResults, new BizcardComparator());                            //명함정렬  
                refreshHeaderPoint(3);
                break;
                
            case ORDER_BY_DATE:             
                DocumentComparator.setOrderCriteria(1); 
                Collections.sort(mOcrResults, new DocumentComparator());                            //정렬                                       
                refreshHeaderPoint(1);
                break;
                
            case ORDER_BY_FILETYPE:             
                DocumentComparator.setOrderCriteria(2); 
                Collections.sort(mOcrResults, new DocumentComparator());                            //정렬                                       
                refreshHeaderPoint(2);
                break;
        }
     
    }

    /**
     * Rebuilds headerPositions and headerStrings from the current order, so it must run after
     * sorting. In document modes (any mMode other than 0 and 2), it adds an entry for every
     * position, keyed by creation date (key 1) or file type (key 2). In card modes, a header goes
     * only at the first position of each distinct key, which marks group starts because the list
     * is sorted by the same field.
     */
    public void refreshHeaderPoint(int orderKey) // 선두 할당
    {           
        int size = 0;
        int indexCount = 0;
        int indexSize = 0;

        if(mMode != 0 && mMode != 2) //문서
        {
            size = mOcrResults.size();
            indexSize = doc_index.length();
            String headerKey = null;
            headerPositions.clear();
            headerStrings.clear();
            
            // indexCount stays 0 and doc_index has 11 characters, so the loop covers every item.
            for(int loop = 0; loop < size && indexCount < indexSize; loop++)
            {
                if(orderKey == 1) // 날짜에 따른 header
                {
                    // For a key other than 1 or 2, headerKey stays null for every entry.
                    headerKey = ((Document)mOcrResults.get(loop)).getCreationDate().toString();
                }
                else if(orderKey == 2) //파일형식에 따른 header
                {
                    headerKey = ((Document)mOcrResults.get(loop)).getFileType();
                }

                headerPositions.add(loop);
                headerStrings.add(headerKey);
            }
        }
        else //명함
        {
            size = mOcrResults.size();
            List<BizcardField> bizInfo = null;

            headerPositions.clear();
            headerStrings.clear();
            
            String headerKey = null;
            TreeSet<String> treeSet = new TreeSet<String>();
            
            if(mMode == 0 || mMode == 2) // 각각 모드에 따라 셋에 넣어주면서
            {
                String biz_Key = null;
                
                for(int loop = 0; loop < size; loop++)
                {
                    headerKey = null;

                    // Keys 0 and 1 are passed to getCompositeName as the name order; the header is
                    // the first character of the upper-cased, trimmed name, or the empty string
                    // when the name is empty.
                    if(orderKey == 0)
                    {
                        biz_Key = ((Bizcard)mOcrResults.get(loop)).getCompositeName(orderKey).toUpperCase().trim();
                        
                        if(biz_Key.length() > 0)
                        {
                            headerKey = biz_Key.substring(0, 1);
                        }
                        else
                        {
                            headerKey = biz_Key;
                        }
                    }
                    else if(orderKey == 1)
                    {
                        biz_Key = ((Bizcard)mOcrResults.get(loop)).getCompositeName(orderKey).toUpperCase().trim();

                        if(biz_Key.length() > 0)
                        {
                            headerKey = biz_Key.substring(0, 1);
                        }
                        else
                        {
                            headerKey = biz_Key;
                        }
                    }
                    else if(orderKey == 3)
                    {
                        // Key 3 is passed to getFieldsByType as the field type; the header is the
                        // first character of the first such field, or empty when there is no such
                        // field or it is blank.
                        bizInfo = ((Bizcard)mOcrResults.get(loop)).getFieldsByType(orderKey);
                        
                        if(bizInfo.isEmpty() || bizInfo.get(0).getFieldText().trim().length() <= 0)
                            headerKey = "";
                        else
                            headerKey = bizInfo.get(0).getFieldText().toUpperCase().trim().substring(0, 1);
                    }
                    
                    // TreeSet.add returns true only for a key not seen before. Example: sorted
                    // names Adam, alice, Bob give keys A, A, B, so headerPositions becomes [0, 2]
                    // and headerStrings becomes [A, B]. An empty key shows the gallery_biz_no_name
                    // string instead.
                    if(treeSet.add(headerKey) == true) //각각의 모드에 따라 처음 등장하는 것은 true 매번 셋 안으로 넣는다.
                    {
                        headerPositions.add(loop);
                        headerStrings.add((headerKey.compareTo("") == 0) 
                                ? getContext().getString(R.string.gallery_biz_no_name) 
                                        : headerKey);
                    }
                }
            }
        }
    }

    /**
     * Builds or reuses a view: ListView parents get a card or document layout chosen by mode, and
     * Gallery parents get a plain ImageView at least 320 by 240. A position outside the container
     * leaves item null, so the view is returned without binding. Checkbox state, thumbnail, texts
     * and header come from selectList, bitmapCache, the item and the header lists.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        View v = convertView;
        mParent = parent;
        OcrResult item = null;

        try
        {
            item = mOcrResults.get(position);
        }
        catch(IndexOutOfBoundsException e)
        {
            Logger.w("Requested index exceeds size of data list.");
        }

        if(v == null)
        {
            if(parent instanceof ListView)
            {
                LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                if(mMode == 0 || mMode == 2) // 명함이 있는 폴더 bizcard, bizcard_wordsearch
                {
                    // 명함이 있는 폴더를 메이크...
                    v = vi.inflate(R.layout.gallery_item_bizcard, null);
                }
                else if(mMode == 1 || mMode == 3)
                {
                    // doc OK
                    v = vi.inflate(R.layout.gallery_item_document, null);
                }
            }
            else if(parent instanceof Gallery)
            {
                v = new ImageView(getContext());
                v.setBackgroundColor(0xffffff00);
                v.setMinimumWidth(320);
                v.setMinimumHeight(240);
            }
        }

        if(item != null && parent instanceof ListView)
        {
            ImageView image = (ImageView) v.findViewById(R.id.item_image);
            CheckBox select = (CheckBox) v.findViewById(R.id.item_selected);
            
            if(mSelectable)
            {
                select.setVisibility(View.VISIBLE);
                // Compares against the recycled checkbox's previous state, so checkedCount changes
                // only on a real flip.
                if(selectList.contains(position))
                {                        
                    if (!select.isChecked())                        
                        checkedCount++;                        
                    
                    select.setChecked(true);
                }
                else
                {
                    if (select.isChecked())                        
                        checkedCount--;                                                    
                    
                    select.setChecked(false);
                }
            }
            else
            {                    
                select.setVisibility(View.GONE);
            }                

            if(image != null)
            {
                // When no image is cached, the bitmap is set to null so a recycled view does not
                // keep showing another position's thumbnail.
                if(bitmapCache.containsKey(position))
                {
                    image.setImageBitmap(bitmapCache.get(position));
                }
                else
                {
                    image.setImageBitmap(null);
                }
            }
            
            if(mMode == 0 || mMode == 2) // 명함이 있는 폴더 0 2, 
            {
                TextView header = (TextView) v.findViewById(R.id.order_header);
                TextView nameInfo = (TextView) v.findViewById(R.id.item_nameInfo);
                TextView companyInfo = (TextView) v.findViewById(R.id.item_companyInfo);
                TextView telInfo = (TextView) v.findViewById(R.id.item_telInfo);
                                    
                // Only the first company field and the first phone-section field are shown; when
                // either is missing, the text is set empty.
                if(nameInfo != null) nameInfo.setText(((Bizcard) item).getCompositeName());
                if(companyInfo != null)
                {
                    String fValue = "";
                    List<BizcardField> bizInfo = ((Bizcard) item).getFieldsByType(Bizcard.ETypeCompany);
                    if(bizInfo != null && bizInfo.size() > 0) fValue = bizInfo.get(0).getFieldText();
                    companyInfo.setText(fValue);
                }
                
                if(telInfo != null) // 3. number 연락번호
                {
                    String fValue = "";
                    List<BizcardField> bizInfo = ((Bizcard) item).getFieldsBySection(Bizcard.ESectionPhoneInfo);
                    if(bizInfo != null && bizInfo.size() > 0) fValue = bizInfo.get(0).getFieldText();
                    telInfo.setText(fValue);
                }
                
                if(header != null)
                {                                                
                    // The header is visible only at the first position of each group; indexOf
                    // finds the matching string in the parallel list.
                    if(headerPositions.contains(position)) // 각각에 대한 세부값에 대한 각각의 명함정보
                    {
                        String identifier = headerStrings.get(headerPositions.indexOf(position));
                        header.setText(identifier);
                        header.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        header.setText("");
                        header.setVisibility(View.GONE);                            
                    }
                }
                
                if(select.isChecked())
                    isNoSeleted = false;
                
            }
            else if(mMode == 1 || mMode == 3)
            {
                TextView date;
                TextView text;

                boolean isPDF;
                date = (TextView) v.findViewById(R.id.item_docu_date);
                text = (TextView) v.findViewById(R.id.item_docu_text);
                View markPDF = v.findViewById(R.id.item_docu_mark_pdf);
                
                // Any path not ending in lowercase ".jpg" counts as a PDF, including one ending in
                // ".JPG".
                isPDF = !(((Document)item).getDocumentImagePath()).endsWith(".jpg");

                if(date != null)
                {
                    // The fixed English locale keeps the AM/PM marker in English whatever the
                    // device language.
                    date.setText(((Document) item).getFormattedCreationDate("yyyy.MM.dd.aahh:mm", Locale.ENGLISH));
                }
                
                if(!isPDF && text != null)
                {
                    try
                    {
                        // Flattens the recognized text to a single line by turning line breaks
                        // into spaces.
                        text.setText(((Document) item).getTextOnly().trim().replaceAll("\n", " "));
                    }
                    catch (NullPointerException e)
                    {
                        // there are no recognition data (DO.NOT conduct "MobiUtil.requestRecognizing" here!!)
                        text.setText("");
                    }
                }
                
                if(isPDF)
                {
                    text.setVisibility(View.GONE);
                    markPDF.setVisibility(View.VISIBLE);
                }
                else
                {
                    text.setVisibility(View.VISIBLE);
                    // INVISIBLE rather than GONE keeps the PDF mark's space in the row layout.
                    markPDF.setVisibility(View.INVISIBLE);
                }
                
                if(select.isChecked())
                    isNoSeleted = false;
            }
        }
        else if(parent instanceof Gallery)
        {
            // Same rule as for list rows: a missing thumbnail sets null so a reused cell is
            // cleared.
            if(v != null)
            {
                if(bitmapCache.containsKey(position))
                {
                    ((ImageView) v).setImageBitmap(bitmapCache.get(position));
                }
                else
                {
                    ((ImageView) v).setImageBitmap(null);
                }
            }
        }

        return v;
    }
}
