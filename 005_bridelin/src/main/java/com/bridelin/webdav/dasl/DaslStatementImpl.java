package com.bridelin.webdav.dasl;

import com.bridelin.common.InternalException;
import com.bridelin.common.StringUtil;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.Xml;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.properties.Namespace;
import com.bridelin.common.properties.PropertyDefinitionImpl;
import com.bridelin.common.properties.PropertyID;
import com.bridelin.common.properties.sql.DaslSql;
import com.bridelin.fileSystem.DaslQuery;
import com.bridelin.fileSystem.QueryRange;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.QueryTimedOutException;
import com.bridelin.storageServer.api.InvalidRequestException;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.api.search.content.ContentSearch3;
import com.bridelin.storageServer.search.content.OneConditionSearchConfig;
import com.bridelin.util.RuntimeProperties;
import com.bridelin.util.WebdavUtil;
import com.bridelin.util.XSSLog;
import com.bridelin.util.api.ServletUtil;
import com.bridelin.util.trackers.DaslStatementTracker;
import com.bridelin.webdav.api.BadRequestException;
import com.bridelin.webdav.dasl.api.DaslResultSet;
import com.bridelin.webdav.dasl.api.DaslTimedOutException;
import com.bridelin.webdav.dasl.api.QuerySchemaException;
import com.bridelin.webdav.dasl.api.ScopeException;
import com.bridelin.webdav.dasl.api.UnprocessableEntityException;
import com.bridelin.webdav.dasl.operation.AndOperation;
import com.bridelin.webdav.dasl.operation.LogicalOperation;
import com.bridelin.webdav.dasl.operation.OrOperation;
import com.bridelin.webdav.dasl.operation.RootOperation;
import com.bridelin.webdav.dasl.operator.CommentOperator;
import com.bridelin.webdav.dasl.operator.CompareOperator;
import com.bridelin.webdav.dasl.operator.ComposedContentOperator;
import com.bridelin.webdav.dasl.operator.ContentOperator;
import com.bridelin.webdav.dasl.operator.IsCollectionOperator;
import com.bridelin.webdav.dasl.operator.Operator;
import com.bridelin.webdav.dasl.operator.PagedOperator;
import com.bridelin.webdav.dasl.operator.RangeCompareOperator;
import com.bridelin.webdav.dasl.operator.RelativeDateOperator;
import com.bridelin.webdav.dasl.operator.SpecialOperator;

