package com.bridelin.storageServer.search.content;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.PrincipalManager;
import com.bridelin.security.api.UserBase;
import com.bridelin.storageServer.api.InvalidRequestException;
import com.bridelin.storageServer.api.search.IndexSlice;
import com.bridelin.storageServer.api.search.content.ContentSearch3;
import com.bridelin.storageServer.api.search.content.ContentSearchResult;
import com.bridelin.storageServer.api.search.content.IndexingPath;
import com.bridelin.storageServer.api.search.content.index.SearchIndex;
import com.bridelin.storageServer.search.content.index.SearchIndexImpl;
import com.bridelin.storageServer.security.api.FileSystemStandardSecurityManager;
import com.bridelin.util.XSSLog;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryParser.ParseException;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;

import java.util.Collections;

public class ContentSearchImpl implements ContentSearch3
{
	private SearchIndexImpl m_index;
	
	/**
	 * See the ContentSearch interface for details
	 * 
	 */
	public ContentSearchResult[] search(Context p_context, VirtualServer p_virtualServer, String p_entryName, int p_depth, String p_text) throws BridelinException
	{
		// Trace-mode hooks to dump, verify, or rebuild the search index
		if (XSSLog.m_bSearchTrace)
		{
			// These trace-only commands still go on to run as an ordinary search for the same
			// text.
			if (p_text.equals("dumpindex"))
			{
				for (IndexSlice l_slice : SearchConfiguration.getInstance().getIndexManager().getIndexes().getAllIndexes())
					((IndexSliceImpl) l_slice).getLuceneDriver().dumpIndex();
			}
			
			if (p_text.equals("verifyindex"))
			{
				VerifySearchData.reindex(0, null, -1, "", null, -1, true, VerifySearchData.SEARCH_INDEX_MERGE_FACTOR);
			}

			if (p_text.equals("fullverifyindex"))
			{
				VerifySearchData.reindex(1, null, -1, "", null, -1, true, VerifySearchData.SEARCH_INDEX_MERGE_FACTOR);
			}

			if (p_text.equals("rebuildindex"))
			{
				VerifySearchData.reindex(2, null, -1, "", null, -1, true, VerifySearchData.SEARCH_INDEX_MERGE_FACTOR);
			}
		}
		
		// Without an index location the search returns an empty array rather than null.
		if (SearchConfiguration.getInstance().getIndexLocation() != null && !(SearchConfiguration.getInstance().getIndexLocation().equals("")))
		{
			// Check to see if the text starts with '*' or '?'
			String l_text = p_text;
			
			// Leading wildcards are rejected up front.
			if(l_text.startsWith("*") || l_text.startsWith("?"))
				throw new InvalidRequestException("ContextSearchImpl:72 - The Search Implementation Does Not Support Content Searches Beginning With 'Wild Card' Characters: *, ?", p_context);
			
			//Move all the search queries to the same boolean query
			BooleanQuery l_finalQuery = new BooleanQuery();
			
			//Check for depth where search filters should be added to query
			if(p_depth != 2 || !(p_entryName.equals("/") || p_entryName.equals("")))
			{
				// Optional clauses inside a required group: the entry must match at least one of
				// them.
				BooleanQuery l_pathQuery = new BooleanQuery();
				
				//Retrieves files within folders
				l_pathQuery.add(new TermQuery(new Term("filename", p_entryName)), BooleanClause.Occur.SHOULD);
				
				//Retrieves folder contents for depths 1 and 2
				if(p_depth == 2 || p_depth == 1)
					l_pathQuery.add(new TermQuery(new Term("directory", p_entryName)), BooleanClause.Occur.SHOULD);					
				
				//Add query to final boolean query as a required clause
				l_finalQuery.add(l_pathQuery, BooleanClause.Occur.MUST);
			}
			
			//security filter (ACL)
			if(p_context.getContextFileSystemSecurityManager6() instanceof FileSystemStandardSecurityManager)
			{
				//Creates boolean query for ACL filter
				BooleanQuery l_aclQuery = new BooleanQuery();
				
				//Adds user name to acl query
				UserBase l_user = p_context.getContextUser();
				// A document matches if any of its ace terms is the user, one of the user's
				// groups, the authenticated marker (for signed-in users) or everyone.
				l_aclQuery.add(new TermQuery(new Term("ace", l_user.getPrincipalID())), BooleanClause.Occur.SHOULD);
				
				//Adds groups to acl query
				String[] l_acl = l_user.getGroupMembership();
				// Each group adds one clause, so a user in very many groups can exceed Lucene's
				// clause limit, caught as TooManyClauses below.
				for(int i=0; i<l_acl.length; i++)
				{
					l_aclQuery.add(new TermQuery(new Term("ace", l_acl[i])), BooleanClause.Occur.SHOULD);	
				}
				
				//the user is not authenticated we do not need to add that the user is authenticated
				if (!l_user.getPrincipalID().equals(PrincipalManager.UNAUTHENTICATED_PRINCIPAL_ID))
				{
					l_aclQuery.add(new TermQuery(new Term("ace", "AUTHENTICATED@PUBLIC")), BooleanClause.Occur.SHOULD);
				}
					
				//Adds "everyone" ACL to query
				l_aclQuery.add(new TermQuery(new Term("ace", "ALL_PRINCIPALS@PUBLIC")), BooleanClause.Occur.SHOULD);

				//Add query to final boolean query as a required clause
				l_finalQuery.add(l_aclQuery, BooleanClause.Occur.MUST);
			}
			
			//Adds query text to final boolean query.
			try
			{
				//Retrieve an analyzer from the search configuration 
				Analyzer l_analyzer = SearchConfiguration.getInstance().getLuceneAnalyzer();
				
				// Escape any special characters that Lucene reserves for its query processing
				String l_search_text = escapeSpecialCharacters(l_text);
				
				if(XSSLog.m_bSearchTrace)
					XSSLog.log(48, "ContentSearchImpl:111", "Search Text (escaped): "+ l_search_text);
				
				// Query text is matched against the "body" field with the configured analyzer.
				Query l_queryObj = new QueryParser("body", l_analyzer).parse(l_search_text);
				l_finalQuery.add(l_queryObj, BooleanClause.Occur.MUST);
			}
			catch(ParseException l_pe)
			{
				//Query failed to parse; search continues without the text clause
				XSSLog.logException(50, "ContentSearchImpl:116", "Failed to parse the query", l_pe);
			}
			
			//Run search using the query, return results.
			ContentSearchResult[] l_searchResults = null;
			// TooManyClauses is logged and the method returns null, unlike the empty array given
			// when no index is set.
			try
			{
				l_searchResults = LuceneDriver.performSearch(l_finalQuery, SearchConfiguration.getInstance().getMaxSearchResults());
			}
			catch (BooleanQuery.TooManyClauses l_tmce)
			{
				String l_message = "Too Many Clauses Encountered Running the Search. This is probablly because the Search contained wildcards which are not supported.";
					XSSLog.log(50, "ContentSearchImpl:129", l_message);
			}
			return l_searchResults;
		}
		else
		{
			XSSLog.log(49,"ContentSearchImpl:66", "ContentSearch is not ready, set the Index location in the Admin UI.");
			return new ContentSearchResult[0];
		}
	}
	
