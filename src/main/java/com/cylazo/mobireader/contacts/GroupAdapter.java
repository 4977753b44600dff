/*
 * Backs a ListView of checkable GroupData rows in which position 0 is always a "no group" entry,
 * added by the constructor and again after clear. Tapping a row runs the click listener, which
 * keeps row 0 selected exactly when no other row is. saveSelected snapshots the selected positions
 * and replaceSelected restores that snapshot and then empties it, so a selection can be rolled
 * back.
 */
package com.cylazo.mobireader.contacts;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.cylazo.mobireader.pro.R;

import java.util.ArrayList;
import java.util.List;

public class GroupAdapter extends ArrayAdapter<GroupData>
	{
		private Context mContext;

		/**
		 * Holds positions, not items, so if rows change between save and restore the flags land on
		 * whatever items now sit at those positions; saveSelected only appends, so it is emptied
		 * by replaceSelected or clearSelected.
		 */
		private List<Integer> orignalSelectedPostions = new ArrayList<Integer>();

		private LayoutInflater mLayoutInflater;

		public GroupAdapter(Context context)
		{
			// Resource id 0 is passed because getView inflates its own row layout.
			super(context, 0);

			mContext = context;
			mLayoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			initializeItem();
		}

		public void clear()
		{
			super.clear();
			// Re-adding the default item keeps the "no group" entry at position 0 after every
			// clear.
			initializeItem();
		}

		public void initializeItem() // adds the default "no group" item
		{
			add(new GroupData(mContext.getString(R.string.contact_item_group_no_exist), null, true));
		}

		public void setSelect(int position, boolean selected)
		{
			getItem(position).setSelect(selected);
		}

		public void saveSelected()
		{
			int size = this.getCount();

			for (int i = 0; i < size; i++)
			{
				if (this.getItem(i).isSelected()) orignalSelectedPostions.add(i);
			}
		}

		public void replaceSelected()
		{
			int size = this.getCount();

			for (int i = 0; i < size; i++)
			{
				if (orignalSelectedPostions.contains(i))
				{
					this.getItem(i).setSelect(true);
				}
				else
				{
					this.getItem(i).setSelect(false);
				}
			}

			this.clearSelected();
		}

		public void clearSelected()
		{
			orignalSelectedPostions.clear();
		}

		/**
		 * true means a real group is chosen and only deselects row 0; false selects row 0 and
		 * deselects every other row.
		 */
		public void setGroupSelected(boolean isNoExistGroup)
		{
			if (isNoExistGroup)
			{
				setSelect(0, false);
			}
			else
			{
				setSelect(0, true);
				int size = this.getCount();
				for (int i = 1; i < size; i++)
					setSelect(i, false);
			}
		}

		public List<GroupData> getSelected()
		{
			List<GroupData> selectedGroup = new ArrayList<GroupData>();
			int size = this.getCount();
			for (int i = 0; i < size; i++)
			{
				GroupData item = this.getItem(i);
				if (item.isSelected()) selectedGroup.add(item);
			}

			return selectedGroup;
		}

		public List<GroupData> getAllGroupItem()
		{
			List<GroupData> selectedGroup = new ArrayList<GroupData>();
			int size = this.getCount();
			for (int i = 0; i < size; i++)
			{
				GroupData item = this.getItem(i);

				selectedGroup.add(item);
			}

			return selectedGroup;
		}

		/**
		 * The count includes row 0 when it is selected.
		 */
		private int getSelectedCount()
		{
			int count = 0;
			int size = this.getCount();
			for (int i = 0; i < size; i++)
			{
				GroupData item = this.getItem(i);
				if (item.isSelected())
				{
					count++;
				}
			}

			return count;
		}

		public View getView(int position, View view, ViewGroup parent)
		{
			if (view == null)
			{
				if (mLayoutInflater == null)
				{
					return null;
				}

				view = mLayoutInflater.inflate(R.layout.contact_editor_group_entry, null);
			}

			GroupData item = this.getItem(position);

			TextView text = (TextView) view.findViewById(R.id.contact_editor_group_item_text);
			text.setText(item.getName());

			CheckBox check = (CheckBox) view.findViewById(R.id.contact_editor_group_item_check);
			check.setChecked(item.isSelected());

			// The listener is shared by all rows and works out the row's position from its parent
			// ListView.
			view.setOnClickListener(mItemOnClickListener);

			return view;
		}

		private View.OnClickListener mItemOnClickListener = new View.OnClickListener()
			{
				public void onClick(View v)
				{
					ListView list = (ListView) v.getParent();
					if (list == null) return;

					int position = list.getPositionForView(v);
					// Read before any change, so it is the state at the moment of the tap.
					boolean isSelect = getItem(position).isSelected();
					if (position == 0)
					{
						setGroupSelected(false);
					}
					else
					{
						setSelect(position, !isSelect);
						// With "no group" selected, tapping row 2 selects it, the count is 2, and
						// row 0 is deselected; tapping row 2 again leaves the count at 0, so row 0
						// is selected again.
						setGroupSelected(getSelectedCount() > 0);
					}

					// Redraws the rows so the checkboxes show the new flags.
					GroupAdapter.this.notifyDataSetChanged();
				}
			};
	}
