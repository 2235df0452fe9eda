/*
 * Runs a Lucene query and returns one page of hits as ContentSearchResult objects, each holding
 * the document's path field and its score scaled by 100. It asks the searcher for the top
 * from+count hits and keeps only those from position m_from onward, so the earlier hits are
 * fetched and then skipped. A null searcher gives an empty list.
 */
package com.bridelin.storageServer.search.content.operations;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.storageServer.api.search.content.ContentSearchResult;
import com.bridelin.storageServer.search.content.IndexSearcherWrapper;
import com.bridelin.util.XSSLog;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.document.Document;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TopDocs;

/**
 * Class that contains logic to perform a search operation and retrieve a batch of results
 * 
 *
 */
public class SearchOperation extends LuceneDriverReadBaseOperation <List<ContentSearchResult>>{
	
	private final Query m_query;
	private final int m_from;
	private final int m_count;

	static {
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/search/content/operations/SearchOperation.java#3 $");
	}

	public SearchOperation(final Query p_query, final int p_from, final int p_count){
		m_query = p_query;
		m_from = p_from;
		m_count = p_count;
	}
	
	@Override
	public List<ContentSearchResult> searchOperation(final IndexSearcherWrapper p_searcher) throws IOException, InternalException{
		List<ContentSearchResult> l_results = new ArrayList<ContentSearchResult>();
		if(p_searcher != null){
			// Example: from 20 and count 10 request the top 30 hits, and positions 20 to 29 are
			// returned.
			int l_resultSetSize = m_from + m_count;
			TopDocs l_hits = p_searcher.search(m_query, l_resultSetSize);
			//if l_resultSetSize is larger than then size of the hits array, then just set to the max size
			int l_resultLength = Math.min(l_hits.scoreDocs.length, l_resultSetSize);
			for (int i = m_from; i < l_resultLength; i++) {
				Document l_doc = p_searcher.document(l_hits.scoreDocs[i].doc);
				String l_fullPath = l_doc.get(LuceneDriverSearchOperation.PATH_KEY);
				// A score of 0.5 becomes 50. Building a BigDecimal from a float keeps its exact
				// binary value, so the result can carry long decimal tails.
				BigDecimal l_searchScore = new BigDecimal(l_hits.scoreDocs[i].score * 100.0F);
				l_results.add(new ContentSearchResult(l_fullPath, l_searchScore));
				// The trace line is written only while search tracing is switched on.
				if(XSSLog.m_bSearchTrace)
					XSSLog.log(48, "SearchOperation:77", "Search returned[" + i + "]" + l_fullPath + " score: "+ l_searchScore);
			}
		}
		
		return l_results;
	}
}
