package com.bridelin.storageServer.admin;

import com.bridelin.common.InternalException;
import com.bridelin.common.PrincipalIDCache;
import com.bridelin.common.PrincipalIDData;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCResultSetWrapper;
import com.bridelin.security.DefaultPrincipalManager;
import com.bridelin.security.InstanceManager;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.PrincipalManager;
import com.bridelin.security.api.PrincipalManagerBase;
import com.bridelin.security.api.UserBase;
import com.bridelin.storageServer.admin.api.AdminUtil;
import com.bridelin.storageServer.admin.api.DocumentStore;
import com.bridelin.storageServer.admin.sql.MergeUsersSql;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.util.XSSLog;
import com.bridelin.util.api.ServletUtil;
import com.bridelin.util.output.CharsetPrintWriter;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * This class is used for unmerging two previously merged users, so that both
 * the secondary and the primary user can be seen and managed individually again.<br>
 */
public class UnmergeUsers
{
	static
	{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/releases/7.2.119/wfs/src/com/bridelin/storageServer/admin/UnmergeUsers.java#1 $");
	}

	/**
	 * Creates an <code>UnmergeUsers</code> that writes its progress to the given log,
	 * or to the standard output if the log is null.
	 */
	public UnmergeUsers( CharsetPrintWriter p_logger )
	{
		m_logger = p_logger;
	}

	/**
	 * The main method that gets called to do the actual unmerging of two users.<br>
	 * Users of the same user model cannot be unmerged. Otherwise the match data of the new
	 * user is invalidated, the base and docstore tables are unmerged, the new user's home
	 * directory is cleared, the match data is restored and both users are removed from the cache.<br>
	 */
	public void unmergeUsers( UserBase p_existingUser, UserBase p_newUser ) throws BridelinException
	{
		// Unless the users share an implementation, this invalidates the new user's match value,
		// splits the base and docstore rows, clears the home directory, restores the match value
		// and evicts both users from the cache. Everything commits on one context, which is rolled
		// back on any failure.
		Context l_context = null;
		
		try
		{
			l_context = AdminUtil.getContextForAdmin("UnmergeUsers");

			String l_originalMatchValue = null;
			// Users with the same implementation name are only logged and skipped. The context is
			// still committed, and no exception tells the caller.
			if( !( p_existingUser.getPrincipalImplName().equals( p_newUser.getPrincipalImplName() ) ) )
			{
				// The original value must be kept here; the match value is restored from it once
				// the split is done.
				l_originalMatchValue = invalidateUserMatchData( p_newUser, l_context );

				unmergeUserTables( p_existingUser, p_newUser, l_context );
				logAndTrace("UnmergeUsers:66", "User tables unmerged");
				
				unmergeForDocstores( p_existingUser, p_newUser, l_context );
	
				//Set the user's homedirectory to null.
				p_newUser.setHomeDirectory( null, p_newUser.getHomeDirectoryVirtualServer());
				
				resetUserMatchData( p_newUser, l_originalMatchValue, l_context );
				
				PrincipalManager.removePrincipalFromCache(p_newUser.getPrincipalID()); 
				PrincipalManager.removePrincipalFromCache(p_existingUser.getPrincipalID());
			}
			else //the users are a part of the same user model. We cannot unmerge them.
			{
				logAndTrace("UnmergeUsers:82", "These users are in the same user model. They cannot be unmerged.");
			}
			l_context.commitContext();
			l_context = null;
			// closeLog runs again in finally; this is harmless because it sets the logger to null
			// after closing.
			closeLog();

		}
		catch( BridelinException l_xye )
		{
			logAndTrace("Unmerge:92", "Bridelin Exception caught!\n" + l_xye.getStackTraceAsString());
			throw l_xye;
		}
		finally
		{
			// only rollback on unsuccessful exit
			if( l_context != null )
				l_context.rollbackContext();
			closeLog();
		}
	}


