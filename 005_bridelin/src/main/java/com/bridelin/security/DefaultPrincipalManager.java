package com.bridelin.security;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.security.api.PrincipalManagerBase;
import com.bridelin.storageServer.api.Parameters;

/**
 * This class implements a <code>PrincipalManager</code> which will check Bridelin Enterprise Content Management User and Group information.
 */
public class DefaultPrincipalManager extends PrincipalManagerBase
	{
	static
		{
		// Registers this class's version identifier with the shared cache once, when the class is
		// loaded.
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/security/DefaultPrincipalManager.java#25 $");
		}


	/**
	 * Determines if the Group/User Management features in Bridelin Enterprise Content Management UI should be enabled
	 * @return true
	 */
	public boolean isCreateEnabled()
		{
		return true;
		} // end of isCreateEnabled()


	public boolean isCreateUserEnabled()
		{
		// Follows isCreateEnabled, so overriding that one method also turns user creation off.
		return isCreateEnabled();
		}


	/**
	 * Always true here, whereas areContactListsEnabled follows the runtime parameter, so the two
	 * can disagree.
	 */
	public boolean isContactListEnabled()
		{
		return true;
		}


	/**
	 * Determines if the set authenticator method is supported
	 * @return true
	 */
	public boolean isSetAuthenticatorEnabled()
		{
		return true;
		} // end of isSetAuthenticatorEnabled()


	/**
	 * Determines if the set email method is supported 
	 * @return true
	 */
	public boolean isSetEmailEnabled()
		{
		return true;
		} // end of isSetEmailEnabled()

	
	/**
	 * Determines if the set display name method is supported
	 * @return true
	 */
	public boolean isSetDisplayNameEnabled()
		{
		return true;
		} // end of isSetDisplayNameEnabled()


	/**
	 * Determines if the set User Date/Time Format method is supported for this object
	 * @return true
	 */
	public boolean isSetUserDateTimeFormatEnabled()
		{
		return true;
		} // end of isSetUserDateTimeFormatEnabled()


	/**
	 * Determines if the set User Language method is supported for this object
	 * @return true
	 */
	public boolean isSetUserLanguageCodeEnabled()
		{
		return true;
		} // end of isSetUserLanguageCodeEnabled()
	

	/**
	 * Determines if the set User TimeZone method is supported for this object
	 * @return true
	 */
	public boolean isSetUserTimezoneCodeEnabled()
		{
		return true;
		} // end of isSetUserTimezoneCodeEnabled()
	

	/**
	 * Global groups, contact lists and tickets are the only features here read from runtime
	 * parameters; the other flags are fixed to true.
	 */
	public boolean isGlobalGroupEnabled()
		{
		return Parameters.isGlobalGroupsEnabled();
		}


	public boolean areContactListsEnabled()
		{
		return Parameters.isContactListsEnabled();
		}


	public boolean areTicketsEnabled()
		{
		return Parameters.getTicketsEnabledFlag();
		}


	public boolean isSearchForUsersEnabled()
		{
		return true;
		}


	public boolean isSearchForGroupsEnabled()
		{
		return true;
		}
	

	public boolean isSetUserHomeDirectoryEnabled()
		{
		return true;
		}


	public boolean isSetUserIDEnabled()
		{
		return true;
		}


	/**
	 * Every principal handled by this manager is reported as usable from the web UI.
	 */
	public boolean isWebUICompatibleUser()
		{
		return true;
		}


	/**
	 * Check to see if the principalID belongs to a user in the system.
	 */
	public boolean isKnownPrincipalID(String p_principalID)
		{
		// Only user principal IDs are recognized; a group ID is not treated as known by this
		// check.
		return internalIsUserPrincipalID(p_principalID);
		}


	}
