/*
 * Keeps an index format version and a restart position as one Lucene document stored inside the
 * search index itself. The restart position is a virtual server, a full path and a document ID,
 * which lets a full indexing run resume. getIndexInfo searches the index at the configured
 * location for the document with fixed filename and vs values, and falls back to defaults ("1" and
 * empty strings) when none is found. Setters change only the in-memory object; save replaces the
 * stored document through the given index's writer.
 */
package com.bridelin.storageServer.search.content.index;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.storageServer.search.content.SearchConfiguration;
import com.bridelin.util.XSSLog;

import java.io.IOException;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.Searcher;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocCollector;

/**
 * Class where information is stored about the search index itself.
 * Data is stored as Lucene Document.
 *
 * This class is currently used to store "restart" information during
 * a full index process, so it can be restarted if the application server
 * is restarted during this process
 */

public class SearchIndexInfo
{

    /**
     * Returns the index format version stored in the index.
     */
    public String getIndexFormatVersion()
    {
        // Holds "1" when no version was stored or the object was built from defaults.
        return m_indexFormatVersion;
    }

    public String getRestartVirtualServer()
    {
        return m_restartVirtualServer;
    }

    public void setRestartVirtualServer(String p_vServer)
    {
        m_restartVirtualServer = p_vServer;
    }

    public String getRestartFullPath()
    {
        return m_restartFullPath;
    }

    public void setRestartFullPath(String p_fullPath)
    {
        m_restartFullPath = p_fullPath;
    }

    public String getRestartDocumentID()
    {
        return m_restartDocumentID;
    }

    public void setRestartDocumentID(String p_documentID)
    {
        m_restartDocumentID = p_documentID;
    }

    /**
     * Each call opens a new searcher. If nothing is found, or the search failed with an
     * IOException, a default object is returned instead of null.
     */
    public static SearchIndexInfo getIndexInfo()
    {
        Document l_doc = findIndexInfo();

        if (l_doc == null)
        {
            return new SearchIndexInfo();
        }

        return new SearchIndexInfo(l_doc);
    }

    /**
     * Deleting before adding makes repeated saves replace the info document rather than add
     * copies. An IOException from the writer is logged and swallowed, while a BridelinException
     * from the delete propagates.
     */
    public void save(SearchIndexImpl p_index) throws BridelinException
    {
        try
        {
            // If there is a restart file in the index, delete it
            deleteRestartDocument(p_index);

            // Create new restart document and save it in the index
            Document l_newDoc = new Document();

            // These two not-analyzed fields carry the exact terms that findIndexInfo queries.
            // Changing either value here alone would make saved info impossible to find.
            l_newDoc.add(new Field("filename", INDEX_INFO_FILE, Field.Store.YES, Field.Index.NOT_ANALYZED));
            l_newDoc.add(new Field("vs", NO_VIRTUAL_SERVER_ID, Field.Store.YES, Field.Index.NOT_ANALYZED));

            l_newDoc.add(new Field(INDEX_FORMAT_VERSION, m_indexFormatVersion, Field.Store.YES, Field.Index.NOT_ANALYZED));
            l_newDoc.add(new Field(RESTART_VIRTUAL_SERVER_KEY, m_restartVirtualServer, Field.Store.YES, Field.Index.NOT_ANALYZED));
            l_newDoc.add(new Field(RESTART_FULL_PATH_KEY, m_restartFullPath, Field.Store.YES, Field.Index.NOT_ANALYZED));
            l_newDoc.add(new Field(RESTART_DOCUMENT_ID_KEY, m_restartDocumentID, Field.Store.YES, Field.Index.NOT_ANALYZED));

            p_index.getWriter().addDocument(l_newDoc);
        }
        catch (IOException l_ioe)
        {
            XSSLog.logException(50, "SearchIndexInfo:104", "Failed to save restart file", l_ioe);
        }
    }