	/**
	* Method that will be used to query all the secondary users that are currently
	* linked up to the primary user, passed as a parameter.<br>
	*<br>
	*@param p_context the <code>Context</code> that is used to query the base table
	*@param l_unmergePrincipal the principalID for the primary user for which we want to find the linked users.
	*<br>
	*@return a <code>List</code> with all the secondary users linked up to the primary user.
	*@throws BridelinException - if something goes awry
	*@throws StorageServerException - if something goes awry
	*/
	public List<UserBase> getSecondaryUsersFromPrimary( Context p_context, String l_unmergePrincipal ) throws BridelinException, StorageServerException
	{
		JDBCConnection l_dbCon = ((com.bridelin.security.ContextImpl)p_context).getBaseDBConnection();
		MergeUsersSql l_mergeSql = (MergeUsersSql) l_dbCon.sqlClassLookup( MergeUsers.class.getName() );
	
		// A set is used because the base pool and each docstore can return the same principal ID.
		// The order of the result is not defined.
		Set<String> l_secondaryUniqueUsers = new HashSet<String>();//use set so that if both pools return the same user it isn't twice in the list
	
		//get the secondary users from the base table first
		List<String> l_secondaryUsers = l_mergeSql.getSecondaryUsersFromPrimary( l_dbCon, l_unmergePrincipal, true);
		l_secondaryUniqueUsers.addAll( l_secondaryUsers );
	
		String[] l_docstores = DocumentStore.getAllDocumentStoreNames( p_context );
	
		for(int i = 0; i < l_docstores.length; i++ )
		{
			JDBCConnection l_docCon = ((com.bridelin.security.ContextImpl)p_context).getDBConnection( l_docstores[ i ] );
			l_secondaryUsers = l_mergeSql.getSecondaryUsersFromPrimary( l_docCon, l_unmergePrincipal, false );
			l_secondaryUniqueUsers.addAll( l_secondaryUsers );
		}
	
		List<UserBase> l_retVal = new LinkedList<UserBase>();
	
		for( String l_principalID : l_secondaryUniqueUsers )
			l_retVal.add( PrincipalManager.findUser( l_principalID ) );
	
		return l_retVal;
	}

	/**
	 * Removes the principal alias that linked the two users in the base tables, adds a
	 * separate idg_users row for the secondary user and clears the live user attributes
	 * of the user that needs it.<br>
	 */
	protected static void unmergeUserTables(UserBase p_primaryUser, UserBase p_secondaryUser, Context p_context) throws BridelinException, InternalException
	{
		PrincipalManager.removePrincipalFromCache(p_secondaryUser.getPrincipalID());
		PrincipalManager.removePrincipalFromCache(p_primaryUser.getPrincipalID());
		
		JDBCConnection l_dbCon = ((com.bridelin.security.ContextImpl)p_context).getBaseDBConnection();
		MergeUsersSql l_mergeSql = (MergeUsersSql) l_dbCon.sqlClassLookup( MergeUsers.class.getName() );
		
		l_mergeSql.removeBridelinPrincipalAlias( p_primaryUser.getPrincipalID(), p_secondaryUser.getPrincipalID(), l_dbCon );
		// Commits the alias removal on the shared context before the idg_users insert; a later
		// failure can no longer roll it back.
		p_context.commitContext();
		
		l_dbCon = ((com.bridelin.security.ContextImpl)p_context).getBaseDBConnection();
		
		// Both IDs are looked up in "BRIDELIN_POOL" after the alias is gone, so each user resolves
		// to its own internal ID again.
		int l_secondaryInternalPrincipalId = PrincipalIDCache.getInternalPrincipalID("BRIDELIN_POOL", p_secondaryUser, p_context);
		int l_primaryInternalPrincipalId = PrincipalIDCache.getInternalPrincipalID("BRIDELIN_POOL", p_primaryUser, p_context);

		l_mergeSql.insertIDGUsers( l_primaryInternalPrincipalId, l_secondaryInternalPrincipalId, l_dbCon );//adds a new idg_users row for the secondary user
				
		//now, we need to update the liveid attributes
		PrincipalManagerBase l_primaryInstance = InstanceManager.findPrincipalManagerInstance( p_primaryUser.getPrincipalImplName() );
		PrincipalManagerBase l_secondaryInstance = InstanceManager.findPrincipalManagerInstance( p_secondaryUser.getPrincipalImplName() );
		// The live attributes are cleared on one side only. If either user is DPM, the non-DPM
		// user's row is cleared; if neither is but the primary also has DPM data, the secondary's
		// is.
		if( !( l_primaryInstance instanceof DefaultPrincipalManager ) && !( l_secondaryInstance instanceof DefaultPrincipalManager ) )
		{
			//neither user is of the DPM instance, so check whether the primary user also has DPM data
			PrincipalIDData[] l_dataSet = PrincipalIDCache.getPrincipalIDDataSet(p_primaryUser, l_dbCon);
			for( PrincipalIDData l_dataItem : l_dataSet )
			{
				PrincipalManagerBase l_instance = InstanceManager.getPrincipalManagerInstance( l_dataItem.getPrincipalImplID() );
				if( l_instance instanceof DefaultPrincipalManager )
				{
					l_mergeSql.nullOutLiveIDGUserAttrs( l_secondaryInternalPrincipalId, l_dbCon );
					break;
				}
			}
		}
		else // at least one of the users has the DPM instance
		{
			if( l_primaryInstance instanceof DefaultPrincipalManager ) //the primary user is of the DPM instance
			{
				l_mergeSql.nullOutLiveIDGUserAttrs( l_secondaryInternalPrincipalId, l_dbCon );
			}
			else //the secondary user is of the DPM instance
			{
				l_mergeSql.nullOutLiveIDGUserAttrs( l_primaryInternalPrincipalId, l_dbCon);
			}
		}
		p_context.commitContext();
	}

