package com.bridelin.security.api;

import com.bridelin.common.api.BridelinException;

/**
 * A principal that has member principals.
 */
public interface Group
	extends Principal
{
	/**
	 * Members are principals, so a group may hold other groups as well as users.
	 */
	public Principal[] getMembers()
		throws BridelinException;
}
