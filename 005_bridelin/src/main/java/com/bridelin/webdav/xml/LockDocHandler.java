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

public class LockDocHandler extends DefaultHandler
{
	//------------------------------------------------------------------------------------
	// Constructor
	//------------------------------------------------------------------------------------
	public LockDocHandler(InputStream p_in,Context p_context)
	{
		m_in = p_in;
		m_context = p_context;
		m_iSkipCount = 0;
		m_skipElement = null;
	}


	//------------------------------------------------------------------------------------
	// parse
	//------------------------------------------------------------------------------------
	public void parse() throws StorageServerException,SAXException
	{
		XMLReader l_parser = XmlParserFactory.getSAXParser();
		l_parser.setContentHandler(this);
		l_parser.setErrorHandler(this);
		try
		{
			l_parser.parse(new InputSource(m_in));
		}
		catch(IOException l_ioe)
		{
			throw new StorageServerIOException("LockDocHandler:30",l_ioe,m_context);
		}
	}
	//------------------------------------------------------------------------------------
	// getLockType
	//------------------------------------------------------------------------------------
	public String getLockType()
	{
		//
		// return lock type string or "ERROR" if none defined
		//
		return m_lockType;
	}
	//------------------------------------------------------------------------------------
	// getLockscope
	//------------------------------------------------------------------------------------
	public String getLockScope()
	{
		//
		// return lock scope or "ERROR" if none defined
		//
		return m_lockScope;
	}
	//------------------------------------------------------------------------------------
	// getOwner
	//------------------------------------------------------------------------------------
	public String getOwner()
	{
		return m_owner.toString();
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
		// are we skipping elements?
		//

		if (m_iSkipCount>0)
			{
			// Only an element with the same qualified name as the one that started the skip raises
			// the depth, so nested copies of it are counted and other nested elements pass
			// through.
			if (raw.equals(m_skipElement)) m_iSkipCount++;
			return;
			}


		//
		// dispatch
		//
		boolean l_bDavNamespace = p_namespaceName.equals("DAV:");
		boolean l_bSetIgnore = false;


		switch(m_parseLocation)
		{
		case S_BEGIN:
			//
			// start of document, must begin with lockinfo
			//
			if (!l_bDavNamespace||!p_localName.equals("lockinfo")) throw new SAXParseException("Lockinfo must begin with element DAV:lockinfo " + p_localName,m_locator);
			m_parseLocation = S_LOCKINFO;
			break;
		case S_LOCKINFO:
			//
			// should be in lockinfo, so the only things expected are locktype, lockscope and owner
			//
			if (l_bDavNamespace)
					{
					// Each of these enters a sub-state that stays in force until the matching DAV
					// end tag returns the parser to S_LOCKINFO.
					if (p_localName.equals("locktype")) m_parseLocation = S_LOCKTYPE;
					else if (p_localName.equals("lockscope")) m_parseLocation = S_LOCKSCOPE;
					else if (p_localName.equals("owner")) m_parseLocation = S_OWNER;
					else l_bSetIgnore = true;
					}
			else
				l_bSetIgnore = true;
			break;
		case S_LOCKTYPE:
			// Only DAV:write sets a type; any other child is skipped, and the type stays "ERROR"
			// unless a write element appears.
			if (l_bDavNamespace&&p_localName.equals("write"))
			{
				m_lockType =  "WRITE";
			}
			else
				l_bSetIgnore = true;
			break;
		case S_LOCKSCOPE:
			if (l_bDavNamespace)
			{
				// The last recognised scope child wins, so a body with both shared and exclusive
				// reports whichever came later.
				if (p_localName.equals("shared")) m_lockScope = "SHARED";
				else if (p_localName.equals("exclusive")) m_lockScope = "EXCLUSIVE";
				else l_bSetIgnore = true;
			}
			else
				l_bSetIgnore = true;
			break;

		case S_OWNER:
			// Inside owner every start tag is copied by its qualified name, in any namespace;
			// attributes are dropped and no element is skipped.
			m_owner.append("<" + raw + ">");
			break;

		default:
			// S_END lands here, so any element after the closing lockinfo is rejected as an error.
			throw new SAXParseException("Lockinfo: internal error, illegal state  " + p_localName,m_locator);
		}

		//
		// set skip
		//
		if (l_bSetIgnore)
		{
			// The skip starts at depth one for this element; its own end tag brings the depth back
			// to zero.
			m_iSkipCount = 1;
			//
			// we use the qualified name for setting skip element, because QNAME above (if set) begins
			// skipping, and the qname below ends it.  In order to avoid weird interactions between
			// people specifying things without qnames, and people specifying them with them, we don't
			// allow confusion there.
			//
			m_skipElement = raw;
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
		// if we are not currently skipping elements
		//
		if (m_iSkipCount==0)
			{
			// Only DAV end tags change state; end tags in other namespaces are copied into
			// the owner text while inside owner.
			if (p_namespaceName.equals("DAV:"))
				{
					// These names switch state whatever the current state is, so a DAV:owner
					// nested inside owner ends owner capture early.
					if (p_localName.equals("owner")) m_parseLocation = S_LOCKINFO;
					else if (p_localName.equals("lockscope")) m_parseLocation = S_LOCKINFO;

					else if (p_localName.equals("locktype")) m_parseLocation = S_LOCKINFO;
					else if (p_localName.equals("lockinfo")) m_parseLocation = S_END;
					else
					{
						// A DAV end tag that is not one of the four structural names is copied
						// back so that owner markup stays balanced.
						if (m_parseLocation==S_OWNER)
							m_owner.append("</" + raw + ">");

					}
				}
			else if (m_parseLocation==S_OWNER)
				m_owner.append("</" + raw + ">");
			}
		else
		//
		// or we are currently skipping elements,
		// and this is the element that caused it.
		//
			if (raw.equals(m_skipElement))
			{
				// Nested copies of the skipped element each raised the depth, so skipping stops
				// only when the outermost one closes.
				m_iSkipCount--;
				if (m_iSkipCount==0) m_skipElement = null;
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
	// Handle characters, note that characters may only be called once for a contiguous
	// block of text, but on the other hand, it may be called multiple times (some parsers
	// chunk data as little as 2k at a time).
	//
	//------------------------------------------------------------------------------------
	public void characters(char[] cbuf,int start,int len)
	{
		// Text is kept only while inside owner; the text of locktype and lockscope is dropped
		// because their values come from element names.
		if (m_parseLocation == S_OWNER)
			appendEscaped(cbuf, start, len);
	}

	//------------------------------------------------------------------------------------
	// appendEscaped
	//
	// Appends character data to the owner markup, re-encoding the characters that the
	// parser has decoded so that the owner stays well-formed XML content.
	//------------------------------------------------------------------------------------
	private void appendEscaped(char[] cbuf,int start,int len)
	{
		// This escapes per chunk, which gives the same result however the parser splits the text,
		// because each character is handled alone.
		for (int i = start; i < start + len; i++)
		{
			char c = cbuf[i];
			switch (c)
			{
			case '&':
				m_owner.append("&amp;");
				break;
			case '<':
				m_owner.append("&lt;");
				break;
			case '>':
				m_owner.append("&gt;");
				break;
			case '"':
				m_owner.append("&quot;");
				break;
			case '\'':
				m_owner.append("&apos;");
				break;
			default:
				m_owner.append(c);
			}
		}
	}

	/**
	 * This collects owner content as XML text, and an owner element with no children yields the
	 * empty string.
	 */
	private StringBuffer m_owner = new StringBuffer("");

	//
	// parser controls
	//
	private InputStream m_in;
	private Locator m_locator;
	private Context m_context;

	//
	// parser data
	//
	private String m_lockType = "ERROR";
	private String m_lockScope = "ERROR";

	/**
	 * The state moves from BEGIN to LOCKINFO, then into one sub-state at a time and back, and ends
	 * at END after the closing lockinfo.
	 */
	private int m_parseLocation = S_BEGIN;

	//
	// the following are used to skip elements within the parser, it consumes them, and
	// just does nothing with them.  When nesting elements are found, a counter is incremented,
	// for each matching close tag found, it is decremented.  Parse repeats until the counter
	// returns to zero.
	//
	private int m_iSkipCount;
	private String m_skipElement;


	//
	// constants - State enumeration, not public interface.
	//
	private static final int S_BEGIN = 1;
	private static final int S_LOCKINFO = 2;
	private static final int S_LOCKTYPE = 3;
	private static final int S_LOCKSCOPE = 4;
	private static final int S_OWNER = 5;

	private static final int S_END = 6;

	static { ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/webdav/xml/LockDocHandler.java#20 $"); }
}
