/*
 * Writes one log line for each document slot in the index, from 0 up to the searcher's document
 * count. Deleted slots are logged as DELETED, and live ones with their path and virtual server
 * fields. Nothing is logged when the searcher is null, and the result is always null.
 */
package com.bridelin.storageServer.search.content.operations;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.storageServer.search.content.IndexSearcherWrapper;
import com.bridelin.util.XSSLog;

import java.io.IOException;

import org.apache.lucene.document.Document;

/**
 * Class containing the logic to dump the contents of this index to the log
 * 
 *
 */
public class DumpIndexOperation extends LuceneDriverReadBaseOperation <Void>{
	
	static {
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/search/content/operations/DumpIndexOperation.java#3 $");
	}
	
	@Override
	public Void searchOperation(final IndexSearcherWrapper p_searcher) throws IOException, InternalException{
		if(p_searcher != null){
			int l_numDocs = p_searcher.getDocumentCount();
			// Slots are walked by number, so deleted entries are still visited. isDeleted is
			// checked first so that document(i) is only read for live slots.
			for(int i = 0; i < l_numDocs; i++){
				if(p_searcher.isDeleted(i)){
					XSSLog.log(48, "DumpIndexOperation:48", "indexdump["+i+"] DELETED");
				}else{
					Document l_doc = p_searcher.document(i);
					// A field missing from a document prints as the text null in this
					// concatenation, because Document.get returns null for an absent field.
					XSSLog.log(48, "DumpIndexOperation:52", "indexdump["+i+"] \""+ l_doc.get(LuceneDriverSearchOperation.PATH_KEY)+" ("+l_doc.get(LuceneDriverSearchOperation.VIRTUAL_SERVER_KEY)+")\"");
				}
			}
		}
		return null;
	}
}
