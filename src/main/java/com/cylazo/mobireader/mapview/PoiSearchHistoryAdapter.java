/*
 * Keeps a POI search history in a private SQLite table and mirrors it in an in-memory list, which
 * a prefix filter turns into suggestions. The constructor opens the database and loads every row
 * into mHistoryList. insertHistory writes each change to both the table and the list. The adapter
 * shows no rows until the filter publishes results: it copies the matching entries, sorted by
 * keyword, into the adapter's own array. close() releases the database.
 */
package com.cylazo.mobireader.mapview;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class PoiSearchHistoryAdapter extends ArrayAdapter<PoiSearchHistory> implements Filterable {

	/**************************************************************************
	 *              Constants Declatation
	 **************************************************************************/
	private final static int MAX_HISTORY = 50;
	private final static String TABLE_HISTORY = "history";
	/**
	 * Column indexes follow the column order in the CREATE TABLE statement, because rows are read
	 * with SELECT *.
	 */
	private final static int COLUMN_ID = 0;
	private final static int COLUMN_KEYWORD = 1;
	private final static int COLUMN_ADDRESS = 2; 
	private final static int COLUMN_LATITUDE_E6 = 3; 
	private final static int COLUMN_LONGITIDE_E6 = 4;
	private final static int COLUMN_DATE = 5;
	/**************************************************************************
	 *              Member Variables Declaration
	 **************************************************************************/
	List<PoiSearchHistory> mHistoryList;
	
	SQLiteDatabase mDB;
	Cursor mCursor;

    private Filter mFilter = new PoiHistoryFilter();
    List<PoiSearchHistory> mFilteredHistory = new ArrayList<PoiSearchHistory>();
    // Comparator for sorting filtered history
    Comparator<PoiSearchHistory> mHistoryComparator = new Comparator<PoiSearchHistory>() {
        @Override
        public int compare(PoiSearchHistory object1, PoiSearchHistory object2) {
            String obj1key = object1.getKeyWord(); 
            String obj2key = object2.getKeyWord();
            return obj1key.compareTo(obj2key);
        }
    };
    
public PoiSearchHistoryAdapter(Context context, int textViewResourceId) {
		super(context, textViewResourceId);
		this.mHistoryList = new ArrayList<PoiSearchHistory>();
		// The database lives in a file private to the app. The adapter itself starts empty, and
		// only mHistoryList is filled.
		mDB = getContext().openOrCreateDatabase("poi_search_history.db", Context.MODE_PRIVATE, null);
		loadHistory();
	}

	public void close() {
		if(mDB != null) {
			mDB.close();
		}
	}
	
	public int getCount() {
		return super.getCount();
	}

	public PoiSearchHistory getItem(int position) {
		return super.getItem(position);
	}

	/**
	 * The item id is just the list position, not the row id.
	 */
	public long getItemId(int position) {
		return position;
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = null;
		if (convertView == null) {
			row = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
					.inflate(android.R.layout.select_dialog_item, null);
		} else {
			row = convertView;
		}
		// The row is reused when Android passes a convertView. Only the keyword is shown.
		TextView view = (TextView) row.findViewById(android.R.id.text1);
		view.setText(getItem(position).getKeyWord());
		return view;
	}
	
	private void loadHistory() {
		if(mDB.isOpen()) {
			try {
				// Creates the table on first use. The date column defaults to CURRENT_TIMESTAMP,
				// which is UTC text in "yyyy-MM-dd HH:mm:ss" form.
				String sqlQurry = "CREATE TABLE IF NOT EXISTS "+TABLE_HISTORY+" "
					+"('id' INTEGER PRIMARY KEY AUTOINCREMENT,"
					+"'keyword' VARCHAR,"
					+"'address' VARCHAR,"
					+"'latitude_e6' INTEGER,"
					+"'longitude_e6' INTEGER,"
					+"'date' DATETIME DEFAULT CURRENT_TIMESTAMP"
					+");";
				mDB.execSQL(sqlQurry);
				sqlQurry = "SELECT * FROM "+TABLE_HISTORY;
				mCursor = mDB.rawQuery(sqlQurry,null);
				if(mCursor != null) {
					// The list is cleared only when at least one row exists. An empty table leaves
					// the list as it is.
					if(mCursor.moveToFirst()) {
						mHistoryList.clear();
						clear();
						do {
							PoiSearchHistory item = new PoiSearchHistory();
							item.setId(mCursor.getLong(COLUMN_ID));
							item.setKeyWord(mCursor.getString(COLUMN_KEYWORD));
							item.setAddress(mCursor.getString(COLUMN_ADDRESS));
							item.setLatitudeE6(mCursor.getInt(COLUMN_LATITUDE_E6));
							item.setLongitudeE6(mCursor.getInt(COLUMN_LONGITIDE_E6));
							String dateString = mCursor.getString(COLUMN_DATE);
							// Parses the stored UTC text back into epoch milliseconds. If parsing
							// fails, the item's date stays 0.
							SimpleDateFormat iso8601Format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
							iso8601Format.setTimeZone(TimeZone.getTimeZone("UTC"));
							Date d = null;
							try{
								d = iso8601Format.parse(dateString);
								item.setDate(d.getTime());
							}catch(ParseException e){
								e.printStackTrace();
							}
							mHistoryList.add(item);
						}while(mCursor.moveToNext());
					}
				}
			}catch(SQLException e) {
				e.printStackTrace();
			}  finally {
				// The cursor is closed in finally, so it is released whether the read succeeds or
				// throws.
				if(mCursor != null)
					mCursor.close();
			}
		}
	}
	
	/**
	 * Matches on the exact keyword. An existing entry is updated in place, in the table and in
	 * memory, with a new date. Otherwise a new row is added. Returns false for a null keyword or a
	 * failed insert, and true otherwise.
	 */
	public boolean insertHistory(PoiSearchHistory insertHistory) {
		boolean update = false;
		String newKeyWord = insertHistory.getKeyWord();
		PoiSearchHistory updateHistory = null;
		if(newKeyWord != null) {
			for(PoiSearchHistory history : mHistoryList) {
				String oldKeyWord = history.getKeyWord();
				if(oldKeyWord.equals(newKeyWord)) {
					update = true;
					updateHistory = history;
					break;
				}
			}
			
			if(update && updateHistory != null) {
				ContentValues values = new ContentValues();
				values.put("keyword", insertHistory.getKeyWord());
				values.put("address", insertHistory.getAddress());
				values.put("latitude_e6", insertHistory.getLatitudeE6());
				values.put("longitude_e6", insertHistory.getLongitudeE6());
				SimpleDateFormat iso8601Format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				iso8601Format.setTimeZone(TimeZone.getTimeZone("UTC"));
				Date d = new Date();
				// Writes the date in the same UTC text form as the column default, so loadHistory
				// can parse it the same way.
				values.put("date", iso8601Format.format(d));
				mDB.update(TABLE_HISTORY, values, "id = "+updateHistory.getId(), null);
				updateHistory.setAddress(insertHistory.getAddress());
				updateHistory.setKeyWord(insertHistory.getKeyWord());
				updateHistory.setLatitudeE6(insertHistory.getLatitudeE6());
				updateHistory.setLongitudeE6(insertHistory.getLongitudeE6());
				updateHistory.setDate(d.getTime());
			} else {
				// The oldest entry is evicted only when the list already holds more than 50. So
				// with 51 entries, one is deleted and one added, and the list never grows past 51.
				if(this.mHistoryList.size() > MAX_HISTORY) {
					// delete the oldest entry
					long deleteDate = -1;
					PoiSearchHistory deleteHistory = null;
					for(PoiSearchHistory history : this.mHistoryList) {
						long thisDate = history.getDate();
						// A linear scan for the smallest date. Because the test is >=, a later
						// entry wins a tie.
						if(deleteDate<=0 || deleteDate>=thisDate) {
							deleteDate = thisDate;
							deleteHistory= history;
						}
					}
					if(deleteHistory != null){
						mDB.delete(TABLE_HISTORY, "id = "+deleteHistory.getId(), null);
						// Changes to the list are synchronized because performFiltering reads it
						// on the filter's worker thread.
						synchronized (mHistoryList) {
							this.mHistoryList.remove(deleteHistory);
						}
					}
				}
				try {
					ContentValues values = new ContentValues();
					values.put("keyword", insertHistory.getKeyWord());
					values.put("address", insertHistory.getAddress());
					values.put("latitude_e6", insertHistory.getLatitudeE6());
					values.put("longitude_e6", insertHistory.getLongitudeE6());
					// insertOrThrow returns the new row id. The database fills in the date column,
					// while the in-memory copy uses the current time in milliseconds.
					long id = mDB.insertOrThrow(TABLE_HISTORY, null, values);
					insertHistory.setId(id);
					insertHistory.setDate(System.currentTimeMillis());
					synchronized (mHistoryList) {
						this.mHistoryList.add(insertHistory);
					}
				}catch(SQLiteException e) {
					e.printStackTrace();
					return false;
				}
			}
		} else {
			return false;
		}
		return true;
	}
	
    @Override
    public Filter getFilter() {
        return mFilter;
    }
    private class PoiHistoryFilter extends Filter {
		@Override
		public CharSequence convertResultToString(Object resultValue) {
			return ((PoiSearchHistory) resultValue).getKeyWord();
		}

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			FilterResults results = new FilterResults();

			// A null or empty constraint returns results with no values. publishResults then
			// empties the old filtered list but leaves the adapter's rows unchanged.
			if (constraint != null && constraint.toString().length() > 0) {
				List<PoiSearchHistory> filter = new ArrayList<PoiSearchHistory>();
				synchronized (mHistoryList) {
				for (int i = 0; i < mHistoryList.size(); i++) {
					PoiSearchHistory history = mHistoryList.get(i);
					String keyWord = history.getKeyWord();
					// Prefix match on the keyword, case-sensitive.
					if (keyWord.startsWith(constraint.toString())) {
						filter.add(history);
					}
				}
				}
				results.count = filter.size();
				results.values = filter;
			}
			return results;
		}

		@Override
		protected void publishResults(CharSequence constraint,
				FilterResults results) {
			if (results != null) {
				if (mFilteredHistory != null) {
					// Empties the previous results list before the reference is replaced with the
					// new one.
					mFilteredHistory.clear();
				}
				mFilteredHistory = (List<PoiSearchHistory>) results.values;
				if (mFilteredHistory != null) {
					Collections.sort(mFilteredHistory, mHistoryComparator);
					// Replaces the adapter's contents with the sorted matches and then notifies
					// the attached view.
					clear();
					for (PoiSearchHistory entry : mFilteredHistory) {
						add(entry);
					}
					notifyDataSetChanged();
				}
			}
		}
	}
}
