package com.bridelin.storageServer.threadconfig;

import com.bridelin.common.api.ClassVersionCache;

import java.util.HashMap;
import java.util.Map;

/**
 * Implementation class to bundle multiple configurations 
 * for a single logical thread.
 */
public class ThreadConfigurationBatchImpl {
		
	/**
	 * Adds count for a server group to the batch to be executed; 
	 * any count can be provided, and if set to 0 it actually means
	 * that no threads are run for the group.
	 * 
	 * @param p_serverGroupName the server group identifier 
	 * @param p_serverCount the thread count for the server group
	 */
	public void addCountForServerGroup(String p_serverGroupName, int p_serverCount) {
        // A second call for the same group replaces the earlier count; the int is autoboxed into
        // the map.
        m_serverGroupCount.put(p_serverGroupName, p_serverCount);
	}
	
	/**
	 * Creates an empty thread configuration batch
	 */
	ThreadConfigurationBatchImpl(String p_logicalThreadId) {
		// The id is required up front so getThreadId never returns null.
		if (null == p_logicalThreadId) {
			throw new NullPointerException();
		}
		this.m_logicalThreadId = p_logicalThreadId;
	}
	
	/**
	 * Obtains all server groups stored in this batch
	 * @return server groups stored in batch, an empty array
	 *         if batch is empty
	 */
	public String[] getBatchServerGroups() {
		// Order follows the HashMap, so it is not stable and need not match insertion order.
		return this.m_serverGroupCount.keySet().toArray(new String[0]);
	}
	
	/**
	 * Obtains the count for a particular server group
	 * @param p_serverGroupName the server group identifier
	 * @return the count for this server group stored in this batch or
	 * <code>-1</code> if not found
	 */
	public int getCountForServerGroup(String p_serverGroupName) {
		// A count of 0 is a valid entry, so -1 is the only value that means the group is absent.
		Integer l_count = this.m_serverGroupCount.get(p_serverGroupName);
		if(null == l_count) {
			return -1;
		} else {
			return l_count;
		}
	}
	
	/**
	 * Returns the logical thread id associated with this
	 * configuration batch
	 * @return the logical thread id associated with this
	 * configuration batch
	 */
	public String getThreadId() {
		return this.m_logicalThreadId; 
	}
	
	// attributes
	private String m_logicalThreadId = null;
	private Map<String, Integer> m_serverGroupCount = new HashMap<String, Integer>();
	
	/**
	 * Version tracking information
	 */
	static {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/threadconfig/ThreadConfigurationBatchImpl.java#4 $");
    }
}
