/*
 * Records a change to a contact list's membership. It holds the list's principal ID and display
 * name, plus the member arrays from before and after the change. The acting user's principal ID
 * goes to BridelinEvent. Every value is captured in the constructor and only returned afterwards.
 */
package com.bridelin.fileSystem.events;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.ContactList;
import com.bridelin.security.api.ContactListChangedEvent;
import com.bridelin.security.api.Principal;

public class ContactListChangedEventImpl extends BridelinEvent implements ContactListChangedEvent {
	static {
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/releases/7.2.134/wfs/src/com/bridelin/fileSystem/events/ContactListChangedEventImpl.java#1 $");
	}

	private String m_displayName;
	private String m_principalID;
	private Principal[] m_membersAfter;
	private Principal[] m_membersBefore;


	public ContactListChangedEventImpl(ContactList p_contactList, Principal[] p_membersBefore, Principal[] p_membersAfter, String p_userPrincipalID) {
		super(p_userPrincipalID);
		m_membersBefore = p_membersBefore;
		// A BridelinException from either getter is swallowed. m_membersAfter is assigned after
		// those calls inside the try, so after a failure it stays null along with the remaining
		// fields. m_membersBefore, set before the try, is kept.
		try {
			m_principalID = p_contactList.getPrincipalID();
			m_displayName = p_contactList.getDisplayName();
			m_membersAfter = p_membersAfter;
		}
		catch (BridelinException l_xe) {
			/*Shouldn't happen*/
		}
	}
	

	public String getContactListPrincipalID() {
		return m_principalID;
	}
	

	public String getContactListDisplayName() {
		return m_displayName;
	}


	public Principal[] getContactListMembersBefore() {
		return m_membersBefore;
	}

	/**
	 * Returns the <code>Principal</code>s that are members of the <code>ContactList</code>
	 * that changed.
	 * 
	 * @return The <code>Principal</code>s that are members of the <code>ContactList</code>
	 * that changed.
	 */
	public Principal[] getContactListMembersAfter() {
		return m_membersAfter;
	}
}
