package com.bridelin.webdav.dasl.api;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.URL;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.fileSystem.DirectoryEntry;
import com.bridelin.fileSystem.QueryRange;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.HTTPContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.HTTPContext;
import com.bridelin.storageServer.admin.api.DocumentStore;
import com.bridelin.storageServer.api.FileSystem;
import com.bridelin.storageServer.api.FileSystemDirectory;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.api.StorageServerIOException;
import com.bridelin.storageServer.api.search.content.ContentSearch3;
import com.bridelin.storageServer.api.search.content.ContentSearchFactory;
import com.bridelin.storageServer.api.search.content.SearchRestrictedException;
import com.bridelin.storageServer.api.webApplication.ContextConfigData;
import com.bridelin.storageServer.api.webApplication.WebApplicationManager;
import com.bridelin.storageServer.api.webApplication.WebApplicationModule;
import com.bridelin.storageServer.search.content.ContentSearchImpl;
import com.bridelin.util.XSSLog;
import com.bridelin.util.XmlParserFactory;
import com.bridelin.util.api.ServletUtil;
import com.bridelin.webdav.dasl.DaslCommonQueryOptimizer;
import com.bridelin.webdav.dasl.DaslQueryInfo;
import com.bridelin.webdav.dasl.DaslResultSetImpl;
import com.bridelin.webdav.dasl.DaslStatementImpl;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
*
* Manages the execution of a DASL query
*
*/

