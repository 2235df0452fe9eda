package com.bridelin.security.api;

/**
 * A principal that a user defines and owns and through which access is granted to others,
 * such as a contact list or a ticket.
 */
public interface GrantedAccessBase
	extends Principal, Comparable
{
	/**
	 * @return the principal ID of the owning user, or null when there is no owner
	 */
	public String getOwnerID();
}
