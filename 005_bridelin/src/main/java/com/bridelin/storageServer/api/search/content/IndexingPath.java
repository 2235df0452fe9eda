package com.bridelin.storageServer.api.search.content;

import com.bridelin.common.api.VirtualServer;

/**
 * A path on a virtual server as seen by the search index, for example the top level directory
 * an index slice covers. Two paths are equal when both the full path and the virtual server
 * are equal.
 */
public class IndexingPath
{
	/**
	 * Both fields are final, so a path keeps its hash while it sits in a Set or is used as a map
	 * key.
	 */
	private final String m_fullPath;
	private final VirtualServer m_virtualServer;

	public IndexingPath(String p_fullPath, VirtualServer p_virtualServer)
	{
		m_fullPath = p_fullPath;
		m_virtualServer = p_virtualServer;
	}

	public String getFullPath()
	{
		return m_fullPath;
	}

	public VirtualServer getVirtualServer()
	{
		return m_virtualServer;
	}

	public boolean equals(Object p_other)
	{
		if (!(p_other instanceof IndexingPath))
			return false;
		IndexingPath l_other = (IndexingPath) p_other;
		// A null field equals only null, so paths without a server or path still compare.
		return (m_fullPath == null ? l_other.m_fullPath == null : m_fullPath.equals(l_other.m_fullPath))
			&& (m_virtualServer == null ? l_other.m_virtualServer == null : m_virtualServer.equals(l_other.m_virtualServer));
	}

	public int hashCode()
	{
		// Hashes the same two fields that equals compares, so equal paths hash alike. A null path
		// with a null server gives 0.
		return (m_fullPath == null ? 0 : m_fullPath.hashCode()) * 31 + (m_virtualServer == null ? 0 : m_virtualServer.hashCode());
	}

	public String toString()
	{
		// Prints as "<server name>:<path>", with nothing before the colon when the server is null;
		// a null path prints as "null".
		return (m_virtualServer == null ? "" : m_virtualServer.getName()) + ":" + m_fullPath;
	}
}