	/**
	* Method that is used to clean up any entries that were previously merged for the docstores
	* <br>
	*@see UnmergeUsers#unmergeUserTables(UserBase, UserBase, Context)
	*@param p_primaryUser the primary user that was previously merged.
	*@param p_secondaryUser the secondary user that was previously merged
	*@param p_context the <code>Context</code> object used to access every docstore.
	*@throws BridelinException if something goes wrong.
	*@throws StorageServerException if something goes wrong
	*/
	protected static void unmergeForDocstores(UserBase p_primaryUser, UserBase p_secondaryUser, Context p_context) throws BridelinException, StorageServerException
	{
		PrincipalManager.removePrincipalFromCache(p_secondaryUser.getPrincipalID());
		PrincipalManager.removePrincipalFromCache(p_primaryUser.getPrincipalID());
		
		//the docstores
		String[] l_docstores = DocumentStore.getAllDocumentStoreNames(p_context);

		for(int i=0; i<l_docstores.length; i++)
		{
			JDBCConnection l_docCon = ((com.bridelin.security.ContextImpl)p_context).getDBConnection(l_docstores[i]);
			MergeUsersSql l_mergeSql = (MergeUsersSql) l_docCon.sqlClassLookup( MergeUsers.class.getName() );
			l_mergeSql.removeDocstorePrincipalAlias( p_primaryUser.getPrincipalID(), p_secondaryUser.getPrincipalID(), l_docCon );
			// Each docstore's alias removal is committed as it happens, so a failure partway
			// leaves earlier docstores already split.
			p_context.commitContext();

			// The result is unused; the call is made only to get an internal ID for the secondary
			// user in this pool.
			PrincipalIDCache.getInternalPrincipalID(l_docCon.getPoolID(), p_secondaryUser, p_context);
		}
		p_context.commitContext();
	}