	/**
	 * See the ContentSearch2 interface for details: a DAV contains search looks in the file
	 * content only, any other in all scopes.
	 */
	public ContentSearchResult[] search(Context p_context, VirtualServer p_virtualServer, String p_entryName, int p_depth, String p_text, boolean p_isDavContains, int p_pageStart, int p_pageLen) throws BridelinException
	{
		return search(p_context, p_virtualServer, p_entryName, p_depth, p_text, new SCOPE[] {p_isDavContains ? SCOPE.FILE_CONTENT : SCOPE.ALL}, p_pageStart, p_pageLen);
	}

	/**
	 * See the ContentSearch3 interface for details: one condition run through the index slices
	 * that cover the entry.
	 */
	public ContentSearchResult[] search(Context p_context, VirtualServer p_virtualServer, String p_entryName, int p_depth, String p_text, SCOPE[] p_scope, int p_pageStart, int p_pageLen) throws BridelinException
	{
		if (!SearchConfiguration.getInstance().isSearchReady())
			return new ContentSearchResult[0];
		return LuceneDriver.searchMultiAnd(new IndexingPath(p_entryName, p_virtualServer), p_depth,
				Collections.singletonList(new OneConditionSearchConfig(p_text, p_scope)), p_pageStart, p_pageLen, p_context);
	}

