/*
 * Records the deletion of a contact list. It holds the list's principal ID, its owner's principal
 * ID and the members it held. The acting user's principal ID is handed to BridelinEvent. The
 * fields are set once in the constructor and read back through getters.
 */
package com.bridelin.fileSystem.events;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.security.api.ContactListDeletedEvent;
import com.bridelin.security.api.Principal;

public class ContactListDeletedEventImpl extends BridelinEvent implements ContactListDeletedEvent {
	static {
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/releases/7.2.134/wfs/src/com/bridelin/fileSystem/events/ContactListDeletedEventImpl.java#1 $");
	}

	private String m_displayName;
	private String m_ownerPrincipalID;
	private String m_principalID;
	private Principal[] m_members;


	public ContactListDeletedEventImpl(String p_principalId, String p_ownerPrincipalId, Principal[] p_deletedMembers, String p_userPrincipalID) {
		super(p_userPrincipalID);
		m_principalID = p_principalId;
		m_ownerPrincipalID = p_ownerPrincipalId;
		// The array is stored as passed, and getContactListMembers returns that same reference. A
		// later change to its elements by the caller or a reader shows up in this event.
		m_members = p_deletedMembers;
	}
	

	public String getContactListPrincipalID() {
		return m_principalID;
	}
	

	public String getContactListOwnerPrincipalID() {
		return m_ownerPrincipalID;
	}
	

	public String getContactListDisplayName() {
		return m_displayName;
	}


	public Principal[] getContactListMembers() {
		return m_members;
	}
}
