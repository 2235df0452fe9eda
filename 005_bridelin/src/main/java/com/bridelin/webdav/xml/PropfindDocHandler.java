package com.bridelin.webdav.xml;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.Xml;
import com.bridelin.common.properties.Namespace;
import com.bridelin.common.properties.PropertyID;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.api.StorageServerIOException;
import com.bridelin.util.XmlParserFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * <p>This is the SAX handler used to parse WebDAV PROPFIND XML.</p>
 *
 * <p>From RFC 4918:</p>
 * <blockquote>
 * <pre><code>
 * &lt;!ELEMENT propfind ( propname | (allprop, include?) | prop ) &gt;
 * &lt;!ELEMENT allprop EMPTY &gt;
 * &lt;!ELEMENT propname EMPTY &gt;
 * &lt;!ELEMENT prop ANY &gt;
 * </code></pre>
 * </blockquote>
 *
 */
public class PropfindDocHandler extends DefaultHandler {

	/**
	 * Records positions from the parser so the SAXParseExceptions thrown below can report where
	 * the error happened.
	 */
	private Locator m_locator;

	/**
	 * Defaults to ALLPROP, so a PROPFIND body with no allprop, propname or prop child is treated
	 * as allprop.
	 */
	private String m_propFindType = "ALLPROP";
	/**
	 * Stays null unless an element is seen inside allprop, propname or prop. Callers must handle
	 * null.
	 */
	private List<PropertyID> m_propList = null;

	private static final int S_BEGIN = 1;
	private static final int S_PROPFIND = 2;
	private static final int S_ALLPROP = 3;
	private static final int S_PROPNAME = 4;
	private static final int S_PROP = 5;
	/**
	 * S_IGNORE is terminal: once it is entered, startElement ignores everything and no later state
	 * change happens.
	 */
	private static final int S_IGNORE = 0;
	private int m_parseLocation = S_BEGIN;

	// the input stream for this request
	private InputStream m_in;

	// the XSS context for this request
	private Context m_context;

	// counts the skip level
	private int m_iSkipCount;

	// element name to skip 
	private String m_skipElement;

	// counts the nested property structures when in S_PROP 
	private int m_iNestCount;

	// mapping of element name to code
	private final static int PROPFIND = 1;
	private final static int ALLPROP = 2;
	private final static int PROPNAME = 3;
	private final static int PROP = 4;
	private final static int UNKNOWN = 5;
	
	
	/**
	 * Create a new PropfindDocHandler to parse the XML.
	 *
	 * @param p_in the input stream from the servlet request
	 * @param p_context the context for this request
	 */
	public PropfindDocHandler(InputStream p_in, Context p_context)
	{
		m_in = p_in;
		m_context = p_context;
		m_iSkipCount = 0;
		m_skipElement = null;
		m_iNestCount = 0;
	}

