/*
 * Groups a buddy name and a group name with their short IDs and a new-group flag. The constructor
 * sets only the two names, so both IDs stay 0 and the flag stays false until the setters are
 * called.
 */
package com.raltelin.androidim.freelite.protocol.oscar;

class ContactTransactionData {
	public ContactTransactionData(String argBuddyName, String argGroupName) {
		buddyName = argBuddyName;
		groupName = argGroupName;
	}

	public void setBuddyName(String argBuddyName) {
		buddyName = argBuddyName;
	}

	public void setGroupName(String argGroupName) {
		groupName = argGroupName;
	}

	public void setContainsNewGroup(boolean argContainsNewGroup) {
		containsNewGroup = argContainsNewGroup;
	}

	public void setGroupID(short argGROUPID) {
		groupID = argGROUPID;
	}

	public void setBuddyID(short argBuddyID) {
		buddyID = argBuddyID;
	}

	public String buddyName;
	public String groupName;
	public boolean containsNewGroup = false;
	public short groupID;
	public short buddyID;
}
