/*
 * Reads the XML body of an OPTIONS request with SAX and records which of six optional queries it
 * contains, one boolean flag per query. parse hands the stream to a SAX reader, with this object
 * acting as both content handler and error handler. startElement requires the first element to be
 * DAV:options, then sets a flag for each recognized element it meets, and skips unknown elements
 * together with everything inside them. endElement only tracks when a skipped element closes, and
 * character data is dropped. Once parse returns, requiresResponseBody and the single-flag
 * accessors report what was found.
 */
package com.bridelin.webdav.xml;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.api.StorageServerIOException;
import com.bridelin.util.XmlParserFactory;

import java.io.IOException;
import java.io.InputStream;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

//------------------------------------------------------------------------------------
// OptionDocHandler
//
// XML parser for DAV:options request
//------------------------------------------------------------------------------------
public class OptionDocHandler extends DefaultHandler
{
	//------------------------------------------------------------------------------------
	// Constructor
	//------------------------------------------------------------------------------------
	public OptionDocHandler(InputStream p_in,Context p_context)
	{
		// All result flags start false and are only ever set to true, so a query that appears
		// twice just sets its flag again. The parse state starts at S_BEGIN from its field
		// initializer.
		m_in = p_in;
		m_context = p_context;
		m_iSkipCount = 0;
		m_skipElement = null;
		m_bVHistCollSet = false;
		m_requestsUserHome = false;
		m_requestsWebdavPrefix = false;
		m_requestsWebuiLinks = false;
		m_requestsDocumentServletPrefix = false;
		m_requestsLockOwnerPrefix = false;
	}

	//------------------------------------------------------------------------------------
	// accessors
	//------------------------------------------------------------------------------------

	public boolean requiresResponseBody()
	{
		// True as soon as any one query was present. For example, a body holding only the
		// lockownerprefix element makes this true through requestsLockOwnerPrefix.
		return isVHistCollSet() ||
		requestsUserHome() ||
		requestsWebdavPrefix() ||
		requestsWebuiLinks() ||
		requestsDocumentServletPrefix() ||
		requestsLockOwnerPrefix();
	}

	public boolean isVHistCollSet()
	{
		return m_bVHistCollSet;
	}

	public boolean requestsWebdavPrefix()
	{
		return m_requestsWebdavPrefix;
	}
	public boolean requestsUserHome()
	{
		return m_requestsUserHome;
	}
	public boolean requestsWebuiLinks()
	{
		return m_requestsWebuiLinks;
	}
	public boolean requestsDocumentServletPrefix()
	{
		return m_requestsDocumentServletPrefix;
	}
	public boolean requestsLockOwnerPrefix()
	{
		return m_requestsLockOwnerPrefix;
	}

	//------------------------------------------------------------------------------------
	// parse
	//------------------------------------------------------------------------------------
	public void parse() throws StorageServerException,SAXException
	{
		// The handler keeps its parse state in fields, so one instance serves one body, and m_in
		// is read by this call.
		XMLReader l_parser = XmlParserFactory.getSAXParser();
		l_parser.setContentHandler(this);
		l_parser.setErrorHandler(this);
		try
		{
			// Read errors become StorageServerIOException. A SAXParseException thrown from
			// startElement, and fatal errors passed to DefaultHandler's fatalError, leave as
			// SAXException.
			l_parser.parse(new InputSource(m_in));
		}
		catch(IOException l_ioe)
		{
			throw new StorageServerIOException("OptionDocHandler:30",l_ioe,m_context);
		}
	}

	//------------------------------------------------------------------------------------
	// ignorableWhitespace
	//
	// This is ignored code
	//------------------------------------------------------------------------------------
	public void ignorableWhitespace(char[] p_ch, int p_start, int p_length) throws SAXException
	{
	}