    /**
     * Any field missing from the stored document is replaced by its default. As a result, getters
     * on a freshly loaded object return "1" or "" rather than null.
     */
    private SearchIndexInfo(Document p_doc)
    {
        m_indexFormatVersion = p_doc.get(INDEX_FORMAT_VERSION);

        if (m_indexFormatVersion == null)
        {
            m_indexFormatVersion = FORMAT_VERSION;
        }

        m_restartVirtualServer = p_doc.get(RESTART_VIRTUAL_SERVER_KEY);

        if (m_restartVirtualServer == null)
        {
            m_restartVirtualServer = "";
        }

        m_restartFullPath = p_doc.get(RESTART_FULL_PATH_KEY);

        if (m_restartFullPath == null)
        {
            m_restartFullPath = "";
        }

        m_restartDocumentID = p_doc.get(RESTART_DOCUMENT_ID_KEY);

        if (m_restartDocumentID == null)
        {
            m_restartDocumentID = "";
        }
    }

    /**
     * Used when no info document exists; all values come from the field initialisers.
     */
    private SearchIndexInfo()
    {
    }

    private static Document findIndexInfo()
    {
        Document l_return = null;
        try
        {
            // Both clauses are MUST, so a hit has to match the filename term and the vs term
            // exactly.
            BooleanQuery l_query = new BooleanQuery();
            TermQuery l_vsTermQuery = new TermQuery(new Term("vs", NO_VIRTUAL_SERVER_ID));

            l_query.add(new TermQuery(new Term("filename", INDEX_INFO_FILE)), BooleanClause.Occur.MUST);
            l_query.add(l_vsTermQuery, BooleanClause.Occur.MUST);

            Searcher l_searcher = new IndexSearcher(SearchConfiguration.getInstance().getIndexLocation());

            // Only the best hit is kept, and only that first document is read.
            TopDocCollector l_collector = new TopDocCollector(1);

            l_searcher.search(l_query, l_collector);

            ScoreDoc[] l_hits = l_collector.topDocs().scoreDocs;
            if (l_hits.length > 0)
            {

                int l_docID = l_hits[0].doc;
                l_return = l_searcher.doc(l_docID);
            }

            l_searcher.close();
        }
        catch (IOException l_e)
        {
            // On failure null is returned, so getIndexInfo falls back to default values.
            XSSLog.logException(50, "SearchIndexInfo:145", "Failed to find restart file", l_e);
        }

        return l_return;
    }

    private void deleteRestartDocument(SearchIndexImpl p_index) throws BridelinException
    {
        // The removal entry uses the same filename and vs values that save writes, marked
        // NEEDS_REMOVAL.
        p_index.removeItem(new IndexEntryImpl(INDEX_INFO_FILE, NO_VIRTUAL_SERVER_ID, IndexEntryImpl.NEEDS_REMOVAL), null);
    }

    /**
     * Id used to store the information of the index format and restart info
     */
    public static final String INDEX_INFO_FILE = "xythosindexinfo";
    /**
     * Stored field names used to read saved documents back. Changing any of them would stop
     * existing info documents from loading.
     */
    private static final String INDEX_FORMAT_VERSION = "indexFormatVerion";
    private static final String RESTART_VIRTUAL_SERVER_KEY = "restartVirtualServer";
    private static final String RESTART_FULL_PATH_KEY = "restartFullPath";
    private static final String RESTART_DOCUMENT_ID_KEY = "restartDocumentID";
    private String m_indexFormatVersion = FORMAT_VERSION;
    private String m_restartVirtualServer = "";
    private String m_restartFullPath = "";
    private String m_restartDocumentID = "";

    /**
     * Fixed vs value that ties the info document to no virtual server. save, findIndexInfo and
     * deleteRestartDocument must all use this same string.
     */
    private static final String NO_VIRTUAL_SERVER_ID = "NO_VS12345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890X12";

    private static final String FORMAT_VERSION = "1";

    /**
     * Registers this class's revision identifier string with ClassVersionCache when the class
     * loads.
     */
    static
    {        
         ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/releases/7.2.119/wfs/src/com/bridelin/storageServer/search/content/index/SearchIndexInfo.java#1 $");
    }
}
