package com.bridelin.webdav.dasl.operator;

import com.bridelin.common.InternalException;
import com.bridelin.common.SequenceGenerator;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.InvalidRequestException;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.api.search.content.ContentSearch3;
import com.bridelin.storageServer.search.content.OneConditionSearchConfig;
import com.bridelin.webdav.dasl.DaslSqlConstructor;
import com.bridelin.webdav.dasl.api.ScopeException;
import com.bridelin.webdav.dasl.api.UnprocessableEntityException;
import com.bridelin.webdav.dasl.api.sql.DaslStatementSql;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * This class either delegates the processing to composed content operator or performs simple
 * content search.
 *
 */
public class ContentOperator extends PagedOperator {
    
   /**
    * @param p_operator operator type
    * @param p_context user context
    * @param p_element element from DASL query
    * @param p_not if this is not operands
    * @param p_fromServer current virtual server
    * @param p_tempTableName name of the temporary table to use
    * @param p_dbcon database connection
    * @throws UnprocessableEntityException
    * @throws StorageServerException
    * @throws ScopeException
    * @throws InternalException
    */
    public ContentOperator(int p_operator, Context p_context, Element p_element, boolean p_not,
            VirtualServer p_fromServer, String p_fromPath, int p_depth, String p_tempTableName, JDBCConnection p_dbcon,
            ContentSearch3.SCOPE p_scope)
            throws UnprocessableEntityException, InternalException, InvalidRequestException, StorageServerException, ScopeException {
        // A single scope is wrapped in a one-element array and handled by the array constructor.
        this(p_operator, p_context, p_element, p_not, p_fromServer, p_fromPath, p_depth, p_tempTableName, p_dbcon,
                new ContentSearch3.SCOPE[] {p_scope});
    }
    
    public ContentOperator(int p_operator, Context p_context, Element p_element, boolean p_not,
            VirtualServer p_fromServer, String p_fromPath, int p_depth, String p_tempTableName, JDBCConnection p_dbcon,
            ContentSearch3.SCOPE[] p_scope)
            throws UnprocessableEntityException, InternalException, InvalidRequestException, StorageServerException, ScopeException {
        super(p_operator, p_not, p_element, p_context);
        NodeList l_nl = p_element.getChildNodes();
        Node l_node = l_nl.item(0);
        
        // The search is set up only when the first child is text; otherwise the search
        // configuration and SQL stay null and the operator adds nothing.
        if (l_node instanceof Text) {
            m_fromServer = p_fromServer;
            m_fromPath = p_fromPath;
            m_depth = p_depth;
            m_sql = (DaslStatementSql) (p_dbcon.sqlClassLookup("com.bridelin.webdav.dasl.api.DaslStatement"));
            m_sql = m_sql.getNewInstance();
            // Each operator gets a new query id so that its rows in the shared temp table can be
            // told apart.
            m_queryID = SequenceGenerator.getNextval("xyf_searches");
            m_searchConfiguration = new OneConditionSearchConfig(((Text)l_node).getNodeValue(), p_scope);
        }
        // Set even when no search is configured, so populatePage can still open and close the
        // insert on the table.
        m_tempTableName = p_tempTableName;
    }

    /**
     * Populates the page with results.

     * @param p_pageStart start position of page
     * @param p_pageLen length of the page
     * @param p_dbcon database connection
     * @throws ScopeException
     * @throws StorageServerException
     * @throws InvalidRequestException
     * @throws InternalException
     * @throws UnprocessableEntityException
     * @return true if more results are available
     */
    public boolean populatePage(int p_pageStart, int p_pageLen, JDBCConnection p_dbcon) throws BridelinException {
        // With no configuration, both collections stay empty and the composed operator returns
        // false at once.
        List<OneConditionSearchConfig> l_searchConfigurations = new ArrayList<OneConditionSearchConfig>();
        Set<Integer> l_andOperationQueryIDs = new HashSet<Integer>();
        if (m_searchConfiguration != null) {
            l_searchConfigurations.add(m_searchConfiguration);
            l_andOperationQueryIDs.add(m_queryID);
        }
        
        // A single condition goes through the same path as an AND group, with just one entry.
        ComposedContentOperator l_composedOperator = new ComposedContentOperator(p_dbcon);
        return l_composedOperator.populatePage(p_pageStart, p_pageLen, l_searchConfigurations, l_andOperationQueryIDs, 
                m_fromServer, m_fromPath, m_depth, m_tempTableName, getContext(), p_dbcon);
    }

    /**
     * Generates SQL from the set of querried operands.
     * 
     * @param p_cons SQL constructor
     */
    public void getSql(DaslSqlConstructor p_cons) {
        // A join cannot express the negation, so for NOT the contains condition goes into the
        // WHERE clause instead.
        boolean l_canUseJoin = p_cons.areInlineViewsEnabled() && !isNot();
        if (m_sql != null) {
            if (isNot()) {
                // The brackets keep NOT bound to the whole contains clause.
                p_cons.getWhere().append(" (NOT ");
            }
            m_sql.buildContainsSql(l_canUseJoin, p_cons.getFrom(), p_cons.getWhere(), p_cons.getOrderBy(),
                    p_cons.getWhereBinds(), m_queryID, m_tempTableName);
            if (isNot()) {
                p_cons.getWhere().append(") ");
            }
        }
    }
    
    public OneConditionSearchConfig getSearchConfiguration() {
        return m_searchConfiguration;
    }
    
    public int getQueryId() {
        return m_queryID;
    }
    
    Set<Integer> m_andOperationQueryIDs = null;

    private String m_tempTableName;
    private DaslStatementSql m_sql = null;
    private VirtualServer m_fromServer;
    private String m_fromPath;
    private int m_depth;
    private OneConditionSearchConfig m_searchConfiguration;
    private int m_queryID;

    static {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/webdav/dasl/operator/ContentOperator.java#31 $");
    }
    
}
