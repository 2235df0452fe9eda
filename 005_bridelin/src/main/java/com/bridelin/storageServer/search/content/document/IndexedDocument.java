/*
 * Immutable value that describes one entry already found in an index: its path, its virtual
 * server, whether it is a file or a folder, whether its body was parsed, and its document number.
 * Equality and hashing use all five fields, so the HashSet inside IndexedDocumentBatch keeps two
 * entries apart unless every field matches.
 */
package com.bridelin.storageServer.search.content.document;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;

import org.apache.commons.lang.StringUtils;

public class IndexedDocument {

	static
	{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/search/content/document/IndexedDocument.java#5 $");
	}

	public IndexedDocument(String p_fullPath, VirtualServer p_virtualServer, boolean p_isFile, boolean p_isBodyParsed, int p_docNumber){
		m_fullPath = p_fullPath;
		m_virtualServer = p_virtualServer;
		m_isFile = p_isFile;
		m_isBodyParsed = p_isBodyParsed;
		m_docNumber = p_docNumber;
	}

	public String getFullPath() {
		return m_fullPath;
	}

	public VirtualServer getVirtualServer() {
		return m_virtualServer;
	}

	public boolean isFile() {
		return m_isFile;
	}

	public boolean isBodyParsed() {
		// Folders always report false here, whatever flag was passed to the constructor.
		if(!m_isFile)
			return false;
		return m_isBodyParsed;
	}

	public int getDocumentNumber(){
		return m_docNumber;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Worked example: number 5, a null path and server, and both flags true give 36, then
		// 1116, 35827, 1111868 and finally 34467908. With real paths the int arithmetic may
		// overflow and wrap, which does no harm to hashing.
		result = prime * result + m_docNumber;
		result = prime * result + ((m_fullPath == null) ? 0 : m_fullPath.hashCode());
		result = prime * result + (m_isBodyParsed ? 1231 : 1237);
		result = prime * result + (m_isFile ? 1231 : 1237);
		result = prime * result + ((m_virtualServer == null) ? 0 : m_virtualServer.hashCode());
		return result;
	}
	@Override
	public boolean equals(Object p_other) {
		if (this == p_other)
			return true;
		if (p_other == null)
			return false;
		if (!(p_other instanceof IndexedDocument))
			return false;
		IndexedDocument l_other = (IndexedDocument) p_other;
		if (!StringUtils.equals(m_fullPath, l_other.m_fullPath))
			return false;
		if (m_isFile != l_other.m_isFile)
			return false;
		if (m_docNumber != l_other.m_docNumber)
			return false;
		// This compares the raw flag, not isBodyParsed(), so two folder documents that differ only
		// in this flag are unequal, in line with hashCode.
		if (m_isBodyParsed != l_other.m_isBodyParsed)
			return false;
		if (m_virtualServer == null) {
			if (l_other.m_virtualServer != null)
				return false;
		} else if (!m_virtualServer.equals(l_other.getVirtualServer()))
			return false;
		return true;
	}

	private final String 		m_fullPath;
	private final VirtualServer m_virtualServer;
	private final boolean 		m_isFile;
	private final boolean 		m_isBodyParsed;
	private final int			m_docNumber;
}