	/**
	 * Parse the XML; the type (allprop, propname, or prop) is then available from getPropfindType
	 *
	 * @exception StorageServerException
	 * @exception SAXException
	 */
	public void parse() throws StorageServerException, SAXException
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
			throw new StorageServerIOException("PropfindDocHandler:30",l_ioe,m_context);
		}
	}

	/**
	 * Returns the parsed propfind type
	 */
	public String getPropfindType()
	{
		return m_propFindType;
	}

	/**
	 * Returns the parsed property list
	 */
	public List<PropertyID> getPropList()
	{
		return m_propList;
	}

	public void ignorableWhitespace(char[] p_ch, int p_start, int p_length)
		throws SAXException
	{
	}

	/**
	 * Only the empty-namespace-prefix error is rethrown. Every other recoverable parse error is
	 * swallowed and parsing continues.
	 */
	public void error(SAXParseException p_spe)
		throws SAXException
	{
		// catch this case
		//
		// An error occurred while parsing: The namespace name for prefix 'undefined' is empty.
		//
		// all other recoverable errors are ignored
		//
		String p_msg = p_spe.getMessage();
		if(p_msg != null && p_msg.indexOf("The namespace name for prefix") != -1 &&
		   p_msg.indexOf("is empty") != -1)
		{
			// rethrow this exception
			throw p_spe;
		}
	}

	public void startElement(String p_namespaceName,String p_localName, String p_qName, Attributes p_atts)
		throws SAXException
	{
		
		if(m_parseLocation == S_IGNORE)
		{
			//-- not interested in this section of the tree
			return;
		}

		// Skipping counts only nested elements with the same local name as m_skipElement, so the
		// matching end tag is found without tracking other elements.
		if(m_iSkipCount > 0)
		{
			//-- we are skipping until end of element in skip counter
			if(p_localName.equals(m_skipElement))
			{
				m_iSkipCount++;
			}
			return;
		}

		//-- determine whether or not this is in the DAV: namespace
		boolean l_bDavNamespace;
		// Only the exact URI "DAV:" counts. Any other namespace, or none at all, makes the element
		// non-DAV.
		if(p_namespaceName != null && !p_namespaceName.equals("") && p_namespaceName.equals("DAV:"))
			l_bDavNamespace = true;
		else
			l_bDavNamespace = false;
			
		//-- assign a type to the element we are parsing
		int l_iElement;
		if(p_localName.equals("propfind"))
			l_iElement = PROPFIND;
		else if(p_localName.equals("allprop"))
			l_iElement = ALLPROP;
		else if(p_localName.equals("propname"))
			l_iElement = PROPNAME;
		else if(p_localName.equals("prop"))
			l_iElement = PROP;
		else
			l_iElement = UNKNOWN;

		//-- now handle the element based on where we are at in the tree
		switch(m_parseLocation)
		{

		//-- if we are looking for "propfind", we cannot do much
		case S_BEGIN:
			// A non-propfind root is skipped, and any propfind element found later inside the
			// skipped subtree is never examined.
			if(l_iElement != PROPFIND)
			{
				m_iSkipCount++;
				m_skipElement = p_localName;
			}
			else
			{
				//-- validate element, then set the new location state to S_PROPFIND
				if(l_bDavNamespace && l_iElement == PROPFIND)
					m_parseLocation = S_PROPFIND;
				else
					throw new SAXParseException("DAV:Propfind must begin with element propfind "+p_localName,m_locator);
			}
			break;

		//-- we have a propfind element, looking for allprop, propname, or prop
		case S_PROPFIND:

			//-- if we already are not in DAV:, we can just ignore...
			if(!p_namespaceName.equals("DAV:"))
			{
				//-- skip till end of the element
				m_iSkipCount++;
				m_skipElement = p_localName;
				return;
			}

			//-- determine what we do based on the element we are reading
			switch(l_iElement)
			{
			
			//-- should not see any of these elements while in this state... only allprop, propname, or prop
			case PROPFIND:
			case UNKNOWN:
				// Sets the count to 1 rather than incrementing it; m_iSkipCount is always 0 when
				// this point is reached.
				m_iSkipCount = 1;
				m_skipElement = p_localName;
				break;

			//-- "allprop": every property is returned
			case ALLPROP:
				if(!l_bDavNamespace)
					throw new SAXParseException("allprop -- must specify DAV: ",m_locator);
				m_parseLocation = S_ALLPROP;
				m_propFindType = "ALLPROP";
				break;

			//-- "propname": only property names are returned
			case PROPNAME:
				if(!l_bDavNamespace)
					throw new SAXParseException("propname -- must specify DAV: ",m_locator);
				m_parseLocation = S_PROPNAME;
				m_propFindType = "PROPNAME";
				break;

			//-- this is where we start paying some attention to what is going on
			case PROP:
				if(!l_bDavNamespace)
					throw new SAXParseException("prop -- must specify DAV: ",m_locator);
				m_parseLocation = S_PROP;
				m_propFindType = "PROP";
				break;
				
			default:
				throw new SAXParseException("Propfind must begin with element propfind",m_locator);
			}
			break;

		//-- we are inside allprop, propname, or prop
		case S_ALLPROP:
		case S_PROPNAME:
		case S_PROP:

			
			//-- if we see prop, count the nesting
			if(l_iElement == PROP)
				m_iNestCount++;

			//-- we want this element in the list of properties, so add it
			if(m_propList == null)
				m_propList = new Vector<PropertyID>();
			
			//-- may need to temporarily create namespace
			try{
				Namespace l_ns = Namespace.find(p_namespaceName);
				if(l_ns == null)
					l_ns = Namespace.getTemporaryNamespace(p_namespaceName);
					
				// Each element inside the section becomes a PropertyID, including nested child
				// elements and not only top-level property names.
				PropertyID l_prop = new PropertyID(l_ns, Xml.unescapeStringForXmlElementName(p_localName));
				m_propList.add(l_prop);
			}catch(InternalException l_ie){
				// problem getting namespace
				throw new SAXParseException("PropfindDocHandler:239",m_locator);
			}
			break;


		default:
			throw new SAXParseException("Invalid Element to parser:"+p_localName,m_locator);

		} //-- end of switch(m_parseLocation)
	}

	public void endElement(String p_namespaceName,String p_localName,String p_qName)
		throws SAXException
	{
		//-- if we are just skipping, figure out where we are at
		if(m_iSkipCount == 0)
		{
			switch(m_parseLocation)
			{
			//-- if we receive an end element while in allprop, prop, or propname, we have come to
			//   the end of that tree section, so just drop out of it
			case S_ALLPROP:
				// The first end tag inside allprop or propname ends the section, even if it closes
				// a child element.
				m_parseLocation = S_IGNORE;
				break;

			case S_PROPNAME:
				m_parseLocation = S_IGNORE;
				break;

			case S_PROP:
				//-- deal with special cases
				if(p_localName.equals("prop"))
				{
					// m_iNestCount pairs each nested prop with its own end tag. Only the outermost
					// closing prop moves the state to S_IGNORE.
					if(m_iNestCount == 0)
						m_parseLocation = S_IGNORE;
					else
						m_iNestCount--;
				}
				break;
			default:
				break;
			}
		}
		else
		{
			if(p_localName.equals(m_skipElement))
			{
				// When the count drops to zero, the handler returns to normal element handling in
				// the current state.
				m_iSkipCount--;
				if(m_iSkipCount == 0)
					m_skipElement = null;
			}
		}
	}
	
	public void characters(char[] p_ch, int p_start, int p_length)
	{
	}

	/////////////////////////////////////  XML PARSER CALLBACKS ///////////////////////////////////////////////

	public void setDocumentLocator(Locator p_locator)
	{
		m_locator = p_locator;
	}

	///////////////////////////////////////////////////////////////////////////////////////////////////////////

	static
	{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/webdav/xml/PropfindDocHandler.java#26 $");
	}
}
