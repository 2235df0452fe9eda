package com.bridelin.storageServer.search.content.operations;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.storageServer.search.content.IndexSearcherPool;
import com.bridelin.storageServer.search.content.IndexSearcherWrapper;

import java.io.IOException;

/**
 * Base class for all read operations (opertions that do not attempt to modify the lucene index, and all involve using an IndexSearcher from the IndexSearcherPool)
 * @param <T> - the return type of the operation
 */
public abstract class LuceneDriverReadBaseOperation <T> implements LuceneDriverSearchOperation <T>{

	static {
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/search/content/operations/LuceneDriverReadBaseOperation.java#1 $");
	}

	/**
	 * This method is final, so every read operation borrows a searcher the same way; subclasses
	 * only supply searchOperation.
	 */
	public final T doOperation(final IndexSearcherPool p_pool) throws IOException, InternalException{
		IndexSearcherWrapper l_searcher = null;
		try{
			l_searcher  = p_pool.borrowSearcher();
			// searchOperation may receive null if the pool hands one back, which is why every
			// subclass checks for it.
			return searchOperation(l_searcher);
		}finally{
			if(l_searcher != null){
				// The finally block hands the searcher back even when searchOperation throws, and
				// skips the return when borrowing failed.
				p_pool.returnSearcher(l_searcher);
			}
		}

	}
}