	public SearchIndex getSearchIndex() {
		
		if (SearchConfiguration.getInstance().isEventBasedIndexingEnabled()) {
			
			if (m_index == null) {
				
				m_index = new SearchIndexImpl();
				
			}
			
			return m_index;
			
		} else {
			
			return null;
			
		}
		
	}
	
	/**
	 * Escapes characters that Lucene reserves for its query processing, so that the query text
	 * is searched for literally.
	 * 
	 * Order in which this conversions are applied is key.
	 * @param p_query The query string that we need to escape
	 * @return The fixed query string.
	 **/
	private static String escapeSpecialCharacters(String p_query)
	{
		// Escape any special characters that Lucene reserves for its query processing
		for (int i = 0; i < ESCAPE_CHARS.length; i++)
		{
			// Each match is searched for again past itself, so a backslash that was just inserted
			// is not matched again.
			int l_index = -1;
			int l_offset = 1;
			boolean l_escape = true;
			while ((l_index = p_query.indexOf(ESCAPE_CHARS[i], l_index + l_offset)) != -1)
			{
				int l_nextCharIndex = l_index + 1;
				l_escape = true;
				
				// A backslash followed by a plus, a minus, or a double quote is already an escape
				// sequence, so it is left as it is.
				if (ESCAPE_CHARS[i].equals("\\") && l_nextCharIndex < p_query.length())
				{
					char l_nextChar = p_query.charAt(l_nextCharIndex);
					if ((l_nextChar == '"') || (l_nextChar == '+') || (l_nextChar == '-'))
					{
						l_escape = false;
						l_offset = 1;
					}
				}

				if (l_escape)
				{
					// For example a?b becomes a\?b, and the next search starts after the "?".
					p_query = p_query.substring(0, l_index) + "\\" + p_query.substring(l_index);
					l_offset = ESCAPE_CHARS[i].length() + 1;
				}
			}
		}

		// Look for lonely quotes in a string and escape it out. Otherwise, search yields "org.apache.lucene.queryParser.ParseException: Lexical error at line 1, column 2.  Encountered: <EOF> after : "".
		return escapeLonelyQuotes(p_query);
	}
	
	/**
	 * Lucene deems quotes (") as special characters, which allows users to escape any text surrounded by quotes. If we encounter a "lonely" quote
	 * (ie. no matching termination quote), Lucene will error out with "org.apache.lucene.queryParser.ParseException: Lexical error at line 1, column 2.
	 * Encountered: <EOF> after : """. Thus, we must escape out all lonely quotes.
	 */
	private static String escapeLonelyQuotes(String p_query) 
	{
		int l_index = -1;
		int l_lastFoundQuote = -1;
		boolean l_looking4First = true;
		
		// Counts unescaped quotes; a quote after a doubled backslash counts, since that backslash
		// is itself escaped.
		while ((l_index = p_query.indexOf('"', l_index + 1)) > -1)
		{
			// A quote preceded by a single backslash is already escaped and does not count
			if ((l_index == 0) || ((l_index == 1) && (p_query.charAt(l_index - 1) != '\\')) || ((l_index > 1) && ((p_query.charAt(l_index - 1) != '\\') || (p_query.charAt(l_index - 2) == '\\'))))
			{
				l_lastFoundQuote = l_index;
				l_looking4First = !l_looking4First;
			}
		}
		
		// An odd count means one quote is unmatched; only the last such quote is escaped, so "a
		// "b" c becomes "a "b\" c.
		if (!l_looking4First)
		{
			// Yep, we have a lonely quote - escape it out.
			p_query = p_query.substring(0, l_lastFoundQuote) + "\\" + p_query.substring(l_lastFoundQuote);
		}
		
		return p_query;
		
	}
	
	//Characters that lucene reserves for query processing
	private static String[] ESCAPE_CHARS =
		{
		"\\", // IMPORTANT - This needs to be first, or depending on the order, subsequent search strings will have the escape character "\" escaped as well - we don't want that!
		"?", 
		"!", 
		":", 
		"~", 
		"^", 
		"&&", 
		"||", 
		"(", 
		")", 
		"[", 
		"]", 
		"{", 
		"}"
		};
	
	
	static
	{
		ClassVersionCache.addClass("$Header: /usr/cvs/wfs60/src/com/bridelin/storageServer/search/content/ContentSearchImpl.java,v 51.7 2007/01/23 22:27:18 builder Exp $");
	}
	
}
