package com.bridelin.storageServer.search.content.operations;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.storageServer.search.content.IndexSearcherWrapper;

import java.io.IOException;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;

/**
 * Class implementing the use of the Lucene index to find a specific document, and return it
 * 
 *
 */
public class GetDocumentOperation extends LuceneDriverReadBaseOperation <Document>{

	private final String m_fullPath;
	private final VirtualServer m_virtualServer;

	static {
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/search/content/operations/GetDocumentOperation.java#3 $");
	}

	public GetDocumentOperation(final String p_fullPath, final VirtualServer p_virtualServer) {
		m_fullPath = p_fullPath;
		m_virtualServer = p_virtualServer;
	}

	@Override
	public Document searchOperation(final IndexSearcherWrapper p_searcher) throws IOException, InternalException{
		if(p_searcher != null){
			// Asking for two hits is enough to tell a unique match from a duplicate without
			// fetching every match.
			TopDocs l_docs = p_searcher.search(getQueryForItem(m_fullPath, m_virtualServer), 2);
			ScoreDoc[] l_hits = l_docs.scoreDocs;
			//only want to return the doc if it was the only match found, up to 2 hits are requested so that we know if multiple matches were returned
			if(l_hits.length == 1){
				int l_docID = l_hits[0].doc;
				return p_searcher.document(l_docID);
			}
		}
		return null;
	}
	
	/**
	 * Get the lucene query to find the specific item based on the p_pathToFind and the p_vs to find
	 * @param p_pathToFind
	 * @param p_vs
	 * @return
	 */
	private static BooleanQuery getQueryForItem(final String p_pathToFind, final VirtualServer p_vs){
		//exact query for the full path
		BooleanQuery l_query = new BooleanQuery();
		//quick query to make sure the item is in the index, we do not need to escape this because its a literal value query
		l_query.add(new TermQuery(new Term(LuceneDriverSearchOperation.PATH_KEY, p_pathToFind)), BooleanClause.Occur.MUST);
		// Both clauses are MUST, so a document matches only when path and virtual server id are
		// both equal. p_vs must not be null, because its id is read here.
		l_query.add(new TermQuery(new Term(LuceneDriverSearchOperation.VIRTUAL_SERVER_KEY, String.valueOf(p_vs.getID()))), BooleanClause.Occur.MUST);
		
		// The id is compared as its decimal string form, which is the same form
		// DocumentsInRangeOperation parses back with Integer.valueOf.
		return l_query;
	}
	
}
