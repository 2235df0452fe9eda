package com.bridelin.storageServer.search.content.document;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;

import java.io.Reader;
import java.util.HashSet;
import java.util.Set;

/**
 * Represents a file system document which be passed to indexing/reindexing operation. 
 */
public class DocumentToIndex
	{

	static
		{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/search/content/document/DocumentToIndex.java#3 $");
		}

	private final String m_fullPath;
	private final VirtualServer m_virtualServer;
	private final boolean m_isFile;
	/**
	 * The reader is held as given and never opened, read or closed here; whoever consumes it owns
	 * closing it.
	 */
	private final Reader m_contentReader;
	private final String m_digest;

	/**
	 * Creates the document to index.
	 *
	 * @param p_fullPath the document absolute path
	 * @param p_virtualServer the virtual server where resides this document
	 * @param p_isFile whether this document is a file
	 * @param p_contentReader the reader representing the content of this document
	 * @param p_digest the digest of this document
	 * @param p_tags this document tags
	 * @param p_acls this document ACLs
	 * @param p_properties this document properties
	 * @param p_dateIndexed the date value of this document in the index
	 */
	public DocumentToIndex(String p_fullPath, VirtualServer p_virtualServer, boolean p_isFile, Reader p_contentReader, String p_digest, Set<String> p_tags, Set<String> p_acls, Set<String> p_properties, String p_dateIndexed)
		{
		m_fullPath = p_fullPath;
		m_virtualServer = p_virtualServer;
		m_isFile = p_isFile;
		m_contentReader = p_contentReader;
		m_digest = p_digest;
		// The tag, ACL and property sets are copied into this object's own sets, so later changes
		// to the caller's sets are not seen here; a null set throws NullPointerException.
		m_tags.addAll(p_tags);
		m_acls.addAll(p_acls);
		m_properties.addAll(p_properties);
		m_dateIndexed = p_dateIndexed;
		}

	/**
	 * Returns the absolute path of the underlying document.
	 *
	 * @return the underlying document absolute path
	 */
	public String getFullPath()
		{
		return m_fullPath;
		}

	/**
	 * Returns the virtual server in which resides the underlying document.
	 * 
	 * @return the virtual server
	 */
	public VirtualServer getVirtualServer()
		{
		return m_virtualServer;
		}

	/**
	 * Returns a reader used for reading the text content stored in this document.
	 *
	 * @return the reader object
	 */
	public Reader getContentReader()
		{
		return m_contentReader;
		}

	/**
	 * Returns a digest of the document.
	 *
	 * @return the digest
	 */
	public String getDigest()
		{
		return m_digest;
		}

	/**
	 * Returns the tags for this document.
	 *
	 * @return the set of tags with given values
	 */
	public Set<String> getTags()
		{
		// Returns the internal set itself, so callers that modify it change this document's tags.
		return m_tags;
		}

	/**
	 * Returns the owners set.
	 * 
	 * @return the owners set
	 */
	public Set<String> getOwners(){
		// Despite the name, this returns the ACL set passed to the constructor.
		return m_acls;
	}

	/**
	 * Returns the properties set defined on this document.
	 * 
	 * @return the properties set
	 */
	public Set<String> getProperties() {
		return m_properties;
	}

	/**
	 * Returns the string value representing the time of document creation in index slice.
	 * 
	 * @return the string value
	 */
	public String getDateIndexed()
		{
		return m_dateIndexed;
		}

	/**
	 * Returns <code>true</code> if the overlying entry was a file, <code>false</code> otherwise.
	 *
	 * @return <code>true</code> if the overlying entry was a file, <code>false</code> otherwise
	 */
	public boolean isFile()
		{
		return m_isFile;
		}

	/**
	 * These sets are created by their initializers before the constructor body runs, which is why
	 * the constructor can call addAll on them.
	 */
	private final Set<String> m_tags = new HashSet<String>();
	private final Set<String> m_acls = new HashSet<String>();
	private final Set<String> m_properties = new HashSet<String>();
	private String m_dateIndexed;

	}
