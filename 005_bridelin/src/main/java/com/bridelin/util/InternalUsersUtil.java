package com.bridelin.util;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.TicketUser;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.Principal;
import com.bridelin.security.api.PrincipalManager;
import com.bridelin.security.api.UserBase;
import com.bridelin.security.api.sql.UserBaseSql;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.api.StorageServerException;

import org.apache.commons.lang.StringUtils;

public class InternalUsersUtil
{
	
	/**
	* Searches for user in principals cached by principal manager when the principal cache is enabled,
	* otherwise looks the user up directly.
	* 
	* See misc parameter 'PrincipalManager.usePrincipalCache'.
	* 
	* @param p_userPrincipalID PrincipalID of the user
	* @return user or null if not found or not a user
	*/
	public static UserBase findUserCached(String p_userPrincipalID) throws BridelinException
	{
		// Null and empty IDs return null without touching the principal manager.
		if (StringUtils.isNotEmpty(p_userPrincipalID)){
			Principal l_principal = null;
			if (USE_PRINCIPAL_CACHE){
				// The cached lookup may return groups or other principal kinds, which the
				// instanceof check below filters out.
				l_principal = PrincipalManager.findPrincipal(p_userPrincipalID);
			}else{
				l_principal = PrincipalManager.findUser(p_userPrincipalID);
			}
			
			// Anything found that is not a UserBase is reported as not found.
			if (l_principal != null && (l_principal instanceof UserBase)){
				return (UserBase) l_principal;
			}else{
				return null;
			}
		}else{
			return null;
		}
	}
	
	/**
	 * Loads uncached version of user. This method is used to be sure that the loaded user always contain all changes in the database.
	 * 
	 * @throws BridelinException
	 */
	public static UserBase findUncachedVersionOfUser(UserBase p_user) throws BridelinException
	{
		if (p_user != null){
			// Ticket users are returned as given rather than reloaded by principal ID.
			if (p_user instanceof TicketUser){
				return p_user; //Ticket user is always correct version
			}
			// Returns null when the principal ID no longer resolves to a user.
			UserBase user = PrincipalManager.findUser(p_user.getPrincipalID());
			return user;
		}else{
			return null;
		}
	}

	
	/**
	 * Locks user in the database.
	 * 
	 * @param p_internalPrincipalId
	 * @param p_throwException If set to true the exception is thrown when user is already locked. If set to false then false is returned in this case.
	 * @param p_context Context for logging messages
	 * @return result of locking the user's row
	 * @throws StorageServerException
	 */
	public static boolean lockUser(int p_internalPrincipalId, boolean p_throwException, Context p_context) throws StorageServerException
	{
		// The context must be a ContextImpl or the cast fails; the lock is taken on its base
		// connection, so it lasts as long as that connection's transaction.
		JDBCConnection l_dbcon = ((ContextImpl)p_context).getBaseDBConnection();
		try {
			UserBaseSql l_userSql = (UserBaseSql)l_dbcon.sqlClassLookup(UserBase.class.getName());
			return l_userSql.lockDBRow(l_dbcon, p_internalPrincipalId, p_throwException);
		}catch(InternalException l_ie){
			// Lookup failures are wrapped so callers only deal with StorageServerException.
			throw new StorageServerException("InternalUsersUtil:85", l_ie, p_context);
		}
	}
	
	/**
	 * Use this method to check if user should have trash permissions set.
	 */
	public static boolean addTrashPermissionsForUser(UserBase p_user)
	{
		// Trash permissions are never added for the unauthenticated user or the built-in public
		// principals, even when the auto-add parameter is on.
		return Parameters.getTrashAutoAddPermissions() &&
			!PrincipalManager.UNAUTHENTICATED_PRINCIPAL_ID.equals(p_user.getPrincipalID()) &&
			!"OWNER@PUBLIC".equals(p_user.getPrincipalID()) &&
			!"ALL_PRINCIPALS@PUBLIC".equals(p_user.getPrincipalID()) &&
			!"NO_USER@PUBLIC".equals(p_user.getPrincipalID())
			;
	}
	
	
	
	/**
	 * Read once at class load, so changing the property needs a restart. Missing property means
	 * the cache is used.
	 */
	private static final boolean USE_PRINCIPAL_CACHE = RuntimeProperties.getInstance().getBooleanValue("PrincipalManager.usePrincipalCache", true); //default is true
	
	static
	{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/util/InternalUsersUtil.java#8 $");
	}
}