	//------------------------------------------------------------------------------------
	// startElement
	//
	// Handles the start of an element.
	//------------------------------------------------------------------------------------
	public void startElement(String p_namespaceName,String p_localName,String raw,Attributes p_atts) throws SAXException
	{
		//
		// if there isn't any work to do, just get out
		//
		if (m_parseLocation == S_IGNORE)
			{
			return;
			}

		//
		// are we skipping elements?
		//
		if (m_iSkipCount>0)
			{
			// Nesting counts only elements whose local name equals the one that started the skip,
			// in any namespace. For example, <x><x/></x> raises the count to 2, and the two end
			// tags bring it back to 0.
			if (p_localName.equals(m_skipElement)) m_iSkipCount++;
			return;
			}


		//
		// dispatch
		//
		switch(m_parseLocation)
		{
		// Any first element other than DAV:options stops the parse. The message joins the
		// namespace and the local name with no separator.
		case S_BEGIN:
			//
			// start of document, must begin with DAV:options
			//
			if (isDavOptions(p_namespaceName,p_localName))
			{
				m_parseLocation = S_OPTIONS;
			}
			else
				throw new SAXParseException("DAV:options must begin with element DAV:options, not " + p_namespaceName + p_localName,m_locator);
			break;

		// The state stays S_OPTIONS from here on, because endElement never changes it. Children of
		// a recognized element are therefore checked the same way as its siblings.
		case S_OPTIONS:
		{
			//
			// In options, check each of the recognized elements, skipping over any elements
			// we don't find.
			//
			if (isDavVersionCollSet(p_namespaceName,p_localName))
				{
					m_bVHistCollSet = true;
				}
				else if (isWebdavPrefixRequest(p_namespaceName,p_localName))
				{
					m_requestsWebdavPrefix = true;
				}
				else if (isBridelinUserHomeRequest(p_namespaceName,p_localName))
				{
					m_requestsUserHome = true;
				}
				else if (isWebuiLinksRequest(p_namespaceName,p_localName))
				{
					m_requestsWebuiLinks = true;
				}
				else if (isDocumentServletPrefixRequest(p_namespaceName,p_localName))
				{
					m_requestsDocumentServletPrefix = true;
				}
				else if (isLockOwnerPrefixRequest(p_namespaceName,p_localName))
				{
					m_requestsLockOwnerPrefix = true;
				}
				else
				{
					// An unrecognized element starts a skip keyed on its local name. Its content,
					// including any recognized element nested inside it, is ignored until the
					// matching end tag.
					m_iSkipCount = 1;
					m_skipElement = p_localName;
				}
		}
		break;

		default:
			// Reached for any state other than S_BEGIN and S_OPTIONS.
			throw new SAXParseException("Invalid Element to parser:"+p_localName,m_locator);
		}
	}

	//------------------------------------------------------------------------------------
	// endElement
	//
	// Handles the end of an element.
	//------------------------------------------------------------------------------------
	public void endElement(String p_namespaceName,String p_localName,String raw) throws SAXException
	{
		//
		// if we are currently skipping elements
		//
		if (m_iSkipCount!=0)
		{
			//
			// and this is the element that caused it.
			//
			if (p_localName.equals(m_skipElement))
			{
				// When the count reaches zero the skip ends, and the next start tag is dispatched
				// normally. End tags that arrive while nothing is being skipped have no effect.
				m_iSkipCount--;
				if (m_iSkipCount==0) m_skipElement = null;
			}
		}
	}

	//------------------------------------------------------------------------------------
	// setDocumentLocator
	//
	// Keeps the locator for error reporting
	//------------------------------------------------------------------------------------
	public void setDocumentLocator(Locator p_locator)
	{
		m_locator = p_locator;
	}

	//------------------------------------------------------------------------------------
	// characters
	//
	// @param char[] characters from xml document
	// @param int start position in characters
	// @param int number of characters
	//
	// Character data is not needed for DAV:options, so it is ignored.
	//
	//------------------------------------------------------------------------------------
	public void characters(char[] cbuf,int start,int len)
	{
	}

	//------------------------------------------------------------------------------------
	// isDavOptions
	//------------------------------------------------------------------------------------
	private boolean isDavOptions(String p_namespaceName,String p_localName)
	{
		return (isDav(p_namespaceName) && p_localName.equals("options"));
	}

	//------------------------------------------------------------------------------------
	// isDavVersionCollSet
	//------------------------------------------------------------------------------------
	private boolean isDavVersionCollSet(String p_namespaceName,String p_localName)
	{
		// version-history-collection-set is the only recognized query in the DAV: namespace. The
		// other five use the namespace tested by isBridelin.
		return (isDav(p_namespaceName) && p_localName.equals("version-history-collection-set"));
	}

