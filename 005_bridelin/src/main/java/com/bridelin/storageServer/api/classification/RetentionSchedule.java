package com.bridelin.storageServer.api.classification;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.permissions.api.AccessControlTemplate;

/**
 * A retention schedule: how long files of a document class are kept after they are created,
 * or that they are kept permanently, and the access control applied to them.
 */
public interface RetentionSchedule
{
	/**
	 * Whether this schedule is in use; the check needs a context and can fail.
	 */
	boolean isUsed(Context p_context) throws InternalException, StorageServerException;

	String getName();

	/**
	 * Every setter takes the caller's context and may throw BridelinException.
	 */
	void setName(String p_name, Context p_context) throws BridelinException;

	String getDescription();

	void setDescription(String p_description, Context p_context) throws BridelinException;

	VirtualServer getVirtualServer();

	AccessControlTemplate getAccessControlTemplate();

	void setAccessControlTemplate(AccessControlTemplate p_accessControlTemplate, Context p_context) throws BridelinException;

	String getOwnerPrincipalID();

	void setOwnerPrincipalID(String p_ownerPrincipalID, Context p_context) throws BridelinException;

	/**
	 * The retention period is held as three separate parts: days, months and years.
	 */
	int getExpirationDays();

	int getExpirationMonths();

	int getExpirationYears();

	void setExpirationDays(int p_days, Context p_context) throws BridelinException;

	void setExpirationMonths(int p_months, Context p_context) throws BridelinException;

	void setExpirationYears(int p_years, Context p_context) throws BridelinException;

	/**
	 * Permanent is a separate flag from the days, months and years parts.
	 */
	boolean isPermanent();

	void setPermanent(boolean p_permanentFlag, Context p_context) throws BridelinException;
}
