package com.bridelin.storageServer.search.content.operations;

import com.bridelin.common.InternalException;
import com.bridelin.common.VirtualServerImpl;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.storageServer.search.content.IndexSearcherWrapper;
import com.bridelin.storageServer.search.content.document.IndexedDocument;
import com.bridelin.storageServer.search.content.document.IndexedDocumentBatch;
import com.bridelin.util.XSSLog;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.lucene.document.Document;

/**
 * Class that implements an operation to fetch the set of IndexedDocument objects from the Lucene index from a certain offset and fetching a set amount.
 * 
 *
 */
public class DocumentsInRangeOperation extends LuceneDriverReadBaseOperation <IndexedDocumentBatch>{
	
	private final int m_from;
	private final int m_count;
	private final boolean m_skipInvalid;

	static {
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/search/content/operations/DocumentsInRangeOperation.java#5 $");
	}

	public DocumentsInRangeOperation(final int p_from, final int p_count, final boolean p_skipInvalid){
		m_from = p_from;
		m_count = p_count;
		m_skipInvalid = p_skipInvalid;
	}

	@Override
	public IndexedDocumentBatch searchOperation(final IndexSearcherWrapper p_searcher) throws IOException, InternalException {
		boolean l_moreDocumentsExist = true;
		Set<IndexedDocument> l_documents = new HashSet<>();
		int l_lastCheckedDocumentNo = m_from;
		int l_numberOfDocuments = 0;
		if(p_searcher != null){
			l_numberOfDocuments = p_searcher.getDocumentCount();
			//if a value higher than the actual number of docs in the index is sent in, reset it to numberOfDocuments (which is index max length)
			int l_start = m_from > l_numberOfDocuments ? l_numberOfDocuments : m_from;
			int l_counter;
			// The loop stops at whichever comes first: m_count usable documents collected, or the
			// end of the index. Deleted and skipped slots still advance the counter without
			// filling the batch.
			for(l_counter = l_start; l_documents.size() < m_count && l_counter  < l_numberOfDocuments; l_counter++){
				if(!p_searcher.isDeleted(l_counter)){
					IndexedDocument l_indexedDocument = extractDocument(p_searcher.document(l_counter), l_counter, m_skipInvalid);
					if(l_indexedDocument != null){ //extractDocument may return null if p_skipInvalid is true and the doc information is invalid
						l_documents.add(l_indexedDocument);
					}
				}
			}
			// The next batch can resume from this position; it is the first slot not examined, not
			// one past the last document added.
			l_lastCheckedDocumentNo = l_counter;
			// True only when the loop stopped on m_count before reaching the end of the index.
			l_moreDocumentsExist = l_counter < l_numberOfDocuments;
		}else{
			// With no searcher the batch is empty, resumes from m_from and reports zero documents
			// in the index.
			l_moreDocumentsExist = false;
		}
		return new IndexedDocumentBatch(l_documents, l_moreDocumentsExist, l_lastCheckedDocumentNo, l_numberOfDocuments);
	}
	
	/**
	 * Returns a {@link IndexedDocument} based on the Lucene Document 
	 * Returns null if p_skipInvalid is true and the document information is invalid
	 * If p_skipInvalid is false and the virtual server id is invalid, the document is returned without a virtual server
	 * @param p_doc
	 * @param p_docNumber the number in the lucene index of this document
	 * @param p_skipInvalid determines if output document info should be returned if invalid data is contained in the index regarding this documents
	 * @return
	 */
	private static IndexedDocument extractDocument(final Document p_doc, final int p_docNumber, final boolean p_skipInvalid){
		String l_fullPath = p_doc.get(LuceneDriverSearchOperation.PATH_KEY);
		String l_vsId = p_doc.get(LuceneDriverSearchOperation.VIRTUAL_SERVER_KEY);
		VirtualServer l_vs = null;
		try{
			// A missing vs field gives null here, which Integer.valueOf rejects with
			// NumberFormatException, so it is handled like a non-numeric id.
			int l_serverId = Integer.valueOf(l_vsId);
			l_vs = VirtualServerImpl.find(l_serverId);
		}catch(NumberFormatException l_nfe){
			if(XSSLog.m_bSearchTrace)
				XSSLog.log(48, "DocumentsInRangeOperation:108", "Index contains an invalid entry, full path: " + l_fullPath + ", " + "the virtual server id is not an integer value "+l_vsId);
			if(p_skipInvalid){ //if this flag is set, just don't return the items instead of showing that the index is corrupted
				return null;
			}
		}

		String l_md5 = p_doc.get(LuceneDriverSearchOperation.MD5_KEY);
		// A stored body field is taken to mean the content was parsed; a blank or missing md5 is
		// reported as false.
		boolean l_contentParsed = p_doc.getField(LuceneDriverSearchOperation.BODY_KEY) != null;
		return new IndexedDocument(l_fullPath, l_vs, StringUtils.isNotBlank(l_md5), l_contentParsed, p_docNumber);	
	}

}
