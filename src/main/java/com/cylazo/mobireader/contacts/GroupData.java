/*
 * Holds one group's display name, id and a mutable selection flag; the two-argument constructor
 * starts unselected, and GroupAdapter's "no group" entry uses a null id.
 */
package com.cylazo.mobireader.contacts;

public class GroupData
	{
		private String mGroupName;
		private String mGroupId;
		private boolean mSelected;

		public GroupData(String groupName, String groupId)
		{
			mGroupName = groupName;
			mGroupId = groupId;
			mSelected = false;
		}

		public GroupData(String groupName, String groupId, boolean selected)
		{
			mGroupName = groupName;
			mGroupId = groupId;
			mSelected = selected;
		}

		public String getName()
		{
			return mGroupName;
		}

		public String getGroupId()
		{
			return mGroupId;
		}

		public boolean isSelected()
		{
			return mSelected;
		}

		public void setSelect(boolean selected)
		{
			mSelected = selected;
		}
	}
