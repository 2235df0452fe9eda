package com.bridelin.storageServer;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCConnectionPool;
import com.bridelin.util.RuntimeProperties;

import java.util.Arrays;

/**
 * DocumentStoreCache
 *
 * Used to reduce the number of times we hit the database looking for the list of document stores.
 * This list gets cached and will be refreshed every 20 mins.  The list can be refreshed earlier than
 * 20 mins by calling DocumentStoreCache.reload()
 *
 */
public class DocumentStoreCache
	{
	/**
	 * version string
	 */
	static { ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/DocumentStoreCache.java#2 $"); }

	/**
	 * getInstance
	 * factory to return instance of singleton
	 */
	public synchronized static DocumentStoreCache getInstance()
		{
		// The method is synchronized on the class, so at most one instance is ever created.
		if(l_singleton == null)
			{
			l_singleton = new DocumentStoreCache();
			}
		return l_singleton;
		}
	/**
	 * reload
	 * Forces the cache to be reloaded.
	 */
	public static void reload()
		{
		getInstance().reloadCache(true);
		} 
	/**
	 * getDocumentStoreNames
	 * Returns an array of names for document stores currently on the server.
	 */
	public String[] getDocumentStoreNames(JDBCConnection p_baseDBCon) throws InternalException
		{
		// This clears the cached list first when it is older than the reload interval, so the
		// check below reloads it.
		reloadCache(false);
		synchronized(this)
			{
			if(m_documentStoreNames != null)
				{
				// Callers get a copy, so changes they make to the array never reach the cached
				// list.
				return Arrays.copyOf(m_documentStoreNames, m_documentStoreNames.length);
				}
			}

		String[] l_documentStores
			= JDBCConnectionPool.getConnectionPoolIDs(p_baseDBCon,"DOCUMENT_STORE");
		// This doesn't need to be synchronized, because reloadCache has already done that.
		// the variable m_timestamp might not be 100% accurate, because there could have been another reload
		// at the very beginning of the second call to reloadCache.  However, m_timestamp will always
		// be later than it should be and cause the cache to be reloaded too soon as opposed to too late.
		long l_newTimestamp = System.currentTimeMillis();
		// below is so that if we grabbed a null and there are multiple threads waiting to set the
		// value, we just take the first threads result.  If there are 4 threads that make it
		// through the synchronized(this) in reloadCache, only the first one into this portion will be
		// allowed to set the value.
		synchronized(this)
			{
			// If several threads all loaded the list, only the first to get here stores it and
			// sets the timestamp; the others return its copy.
			if(m_documentStoreNames == null)
				{
				m_documentStoreNames = l_documentStores;
				m_timestamp = l_newTimestamp;
				}
			return Arrays.copyOf(m_documentStoreNames, m_documentStoreNames.length);
			}
		}
	/**
	 * reloadCache
	 * Determines if the cache should be reloaded.  The cache should be reloaded if
	 * there have been more than 20 mins since the last reload or if the parameter is true.
	 * if either is true, the list is invalidated.
	 */
	public synchronized void reloadCache(boolean p_force)
		{
		if(!p_force)
			{
			// The interval comes from the property "DocumentStoreCache.reloadTimeInMilis" and
			// defaults to 1000*60*20 = 1,200,000 ms.
			if((System.currentTimeMillis() - m_timestamp) > m_reloadInterval)
				{
				p_force = true;
				}
			}
		if(p_force)
			{
			// Setting the list to null is the only invalidation; the next getDocumentStoreNames
			// call reloads it from the database.
			m_documentStoreNames = null;
			}
		}

	private DocumentStoreCache()
		{ 
		// Forcing a reload here means the first lookup always reads from the database.
		reloadCache(true);
		}

	private static DocumentStoreCache l_singleton = null;
	private String[] m_documentStoreNames = null;
	private long m_timestamp = 0;
	private final static long TWENTY_MINS = (1000*60*20);
	private long m_reloadInterval = RuntimeProperties.getInstance().getLongValue("DocumentStoreCache.reloadTimeInMilis",TWENTY_MINS);
	}