import java.io.StringWriter;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 *  This object represents a generic DASL statement.  It parses the DASL request elements and executes
 *  the resulting query through {@link DaslQuery#executeQuery}.
*/
public class DaslStatementImpl
{
    /**
     * The multiplier applied to the maximum DASL query size to get the number of rows in each
     * content-search page.
     */
    public static final double CONTENT_SLOP_FACTOR = 1.2;

    private StringBuffer m_where = new StringBuffer();
    private Vector<Object> m_whereBinds = new Vector<Object>();
    private StringBuffer m_from =  new StringBuffer();
    private StringBuffer m_orderBy = new StringBuffer();

    private Vector<CustomPropertyInlineView> m_inlineViews = new Vector<CustomPropertyInlineView>();
    private Vector<Object> m_inlineViewsBinds = new Vector<Object>();

    private DaslSql m_daslSql = null;
    private DaslSql m_inlineDaslSql = null;

    private ContextImpl m_context;
    private boolean m_readableEntriesOnly;
    private String m_fileSystem;

    private boolean m_hasContainsStmt;
    private JDBCConnection m_dbcon;
    private String m_tempTableName;
    private String m_fromPath;
    private VirtualServer m_fromServer;
    private Vector<PagedOperator> m_pagingOps = new Vector<PagedOperator>();
    private boolean m_searchAPIProperties;
    private int m_depth;
    protected Element m_basicSearchNode;
    protected Element m_scopeNode;
    protected Element m_selectNode;
    private QueryRange m_range;
    private long m_timeToDie;
    private boolean m_useComplexOperatorForLuceneSearch;

    /**
     * Shared by all instances, so the warning about an invalid iteration limit is logged at most
     * once.
     */
    private static AtomicBoolean m_iterationLimitInvalidWarned = new AtomicBoolean(false);

    static
    {
        //# register the class version
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/webdav/dasl/DaslStatementImpl.java#73 $");
    }

    /**
     *  Creates a new DaslStatementImpl corresponding to the passed-in fileSystem, fromPath, fromServer, context, readableEntriesOnly (true means "only select out readable entries"),
     *  basicSearchNode, scopeNode, and selectNode.</p>
     *
     * @param p_fileSystem
     *      The fileSystem for which the search is performed
     * @param p_fromPath
     *      The path for which the search is performed
     * @param p_fromServer
     *      The server for which the search is performed
     * @param p_context
     *      The user executing this search
     * @param p_readableEntriesOnly
     *      If true, return only readable entries
     * @param p_basicSearchNode
     *      The basicsearch node to parse
     * @param p_scopeNode
     *      The scope node to parse
     * @param p_selectNode
     *      The select node to parse
     * @param p_searchAPIProperties
     *      If true, then allow searching on the search API properties
     * @param p_range
     *      The results range
     * @param p_timeToDie
     *      The time at which the request expires
     */
    public DaslStatementImpl(String p_fileSystem, String p_fromPath, VirtualServer p_fromServer, ContextImpl p_context, boolean p_readableEntriesOnly,
                             Element p_basicSearchNode, Element p_scopeNode, Element p_selectNode, boolean p_searchAPIProperties, QueryRange p_range, long p_timeToDie)
    {
        this(p_fileSystem, p_fromPath, p_fromServer, p_context, p_readableEntriesOnly, p_basicSearchNode, p_scopeNode, p_selectNode,
                p_searchAPIProperties, p_range, p_timeToDie, false);
    }

    /**
     *  Creates a new DaslStatementImpl corresponding to the passed-in fileSystem, fromPath, fromServer, context, readableEntriesOnly (true means "only select out readable entries"),
     *  basicSearchNode, scopeNode, and selectNode.</p>
     *
     * @param p_fileSystem
     *      The fileSystem for which the search is performed
     * @param p_fromPath
     *      The path for which the search is performed
     * @param p_fromServer
     *      The server for which the search is performed
     * @param p_context
     *      The user executing this search
     * @param p_readableEntriesOnly
     *      If true, return only readable entries
     * @param p_basicSearchNode
     *      The basicsearch node to parse
     * @param p_scopeNode
     *      The scope node to parse
     * @param p_selectNode
     *      The select node to parse
     * @param p_searchAPIProperties
     *      If true, then allow searching on the search API properties
     * @param p_range
     *      The results range
     * @param p_timeToDie
     *      The time at which the request expires
     * @param p_useComplexOperatorForLuceneSearch
     *      If true, the lucene search would try to find the intersection of all the search operators
     */
    public DaslStatementImpl(String p_fileSystem, String p_fromPath, VirtualServer p_fromServer, ContextImpl p_context, boolean p_readableEntriesOnly,
            Element p_basicSearchNode, Element p_scopeNode, Element p_selectNode, boolean p_searchAPIProperties, QueryRange p_range, long p_timeToDie, boolean p_useComplexOperatorForLuceneSearch)
    {
        m_fileSystem=p_fileSystem;
        m_fromPath=p_fromPath;
        m_fromServer=p_fromServer;
        m_context=p_context;
        m_readableEntriesOnly=p_readableEntriesOnly;
        m_basicSearchNode = p_basicSearchNode;
        m_scopeNode = p_scopeNode;
        m_selectNode = p_selectNode;
        m_searchAPIProperties = p_searchAPIProperties;
        m_range = p_range;

        m_timeToDie = p_timeToDie;
        // Every negative value, including -1 and -2, is folded to -2, so a later check of
        // m_timeToDie > 0 means only "a real deadline was given". Zero is left as it is and also
        // means no deadline.
        if (m_timeToDie < 0L ||
            m_timeToDie == -1L ||
            m_timeToDie == -2L)
        {
            m_timeToDie = -2L;
        }

        m_useComplexOperatorForLuceneSearch = p_useComplexOperatorForLuceneSearch;
    }

    /**
     * Executes a DASL query with the results of this object.
     *
     * @return The results from the DASL query.
     * @exception BridelinException
     */
    public DaslResultSet executeDaslQuery() throws BridelinException
    {
        Vector<PropertyID> l_selectProperties=new Vector<PropertyID>();
        String l_mode=null;
        m_hasContainsStmt=false;
        try
        {

            try
            {
                // The depth must be parsed before the where clause, because content operators
                // capture m_depth when they are built in parseWhere.
                m_depth = WebdavUtil.getDepthCode(getDepth(m_scopeNode));
            }
            catch (InternalException l_ie)
            {
                throw new InvalidRequestException("Invalid depth element", m_context);
            }

            if(XSSLog.m_bWebDavTrace)
            {
                XSSLog.log(29, "DaslStatementImpl:249", "Searching FromURI = "+m_fromPath+" and server = "+m_fromServer.getName()+" and depth "+m_depth);
            }
            m_dbcon = m_context.getDBConnection(m_fileSystem);


            // The temporary table and connection must exist before parsing, because the content
            // and comment operators built in parseWhere receive m_tempTableName and m_dbcon.
            m_tempTableName = m_dbcon.initializeTemporaryTable("XYF_SEARCH_TEMP");
            m_daslSql = (DaslSql)m_dbcon.sqlClassLookup ("com.bridelin.common.properties");
            m_inlineDaslSql = (DaslSql)m_dbcon.sqlClassLookup("com.bridelin.common.properties.InlineView");

            l_mode = getSelectMode(m_selectNode);

            // A queryschema select never runs a query; it is reported through the exception.
            if(l_mode.equals("QUERYSCHEMA"))
            {
                throw new QuerySchemaException(m_fromServer, m_fromPath, m_context);
            }
            else if (l_mode.equals("PROP"))
            {
                l_selectProperties=getSelectProperties(m_selectNode);
            }

            // The constructor shares the m_from, m_where, m_orderBy and m_inlineViews buffers, so
            // its SQL fragments end up in this object's fields.
            DaslSqlConstructor l_cons=new DaslSqlConstructor(m_context, m_fromServer, m_daslSql, m_inlineDaslSql, m_inlineViews, m_from, m_where, m_orderBy);

            //# parse order by
            parseOrderByNode(m_basicSearchNode, l_cons);

            //# parse where
            parseWhereNode(m_basicSearchNode, l_cons);

        }
        catch (InternalException l_ie)
        {
            XSSLog.logException(41, "DaslStatementImpl:248", l_ie);
            throw new StorageServerException("DaslStatementImpl:249", l_ie, m_context);
        }
        catch(UnprocessableEntityException l_uee)
        {
            if(XSSLog.m_bWebDavTrace == true)
            {
                XSSLog.log(29, "DaslStatementImpl:251", l_uee.getMessage());
            }
            throw l_uee;
        }
        catch(ParseException l_pe)
        {
            if(XSSLog.m_bInfo)
            {
                XSSLog.logException(30, "DaslStatementImpl:254", "Parse Exception in XML body", l_pe);
            }
            throw new UnprocessableEntityException("DaslStatementImpl:256", m_context);
        }
        catch(ScopeException l_se)
        {
            if(XSSLog.m_bWebDavTrace == true)
            {
                XSSLog.logException(40, "DaslStatementImpl:258", "Error finding scope for search", l_se);
            }
            throw l_se;
        }

        // Content searches only support ranges that start at the first result.
        if ( m_hasContainsStmt && !m_range.isQueryStartingFrom1() )
        {
            throw new StorageServerException("DaslStatementImpl:189 Content search can not be paged", m_context);
        }

        //# base loop always receives at least one iteration
        DaslResultSetImpl l_return = null;
        int l_pageStart = 0;
        int l_curPage = 0;
        // Each content page asks for more rows than the DASL maximum, because later filtering can
        // drop some of them. For example, a maximum of 1000 gives pages of 1200 rows; the cast
        // truncates any fraction.
        int l_pageLen = (int) (Parameters.getMaxDaslQuerySize() * CONTENT_SLOP_FACTOR);
        boolean l_morePages = false;
        boolean l_iterationLimitReached = false;
        long l_queryStartTime = System.currentTimeMillis();

        // The first pass always runs because l_return starts null. Further passes happen only for
        // content searches, while some paged operator reported more rows, the query was not
        // stopped, and the iteration limit is not yet reached.
        while( l_return == null || (!l_return.wasQueryStopped() && m_hasContainsStmt && l_morePages && !l_iterationLimitReached) )
        {
            // Give up once the request's deadline has passed.
            if ( m_timeToDie > 0L &&
                 System.currentTimeMillis() > m_timeToDie )
            {
                // Record the query statistics before throwing, so the tracker also sees queries
                // that timed out between pages.
                trackQuery(l_queryStartTime, l_curPage, l_return);

                throw new DaslTimedOutException(serializeForStatistics(true), m_context);
            }

            Iterator<PagedOperator> l_iter=m_pagingOps.iterator();
            l_morePages = false;
            // In this mode every paged operator is cast to ContentOperator, so every entry in
            // m_pagingOps must be one. All the conditions are handed to a single composed
            // operator, which fills one page for all of them together.
            if ( m_useComplexOperatorForLuceneSearch )
            {
                List<OneConditionSearchConfig> l_conditionsSet = new ArrayList<>();
                Set<Integer> l_queryIDSet = new HashSet<>();
                while(l_iter.hasNext())
                {
                    ContentOperator l_operator = (ContentOperator)l_iter.next();
                    l_conditionsSet.add(l_operator.getSearchConfiguration());
                    l_queryIDSet.add(l_operator.getQueryId());
                }
                ComposedContentOperator l_composedOperator = new ComposedContentOperator(m_dbcon);
                if (l_composedOperator.populatePage(l_pageStart, l_pageLen, l_conditionsSet, l_queryIDSet, m_fromServer, m_fromPath, m_depth, m_tempTableName, m_context, m_dbcon))
                {
                    l_morePages = true;
                }
            }
            else
            {
                // The loop does not stop at the first true result. Every operator has to fill its
                // page for this pass, and more pages are wanted if any one of them still has rows.
                while(l_iter.hasNext())
                {
                    if(l_iter.next().populatePage(l_pageStart, l_pageLen, m_dbcon))
                    {
                        l_morePages=true;
                    }
                }
            }

            try
            {
                // The query reads m_from, m_where, m_orderBy and the binds built during parsing.
                // These are the same on every pass; only the contents of the temporary table
                // change.
                l_return = DaslQuery.executeQuery(m_fileSystem, m_fromServer, m_fromPath, m_depth,
                        m_inlineViews, m_from.toString(), m_where.toString(), m_orderBy.toString(),
                        m_inlineViewsBinds, m_whereBinds, m_context, m_readableEntriesOnly,
                        m_range, l_mode, l_selectProperties, m_timeToDie);
            }
            catch (QueryTimedOutException l_qte)
            {
                trackQuery(l_queryStartTime, l_curPage, l_return);
                throw new DaslTimedOutException(serializeForStatistics(true), m_context, l_qte);
            }

            // Pages are counted from 0, so with a limit of 2 this becomes true after the second
            // pass (l_curPage is 1) and the loop stops.
            l_iterationLimitReached=(l_curPage >= getIterationLimit() - 1);
            if(XSSLog.m_bWebDavTrace)
            {
                String l_line = String.format("Where clause = %1$s, m_whereBinds = %2$s, number of results %3$s in %4$s iterations, flags [%5$s,%6$s,%7$s].", m_where, StringUtil.vectorToString(m_whereBinds), l_return.getNumEntries(), l_curPage + 1, l_morePages, l_return.wasQueryStopped(), l_iterationLimitReached);
                XSSLog.log(29,"DaslStatementImpl:317",l_line);
            }
            // The next pass asks every paged operator for the following window. With 1200-row
            // pages the starts run 0, 1200, 2400.
            l_pageStart+=l_pageLen;
            l_curPage++;
        }

        trackQuery(l_queryStartTime, l_curPage, l_return);

        //# if we maxed output from content restrictions, try to convey that information.
        if(m_hasContainsStmt)
        {
            // The flag is set only when the loop stopped on the iteration limit while operators
            // still reported more rows, so callers know the results may be incomplete.
            if(l_iterationLimitReached && l_morePages)
            {
                l_return.setContentSearchMaxPageIterationsReached(true);
            }
            try
            {
                m_dbcon.cleanupTemporaryTable("XYF_SEARCH_TEMP");
            }
            catch(InternalException l_ie)
            {
                throw new StorageServerException("DaslStatementImpl:496", l_ie, m_context);
            }
        }

        return l_return;
    }

    //# public methods

    /**
     *  Generates a String containing any relevant stats that may be useful for gathering
     *  information during the execution of this DasL statement.
     *
     * @param p_forLogOnly If true, the output is formatted to be released to the logs.
     *                     As such, the data should not be subject to HTML formatting
     * @return A string containing stats relevant to the run of this DaslStatementImpl.
     */
    public synchronized String serializeForStatistics(boolean p_forLogOnly)
    {
        StringBuilder l_output = new StringBuilder();

        l_output.append("\n[");

        //# add information about the path
        l_output.append("\n\tpath: ");  //$NON-NLS-1$
        // An empty or null path is shown as the root path.
        l_output.append( StringUtils.isEmpty(m_fromPath) ? "/" :  m_fromPath);
        l_output.append("\n\t"); //$NON-NLS-1$
        l_output.append( m_range.toString());

        //# add the current stack trace
        if(!p_forLogOnly)
        {
            // The stack trace is added only for HTML output, not for log output. It is taken from
            // a new exception, so it shows the caller of this method.
            String l_stacktrace = "";
            try
            {
                // dynamically generate exception so we can grab the stack trace
                throw new Exception();
            }
            catch (Exception e)
            {
                l_stacktrace = StringUtil.getExceptionStackTrace(e);
                l_output.append("\n\tstacktrace: "); //$NON-NLS-1$
                l_output.append(l_stacktrace);
            }
        }

        //# add the DASL request
        l_output.append("\n\tDASL: "); //$NON-NLS-1$
        try
        {
            TransformerFactory l_factory = TransformerFactory.newInstance();
            Transformer l_transformer = l_factory.newTransformer();
            l_transformer.setOutputProperty(OutputKeys.INDENT, "yes");  //$NON-NLS-1$

            StringWriter l_writer = new StringWriter();
            StreamResult l_result = new StreamResult(l_writer);

            // The whole owner document is serialized, not just the basicsearch element.
            DOMSource l_source = new DOMSource(m_basicSearchNode.getOwnerDocument());
            l_transformer.transform(l_source, l_result);

            // Log output is left raw; HTML output is escaped with makeHtmlSafe.
            if(p_forLogOnly)
            {
                l_output.append(l_writer.toString());
            }
            else
            {
                l_output.append(ServletUtil.makeHtmlSafe(l_writer.toString()));
            }
        }
        catch (TransformerException l_te)
        {
            // A transform failure is logged and the text so far is still returned.
            XSSLog.logException(31, "DaslStatementImpl:287", "Failed to transform XML document for statistics.", l_te);
        }
        l_output.append("\n]\n");   //$NON-NLS-1$

        return l_output.toString();
    }

    //# private methods

    /**
     *  Parses out the passed-in basicSearchNode's where clause and generates the command binds.
     *
     * @param p_basicSearchNode
     * @param p_cons
     * @exception UnprocessableEntityException
     * @exception StorageServerException
     * @exception ScopeException
     * @exception ParseException
     * @exception BadRequestException
     * @exception InvalidRequestException
     * @exception InternalException
     */
    private void parseWhereNode(Element p_basicSearchNode, DaslSqlConstructor p_cons) throws UnprocessableEntityException,
                StorageServerException, ScopeException, ParseException, BadRequestException, InvalidRequestException, InternalException
    {
        //# parse where
        NodeList l_allWhere = p_basicSearchNode.getElementsByTagNameNS("DAV:", "where");

        // A missing where clause is allowed and adds no condition. More than one is rejected.
        if(l_allWhere.getLength()==1)
        {
            Element[] l_conds = Xml.getChildElements(l_allWhere.item(0));

            if(l_conds.length == 0)
            {
                throw new UnprocessableEntityException("DaslStatementImpl:801 - where clause must have operation", m_context);
            }

            RootOperation l_root=new RootOperation();
            // Every top-level condition is added to one root operation, so the conditions are
            // combined the way RootOperation combines them.
            for(int i=0; i<l_conds.length; i++)
            {
                parseWhere(l_conds[i], l_root, false);
            }

            l_root.getSql(p_cons);
            // The built SQL can hold only one inline view of custom properties.
            if(m_inlineViews.size() > 1)
            {
                throw new InternalException("DaslStatementImpl:220 too many inline views");
            }
            m_inlineViewsBinds.addAll(p_cons.getInlineViewsBinds());
            m_whereBinds.addAll(p_cons.getWhereBinds());

        }
        else if(l_allWhere.getLength() > 1)
        {
            throw new UnprocessableEntityException("DaslStatementImpl:715 - too many 'where' elements", m_context);
        }
    }

    /**
     * Parses a where element from the DasL request, and adds it to the query.  Will call
     * parseWhere recursively for AND, OR, and NOT statements.
     *
     * @param p_node
     *     The where element.
     * @param p_parent
     *     The parent where statement, used
     *     to add SQL fragments to the SQL query.
     * @param p_not
     *     True if a NOT statement was
     *     encountered when parsing elements.
     * @exception InternalException
     * @exception InvalidRequestException
     * @exception ScopeException
     * @exception StorageServerException
     * @exception UnprocessableEntityException
     */
    private void parseWhere(Element p_node, LogicalOperation p_parent, boolean p_not) throws InternalException, InvalidRequestException, ScopeException, StorageServerException, UnprocessableEntityException
    {
        int l_op = DaslUtil.mapOperator(p_node.getNamespaceURI(), p_node.getLocalName());

        // 1001 = and, 1002 = or
        if(l_op == 1001 || l_op == 1002)
        {
            LogicalOperation l_opn;
            // By De Morgan's rule, under a pending NOT an "and" becomes an "or" and an "or"
            // becomes an "and". The negation is then passed down to the children.
            if((l_op == 1001 && !p_not) || (l_op == 1002 && p_not))
            {
                l_opn = new AndOperation();
            }
            else
            {
                l_opn = new OrOperation();
            }

            Element[] l_kids = Xml.getChildElements(p_node);
            for(int i=0;i<l_kids.length; i++)
            {
                parseWhere(l_kids[i], l_opn, p_not);
            }

            // An and/or element with no recognised children is rejected. Unknown children throw in
            // the default case before this point.
            if(l_opn.getNodes().length<1)
            {
                throw new UnprocessableEntityException(p_node.getLocalName()+" must contain at least one valid operator or operation.", m_context);
            }

            p_parent.addOperation(l_opn);
        }
        else
        {
            switch(l_op)
            {
                // Values 0 to 13, except 6, are plain comparisons. Value 6 is a content search.
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                case 13:
                {
                    p_parent.addOperator(new CompareOperator(l_op, m_context, m_fromServer, p_node, p_not, m_searchAPIProperties));
                }
                break;

                case 21:
                {
                    p_parent.addOperator(new RangeCompareOperator(l_op, m_context, m_fromServer, p_node, p_not, m_searchAPIProperties));
                }
                break;

                case 22:
                case 23:
                {
                    p_parent.addOperator(new RelativeDateOperator(l_op, m_context, m_fromServer, p_node, p_not, m_searchAPIProperties));
                }
                break;

                case 15:
                {
                    p_parent.addOperator(new IsCollectionOperator(l_op, m_context, p_node, p_not));
                }
                break;

                case 16:
                {
                    p_parent.addOperator(new CommentOperator(l_op, m_context, p_node, p_not, m_dbcon));
                }
                break;

                case 14:
                {
                    p_parent.addOperator(new SpecialOperator(l_op, m_context, m_fromServer, p_node, p_not, m_searchAPIProperties));
                }
                break;

                case 17:
                {
                    //# handle scope attribute
                    String l_scope = p_node.getAttribute("scope");
                    // With no scope attribute, or an empty one, the search covers all scopes.
                    ContentSearch3.SCOPE[] l_scopeValue = new ContentSearch3.SCOPE[1];
                    l_scopeValue[0] = ContentSearch3.SCOPE.ALL;

                    if ((l_scope != null) && !l_scope.isEmpty())
                    {
                        // The array is sized by the number of comma-separated tokens. Any unknown
                        // token, even after trimming, rejects the whole request, so every slot is
                        // always filled.
                        StringTokenizer l_tokenizer = new StringTokenizer(l_scope, ",");
                        l_scopeValue = new ContentSearch3.SCOPE[l_tokenizer.countTokens()];
                        int l_tokenCount = 0;
                        while (l_tokenizer.hasMoreElements())
                        {
                            String l_token = l_tokenizer.nextToken().trim();

                            if (l_token.equalsIgnoreCase("file-contains"))
                            {
                                l_scopeValue[l_tokenCount] = ContentSearch3.SCOPE.FILE_CONTENT;
                            }
                            else if (l_token.equalsIgnoreCase("tags-contains"))
                            {
                                l_scopeValue[l_tokenCount] = ContentSearch3.SCOPE.TAGS;
                            }
                            else if (l_token.equalsIgnoreCase("filename-contains"))
                            {
                                l_scopeValue[l_tokenCount] = ContentSearch3.SCOPE.FILE_NAME;
                            }
                            else if (l_token.equalsIgnoreCase("property-value-contains"))
                            {
                                l_scopeValue[l_tokenCount] = ContentSearch3.SCOPE.PROPERTY_VALUES;
                            }
                            else if (l_token.equalsIgnoreCase("all"))
                            {
                                l_scopeValue[l_tokenCount] = ContentSearch3.SCOPE.ALL;
                            }
                            else // invalid scope value
                            {
                                throw new ScopeException("DaslStatementImpl:371:Invalid attribute Scope to Bridelin Contains", m_context);
                            }
                            l_tokenCount++;
                        }
                    }

                    // Every content-type operator sets the contains flag and is registered in
                    // m_pagingOps, so executeDaslQuery pages it and applies the paging rules.
                    m_hasContainsStmt=true;
                    ContentOperator l_xcontentOp = new ContentOperator(l_op, m_context, p_node, p_not, m_fromServer, m_fromPath, m_depth, m_tempTableName, m_dbcon, l_scopeValue);
                    m_pagingOps.add(l_xcontentOp);
                    p_parent.addOperator(l_xcontentOp);
                }
                break;

                case 6:
                {
                    m_hasContainsStmt=true;
                    ContentOperator l_contentOp = new ContentOperator(l_op, m_context, p_node, p_not, m_fromServer, m_fromPath, m_depth, m_tempTableName, m_dbcon, ContentSearch3.SCOPE.FILE_CONTENT);
                    m_pagingOps.add(l_contentOp);
                    p_parent.addOperator(l_contentOp);
                }
                break;

                case 18:
                {
                    m_hasContainsStmt = true;
                    ContentOperator l_tagscontentOp = new ContentOperator(l_op,m_context, p_node, p_not, m_fromServer, m_fromPath, m_depth, m_tempTableName, m_dbcon, ContentSearch3.SCOPE.TAGS);
                    m_pagingOps.add(l_tagscontentOp);
                    p_parent.addOperator(l_tagscontentOp);
                }
                break;

                case 19:
                {
                    m_hasContainsStmt = true;
                    ContentOperator l_fncontentOp = new ContentOperator(l_op,m_context, p_node, p_not, m_fromServer, m_fromPath, m_depth, m_tempTableName, m_dbcon, ContentSearch3.SCOPE.FILE_NAME);
                    m_pagingOps.add(l_fncontentOp);
                    p_parent.addOperator(l_fncontentOp);
                }
                break;

                case 20:
                {
                    m_hasContainsStmt = true;
                    ContentOperator l_pvcontentOp = new ContentOperator(l_op,m_context, p_node, p_not, m_fromServer, m_fromPath, m_depth, m_tempTableName, m_dbcon, ContentSearch3.SCOPE.PROPERTY_VALUES);
                    m_pagingOps.add(l_pvcontentOp);
                    p_parent.addOperator(l_pvcontentOp);
                }
                break;

                // A NOT does not create its own node. Its children attach to the current parent
                // with the negation flipped, so a double NOT cancels out.
                case 1003:
                {
                    //# not: parse the children with the negation flipped
                    Element[] l_kids = Xml.getChildElements(p_node);

                    for(int i=0; i<l_kids.length; i++)
                    {
                        parseWhere(l_kids[i], p_parent, !p_not);
                    }
                }
                break;

                default:
                {
                    throw new UnprocessableEntityException("Unknown operation in DASL query DAV:where ["+p_node.getNamespaceURI()+p_node.getLocalName()+"]", m_context);
                }
            }
        }
    }

    /**
     *  Gets the depth specified in the passed-in scopeNode.</p>
     *
     * @param p_scopeNode
     *      The scopeNode containing the depth to be retrieved
     * @return The depth specified in the passed-in scopeNode.
     * @exception ScopeException
     *      If there is not exactly one depth element or its contents are not a single text node.
     */
    private String getDepth(Element p_scopeNode) throws ScopeException
    {
        NodeList l_allDepth=p_scopeNode.getElementsByTagNameNS("DAV:", "depth");

        // A missing depth element also fails here, because item(0) is null and null is not an
        // Element.
        if(l_allDepth.getLength() > 1 || !(l_allDepth.item(0) instanceof Element))
        {
            throw new ScopeException("DaslStatementImpl:674 - too many or incorrect 'depth' element", m_context);
        }

        Element l_depthNode=(Element)l_allDepth.item(0);

        NodeList l_depthNodeList=l_depthNode.getChildNodes();
        // The depth element must contain exactly one text node. Mixed content or child elements
        // are rejected.
        if(l_depthNodeList.getLength() == 1 && l_depthNodeList.item(0) instanceof Text)
        {
            return l_depthNodeList.item(0).getNodeValue().trim();
        }
        else
        {
            throw new ScopeException("DaslStatementImpl:781 - illegal depth node contents", m_context);
        }
    }

    /**
     *  Gets the way in which the values retrieved from the passed-in selectNode should be selected.
     */
    private String getSelectMode(Element p_selectNode) throws UnprocessableEntityException
    {
        String l_mode;
        NodeList l_allAllProp=p_selectNode.getElementsByTagNameNS("DAV:", "allprop");

        // The checks run in a fixed order: allprop first, then queryschema, then exactly one prop
        // element.
        if(l_allAllProp.getLength()==1)
        {
            l_mode="ALLPROP";
        }
        else
        {
            NodeList l_allQuerySchema=p_selectNode.getElementsByTagNameNS("DAV:","queryschema");

            if(l_allQuerySchema.getLength()==1)
            {
                l_mode="QUERYSCHEMA";
            }
            else
            {
                NodeList l_allProp=p_selectNode.getElementsByTagNameNS("DAV:","prop");
                if ((l_allProp.getLength() != 1) || !(l_allProp.item(0) instanceof Element))
                {
                    throw new UnprocessableEntityException("DaslStatementImpl:700 - illegal prop element usage", m_context);
                }
                l_mode="PROP";
            }
        }
        return l_mode;
    }

    /**
     *  Gets the properties specified in the prop element of the passed-in selectNode.</p>
     *
     * @param p_selectNode
     *      The selectNode containing the prop element whose properties are to be retrieved
     * @return The properties specified in the prop element of the passed-in selectNode.
     * @exception UnprocessableEntityException
     *      If there is not exactly one prop element or it contains no properties.
     * @exception InternalException
     * @exception StorageServerException
     */
    private Vector<PropertyID> getSelectProperties(Element p_selectNode) throws UnprocessableEntityException, InternalException, StorageServerException
    {
        Namespace l_namespace;
        Vector<PropertyID> l_selectProperties = new Vector<PropertyID>(5);

        NodeList l_propNodes=p_selectNode.getElementsByTagNameNS("DAV:", "prop");
        if(l_propNodes.getLength()!=1)
        {
            throw new UnprocessableEntityException("DaslStatementImpl:786 -  >1 prop element in select", m_context);
        }

        // getElementsByTagName("*") returns every descendant element, so nested elements inside a
        // property are also selected as properties.
        NodeList l_props=((Element)l_propNodes.item(0)).getElementsByTagName("*");
        for(int i=0;i<l_props.getLength(); i++)
        {
            Node l_node=l_props.item(i);
            if(l_node instanceof Element)
            {
                // A namespace that is not known is replaced by a temporary one, so unknown
                // properties are still selected.
                l_namespace = Namespace.find(l_node.getNamespaceURI());

                if (l_namespace == null)
                {
                    l_namespace = Namespace.getTemporaryNamespace(l_node.getNamespaceURI());
                }

                l_selectProperties.add(new PropertyID(l_namespace, l_node.getLocalName()));
            }
        }
        if(l_selectProperties.size()==0)
        {
            throw new UnprocessableEntityException("DaslStatementImpl:799 - No properties found in prop in select", m_context);
        }
        return l_selectProperties;
    }

    /**
     *  Parses out the orderby node from the passed-in basicSearchNode, and generates the order by code for the
     *  SQL query.
     *
     * @param p_basicSearchNode
     *     The basicsearch node from the DasL
     *     request.
     * @param p_cons
     *     The structure that stores all data
     *     related to the order by elements from the DASL request.
     * @exception UnprocessableEntityException
     * @exception StorageServerException
     * @exception ParseException
     * @exception BadRequestException
     * @exception InternalException
     */
    private void parseOrderByNode(Element p_basicSearchNode, DaslSqlConstructor p_cons) throws UnprocessableEntityException, StorageServerException, ParseException, BadRequestException, InternalException
    {
        //# parse orderby
        NodeList l_orderByNodes = p_basicSearchNode.getElementsByTagNameNS("DAV:",
                                                                           "orderby");

        if (l_orderByNodes.getLength() == 1)
        {
            Element l_orderByNode = (Element)l_orderByNodes.item(0);

            NodeList l_orderNodes = l_orderByNode.getElementsByTagNameNS("DAV:",
                                                                         "order");

            if (l_orderNodes.getLength() == 0)
            {
                throw new UnprocessableEntityException("DaslStatementImpl:801 - no order nodes found", m_context);
            }

            for (int i = 0; i < l_orderNodes.getLength(); i++)
            {
                Element l_order = (Element)l_orderNodes.item(i);

                // The flag is the negation of Operator.isCaseLess, so l_isCaseless is true when
                // the order element is not caseless.
                boolean l_isCaseless = !Operator.isCaseLess(l_order);

                // parse property
                NodeList l_props = l_order.getElementsByTagNameNS("DAV:",
                                                                  "prop");

                // The prop element is looked up among all descendants of the order element, so a
                // nested prop also counts toward the limit of one.
                if (l_props.getLength() != 1)
                {
                    throw new UnprocessableEntityException("DaslStatementImpl:794 - need single 'prop' element in 'order'", m_context);
                }

                //# the prop is a single element (e.g. <getcontentlength>)
                Element l_prop = (Element)l_props.item(0);
                Element[] l_propNameList = Xml.getChildElements(l_prop);
                if (l_propNameList.length != 1)
                {
                    throw new UnprocessableEntityException("DaslStatementImpl:798 - prop name must be element ", m_context);
                }

                //# extract namespace and property from element
                Element l_propNameElement = l_propNameList[0];
                String l_namespaceName = l_propNameElement.getNamespaceURI();
                Namespace l_namespace = Namespace.find(l_namespaceName);

                if (l_namespace == null)
                {
                    l_namespace = Namespace.getTemporaryNamespace(l_namespaceName);
                }

                PropertyID l_propID = new PropertyID(l_namespace, getPropertyName(l_propNameElement));

                // parse descending
                boolean l_descending = false;
                NodeList l_descendingNodes = l_order.getElementsByTagNameNS("DAV:",
                        "descending");

                // Any descending element anywhere under the order element makes the sort
                // descending.
                if (l_descendingNodes.getLength() > 0)
                {
                    l_descending = true;
                }

                // output SQL Order by clause
                if (i != 0)
                {
                    m_orderBy.append(", ");
                }

                addOrderBySql(p_cons, l_propID, l_descending, l_isCaseless);
                m_orderBy.append(" ");
            }
        }
        else if (l_orderByNodes.getLength() > 1)
        {
            throw new UnprocessableEntityException("DaslStatementImpl:793 - too many orderby nodes", m_context);
        }
    }

    /**
     * Adds the SQL code to perform the ordering described by this Order By clause to the SQL query
     * currently being built.
     *
     * @param p_cons
     *     The structure containing SQL information on the fragments of SQL
     *     for the current query.
     *     <P>
     * @param p_propID
     *     The property ID to order by.
     * @param p_descending
     *     True if descending ordering should
     *     be used.
     * @param p_isCaseless
     *     True if the ordering should be
     *     case insensitive.
     * @exception ParseException
     * @exception BadRequestException
     * @exception StorageServerException
     */
    private void addOrderBySql(DaslSqlConstructor p_cons, PropertyID p_propID, boolean p_descending, boolean p_isCaseless) throws ParseException, BadRequestException, StorageServerException
    {
        try
        {
            // A property with no definition cannot be sorted on, so the request fails.
            PropertyDefinitionImpl l_thisProp = PropertyDefinitionImpl.find(p_propID, m_fromServer, m_context);
            if(l_thisProp==null)
            {
                throw new BadRequestException("Property In ORDER BY not defined");
            }

            l_thisProp.orderBySql(m_daslSql, p_cons, p_isCaseless, null);
        }
        catch (InternalException l_ie)
        {
            throw new StorageServerException("DaslStatementImpl:837", l_ie, m_context);
        }

        if (p_descending)
        {
            // The descending keyword is appended after the column that orderBySql wrote.
            m_orderBy.append(m_daslSql.getDescending());
        }
    }

    /**
     *  Gets the right name from a custom property name element by unescaping its local name.
     *
     * @param p_propertyNameElement
     *     The element for a particular
     *     property name.
     * @return The property name.
     */
    private String getPropertyName(Element p_propertyNameElement)
    {
        return Xml.unescapeStringForXmlElementName(p_propertyNameElement.getLocalName());
    }

    /**
     * Tracks the query if the runtime property has been set.
     * 
     * @param p_queryStartTime The time when the query started
     * @param p_currentPage The current page from the query
     * @param p_result The result set.
     */
    private void trackQuery(long p_queryStartTime, int p_currentPage, DaslResultSetImpl p_result)
    {
        if  ( DaslStatementTracker.getInstance().allowTracking() )
        {
            long l_queryOverallDuration = System.currentTimeMillis() - p_queryStartTime;
            // A timeout before the first query finishes has no result set yet, so it is reported
            // as zero results.
            int l_numResults = p_result == null ? 0 : p_result.getQueryResultSize();
            DaslStatementTracker.getInstance().trackTimedOutQuery(l_queryOverallDuration, p_currentPage, l_numResults, this);
        }
    }

    /**
     * Reads the paged search iteration limit parameter.  If it is greater than the configured
     * maximum, the configured default is used instead and a warning is logged once.
     *
     * @return Returns the number of iterations for a paged content search to execute.
     */
    private static int getIterationLimit()
    {
        int l_limit = Parameters.getPagedSearchIterationLimit();
        // A limit above the maximum (900 by default) is replaced by the default (2 by default). A
        // limit of zero or below is kept, and then the loop stops after its first pass.
        if(l_limit > RuntimeProperties.getInstance().getIntegerValue("DaslStatementImpl.iterationLimitMax", 900))
        {
            l_limit = RuntimeProperties.getInstance().getIntegerValue("DaslStatementImpl.iterationLimitDefault", 2);
            // getAndSet makes sure the warning is logged only once per process, even when several
            // threads call this at the same time.
            if (!m_iterationLimitInvalidWarned.getAndSet(true))
            {
                XSSLog.log(40, "DaslStatementImpl:750",
                        "Iteration limit parameter set to an invalid value. Using default value "
                                + l_limit);
            }
        }
        return l_limit;
    }
}
