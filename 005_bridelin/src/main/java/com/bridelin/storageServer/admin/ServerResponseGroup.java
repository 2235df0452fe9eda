package com.bridelin.storageServer.admin;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.storageServer.admin.api.Server;

import java.util.Hashtable;

/**
 * Used to group <code>ServerResponse</code> objects to a hashtable with the server
 * as the key and the corresponding response as the value.
 */
public class ServerResponseGroup {
	private Hashtable m_responses = new Hashtable();

	/**
	 * Returns the response of the input <code>Server</code>, as contained
	 * within the map of responses stored in this <code>ServerResponseGroup</code>
	 * object
	 *
	 * @param p_mid	the <code>Server</code> object
	 * @return	the <code>ServerResponse</code> associated with <code>Server</code>
	 */
	public ServerResponse getResponse(Server p_mid) {
		// Returns null for a server that has no entry, such as one that could not be contacted.
		return (ServerResponse)m_responses.get(p_mid);
	}

	protected ServerResponseGroup() {
		//no-op
	}

	protected void addResponse(Server p_midTier, ServerResponse p_response) {
		// A second response for the same server replaces the first.
		m_responses.put(p_midTier, p_response);
	}

	static {
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/admin/ServerResponseGroup.java#16 $");
	}
}