	//------------------------------------------------------------------------------------
	// isDav
	//------------------------------------------------------------------------------------
	private boolean isDav(String p_namespaceName)
	{
		// A null namespace gives false rather than a NullPointerException, so an element without a
		// namespace falls through to the skip branch.
		return (p_namespaceName != null && p_namespaceName.equals("DAV:"));
	}

	//------------------------------------------------------------------------------------
	// isWebdavPrefixRequest
	//------------------------------------------------------------------------------------
	private boolean isWebdavPrefixRequest(String p_namespaceName,String p_localName)
	{
		return (isBridelin(p_namespaceName) && p_localName.equals("webdav-servlet-prefix"));
	}

	//------------------------------------------------------------------------------------
	// isBridelinUserHomeRequest
	//------------------------------------------------------------------------------------
	private boolean isBridelinUserHomeRequest(String p_namespaceName,String p_localName)
	{
		return (isBridelin(p_namespaceName) && p_localName.equals("userhomequery"));
	}

	//------------------------------------------------------------------------------------
	// isBridelin
	//------------------------------------------------------------------------------------
	private boolean isBridelin(String p_namespaceName)
	{
		// The namespace comparison is exact and case-sensitive. Any difference, such as a trailing
		// slash, leaves the element unrecognized, and it is skipped.
		return (p_namespaceName != null && p_namespaceName.equals("http://www.bridelin.com/namespaces/StorageServer"));
	}

	//------------------------------------------------------------------------------------
	// isWebuiLinksRequest
	//------------------------------------------------------------------------------------
	private boolean isWebuiLinksRequest(String p_namespaceName,String p_localName)
	{
		return (isBridelin(p_namespaceName) && p_localName.equals("webuilinksquery"));
	}

	//------------------------------------------------------------------------------------
	// isDocumentServletPrefixRequest
	//------------------------------------------------------------------------------------
	private boolean isDocumentServletPrefixRequest(String p_namespaceName,String p_localName)
	{
		return (isBridelin(p_namespaceName) && p_localName.equals("docservletprefixquery"));
	}

	//------------------------------------------------------------------------------------
	// isLockOwnerPrefixRequest
	//------------------------------------------------------------------------------------
	private boolean isLockOwnerPrefixRequest(String p_namespaceName,String p_localName)
	{
		return (isBridelin(p_namespaceName) && p_localName.equals("lockownerprefix"));
	}

	//------------------------------------------------------------------------------------
	// Members
	//------------------------------------------------------------------------------------
		// parser data
	private int m_parseLocation = S_BEGIN;

		// parser controls
	private InputStream m_in;
	private Locator m_locator;
	private Context m_context;

		// options of DAV:options come out as results in these vars
	private boolean m_bVHistCollSet;
	/**
	 * Each flag is set when its query element starts inside DAV:options and outside any skipped
	 * element. Each is read through the accessor of matching name.
	 */
	private boolean m_requestsWebdavPrefix;
	private boolean m_requestsUserHome;
	private boolean m_requestsWebuiLinks;
	private boolean m_requestsDocumentServletPrefix;
	private boolean m_requestsLockOwnerPrefix;

		// the following are used to skip elements within the parser, it consumes them, and
		// just does nothing with them.  When nesting elements are found, a counter is incremented,
		// for each matching close tag found, it is decremented.  Parse repeats until the counter
		// returns to zero.
	private int m_iSkipCount;
	/**
	 * Local name of the element whose matching end tag ends the current skip. It is null while
	 * nothing is being skipped.
	 */
	private String m_skipElement;

	//------------------------------------------------------------------------------------
	// constants
	//------------------------------------------------------------------------------------
		// State enumeration
	private static final int S_BEGIN = 1;
	/**
	 * The state entered once DAV:options opens, and the last state the parser moves to.
	 */
	private static final int S_OPTIONS = 2;

	private static final int S_IGNORE = 0;


	static { ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/webdav/xml/OptionDocHandler.java#33 $"); }
}
