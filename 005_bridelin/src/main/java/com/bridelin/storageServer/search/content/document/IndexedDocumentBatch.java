package com.bridelin.storageServer.search.content.document;

import com.bridelin.common.api.ClassVersionCache;

import java.util.HashSet;
import java.util.Set;

/**
 * 
 * Holds a batch containing most of the metadata connected to the files and folders present in the index.
 * Holds also an indication whether there are more entries in the index than represented in this batch.
 */
public class IndexedDocumentBatch
	{
	static
		{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/search/content/document/IndexedDocumentBatch.java#3 $");
		}

	/**
	 * Creates the batch.
	 *
	 * @param p_documents the documents fetched in current batch
	 * @param p_moreDocumentsExist true if more documents exists in slice
	 * @param p_lastDocumentNumber the number of the last fetched document
	 * @param p_totalDocuments the total number of documents
	 */
	public IndexedDocumentBatch(Set<IndexedDocument> p_documents, boolean p_moreDocumentsExist, int p_lastDocumentNumber, int p_totalDocuments) 
		{
		// The given set is copied, so later changes to it do not affect this batch; a null set
		// throws NullPointerException.
		m_documents.addAll(p_documents);
		m_moreDocumentsExist = p_moreDocumentsExist;
		m_lastDocumentNumber = p_lastDocumentNumber;
		m_totalDocuments = p_totalDocuments;
		}

	/**
     * Returns the set of documents fetched in the batch.
	 *
	 * @return the set of fetched documents
	 */
	public Set<IndexedDocument> getDocuments()
		{
		// Returns the internal set, so callers can modify the batch's contents.
		return m_documents;
		}
	/**
	 * Returns <code>true</code> if there are more documents to fetch from the index, <code>false</code> otherwise.
	 *
	 * @return <code>true</code> if there are more documents to fetch from the index, <code>false</code> otherwise
	 */
	public boolean moreDocumentsExist() {
		return m_moreDocumentsExist;
	}

	/**
	 * Together with moreDocumentsExist this lets a caller resume fetching after the last returned
	 * document number.
	 */
	public int getLastDocumentNumber() {
		return m_lastDocumentNumber;
	}
	public int getTotalDocuments(){
		return m_totalDocuments;
	}
	private Set<IndexedDocument> m_documents = new HashSet<IndexedDocument>();
	private boolean m_moreDocumentsExist;
	private int m_lastDocumentNumber;
	private int m_totalDocuments;
}
