package com.bridelin.webdav.dasl.operator;

import com.bridelin.common.InternalException;
import com.bridelin.common.VirtualServerImpl;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.InvalidRequestException;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.api.search.content.ContentSearch2;
import com.bridelin.storageServer.api.search.content.ContentSearch3;
import com.bridelin.storageServer.api.search.content.ContentSearchFactory;
import com.bridelin.storageServer.api.search.content.ContentSearchResult;
import com.bridelin.storageServer.api.search.content.IndexingPath;
import com.bridelin.storageServer.search.content.ContentSearchImpl;
import com.bridelin.storageServer.search.content.LuceneDriver;
import com.bridelin.storageServer.search.content.OneConditionSearchConfig;
import com.bridelin.storageServer.search.content.SearchConfiguration;
import com.bridelin.webdav.dasl.api.ScopeException;
import com.bridelin.webdav.dasl.api.UnprocessableEntityException;
import com.bridelin.webdav.dasl.api.sql.DaslStatementSql;

import java.util.List;
import java.util.Set;

/**
 * This class groups or decomposes the content searches in order to process AND operations. 
 *
 */
public class ComposedContentOperator {
    
    /*
     * Constructor for the composed content operator
     * 
     * @param p_dbcon - database connecction 
     * @throws InternalException
     */
    public ComposedContentOperator(JDBCConnection p_dbcon) throws InternalException {
        // The looked-up object serves only as a factory; getNewInstance gives this operator its
        // own statement to insert with.
        m_sql = (DaslStatementSql)(p_dbcon.sqlClassLookup("com.bridelin.webdav.dasl.api.DaslStatement"));  
        m_sql = m_sql.getNewInstance();
    }
    
    /**
     * Composes multiple content search conditions. In case of one condition uses regular content
     * search.
     * 
     * @param p_pageStart start position of page
     * @param p_pageLen length of the page
     * @param p_searchConfigurations list of search conditions 
     * @param p_andOperationQueryIDs set of query IDs for AND operands
     * @param p_fromServer current virtual server
     * @param p_fromPath path from which the search is executed
     * @param p_depth depth of hierarchy included in search
     * @param p_tempTableName name of the temporary table to use
     * @param p_context user context
     * @param p_dbcon database connection
     * @throws ScopeException
     * @throws StorageServerException
     * @throws InvalidRequestException
     * @throws InternalException
     * @throws UnprocessableEntityException
     * @return true if more results are available
     */
    public boolean populatePage(int p_pageStart, int p_pageLen, List<OneConditionSearchConfig> p_searchConfigurations,
            Set<Integer> p_andOperationQueryIDs, VirtualServer p_fromServer, String p_fromPath, int p_depth, String p_tempTableName,
            Context p_context, JDBCConnection p_dbcon) throws BridelinException {
        
        // Assigned only when results exist, so that rows past the page length are never inserted.
        final int l_maximumResultsSize;
        ContentSearchResult[] l_results = null;

        // With no conditions there is nothing to search: no rows are inserted and no next page is
        // reported.
        if (p_searchConfigurations.size() == 0) {
            return false;
        }
        
        try {
            try {
                ContentSearch2 l_inst = ContentSearchFactory.createContentSearch2();
                
                if (l_inst instanceof ContentSearch3) {
                    ContentSearch3 l_search = ((ContentSearch3)l_inst);
                    // A multi-condition AND can only be run directly against the built-in index;
                    // any other searcher takes a single condition only.
                    if ((l_search instanceof ContentSearchImpl) && (p_searchConfigurations.size() > 1)) {
                        // If the index is not ready, an empty result gives an empty page instead
                        // of an error.
                        if (SearchConfiguration.getInstance().isSearchReady()) {
                            final IndexingPath l_path = new IndexingPath(p_fromPath, p_fromServer);
                            // One extra result is asked for so a next page can be detected; for
                            // example, a page length of 20 asks for 21.
                            l_results = LuceneDriver.searchMultiAnd(l_path, p_depth, p_searchConfigurations, p_pageStart, p_pageLen+1,
                                                                    p_context);                        
                        } else {
                            l_results = new ContentSearchResult[0];
                        }
                    } else if (p_searchConfigurations.size() == 1){
                        l_results = l_search.search(p_context, p_fromServer, p_fromPath, p_depth,
                                p_searchConfigurations.get(0).getText(),
                                p_searchConfigurations.get(0).getScope(), p_pageStart, (p_pageLen+1));
                    } else {
                        // More than one condition with a searcher other than the built-in one is
                        // rejected.
                        throw new StorageServerException("Trying to run optimized AND DASL using customer searcher.", p_context);
                    }
                } else {
                    //keep ContentSearch2 compatibility
                    if (p_searchConfigurations.size() == 1) {
                        boolean l_isDavContains = false;
                        // The older interface only knows file content or not, so that flag is set
                        // only when the scope is exactly FILE_CONTENT.
                        if (p_searchConfigurations.get(0).getScope().length == 1) {
                            if (p_searchConfigurations.get(0).getScope()[0] == ContentSearch3.SCOPE.FILE_CONTENT) {
                                l_isDavContains = true;
                            }
                        }
                        // we ask one more to see if there's a next page
                        l_results = l_inst.search(p_context, p_fromServer, p_fromPath, p_depth, 
                            p_searchConfigurations.get(0).getText(), l_isDavContains, p_pageStart, (p_pageLen+1));
                    } else {
                        throw new StorageServerException("ContentSearch2 must have just one search configuration", p_context);
                    }
                }
            } catch (InvalidRequestException l_ire) {
                throw l_ire;
            } catch (StorageServerException l_sse) {
                throw l_sse;
            } catch (UnprocessableEntityException l_uee) {
                throw l_uee;
            } catch (ScopeException l_se) {
                throw l_se;
            } catch(BridelinException l_xe) {
                throw new StorageServerException("ComposedContentOperator:412", l_xe, p_context);
            }
             
            // The insert is opened even when there are no results, so that every begin is matched
            // by an end.
            m_sql.beginArrayInsert(p_tempTableName, p_dbcon);
            if(l_results != null) {
                // only enter the page matches
                l_maximumResultsSize = Math.min(l_results.length,p_pageLen);
                                                
                for(int i = 0; i < l_maximumResultsSize; i++) {
                    // Each hit is stored once per AND query id, so every operand's SQL can join on
                    // the same rows.
                    for(int l_queryId: p_andOperationQueryIDs) {
                        m_sql.insertRow(l_queryId,
                                ((VirtualServerImpl)p_fromServer).getID(),
                                l_results[i].getSearchScore(),
                                l_results[i].getFullPath());
                    }
                }
            }
            
            m_sql.endArrayInsert();
            
            // if there are more results, this value contains at least one more value than the page length
            return (l_results == null) ? false : (l_results.length > p_pageLen);
        } catch (InternalException l_ine) {
            throw new StorageServerException("ComposedContentOperator:100", l_ine, p_context);
        }
    }
    
    private DaslStatementSql m_sql = null;
    
    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/webdav/dasl/operator/ComposedContentOperator.java#5 $");
    }
    
}
