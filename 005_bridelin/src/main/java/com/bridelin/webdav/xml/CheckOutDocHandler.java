/*
 * Parses the XML body of a DeltaV CHECKOUT request with SAX and records whether fork-ok and
 * apply-to-version appear inside the DAV:checkout root. parse() hands this object to a SAX reader
 * as content and error handler. The SAX callbacks then run a state machine, from waiting for the
 * root to inside checkout, and skip unknown subtrees by counting nested same-named elements. Read
 * the flags only after parse() returns; they stay false if the root element is not checkout.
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

/**
 * Utility (convenience) class for parsing DeltaV CHECKOUT requests.  An InputStream
 * is passed in along with a user context.  Recognizes DAV:fork-ok and DAV:apply-to-version
 */

public class CheckOutDocHandler extends DefaultHandler
{
	static
	{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/webdav/xml/CheckOutDocHandler.java#23 $");
	}	

	private Locator m_locator;

	// Parse location
	
	private static final int S_IGNORE = 0;
	private static final int S_BEGIN  = 1;
	private static final int S_CHECKOUT = 2;

	// Parse Elements, sans namespace;

	private static final int CHECKOUT = 1;
	private static final int FORK_OK = 2;
	private static final int APPLYVER = 3;
	private static final int UNKNOWN = 5;

	/**
	 * Moves from S_BEGIN to S_CHECKOUT when DAV:checkout opens, and is never reset afterwards.
	 */
	private int m_parseLocation = S_BEGIN;

	private Context m_context;
	private InputStream m_in;
	/**
	 * Depth of same-named elements inside the skipped one. For example, skipping <y><y/></y> makes
	 * it count 1, 2, 1, 0, and normal handling resumes only after the outer end tag.
	 */
	private int m_iSkipCount;		// if > 0 ignore input
	private String m_skipElement;	// Element that we're skipping until found

	private boolean m_bForkOk;
	private boolean m_bApplyToVersion;

	public CheckOutDocHandler( InputStream p_in, Context p_context )
	{
		m_in = p_in;
		m_context = p_context;
		m_iSkipCount = 0;
		m_skipElement = null;
		m_bForkOk = false;
		m_bApplyToVersion = false;
	}

	public boolean getForkOk()
	{
		return m_bForkOk;
	}

	public boolean getApplyToVersion()
	{
		return m_bApplyToVersion;
	}

	/**
	 * Any IOException from reading the stream is rethrown as a StorageServerIOException with the
	 * user context; SAX errors propagate unchanged.
	 */
	public void parse() throws StorageServerException, SAXException
	{
		XMLReader	l_parser = XmlParserFactory.getSAXParser();

		l_parser.setContentHandler( this );
		l_parser.setErrorHandler( this );

		try
		{
			l_parser.parse( new InputSource( m_in ) );
		}
		catch( IOException l_ioe )
		{
			throw( new StorageServerIOException("CheckOutDocHandler:30", l_ioe, m_context ) );
		}
	}

	// Ignore all text

	public void characters( char[] p_ch, int p_start, int p_length )
	{}

	// Ignore all whitespace

	public void ignorableWhitespace( char[] p_ch, int p_start, int p_length ) throws SAXException
	{}
	
	public void startElement( String p_namespaceName,
							  String p_localName, String p_qName, Attributes p_atts ) throws SAXException
	{
		boolean l_bDavNamespace;

		if( m_parseLocation == S_IGNORE )
			return;

		
		// While skipping, a nested start tag with the skipped local name deepens the count; a
		// start tag with any other name is simply ignored.
		if( m_iSkipCount > 0 )
		{
			if( p_localName.equals( m_skipElement ) )
			{
				m_iSkipCount++ ;
			}

			return;
		}

		if( p_namespaceName == null || p_namespaceName.equals("") || !p_namespaceName.equals("DAV:") )
			l_bDavNamespace = false;
		else
			l_bDavNamespace = true;

		int l_iElement;

		// Convert name to a constant
		
		if( p_localName.equals("checkout") )
			l_iElement = CHECKOUT;
		else if( p_localName.equals("fork-ok") )
			l_iElement = FORK_OK;
		else if( p_localName.equals("apply-to-version") )
			l_iElement = APPLYVER;
		else
			l_iElement = UNKNOWN;

		// Element state machine

		switch( m_parseLocation )
		{
		case S_BEGIN:
			// An unexpected root element is skipped whole, so the parse succeeds and both getters
			// return false.
			if( l_iElement != CHECKOUT )
			{
				m_iSkipCount = 1;
				m_skipElement = p_localName;
				break;
			}
			
			// A checkout root outside the DAV: namespace is rejected.
			if( !l_bDavNamespace || l_iElement != CHECKOUT )
				throw( new SAXParseException( "DAV:checkout must begin with element checkout" + p_localName, m_locator ) );
			
			m_parseLocation = S_CHECKOUT;
			break;
		
		case S_CHECKOUT:
			// Inside checkout, a child in any namespace other than DAV: aborts the parse with a
			// SAXParseException.
			if( !( p_namespaceName.equals( "DAV:" ) ) )
				throw( new SAXParseException( "DeltaV checkout must use DAV namespace", m_locator ) );

			switch( l_iElement )
			{
			// A nested checkout and unknown names are skipped with their subtrees; the two
			// recognized names only set a flag and do not change the parse location.
			case CHECKOUT:
			case UNKNOWN:
				// Unknown Element, ignoring
				m_iSkipCount = 1;
				m_skipElement = p_localName;
	            break;
			
			case FORK_OK:
				m_bForkOk = true;
				break;

			case APPLYVER:
				m_bApplyToVersion = true;
				break;
			
			default:
				throw( new SAXParseException( "Internal error, undefined state.", m_locator ) );
			}

			break;
		
		default:
			throw( new SAXParseException( "Invalid Element to parser:"+p_localName, m_locator ) );
		}
	}

	/**
	 * End tags matter only while skipping. Each one matching m_skipElement lowers the count, and
	 * at zero the stored name is cleared.
	 */
	public void endElement( String p_namespaceName, String p_localName, String p_qName ) throws SAXException
	{
		// Don't parse unknown element

		if( m_iSkipCount == 0 )
			return;

		if( !p_localName.equals( m_skipElement ) )
			return;

		m_iSkipCount-- ;

		if( m_iSkipCount == 0 )
			m_skipElement = null;
	}

	/**
	 * The stored locator supplies the position for the SAXParseExceptions thrown from
	 * startElement.
	 */
	public void setDocumentLocator( Locator p_locator )
	{
		m_locator = p_locator;
	}
}
