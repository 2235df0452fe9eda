/*
 * Logs every document that matches a query as a two-column table of field names and values through
 * the given table logger. For each hit it writes the document id, a header, a separator row, one
 * row per stored field, and a closing separator. When nothing matches, it logs a single message
 * instead. A null searcher produces no output.
 */
package com.bridelin.storageServer.search.content.operations;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.storageServer.search.content.IndexSearcherWrapper;
import com.bridelin.util.ApirunTableLogger;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Fieldable;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TopDocs;

public class InspectDocumentOperation extends LuceneDriverReadBaseOperation<Void> {

	private final Query m_query;
	private final ApirunTableLogger m_logger;

	static {
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/search/content/operations/InspectDocumentOperation.java#1 $");
	}

	public InspectDocumentOperation(final Query p_query, final ApirunTableLogger p_logger){
		m_query = p_query;
		m_logger = p_logger;
	}

	@Override
	public Void searchOperation(final IndexSearcherWrapper p_searcher) throws IOException, InternalException{
		if(p_searcher != null){
			// Integer.MAX_VALUE asks for all matches in one call rather than a limited page, so
			// every hit is inspected.
			final TopDocs l_documents = p_searcher.search(m_query, Integer.MAX_VALUE);

			// check if there was content
			if(l_documents.totalHits <= 0){
				m_logger.log(" No documents found for the specified path");
			}else{
				for(final ScoreDoc l_scoredDocument : l_documents.scoreDocs){
					m_logger.log(" Document id: " + l_scoredDocument.doc);
					final Document l_document = p_searcher.document(l_scoredDocument.doc);

					// fields header
					final Map<String, Integer> l_headers = new HashMap<String, Integer>();
					// The map gives each column a name and width: 20 for the field name and 150
					// for the value.
					l_headers.put("Field name", 20);
					l_headers.put("Field value", 150);
					m_logger.logTableHeader(l_headers);
					m_logger.logTableRow(Arrays.asList("----------", "------------------------------"));

					for(final Object l_fieldObject : l_document.getFields()){
						// getFields hands back untyped entries in this Lucene API, so each one is
						// cast to Fieldable before its name and string value are read.
						final Fieldable l_field = (Fieldable) l_fieldObject;
						m_logger.logTableRow(Arrays.asList(l_field.name(), l_field.stringValue()));
					}

					m_logger.logTableRow(Arrays.asList("----------", "------------------------------"));
				}
			}
		}
		return null;
	}

}
