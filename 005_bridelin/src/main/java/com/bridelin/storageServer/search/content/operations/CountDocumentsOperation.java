/*
 * Counts the documents that match a Lucene query fixed at construction, using the searcher that
 * the base class borrows from the pool and returns afterwards. The count comes straight from the
 * wrapper's getNumberOfDocuments.
 */
package com.bridelin.storageServer.search.content.operations;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.storageServer.search.content.IndexSearcherWrapper;

import java.io.IOException;

import org.apache.lucene.search.Query;

/**
 * Class to perform a search operation on the lucene index and count the resulting number of documents
 * 
 *
 */
public class CountDocumentsOperation extends LuceneDriverReadBaseOperation <Integer>{
	
	private final Query m_query;
	
	static {
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/search/content/operations/CountDocumentsOperation.java#2 $");
	}
	
	public CountDocumentsOperation(final Query p_query){
		m_query = p_query;
	}
	
	
	@Override
	public Integer searchOperation(final IndexSearcherWrapper p_searcher) throws IOException, InternalException{
		// Starts at zero, so a null searcher yields a count of 0 instead of a failure.
		Integer l_numDocuments = 0;
		if(p_searcher != null){
			l_numDocuments = p_searcher.getNumberOfDocuments(m_query);
		}
		return l_numDocuments;
	}

}
