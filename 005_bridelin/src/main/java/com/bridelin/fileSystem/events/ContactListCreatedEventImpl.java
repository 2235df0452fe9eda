package com.bridelin.fileSystem.events;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.ContactList;
import com.bridelin.security.api.ContactListCreatedEvent;

public class ContactListCreatedEventImpl extends BridelinEvent implements ContactListCreatedEvent {
	static {
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/releases/7.2.134/wfs/src/com/bridelin/fileSystem/events/ContactListCreatedEventImpl.java#1 $");
	}

	private String m_ownerPrincipalID;
	private String m_principalID;
	private String m_displayName;

	/**
	 * Event for <code>ContactList</code> creation.
	 *  
	 * @param p_contactList The <code>ContactList</code> that was created.
	 * @param p_userPrincipalID The <code>Principal</code> who created the <code>ContactList</code>.
	 */
	public ContactListCreatedEventImpl(ContactList p_contactList, String p_userPrincipalID) {
		super(p_userPrincipalID);
		// The owner ID is read outside the try block, so it is set even when the principal ID or
		// display name cannot be read.
		m_ownerPrincipalID = p_contactList.getOwnerID();
		// When either lookup throws, the exception is swallowed and the unread fields stay null.
		try {
			m_principalID = p_contactList.getPrincipalID();
			m_displayName = p_contactList.getDisplayName();
		}
		catch (BridelinException l_xe) {
			/*Shouldn't happen*/
		}
	}

	/**
	 * Returns the principal ID of the <code>ContactList</code> created.
	 * 
	 * @return The <code>Principal</code> ID of the <code>ContactList</code> created.
	 */
	public String getContactListPrincipalID() {
		return m_principalID;
	}
	
	/**
	 * Returns the principal ID of the owner of the <code>ContactList</code> created.
	 * 
	 * @return The owner principal ID of the <code>ContactList</code> created.
	 */
	public String getContactListOwnerPrincipalID() {
		return m_ownerPrincipalID;
	}
	
	/**
	 * Returns the display name of the <code>ContactList</code> created.
	 * 
	 * @return The display name of the <code>ContactList</code> created.
	 */
	public String getContactListDisplayName() {
		return m_displayName;
	}
}
