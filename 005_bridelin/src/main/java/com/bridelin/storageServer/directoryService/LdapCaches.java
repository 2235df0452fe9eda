/*
 * Keeps one lazily created shared instance holding three LRU caches: principals by principal ID,
 * principal IDs registered as missing, and directory users by session ID. Lookups hand out cached
 * users marked read-only, and each add first removes any entry under the same key so the new value
 * replaces it. reload discards the whole instance, reloads the related directory classes and
 * flushes the global user caches. reloadPrincipalCache only discards the two principal caches,
 * which the lazy getters then rebuild empty. Every instance method is synchronized on the
 * instance.
 */
package com.bridelin.storageServer.directoryService;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Principal;
import com.bridelin.security.api.UserBase;
import com.bridelin.storageServer.api.directoryService.DirectoryServiceUser;
import com.bridelin.util.LRU.LRUCache;
import com.bridelin.util.RuntimeProperties;
import com.bridelin.util.XSSLog;
import com.bridelin.workflow.security.GlobalUserCacheManager;

import org.apache.commons.lang.StringUtils;

public class LdapCaches{

	/**
	 * The first call creates the instance; after reload sets it to null, the next call creates a
	 * fresh one with empty caches.
	 */
	public static synchronized LdapCaches getLdapCaches(){
		if ( m_instance == null )
			m_instance = new LdapCaches();

		return m_instance;
	}

	public synchronized Principal getPrincipalFromCache(String principalID){
		Principal l_principal = null;
		Object l_key = principalID;
		l_principal = (Principal) getPrincipalCache().find( l_key );
		// cached users are handed out read-only
		if(l_principal != null && l_principal  instanceof UserBase)
		{
			((UserBase)l_principal).markUserReadOnly();
		}
		return l_principal;
	}

	public synchronized boolean isPrincipalCachedAsNonExisting(String principalID){
		Boolean l_cachedValue = null;
		Object l_key = principalID;
		// Only presence matters: the stored value is always Boolean.TRUE, so any non-null hit
		// means the ID was registered as missing.
		l_cachedValue = (Boolean) getNotExistingPrincipalCache().find( l_key );
		if ( l_cachedValue != null )
			return true;
		else
			return false;
	}

	public synchronized void addPrincipalToCache(Principal principal){
		try {
			Object l_key = principal.getPrincipalID();
			// Removing first means a second add for the same ID replaces the older Principal.
			getPrincipalCache().remove( l_key );
			getPrincipalCache().add( l_key, principal );
		} catch ( BridelinException p_xe ) {
			XSSLog.logException( 24, "LdapCaches:77", p_xe );
		}
	}

	public synchronized void registerNotExistingPrincipal(String principalID){
		try{
			Object l_key = principalID;
			getNotExistingPrincipalCache().remove( l_key );
			getNotExistingPrincipalCache().add( l_key, Boolean.TRUE );
		} catch( BridelinException p_xe ){
			XSSLog.logException( 24, "LdapCaches:113", p_xe );
		}
	}

	public synchronized void removePrincipalFromCache(String principalID){
		getPrincipalCache().remove( principalID );
		// Also clears the not-existing marker, so isPrincipalCachedAsNonExisting returns false for
		// this ID afterwards.
		unregisterNotExistingPrincipal( principalID );
	}

	public synchronized DirectoryServiceUser getUserFromSessionCache(String sessionId){
		DirectoryServiceUser l_user = (DirectoryServiceUser) getSessionCache().find( sessionId );
		// cached users are handed out read-only
		if(l_user != null)
		{
			l_user.markUserReadOnly();
		}
		return l_user;
	}

	public synchronized void addUserToSessionCache(String sessionId, DirectoryServiceUser user){
		try {
			getSessionCache().remove( sessionId );
			getSessionCache().add( sessionId, user );
		} catch ( InternalException p_ie ) {
			XSSLog.logException( 24, "LdapCaches:102", p_ie );
		}
	}

	public synchronized void removeUserFromSessionCache(String sessionId){
		getSessionCache().remove( sessionId );
	}

	public static synchronized void reload(){
		// Dropping the instance discards all three caches, session entries included, unlike
		// reloadPrincipalCache, which keeps the session cache.
		m_instance = null;
		DomainImpl.reload();
		LdapServerUtil.reload();
		DirectoryServiceUtil.reload();
		GlobalUserCacheManager.flushCaches();
	}

	public static synchronized void reloadPrincipalCache(){
		// Nulling the field makes getPrincipalCache create a new empty LRUCache on next access;
		// the session cache is kept.
		getLdapCaches().m_principalCache = null;
		reloadNotExistingPrincipalCache();
	}

	/**
	 * Works on one instance under its lock, so the sweep is not interleaved with other cache
	 * updates on that instance.
	 */
	public static void removeFromCache(String principalID) throws InternalException{

		LdapCaches l_caches = LdapCaches.getLdapCaches();
		// Locks the same monitor the synchronized instance methods use.
		synchronized ( l_caches ){
		// look for session that has this principalID, and blow it away
		l_caches.getPrincipalCache().remove( principalID );

		// Scans every session entry and removes those whose user has this principal ID; a
		// not-existing marker for the ID is not touched here.
		for ( Object l_key : l_caches.getSessionCache().getAllKeys() ){
			DirectoryServiceUser l_user = (DirectoryServiceUser) l_caches.getSessionCache().find( l_key );

			if ( l_user != null ){

				if ( StringUtils.equals( principalID, l_user.getPrincipalID() ) )
					l_caches.getSessionCache().remove( l_key );
			}
		}
		}

	}

	protected LdapCaches(){}

	private synchronized LRUCache getPrincipalCache(){
		if ( m_principalCache == null ){
			m_principalCache = new LRUCache();
		}
		return m_principalCache;
	}

	private synchronized void unregisterNotExistingPrincipal(String principalID){
		getNotExistingPrincipalCache().remove( principalID );
	}

	private static synchronized void reloadNotExistingPrincipalCache(){
		getLdapCaches().m_notExistingPrincipalCache = null;
	}

	private synchronized LRUCache getNotExistingPrincipalCache(){
		if ( m_notExistingPrincipalCache == null ){
			m_notExistingPrincipalCache = new LRUCache();
		}
		return m_notExistingPrincipalCache;
	}

	private synchronized LRUCache getSessionCache(){
		if ( m_sessionCache == null ){
			// Only the session cache is given a size (configured, default 500); the other two use
			// LRUCache's no-argument constructor.
			m_sessionCache = new LRUCache( m_sessionCacheSize );
		}
		return m_sessionCache;
	}

	private static volatile LdapCaches m_instance = null; 													

	// maps from principal id to any created Principal object
	private LRUCache m_principalCache = null;

	// maps from principal id to Boolean.TRUE if the corresponding user doesn't exist in LDAP
	private LRUCache m_notExistingPrincipalCache = null;

	// maps from session id to a user object
	private LRUCache m_sessionCache = null;

	/**
	 * Read when each instance is created, so a changed property takes effect after reload builds a
	 * new instance.
	 */
	private int m_sessionCacheSize = RuntimeProperties.getInstance().getIntegerValue( "LdapCaches.sessionCacheSize", 500 );

	static {ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/directoryService/LdapCaches.java#32 $");}
}