	/**
	 * Method to invalidate the <code>xythosmatch</code> property of the user for the duration
	 * of the unmerge. The value is replaced by <code>INVALID_VALUE_PREFIX</code> followed by
	 * the current time in millis.<br>
	 * <br>
	 * @param p_user the <code>UserBase</code> bearing the underlying attribute we have to operate on.
	 * @param p_context <code>Context</code> necessary for accessing any database operations.
	 * <br>
	 * @return the String that was previously contained in the <code>xythosmatch</code> attribute
	 * <br>
	 * @throws <code>StorageServerException</code> in case anything goes wrong with the operations
	 */
	protected static String invalidateUserMatchData( UserBase p_user, Context p_context ) throws StorageServerException, InternalException
	{
		String l_return = null;
		JDBCConnection l_dbcon = ((com.bridelin.security.ContextImpl)p_context).getBaseDBConnection();
		MergeUsersSql l_mergeSql = (MergeUsersSql) l_dbcon.sqlClassLookup( MergeUsers.class.getName() );
		
		// The row is read "for update", so it stays locked until the context ends. If there is no
		// row, null is returned, but the update below still runs.
		JDBCResultSetWrapper l_rset = l_mergeSql.getOriginalMatchValueForUpdate( p_user.getPrincipalID(), l_dbcon );
		if( l_rset.next() )
		{
			l_return = l_rset.getString( 1 ); //this is the case column for XYTHOSMATCH
		}
		// The match value becomes the prefix plus the time in milliseconds, for example
		// "INVALID_MATCH_VALUE1700000000000".
		l_mergeSql.updateUserMatchDataValue( p_user.getPrincipalID(), INVALID_VALUE_PREFIX + System.currentTimeMillis(), l_dbcon );

		return l_return;
	}


	/**
	* Method to reset the <code>XYTHOSMATCH</code> property to the value it was previously set to, before
	* it was invalidated.<br>
	*<br>
	*@param p_user the user whose match data is restored.
	*@param p_originalValue the String that had previously been set for the originalValues
	*@param p_context <code>Context</code> necessary for accessing any database operations.
	*@throws <code>StorageServerException</code> in case anything goes wrong with the operations
	*/
	protected static void resetUserMatchData(UserBase p_user, String p_originalValue, Context p_context) throws StorageServerException, InternalException
	{
		// A null or empty original value is not written back, so the user keeps the invalid
		// placeholder value.
		if( p_user == null || p_originalValue == null || p_originalValue.equals( "" ) ) 
			return;  //nothing to restore
		
		JDBCConnection l_dbcon = ((com.bridelin.security.ContextImpl)p_context).getBaseDBConnection();
		MergeUsersSql l_mergeSql = (MergeUsersSql) l_dbcon.sqlClassLookup( MergeUsers.class.getName() );
		
		l_mergeSql.updateUserMatchDataValue( p_user.getPrincipalID(), p_originalValue, l_dbcon );
	}


	/**
	 * This logs the message in the log file and also outputs the same information to the
	 * trace for WFS.
	 */
	protected void logAndTrace(String p_loc, String p_msg)
	{
		if( m_logger != null )
		{
			// Every message is stamped with the current time from ServletUtil.getGMT(). It is
			// flushed after each message, so progress can be read while the work runs.
			m_logger.write( "[" + ServletUtil.getGMT().toString() + "] " );
			m_logger.write( p_msg );
			m_logger.write( "\n" );
			m_logger.flush();
		}
		else //write it to the standard output instead
		{
			System.out.print( "[" + ServletUtil.getGMT().toString() + "] " );
			System.out.print( p_msg );
			System.out.println( );
		}

		if(XSSLog.m_bAdminTrace)
			XSSLog.log(35, p_loc, p_msg);
	}


	/**
	 * closes the log file for this instance
	 */
	protected void closeLog()
	{
		if( m_logger != null )
		{
			m_logger.flush();
			m_logger.close();
			m_logger = null;
		}
	}



	/**
	 * The logging mechanism for the class
	 */
	protected CharsetPrintWriter m_logger;

	/**
	 * The attribute value is set to INVALID_VALUE_PREFIX and a numeric component like time in millis.
	 */
	private static final String INVALID_VALUE_PREFIX = "INVALID_MATCH_VALUE";
}
