/*
 * Wraps a Lucene IndexSearcher with a borrower count and a creation timestamp, and passes search
 * and document calls straight to it. The pool raises and lowers the count around each borrow and
 * return, reads the timestamp to decide when to replace the searcher, and calls closeIfNotUsed,
 * which closes the reader and searcher only once no borrower remains.
 */
package com.bridelin.storageServer.search.content;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.storageServer.search.content.operations.collectors.TotalHitCountCollector;
import com.bridelin.util.XSSLog;

import java.io.IOException;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.CorruptIndexException;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TopDocs;

public class IndexSearcherWrapper
{

	static
	{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/search/content/IndexSearcherWrapper.java#7 $");
	}

	public TopDocs search(Query p_query, int p_n) throws IOException {
		return m_searcher.search(p_query, p_n);
	}
	
	/**
	 * Gathers every hit through a counting collector, so the total is not capped the way the
	 * second argument of search caps it.
	 */
	public int getNumberOfDocuments(Query p_query) throws IOException{
		TotalHitCountCollector l_collector = new TotalHitCountCollector();
		m_searcher.search(p_query, l_collector);
		return l_collector.getTotalHits();
	}
	

	public int getDocumentCount() {
		// maxDoc also counts deleted documents, so callers check isDeleted while walking document
		// ids.
		return m_searcher.getIndexReader().maxDoc();
	}
	
	public boolean isDeleted(int p_docId){
		return m_searcher.getIndexReader().isDeleted(p_docId);
	}

	public Document document(int p_docId) throws CorruptIndexException, IOException {
		return m_searcher.doc(p_docId);
	}

	IndexSearcherWrapper(IndexSearcher p_searcher){
		m_searcher = p_searcher;
		// Set once at construction and used by the pool as the searcher's age.
		m_acquired = System.currentTimeMillis();
	}

	synchronized void closeIfNotUsed(){
		// Does nothing while any borrower holds it. The close happens on a later call, for example
		// from returnSearcher once this wrapper is no longer the pool's current searcher.
		if(m_references <= 0){

			// Closing the reader itself and the searcher may take some time.
			// If the thread closing this is the one represented by the session,
			// this will stall the session...
			// therefore we use a separate thread to close resources

			Thread l_stopper = new Thread(
					new Runnable(){
						@Override
						public void run(){
							try {
								IndexReader l_reader = m_searcher.getIndexReader();
								if(l_reader != null){
								    l_reader.close();
								}

								m_searcher.close();
							} catch (IOException l_ioe) {
								// I/O failures while closing are logged only when search tracing
								// is on and are otherwise dropped.
								if( XSSLog.m_bSearchTrace ) {
									XSSLog.logException(
											48,
											"IndexSearcherWrapper:103",
											"Error closing index searcher.",
											l_ioe );
								}
							}
						}
					}
			);

			l_stopper.start();
		}
	}

	synchronized long getAcquiredTimestamp(){
		return m_acquired;
	}



	synchronized void incrementReferences(){
		m_references++;
	}
	synchronized void decrementReferences(){
		m_references--;
	}
	synchronized int getNumReferences(){
		return m_references;
	}



	/**
	 * The pool raises this on borrow and lowers it on return. It must be zero or below before
	 * closing can happen.
	 */
	private int m_references = 0;
	private IndexSearcher m_searcher; 
	

	private final long m_acquired;
}
