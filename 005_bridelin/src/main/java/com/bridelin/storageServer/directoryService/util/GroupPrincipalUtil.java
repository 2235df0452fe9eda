package com.bridelin.storageServer.directoryService.util;

import com.bridelin.common.PrincipalIDCache;
import com.bridelin.common.PrincipalIDData;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.sql.UserBaseSql;
import com.bridelin.storageServer.admin.api.DocumentStore;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.api.directoryService.DirectoryServiceGroup;
import com.bridelin.storageServer.directoryService.util.sql.GroupPrincipalUtilSql;

/**
 * This utility class allows for the updating of group principalID information across all schemas for DirectoryServices groups.
 */
public class GroupPrincipalUtil {

	static {
		// Registers this class's version string at class load.
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/directoryService/util/GroupPrincipalUtil.java#16 $");
	}



	private static final String m_className = "com.bridelin.storageServer.directoryService.util.GroupPrincipalUtil";

	private static final String m_userBaseClassName = "com.bridelin.security.api.UserBase";

	/**
	 * Changes the specified principalID in all realms (global schema and all
	 * document stores).  This method does not perform DAV commands, nor does it
	 * work directly on Group objects.
	 *
	 * @param p_from			the principalID to be changed
	 * @param p_to				the new principalID
	 * @param p_context			the context in which to make this change
	 *
	 * @throws BridelinException
	 */
	public static void changeDirectoryServiceGroupID(String p_from, String p_to, Context p_context) throws BridelinException {
		
		// The cast requires the concrete context, which gives access to the per-schema JDBC
		// connections.
		ContextImpl l_contextImpl = (ContextImpl)p_context;
		
		JDBCConnection l_baseConn = l_contextImpl.getBaseDBConnection();
		
		GroupPrincipalUtilSql l_baseSql = (GroupPrincipalUtilSql)l_baseConn.sqlClassLookup(m_className);
		UserBaseSql l_ubBaseSql = (UserBaseSql)l_baseConn.sqlClassLookup(m_userBaseClassName);

		// These are internal IDs in the global pool, used only for the global schema update.
		// Document stores use their own IDs below.
		int l_fromPrincipal = PrincipalIDCache.getInternalPrincipalIDNoPrincipal("BRIDELIN_POOL", p_from, l_baseConn);
		int l_toPrincipal = PrincipalIDCache.getInternalPrincipalIDNoPrincipal("BRIDELIN_POOL", p_to, l_baseConn);

		//check to make sure the from principal doesn't have more than one alias
		PrincipalIDData[] l_fromData = PrincipalIDCache.getPrincipalIDDataSetNoCreate("BRIDELIN_POOL", p_from, l_baseConn);
		// Both alias checks run before any update, so an invalid principal fails with nothing
		// written yet.
		if ((l_fromData != null) && (l_fromData.length > 1)) {
			
			throw new StorageServerException("GroupPrincipalUtil:79 - The principal '" + p_from + "' has multiple aliases.  "
					+ "This is not a valid group principalID.", p_context);
		
		}
		
		//check to make sure the to principal doesn't have more than one alias
		PrincipalIDData[] l_toData = PrincipalIDCache.getPrincipalIDDataSetNoCreate("BRIDELIN_POOL", p_to, l_baseConn);
		if ((l_toData != null) && (l_toData.length > 1)) {
			
			throw new StorageServerException("GroupPrincipalUtil:90 - The principal '" + p_to + "' has multiple aliases.  "
					+ "This is not a valid group principalID.", p_context);
		
		}
		
		//perform the update in the global schema
		l_baseSql.updateGlobalSchemaGroupPrincipalID(l_baseConn, l_fromPrincipal, l_toPrincipal);
		
		//invalidate the principal cache for the from principal
		l_ubBaseSql.invalidateInternalLookup(l_baseConn, p_from);
		
		//get all of the document store schemas on the box
		String[] l_docStores = DocumentStore.getAllDocumentStoreNames(p_context);
		
		//next, loop through each document store schemas and perform the same steps
		JDBCConnection l_docstoreConn = null;
		GroupPrincipalUtilSql l_docStoreSql = null;
		UserBaseSql l_docUserBaseSql = null;
				
		// Every document store gets the same update within the same context. An error in any store
		// aborts the remaining stores.
		for (int i = 0; i < l_docStores.length; i++) {
			
			l_docstoreConn = l_contextImpl.getDBConnection(l_docStores[i]);
			l_docStoreSql = (GroupPrincipalUtilSql)l_docstoreConn.sqlClassLookup(m_className);
			l_docUserBaseSql = (UserBaseSql)l_docstoreConn.sqlClassLookup(m_userBaseClassName);
			
			//the internal principalIDs for the document store are looked up through the base connection
			l_fromPrincipal = -1;
			l_toPrincipal = -1;
			
			// Internal IDs differ per document store, so they are resolved for each store through
			// the base connection. A result of -1 means no internal ID exists, and the change is
			// abandoned.
			l_fromPrincipal = PrincipalIDCache.getInternalPrincipalIDNoPrincipal(l_docStores[i], p_from, l_baseConn);
			if (l_fromPrincipal == -1) {
				
				throw new StorageServerException("GroupPrincipalUtil:118 - An internal principalID could not be retrieved for "
						+ "principalID '" + p_from, p_context);
				
			}
			
			l_toPrincipal = PrincipalIDCache.getInternalPrincipalIDNoPrincipal(l_docStores[i], p_to, l_baseConn);
			if (l_toPrincipal == -1) {
				
				throw new StorageServerException("GroupPrincipalUtil:128 - An internal principalID could not be retrieved for "
						+ "principalID '" + p_to, p_context);
			
			}
			
			//clear variables
			l_fromData = null;
			l_toData = null;
			
			//check to make sure the from data doesn't have more than one alias
			l_fromData = PrincipalIDCache.getPrincipalIDDataSetNoCreate("BRIDELIN_POOL", p_from, l_baseConn);
			if ((l_fromData != null) && (l_fromData.length > 1)) {
				
				throw new StorageServerException("GroupPrincipalUtil:141 - The principal '" + p_from + "' has multiple aliases.  "
						+ "This is not a valid group principalID.", p_context);
			
			}
			
			//check to make sure the to data doesn't have more than one alias
			l_toData = PrincipalIDCache.getPrincipalIDDataSetNoCreate("BRIDELIN_POOL", p_to, l_baseConn);
			if ((l_toData != null) && (l_toData.length > 1)) {
				
				throw new StorageServerException("GroupPrincipalUtil:152 - The principal '" + p_to + "' has multiple aliases.  "
						+ "This is not a valid group principalID.", p_context);
			
			}
			
			
			//perform the update in the document store
			l_docStoreSql.updateDocumentStoreGroupPrincipalID(l_docstoreConn, l_fromPrincipal, l_toPrincipal);
			
			
			//invalidate the principal cache for the from principal
			l_docUserBaseSql.invalidateInternalLookup(l_docstoreConn, p_from);
			
				
		}
				
	
	}
	
	
	/**
	 * Performs a check to see if a group with the specified group ID has any records existent in any of the schemas it would
	 * appear.
	 * 
	 * @param p_group
	 * @param p_context
	 * @return true if the group's principalID exists in the global schema or in any document store
	 */
	public static boolean isDirectoryServiceGroupIDInUse(DirectoryServiceGroup p_group, Context p_context) throws BridelinException {
		
		// Reads only. It returns as soon as any schema holds records, so later stores are not
		// queried.
		ContextImpl l_contextImpl = (ContextImpl)p_context;
		
		JDBCConnection l_baseConn = l_contextImpl.getBaseDBConnection();
		
		GroupPrincipalUtilSql l_baseSql = (GroupPrincipalUtilSql)l_baseConn.sqlClassLookup(m_className);
		
		//first, determine if the principalID for the specified group exists in the global schema
		if (l_baseSql.doesGroupPrincipalIDExistInGlobalSchema(l_baseConn, p_group.getPrincipalID())) {
			
			return true;
			
		}
		
		//next, loop through all document stores and find the same information
		String[] l_docStores = DocumentStore.getAllDocumentStoreNames(p_context);
		
		JDBCConnection l_docstoreConn = null;
		GroupPrincipalUtilSql l_docStoreSql = null;
		
		for (int i = 0; i < l_docStores.length; i++) {
			
			l_docstoreConn = l_contextImpl.getDBConnection(l_docStores[i]);
			l_docStoreSql = (GroupPrincipalUtilSql)l_docstoreConn.sqlClassLookup(m_className);
			
			if (l_docStoreSql.doesGroupPrincipalIDExistInDocumentStore(l_docstoreConn, p_group.getPrincipalID())) {
				
				return true;
				
			}
			
		}
		
		// False only when neither the global schema nor any document store holds the ID. With no
		// document stores, only the global schema decides.
		return false;
	
	}
	
	

}
