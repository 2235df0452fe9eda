package com.bridelin.webdav.xml;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.ReportNotSupportedException;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.api.StorageServerIOException;
import com.bridelin.util.XmlParserFactory;
import com.bridelin.webdav.xml.report.AclPrincipalPropsReportImpl;
import com.bridelin.webdav.xml.report.AllpropElementParserImpl;
import com.bridelin.webdav.xml.report.ExpandPropertyParserImpl;
import com.bridelin.webdav.xml.report.ExpandPropertyReportImpl;
import com.bridelin.webdav.xml.report.Parser;
import com.bridelin.webdav.xml.report.PrincipalMatchParserImpl;
import com.bridelin.webdav.xml.report.PrincipalMatchReportImpl;
import com.bridelin.webdav.xml.report.PrincipalPropertySearchParserImpl;
import com.bridelin.webdav.xml.report.PrincipalPropertySearchReportImpl;
import com.bridelin.webdav.xml.report.PrincipalSearchPropertySetReportImpl;
import com.bridelin.webdav.xml.report.Report;
import com.bridelin.webdav.xml.report.SinglePropElementParserImpl;
import com.bridelin.webdav.xml.report.VTreeReportImpl;

import java.io.IOException;
import java.io.InputStream;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler for doing REPORT parsing.  Delegates parsing of the report body
 * to a report specific <code>Parser</code>.
 */