public class DaslStatement
	{
	private InputSource m_inSource;
	private ContextImpl m_context;
	private boolean m_readableEntriesOnly;
	private boolean m_searchAPIProperties;
	private Element m_basicSearchNode;
	private Element m_scopeNode;
	private Element m_selectNode;
	private VirtualServer m_fromServer;
	private String m_fromPath;
	private String m_inString;
	private String m_servletOutPrefix;
	private DaslStatementImpl[] m_daslStatements;

	static
		{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/webdav/dasl/api/DaslStatement.java#70 $");
		}

/**
 * The constructor validates and reads in the DASL source.
 * @param p_inStream the stream containing the DASL query
 * @param p_context the context to execute the statement in
 * @param p_readableEntriesOnly - if its true only readable entries will be returned else everything will be returned.
 * @param p_searchAPIProperties - if its true Search API property type questions can be run agains. Else Search API ids are turned
 * into the corresponding properties when the query is run.
*/
	public DaslStatement(InputStream p_inStream, Context p_context, boolean p_readableEntriesOnly, boolean p_searchAPIProperties)
		{
		this(new InputSource(p_inStream), p_context, p_readableEntriesOnly, p_searchAPIProperties);
		}

	public DaslStatement(InputStream p_inStream, Context p_context, boolean p_readableEntriesOnly)
		{
		this(p_inStream, p_context, p_readableEntriesOnly, false);
		}

/**
 * The constructor validates and reads in the DASL source.
 * @param p_inStream the stream containing the DASL query
 * @param p_context the context to execute the statement in
*/
	public DaslStatement(InputStream p_inStream, Context p_context)
		{
		this(p_inStream, p_context, true, false);
		}

/**
 * The constructor validates and reads in the DASL source.
 * @param p_inString the string containing the DASL query
 * @param p_context the context to execute the statement in
*/
	public DaslStatement(String p_inString, Context p_context)
		{
		this(p_inString, p_context, true, false);
		}

/**
 * The constructor validates and reads in the DASL source.
 * @param p_inString the string containing the DASL query
 * @param p_context the context to execute the statement in
 * @param p_readableEntriesOnly - if its true only readable entries will be returned else everything will be returned.
 *
*/
	public DaslStatement(String p_inString, Context p_context, boolean p_readableEntriesOnly)
		{
		this(p_inString, p_context, p_readableEntriesOnly, false);
		}

/**
 * The constructor validates and reads in the DASL source.
 * @param p_inString the string containing the DASL query
 * @param p_context the context to execute the statement in
 * @param p_readableEntriesOnly - if its true only readable entries will be returned else everything will be returned.
 * @param p_searchAPIProperties - if its true Search API property type questions can be run agains. Else Search API ids are turned
 * into the corresponding properties when the query is run.
*/
	public DaslStatement(String p_inString, Context p_context, boolean p_readableEntriesOnly, boolean p_searchAPIProperties)
		{
		// The original text is kept only so that toString can show it; stream-built statements
		// leave it null.
		this(new InputSource(new StringReader(p_inString)), p_context, p_readableEntriesOnly, p_searchAPIProperties);
		m_inString = p_inString;
		}

/**
 * executeDaslQuery executes the DaslStatement
 * @return the resultset containing the data from the query
 * @throws BridelinException if there was some problem executing the query.
*/
	public DaslResultSet executeDaslQuery() throws com.bridelin.common.api.BridelinException
		{
		return executeDaslQuery(true, true);
		}

	public DaslResultSet executeDaslQuery(boolean p_limitQuery) throws BridelinException
		{
		return executeDaslQuery(p_limitQuery, true);
		}

	/**
	 * executeDaslQuery executes the DaslStatement with the configured DASL query time limit.
	 * @param p_limitQuery whether the query is limited
	 * @param p_isHonorRestrictedSearch if search restrictions on the starting directory should be honored
	 * @return the resultset containing the data from the query
	 * @throws BridelinException if there was some problem executing the query.
	 */
	public DaslResultSet executeDaslQuery(boolean p_limitQuery,boolean p_isHonorRestrictedSearch) throws BridelinException {
		int l_timeout = Parameters.getDaslQueryTimeLimit(false);
		// Admin security managers get the separate admin time limit instead of the normal one.
		if (m_context.isAdminSecurityManager()) {
			l_timeout = Parameters.getDaslQueryTimeLimit(true);
		}
		return executeDaslQuery(p_limitQuery,p_isHonorRestrictedSearch,l_timeout);
	}

	/**
	 * executeDaslQuery executes the DaslStatement.
	 * @param p_limitQuery whether the query is limited
	 * @param p_isHonorRestrictedSearch if search restrictions on the starting directory should be honored
	 * @param p_timeLimit the time limit in seconds, -1 for none
	 * @return the resultset containing the data from the query
	 * @throws BridelinException if there was some problem executing the query.
	 */
	public DaslResultSet executeDaslQuery(boolean p_limitQuery, boolean p_isHonorRestrictedSearch, int p_timeLimit) throws com.bridelin.common.api.BridelinException
		{

		if ( XSSLog.m_bWebDavTrace ) 
			XSSLog.log(29, "DaslStatement:170", this.toString());
		
		DaslResultSetImpl l_return = null;
		try {
			// Pending context changes are posted before the query runs so that the search sees
			// them.
			m_context.postChanges(true);
			m_context.setOperationTypeIfNotSet(8);

			DocumentBuilder l_parser = null;
			try {
				l_parser = XmlParserFactory.getDOMParser();
				}
			catch (ParserConfigurationException l_pce)
				{
				throw new StorageServerException("DaslStatement:10", l_pce, m_context);
				}
			Document l_doc = l_parser.parse(m_inSource);
			// The structure check must run before the element lookups below, which take item(0) of
			// each list without checking for null.
			checkSearchStructure(l_doc);

			m_basicSearchNode = (Element)l_doc.getDocumentElement().getElementsByTagNameNS("DAV:","basicsearch").item(0);
			Element l_fromNode = (Element)m_basicSearchNode.getElementsByTagNameNS("DAV:","from").item(0);
			m_scopeNode = (Element)l_fromNode.getElementsByTagNameNS("DAV:","scope").item(0);
			Element l_hrefNode = (Element)m_scopeNode.getElementsByTagNameNS("DAV:","href").item(0);
			m_selectNode = (Element)m_basicSearchNode.getElementsByTagNameNS("DAV:","select").item(0);

			setFromURIAndFromServer(l_hrefNode, l_doc, m_servletOutPrefix);
			DirectoryEntry l_de = (DirectoryEntry)FileSystem.findEntry(m_fromServer, m_fromPath, false, m_context);

			QueryRange l_range = getDaslLimit(m_basicSearchNode, p_limitQuery);

			long l_timeoutLong = p_timeLimit;
			// The limit is in seconds and becomes an absolute deadline in milliseconds; for
			// example, a limit of 30 gives now + 30000.
			long l_timeToDie =  System.currentTimeMillis() + l_timeoutLong * 1000;
			// A limit of -1 turns into the deadline -2, which the sub-statements treat as no
			// deadline at all.
			if (p_timeLimit  == -1) {
				l_timeToDie = -2; // makes the query never time out
			}

			DaslCommonQueryOptimizer l_commonQueryOptimalizer = new DaslCommonQueryOptimizer();
			DaslQueryInfo l_queryInfo = l_commonQueryOptimalizer.getQueryInformation(m_basicSearchNode, m_context);

			ContentSearch3 l_inst = ContentSearchFactory.createContentSearch3();
			// The complex Lucene operator is used only for an AND query with more than one Lucene
			// condition, and only with the ContentSearchImpl implementation.
			boolean l_useComplexOperatorForLuceneSearch = (l_queryInfo.getType() == DaslCommonQueryOptimizer.QUERY_TYPE.AND_QUERY &&
					l_queryInfo.getNumberOfLuceneConditions() > 1 &&
					l_inst != null &&
					(l_inst instanceof ContentSearchImpl));

			// The scope is resolved before any sub-statement is built; a missing entry is reported
			// as a scope error rather than as an empty result.
			if ( l_de == null )
				{
				throw new ScopeException("DaslStatementImpl:210 - No Such Resource " + m_fromPath, m_context);
				}
			else if (p_isHonorRestrictedSearch && l_de instanceof FileSystemDirectory
					&& !m_context.canSearchFromDirectory((FileSystemDirectory) l_de, m_context))
				{
				SearchRestrictedException l_ere =
					new SearchRestrictedException("Search is restricted in directory "+((FileSystemDirectory)l_de).getName(), m_context);
				if (XSSLog.m_bSearchTrace)
					XSSLog.logException(48, "DaslStatement:245", "Searching on "+((FileSystemDirectory)l_de).getName()+" has been disabled for user "+m_context.getContextUser().getID(), l_ere);
				throw l_ere;
				}
			// An empty or "/" path means no single directory scope, so the query is fanned out
			// over every document store with an empty path instead.
			if ( !m_fromPath.equals("") && !m_fromPath.equals("/"))
				{
				if(canUseOrQueryOptimization(l_queryInfo)) {
					List<Element> l_searchNodes = l_commonQueryOptimalizer.createMultipleSearchNodesFromSingleOrNode(m_basicSearchNode, m_context);
					m_daslStatements = new DaslStatementImpl[l_searchNodes.size()];
					for(int l_searchNodeIndex = 0; l_searchNodeIndex < l_searchNodes.size(); l_searchNodeIndex++) {
						m_daslStatements[l_searchNodeIndex] = new DaslStatementImpl(l_de.getDocstoreName(), m_fromPath, m_fromServer, m_context, m_readableEntriesOnly, l_searchNodes.get(l_searchNodeIndex), m_scopeNode,  m_selectNode, m_searchAPIProperties, l_range, l_timeToDie);
					}
				} else {
					m_daslStatements = new DaslStatementImpl[1];
					m_daslStatements[0] = new DaslStatementImpl(l_de.getDocstoreName(), m_fromPath, m_fromServer, m_context, m_readableEntriesOnly, m_basicSearchNode, m_scopeNode,  m_selectNode, m_searchAPIProperties, l_range, l_timeToDie, l_useComplexOperatorForLuceneSearch);
				}
			} else {
				
				// no paths
				String[] l_docStores = DocumentStore.getAllDocumentStoreNames(m_context);
				if ( l_docStores.length == 0 ) {
					throw new ScopeException("DaslStatement:190 - No Document Stores", m_context);
				}
				if(canUseOrQueryOptimization(l_queryInfo)) {
					List<Element> l_searchNodes = l_commonQueryOptimalizer.createMultipleSearchNodesFromSingleOrNode(m_basicSearchNode, m_context);
					// For a root search with a flat OR, there is one sub-statement per document
					// store and OR branch; for example, 3 stores and 2 branches give 6
					// sub-statements.
					List<DaslStatementImpl> l_statementsList = new ArrayList<DaslStatementImpl>(l_docStores.length*l_searchNodes.size());
					for(int l_docstoreIndex = 0; l_docstoreIndex < l_docStores.length; l_docstoreIndex++) {
						for(int l_searchNodeIndex = 0; l_searchNodeIndex < l_searchNodes.size(); l_searchNodeIndex++) {
							l_statementsList.add(new DaslStatementImpl(l_docStores[l_docstoreIndex], "", m_fromServer, m_context, m_readableEntriesOnly, l_searchNodes.get(l_searchNodeIndex), m_scopeNode,  m_selectNode, m_searchAPIProperties, l_range, l_timeToDie));
						}
					}
					m_daslStatements = new DaslStatementImpl[l_statementsList.size()];
					m_daslStatements = l_statementsList.toArray(m_daslStatements);
				} else {
					m_daslStatements = new DaslStatementImpl[l_docStores.length];
					for ( int i = 0; i < l_docStores.length; i++ )
						{
						m_daslStatements[i] = new DaslStatementImpl(l_docStores[i], "", m_fromServer, m_context, m_readableEntriesOnly, m_basicSearchNode, m_scopeNode,  m_selectNode, m_searchAPIProperties, l_range, l_timeToDie, l_useComplexOperatorForLuceneSearch);
						}
				}

				// A range that does not start at row 1 cannot be honoured across several
				// sub-statements, because each one would skip its own leading rows rather than the
				// rows of the merged result.
				if (l_range.isQueryStartingFrom1() || m_daslStatements.length <= 1)
					; // execute as normal
				else
					{
					throw new ScopeException("DaslStatement:279 - No Range Queries across Document Stores", m_context);
					}
				}

			boolean l_limitFound = false;
			boolean l_contentSearchLimitFound = false;

			// in some cases the DASL statement length will be set to the number of document stores times
			// number of sub-queries. but not all of those queries will be executed.
			int l_executedSubQueries = 0;

			// Some of the sub-statements built above may never run, because the loop stops early
			// once a limit is found.
			for ( int i = 0; (i < m_daslStatements.length) && !l_limitFound; i++ )
				{
				DaslResultSetImpl l_result = (DaslResultSetImpl)m_daslStatements[i].executeDaslQuery();

				if ( l_return == null )
					{
					l_return = l_result;
					}
				else
					{
					// A sub-result that alone meets the row count replaces everything gathered so
					// far instead of being merged with it, so earlier entries are discarded.
					if(l_result.getNumEntries() >= l_range.getNumberOfRowsExpected()) {
						l_return = l_result;
					} else 	if (l_queryInfo.getType() == DaslCommonQueryOptimizer.QUERY_TYPE.FLAT_OR_QUERY)
						{
						// Flat OR branches can match the same entry more than once, so they are
						// merged without duplicates; other sub-results are simply appended.
						l_return.addDistinctly(l_result);
						}
					else
						{
						l_return.add(l_result);
						}
					}

				// Stops fanning out to further sub-statements once one of them was cut off or
				// enough rows have been gathered, so later document stores or OR branches may
				// never run.
				if ( l_result.wasQueryStopped() || l_return.getNumEntries() >= l_range.getNumberOfRowsExpected())
					{
					l_limitFound = true;
					l_return.setWasQueryStopped(l_result.wasQueryStopped());
					}
				if(l_result.wasContentSearchMaxPageIterationsReached())
					{
					l_contentSearchLimitFound = true;
					l_return.setContentSearchMaxPageIterationsReached(true);
					}
				l_executedSubQueries++;
				}
			// Merging several sub-results can exceed the requested row count, so the combined set
			// is trimmed back to it here.
			l_return.dropEntriesOverMaxRowsExpected(l_range.getNumberOfRowsExpected());
			if ( XSSLog.m_bWebDavTrace ) {
				XSSLog.log(29, "DaslStatement:434", "Constructed number of DASL sub-queries: " + m_daslStatements.length +
				". Executed number of DASL sub-queries: " + l_executedSubQueries + ". Returned entries " + l_return.getNumEntries());
			}
			// A stop caused only by reaching the client's own nresults or range is not reported as
			// a stopped query; the flag stays set only when the range says an internal parameter
			// imposed the limit.
			if ( l_limitFound && !l_range.wasQueryStoppedByInternalParameter()) {
				l_return.setWasQueryStopped(false);
				}
			
			// Hitting the content search page-iteration cap always marks the result as stopped,
			// overriding the reset just above.
			if (l_contentSearchLimitFound)
				l_return.setWasQueryStopped(true);

			if ( l_return != null )
				{
				l_return.setRootOfQuery(m_fromPath);
				}
			
			return l_return;
			}
		catch (SAXException l_se)
			{
			if ( XSSLog.m_bInfo )
				{
				XSSLog.log(40, "DaslStatement:242", "SAX parser exception in XML body: " + l_se.getMessage());
				}
			throw new UnprocessableEntityException("DaslStatement:267 - SAX parser error " + l_se.getMessage(), l_se, m_context);
			}
		catch (IOException l_ioe)
			{
			throw new StorageServerIOException("DaslStatement:246", l_ioe, m_context);
			}
		catch (InternalException l_ie)
			{
			XSSLog.logException(41, "DaslStatement:248", l_ie);
			throw new StorageServerException("DaslStatement:249", l_ie, m_context);
			}
		catch (UnprocessableEntityException l_uee)
			{
			if ( XSSLog.m_bWebDavTrace )
				{
				XSSLog.log(29, "DaslStatement:251", l_uee.getMessage());
				}
			throw l_uee;
			}
		catch (ScopeException l_se)
			{
			if ( XSSLog.m_bWebDavTrace )
				{
				XSSLog.logException(40, "DaslStatement:258", "Error finding scope for search", l_se);
				}
			throw l_se;
			}
		}

	public String getFromPath() {
		return m_fromPath;
	}

	@Override
	public String toString() {
		String l_query;
		if(m_inString == null) {
			l_query = " with query constructed from input stream.";
		} else {
			l_query = " with query \"" + m_inString + "\""; 
		}
		return "DaslStatement query constructed " + (m_fromPath != null && (!"".equals(m_fromPath)) ? "to search from " + m_fromPath : "") + l_query; 
	}
	
	/**
	*
	* @param p_inSource the inputstream containing the DASL query
	* @param p_context the context to execute the statement in
	 * @param p_readableEntriesOnly - if its true only readable entries will be returned else everything will be returned.
	 * @param p_searchAPIProperties - if its true Search API property type questions can be run agains. Else Search API ids are turned
	 * into the corresponding properties when the query is run.
	*
	*/
	private DaslStatement(InputSource p_inSource, Context p_context, boolean p_readableEntriesOnly, boolean p_searchAPIProperties)
		{
		m_inSource = p_inSource;
		m_context = (ContextImpl)p_context;
		m_readableEntriesOnly = p_readableEntriesOnly;
		m_searchAPIProperties = p_searchAPIProperties;

		// If the servlet prefix cannot be looked up from the context's web application, the global
		// WebDAV servlet prefix is used instead, so construction never fails on this.
		try
			{
			if (p_context instanceof HTTPContext)
				m_servletOutPrefix = ((HTTPContextImpl)p_context).getWebdavServletOutPrefix();
			else
				{
				ContextConfigData l_config = p_context.getContextConfigData();
				WebApplicationModule l_app = WebApplicationManager.getWebApplicationModuleFromContextConfig(l_config);
				m_servletOutPrefix = l_app.getWebdavServletOutPrefix();
				}
			}
		catch (BridelinException l_xe)
			{
			XSSLog.logException(31, "DaslStatement:435", l_xe);
			m_servletOutPrefix = Parameters.getWebdavServletOutPrefix();
			}
		}

	/**
	 * Checks the structure of the DASL search request and throws if it is not valid.
	 */
	private void checkSearchStructure(Document p_doc) throws UnprocessableEntityException
		{
		Element l_top = p_doc.getDocumentElement();
		if (l_top.getNamespaceURI().equals("DAV:") && l_top.getLocalName().equals("searchrequest"))
			{
			NodeList l_allBasicSearch = l_top.getElementsByTagNameNS("DAV:", "basicsearch");
			if (l_allBasicSearch.getLength() == 1 && l_allBasicSearch.item(0) instanceof Element)
				{
				Element l_basicSearch = (Element)l_allBasicSearch.item(0);
				NodeList l_allFrom = l_basicSearch.getElementsByTagNameNS("DAV:", "from");
				if (l_allFrom.getLength() == 1 && l_allFrom.item(0) instanceof Element)
					{
					Element l_fromNode = (Element)l_allFrom.item(0);
					NodeList l_allScope = l_fromNode.getElementsByTagNameNS("DAV:", "scope");
					if (l_allScope.getLength() == 1 && l_allScope.item(0) instanceof Element)
						{
						Element l_scopeNode = (Element)l_allScope.item(0);
						NodeList l_allHref = l_scopeNode.getElementsByTagNameNS("DAV:", "href");
						if (l_allHref.getLength() == 1 && l_allHref.item(0) instanceof Element)
							{
							NodeList l_includeVersions = l_scopeNode.getElementsByTagNameNS("DAV:", "include-versions");
							if (l_includeVersions.getLength() == 0)
								{
								NodeList l_allSelect = l_basicSearch.getElementsByTagNameNS("DAV:", "select");
								if (l_allSelect.getLength() == 1 && l_allSelect.item(0) instanceof Element)
									{
									NodeList l_allWhere = l_basicSearch.getElementsByTagNameNS("DAV:", "where");
									if (l_allWhere.getLength() == 0 || (l_allWhere.getLength() <= 1 && l_allWhere.item(0) instanceof Element))
										{
										NodeList l_allOrderBy = l_basicSearch.getElementsByTagNameNS("DAV:", "orderby");
										if (l_allOrderBy.getLength() == 0 || (l_allOrderBy.getLength() <= 1 && l_allOrderBy.item(0) instanceof Element))
											{
											NodeList l_allLimit = l_basicSearch.getElementsByTagNameNS("DAV:", "limit");
											if (l_allLimit.getLength() == 0 || (l_allLimit.getLength() <= 1 && l_allLimit.item(0) instanceof Element))
												; // that's ok
											else throw new UnprocessableEntityException("DaslStatement:618 - too many or incorrect 'limit' elements", m_context);
											}
										else throw new UnprocessableEntityException("DaslStatement:613 - too many or incorrect 'orderby' elements", m_context);
										}
									else throw new UnprocessableEntityException("DaslStatement:689 - too many or incorrect 'where' elements", m_context);
									}
								else throw new UnprocessableEntityException("DaslStatement:719 - must have one 'select' element", m_context);
								}
							else throw new UnprocessableEntityException("DaslStatement:357 - cannot have 'include-versions' element in 'scope'", m_context);
							}
						else throw new UnprocessableEntityException("DaslStatement:780 - must have single 'href' element in 'scope'", m_context);
						}
					else throw new UnprocessableEntityException("DaslStatement:773 - must have single 'scope' element in 'from'", m_context);
					}
				else throw new UnprocessableEntityException("DaslStatement:766 - must have single 'from' element", m_context);
				}
			else throw new UnprocessableEntityException("DaslStatement:574 - must have single 'searchrequest; element", m_context);
			}
		else throw new UnprocessableEntityException("DaslStatement:768 - missing searchrequest", m_context);
		}

	/**
	limit := 'nresults CDATA' | 'range CDATA' | Extensibility
	*/
	private QueryRange getDaslLimit(Element p_basicSearchNode, boolean p_limitQuery) throws UnprocessableEntityException
		{
		// The defaults, lower 1 and upper -1, apply when the request has no limit element.
		long l_lower = 1;
		long l_upper = -1;
		boolean l_isLimit = false;

		NodeList l_limitNodes = p_basicSearchNode.getElementsByTagNameNS("DAV:", "limit");
		if (l_limitNodes.getLength() == 1)
			{
			NodeList l_nresultNodes = ((Element)l_limitNodes.item(0)).getElementsByTagNameNS("DAV:", "nresults");
			if (l_nresultNodes.getLength() == 1)
				{
				NodeList l_limitValueNodes = ((Element)l_nresultNodes.item(0)).getChildNodes();
				for (int i = 0; i < l_limitValueNodes.getLength(); i++ )
					{
					Node l_value = l_limitValueNodes.item(i);
					if (l_value instanceof Text)
						{
						try
							{
							// When a node holds several text children, the last number parsed is
							// the one that wins.
							l_upper = (new java.lang.Integer(((l_value.getNodeValue()).trim()))).intValue();
							l_isLimit = true;
							}
						catch (NumberFormatException l_nfe)
							{
							throw new UnprocessableEntityException("DaslStatementImpl:836 - limit must be a number", m_context);
							}
						}
					}

				}
			else if (l_nresultNodes.getLength() > 1)
				{
				throw new UnprocessableEntityException("DaslStatementImpl:827 - too many nrsults in limit", m_context);
				}

			// The range element lives in the Bridelin StorageServer namespace, not in DAV:, and
			// needs exactly one from and one to.
			NodeList l_rangeNodes = ((Element)l_limitNodes.item(0)).getElementsByTagNameNS("http://www.bridelin.com/namespaces/StorageServer", "range");
			if (l_rangeNodes.getLength() == 1)
				{
				NodeList l_fromNodes = ((Element)l_rangeNodes.item(0)).getElementsByTagNameNS("http://www.bridelin.com/namespaces/StorageServer", "from");
				if (l_fromNodes.getLength() != 1)
					{
					throw new UnprocessableEntityException("DaslStatementImpl:827 - range must have one from ", m_context);
					}
				NodeList l_fromValueNodes = ((Element)l_fromNodes.item(0)).getChildNodes();
				for (int i = 0; i < l_fromValueNodes.getLength(); i++ )
					{
					Node l_value = l_fromValueNodes.item(i);
					if (l_value instanceof Text)
						{
						try
							{
							l_lower = (new java.lang.Integer(((l_value.getNodeValue()).trim()))).intValue();
							}
						catch (NumberFormatException l_nfe)
							{
							throw new UnprocessableEntityException("DaslStatementImpl:836 - limit must be a number", m_context);
							}
						}
					}
				NodeList l_toNodes = ((Element)l_rangeNodes.item(0)).getElementsByTagNameNS("http://www.bridelin.com/namespaces/StorageServer", "to");
				if (l_toNodes.getLength() != 1)
					{
					throw new UnprocessableEntityException("DaslStatementImpl:827 - range must have one to ", m_context);
					}
				NodeList l_toValueNodes = ((Element)l_toNodes.item(0)).getChildNodes();
				for (int i = 0; i < l_toValueNodes.getLength(); i++ )
					{
					Node l_value = l_toValueNodes.item(i);
					if (l_value instanceof Text)
						{
						try
							{
							l_upper = (new java.lang.Integer(((l_value.getNodeValue()).trim()))).intValue();
							}
						catch (NumberFormatException l_nfe)
							{
							throw new UnprocessableEntityException("DaslStatementImpl:836 - limit must be a number", m_context);
							}
						}
					}

				}
			else if (l_rangeNodes.getLength() == 1 || l_rangeNodes.getLength() > 2)
				{
				throw new UnprocessableEntityException("DaslStatementImpl:523 - too many ranges in limit", m_context);
				}

			if (l_rangeNodes.getLength() > 1)
				{
				throw new UnprocessableEntityException("DaslStatementImpl:527 - can't have range and nresult in limit", m_context);
				}
			}
		else if (l_limitNodes.getLength() > 1)
			{
			throw new UnprocessableEntityException("DaslStatementImpl:822 - too many limit nodes", m_context);
			}

		// An nresults limit always starts at row 1 and ignores any range lower bound.
		if (l_isLimit)
			return new com.bridelin.fileSystem.QueryRange(1, l_upper, p_limitQuery);
		else
			return new com.bridelin.fileSystem.QueryRange(l_lower, l_upper, p_limitQuery);

		}

	/**
	 p_servletOutPrefix - prefix to remove from the hrefs, without the leading slash
	*/
	private void setFromURIAndFromServer(Element p_hrefNode, Document p_doc, String p_servletOutPrefix) throws ScopeException
		{
		NodeList l_hrefChildList = p_hrefNode.getChildNodes();

		int i = 0;
		boolean l_found = false;
		String l_fromPath = null;
		VirtualServer l_fromServer = null;

		while(l_found == false && i < l_hrefChildList.getLength())
			{
			Node l_hrefChild = l_hrefChildList.item(i);
			if (l_hrefChild instanceof Text)
				{
				URL l_hrefURL = null;
				String l_text = ((Text)l_hrefChild).getNodeValue().trim();
				try {
					l_hrefURL = new URL(l_text);
					l_fromServer = VirtualServer.find(l_hrefURL);

					if ( (!isURLAddressValid(l_text)) || (l_fromServer == null))
							throw new ScopeException("DaslStatement:642 - Invalid FROM href", m_context);
					}
				catch (MalformedURLException l_mue)
					{
					throw new ScopeException("DaslStatement:669 - Malformed URL in from", l_mue, m_context);
					}

				l_fromPath = com.bridelin.util.api.ServletUtil.httpURISafe2String(l_hrefURL.getFile());
				try
					{
					// A path shorter than the prefix throws here and is reported as an invalid
					// FROM href; note that the prefix is cut by length only and its content is not
					// compared.
					l_fromPath = l_fromPath.substring(p_servletOutPrefix.length());
					}
				catch (StringIndexOutOfBoundsException l_sioobe)
					{
					throw new ScopeException("DaslStatement:776 - Invalid FROM href", l_sioobe, m_context);
					}
				// A single trailing slash is removed, so "/a/b/" and "/a/b" give the same scope
				// path.
				if ( l_fromPath.endsWith("/"))
					l_fromPath = l_fromPath.substring(0, l_fromPath.length() - 1);
				l_found = true;
				}
			i++;
			}
		// Used when href has no text: the scope then comes from the StorageServer namespace
		// elements vserver and localpath, and both of them must resolve.
		if (!l_found) {
				boolean l_isFromSetFromWFSNameSpace = setFromClauseFromWFSNameSpace(p_doc); //checking is there any from clause in the searchRequest for WFS NameSpace
				if(!l_isFromSetFromWFSNameSpace)
					throw new ScopeException("DaslStatement:789 - no path specified in from ", m_context);
			}
		else {
			m_fromPath = l_fromPath;
			m_fromServer = l_fromServer;
		}
		}

		private static boolean isURLAddressValid(String p_address)
		{
			try
				{
					new URL(p_address);
					return true;
				}
			catch (MalformedURLException l_mue)
				{
					return false;
				}
		}

		/**
		 * this method sets the vserver name and path in from clause for WFS NameSpace
		 * @param p_document
		 * @return boolean
		 */

		private boolean setFromClauseFromWFSNameSpace(Document p_document) {

			VirtualServer l_vserver = null;
			String		l_fromPath = null;
			Node		l_fromVServerNode;
			String		l_vserverName;
			NodeList	l_fromVServerChildNL;
			NodeList	l_fromVServerNL;
			boolean		l_retVal = false;

			String WFS_NAMESPACE = "http://www.bridelin.com/namespaces/StorageServer";

			l_fromVServerNL = p_document.getDocumentElement().getElementsByTagNameNS(WFS_NAMESPACE,"vserver");
			if (l_fromVServerNL != null && l_fromVServerNL.getLength() > 0) {

					l_fromVServerChildNL = l_fromVServerNL.item(0).getChildNodes();
					for (int i = 0; i< l_fromVServerChildNL.getLength(); i++) {

						l_fromVServerNode = l_fromVServerChildNL.item(i);
						if (l_fromVServerNode instanceof Text) {
								l_vserverName = ServletUtil.httpURISafe2String(((Text)l_fromVServerNode).getNodeValue());
								l_vserver = VirtualServer.find(l_vserverName);
								break;
						}
					}

			}
			NodeList l_fromPathNL = p_document.getDocumentElement().getElementsByTagNameNS(WFS_NAMESPACE, "localpath");
			if (l_fromPathNL != null && l_fromPathNL.getLength() > 0) {

				NodeList l_fromPathChildNL = l_fromPathNL.item(0).getChildNodes();

				for (int i = 0; i < l_fromPathChildNL.getLength(); i++) {

					Node l_fromPathNode = l_fromPathChildNL.item(i);
					if (l_fromPathNode instanceof Text) {

						l_fromPath = ServletUtil.httpURISafe2String(((Text) l_fromPathNode).getNodeValue());

						if (l_fromPath.endsWith("/"))
							l_fromPath = l_fromPath.substring(0, l_fromPath.length() - 1);
						break;

					}

				} //end for
			} //end if
			if (l_vserver != null && l_fromPath != null) {
				m_fromServer = l_vserver;
				m_fromPath = l_fromPath;
				l_retVal = true;
			}

			return l_retVal;
		}

		/**
		 * The OR split into separate sub-queries is used only for a flat OR that contains at least
		 * one Lucene condition.
		 */
		boolean canUseOrQueryOptimization(DaslQueryInfo p_queryInfo) {
			return p_queryInfo.getType() == DaslCommonQueryOptimizer.QUERY_TYPE.FLAT_OR_QUERY && p_queryInfo.hasLuceneCondition();
		}

	} //End class