public class ReportDocHandler extends DefaultHandler {
	
private static final int UNKNOWN = 0;
private static final int V_TREE = 1;
private static final int ACL_PRINCIPAL_PROPS_SET = 2;
private static final int PRINCIPAL_MATCH = 3;
private static final int PSP_SET = 4;
private static final int PROP_SEARCH = 5;
private static final int EXPAND_PROP = 6;

private static final boolean SUPPORT_LEGACY_NAME_FOR_CLIENT=true;

private static final int S_IGNORE = 0;
private static final int S_BEGIN = 1;
private static final int S_REPORT_TAG = 2;
private static final int S_END = 3;

private Locator m_locator;

/**
 * The parse location in the document: S_BEGIN, S_REPORT_TAG, S_END
 */
private int m_parseLocation = S_BEGIN;

/**
 * Contains the InputStream REPORT XML data
 */
private InputStream m_in;

private Context m_context;

/**
 * A count of the number of times an element name was seen.
 * If an element name was seen more than once, it cannot be popped until it was seen an equal number
 * of times.
 */
private int m_iSkipCount;

/**
 *Element name to skip
 */
private String m_skipElement;

/**
* Construct an XML doc handler.
*
*@param	p_in : contains the InputStream containing the REPORT body xml data.
*@param	p_context : current user session's context
**/
public ReportDocHandler( InputStream p_in, Context p_context ) {
	this.m_in = p_in;
	this.m_context = p_context;
	this.m_iSkipCount = 0;
	this.m_skipElement = null;
}

/**
* Kicks off XML parsing.
*
*@exception	StorageServerException -- if an IOException occurs.
*@exception	SAXException -- if problem with XML parsing.
**/
public void parse()
		throws StorageServerException, SAXException {
		
		// Get a SAX-compliant parser
		XMLReader l_parser = XmlParserFactory.getSAXParser();

		l_parser.setContentHandler( this );
		l_parser.setErrorHandler( this );

		try {
			l_parser.parse( new InputSource( m_in ) );
		} catch( IOException l_ioe ) {
			throw new StorageServerIOException( "ReportDocHandler:30", l_ioe, m_context );
		}	
}

/**
 * Checks for a Report generator, if not found an exception is thrown.
 * @return Report class that can be asked to generate a MultiStatus XML response
 */
public Report getReport() throws ReportNotSupportedException {
	if(m_ReportGenerator==null) {
		throw new ReportNotSupportedException( m_context );
	}
	return m_ReportGenerator;
}

public Parser getParser() {
	return m_ReportParser;
}

/**
 * Ignorable whitespace is discarded.
 */
public void ignorableWhitespace(char ch[], int start, int length) throws SAXException {}
		
public void startElement(String p_namespaceName, String p_localName, String raw, Attributes p_atts)
		throws SAXException {

	// Stays UNKNOWN unless the element is in the DAV: namespace and names one of the supported
	// reports.
	int l_iElement = UNKNOWN;

	// If parsing is being ignored, we don't care
	if ( m_parseLocation == S_IGNORE ) {
		return;
	}

	// If the count is non-zero, we have hit a nesting
	if ( m_iSkipCount > 0 ) {
		// If the name matches the skip element name, increment the count.
		if ( p_localName.equals( m_skipElement ) ) {
			m_iSkipCount++;
		}
		return;
	}

	// A null or empty namespace is treated as not DAV:, so a report element without the DAV:
	// namespace never selects a parser.
	boolean l_bDavNamespace = (p_namespaceName!=null && !p_namespaceName.equals("")
															&& p_namespaceName.equals("DAV:") );

	// Computed before the state switch because only S_BEGIN uses it to pick a report; in other
	// states the value is ignored.
	l_iElement = getReport( l_bDavNamespace, p_localName );

	switch ( m_parseLocation ) {
		// An unknown first element is skipped with its children and the state stays S_BEGIN, so
		// the next sibling can still be taken as the report element.
		case S_BEGIN :
			// First element must be a Report name!
			if ( l_iElement == UNKNOWN ) {
				// Just skip this element and all its children
				m_iSkipCount = 1;
				m_skipElement = p_localName;
				return;
			}
			// Each report pairs a body parser with a generator; the generator receives this
			// handler so it can reach the parser once parsing ends.
			if(l_bDavNamespace) {
				switch(l_iElement) {
					case ACL_PRINCIPAL_PROPS_SET:
						m_ReportParser = new SinglePropElementParserImpl();
						m_ReportGenerator = new AclPrincipalPropsReportImpl( this );
						break;
					case EXPAND_PROP:
						m_ReportParser = new ExpandPropertyParserImpl( m_locator );
						m_ReportGenerator = new ExpandPropertyReportImpl( this );
						break;
					case PRINCIPAL_MATCH:
						m_ReportParser = new PrincipalMatchParserImpl( m_locator );
						m_ReportGenerator = new PrincipalMatchReportImpl( this );
						break;
					case PROP_SEARCH:
						m_ReportParser = new PrincipalPropertySearchParserImpl( m_locator, m_context.getContextConfigData() );
						m_ReportGenerator = new PrincipalPropertySearchReportImpl( this );
						break;
					// This report has no body to parse, so the parser stays null and every child
					// is skipped in S_REPORT_TAG.
					case PSP_SET:
						m_ReportParser = null;
						m_ReportGenerator = new PrincipalSearchPropertySetReportImpl( );
						break;
					case V_TREE:
						m_ReportParser = new AllpropElementParserImpl();
						m_ReportGenerator = new VTreeReportImpl( this );
						break;
				}
			}
			// Also triggers if a second report element is never reached, since the generator is
			// set only once in S_BEGIN.
			if ( m_ReportGenerator == null) {
				throw new SAXParseException( "REPORT not implemented: " + p_localName, m_locator );
			}
			// It is a Report we parse this time...
			m_parseLocation = S_REPORT_TAG;
			break;
		case S_REPORT_TAG :
			// A child the report parser rejects, or any child when there is no parser, is skipped
			// along with its subtree.
			if ( m_ReportParser==null || !m_ReportParser.startElement( p_namespaceName, p_localName, p_atts, l_bDavNamespace) ) {
				m_iSkipCount = 1;
				m_skipElement = p_localName;
				return;
			}
			break;
		// Content after the report element has closed is skipped rather than rejected.
		case S_END :
			// Just skip this element and all its children
			m_iSkipCount = 1;
			m_skipElement = p_localName;
			return;
		// Only reachable with S_IGNORE, which returns earlier, so this throw marks an inconsistent
		// state.
		default :
			throw new SAXParseException( "Invalid Element to parser:" + p_localName, m_locator );
	}

}

public void endElement( String p_namespaceName, String p_localName, String raw )
		throws SAXException {
	// The same namespace test as startElement, so a start and its end tag are classified alike.
	boolean l_bDavNamespace = (p_namespaceName!=null && !p_namespaceName.equals("")
			&& p_namespaceName.equals("DAV:") );

	int l_iElement = getReport( l_bDavNamespace, p_localName );

	// If the skip count is 0, process normally.
	if ( m_iSkipCount == 0  ) {
		// Handle ending element in appropriate state
		switch ( m_parseLocation ) {
			// The report parser sees every end tag in this state, including the report element's
			// own end tag.
			case S_REPORT_TAG :
				if(m_ReportParser!=null) m_ReportParser.endElement(p_namespaceName,p_localName,l_bDavNamespace);
				// Any DAV: report name closing here ends the report, even one nested inside the
				// body rather than the outer element.
				if(l_bDavNamespace && l_iElement!=UNKNOWN) {
					// End of the type definition declaration
					m_parseLocation = S_END;
				}
				break;
			case S_BEGIN :
				// Invalid but who cares... we never started anyways
				break;
			case S_END :
				// Ignore but we should never get here...
				break;
		}
	}
	else {
		// If the name matches the skip element, decrement the count.
		if ( p_localName.equals( m_skipElement ) ) {
			m_iSkipCount--;
			// Finished with elements to skip
			if ( m_iSkipCount == 0 ) {
				m_skipElement = null;
			}
		}
	}
}

/**
 * Document Locator
 */
public void setDocumentLocator(Locator p_locator) {
	m_locator = p_locator;
}

public void characters(char[] cbuf, int start, int len) throws SAXParseException {
	// Character data goes to the report parser in every state once one exists, including text
	// inside skipped elements and after the report has ended.
	if(m_ReportParser!=null) m_ReportParser.characters(cbuf, start, len);
}

/**
 * Maps a DAV: local name to a report constant; names in any other namespace give UNKNOWN.
 */
private int getReport(boolean p_isDav, String p_localName) {

	if(p_isDav) {
		if ( p_localName.equals( "version-tree" ) ) {
			return V_TREE;
		} else if ( p_localName.equals( "acl-principal-props-set" ) ) {
			return ACL_PRINCIPAL_PROPS_SET;
		} else if ( SUPPORT_LEGACY_NAME_FOR_CLIENT && p_localName.equals( "acl-principal-props" ) ) {
			return ACL_PRINCIPAL_PROPS_SET;
		} else if ( SUPPORT_LEGACY_NAME_FOR_CLIENT && p_localName.equals( "acl-principal-prop-set" ) ) {
			return ACL_PRINCIPAL_PROPS_SET;
		} else if ( p_localName.equals( "principal-match" ) ) {
			return PRINCIPAL_MATCH;
		} else if ( p_localName.equals( "principal-search-property-set" ) ) {
			return PSP_SET;
		} else if( p_localName.equals( "principal-property-search" ) ) {
			return PROP_SEARCH;
		} else if ( p_localName.equals( "expand-property" ) ) {
			return EXPAND_PROP;
		}
	}
	return UNKNOWN;
}

private Parser m_ReportParser = null;
private Report m_ReportGenerator = null;

static {
	ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/webdav/xml/ReportDocHandler.java#31 $");
}

}
