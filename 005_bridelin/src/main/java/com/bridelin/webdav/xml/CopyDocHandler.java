/*
 * Parses the DAV:propertybehavior body of a WebDAV COPY or MOVE request with SAX, collecting the
 * keepalive URLs, the keepalive '*' wildcard and the omit flag. startElement moves m_parseLocation
 * from S_BEGIN through S_PROPERTYBEHAVIOR and S_KEEPALIVE to S_HREF. characters gathers href text
 * or checks keepalive text, and endElement stores each finished href and switches to S_END when
 * keepalive, propertybehavior or omit closes. Unknown elements are skipped by counting nested
 * elements that have the same local name and namespace. Read the results only after parse()
 * returns.
 */
package com.bridelin.webdav.xml;

import com.bridelin.common.api.ClassVersionCache;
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
 * Utility (convenience) class for parsing the DAV:propertybehavior body of
 * WebDav COPY/MOVE requests.  An InputStream is passed in along with a user
 * context.  The keepalive and omit settings are available after parse() is called.
 */

public class CopyDocHandler extends DefaultHandler
{
	static
	{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/webdav/xml/CopyDocHandler.java#21 $");
	}	

	// Parse location
	
	private static final int S_BEGIN            = 1;
	private static final int S_PROPERTYBEHAVIOR = 2;
	private static final int S_KEEPALIVE        = 3;
	private static final int S_HREF             = 4;
	private static final int S_END              = 5;
	
	/**
	 * The three skip fields below are set together by setSkip: the location to restore when
	 * skipping ends, and the local name and namespace being skipped.
	 */
	private int m_oldParseLocation = S_BEGIN;
	private String m_ignoreName = null;
	private String m_ignoreNS = null;

	private Locator m_locator;
	private int m_iSkipCount;

	public CopyDocHandler( InputStream p_in, Context p_context )
	{
		m_parseLocation = S_BEGIN;
		m_in = p_in;
		m_context = p_context;
		m_iSkipCount = 0;
		m_oldParseLocation = S_BEGIN;
		m_ignoreName = null;
		m_ignoreNS = null;
	}

	public void parse() throws StorageServerException, SAXException
	{
		XMLReader l_parser = XmlParserFactory.getSAXParser();
		
		l_parser.setContentHandler( this );
		l_parser.setErrorHandler( this );
		
		try
		{
			l_parser.parse( new InputSource( m_in ) );
		}
		catch( IOException l_ioe )
		{
			// An IOException while reading is rethrown as a StorageServerIOException with the user
			// context; SAX errors propagate unchanged.
			throw( new StorageServerIOException("CopyDocHandler:99", l_ioe, m_context ) );
		}
	}

    public boolean isKeepalive()
    {
        // True when the '*' wildcard was seen or at least one URL was stored; a null URL list
        // counts as empty.
        return( ( m_keepaliveAll ) || ( ( m_keepaliveURLs != null ) && ( m_keepaliveURLs.size() > 0) ) );
    }

    public boolean getKeepaliveAll()
    {
        return m_keepaliveAll;
    }

    public List<String> getKeepaliveURLs()
    {
        // Returns null when nothing was ever added to the list.
        return m_keepaliveURLs;
    }

    public boolean isOmit()
    {
        return m_omit;
    }
	
	// Ignore whitespace
	
	public void ignorableWhitespace( char[] p_ch, int p_start, int p_length ) throws SAXException
	{}
	
	/**
	 * Starts skipping the element that was just opened, and remembers the location to return to
	 * when its end tag brings the count back to zero.
	 */
	private void setSkip( int p_Loc, String p_Local, String p_NS )
	{
		m_iSkipCount = 1;
		m_oldParseLocation = p_Loc;
		m_ignoreName = p_Local;
		m_ignoreNS = p_NS;
	}

	public void startElement( String p_namespaceName, String p_localName,
							  String p_qName, Attributes p_atts ) throws SAXException
	{
		boolean l_bDavNamespace;
		boolean l_bSetSkip = false;
		
		// After S_END, every later start tag is ignored, including tags that would otherwise fail
		// the parse.
		if( m_parseLocation == S_END )
			return;

		if( m_iSkipCount > 0 )
		{
			// A nested element deepens the skip only when both its local name and its namespace
			// match the skipped one.
			if( p_localName.equals( m_ignoreName ) && p_namespaceName.equals( m_ignoreNS ) )
			{
				m_iSkipCount++ ;
			}
			
			return;
		}

		if( p_namespaceName == null || p_namespaceName.equals("") || !p_namespaceName.equals("DAV:") )
			l_bDavNamespace = false;
		else
			l_bDavNamespace = true;

		switch( m_parseLocation )
		{
		case S_BEGIN:
			// Need to see propertybehavior first
			
			if( !l_bDavNamespace || !p_localName.equals("propertybehavior") )
				throw( new SAXParseException( "DAV:propertybehavior required" + p_localName, m_locator ) );

			m_parseLocation = S_PROPERTYBEHAVIOR;
			break;

		case S_PROPERTYBEHAVIOR:
			// This can be a keepalive, omit or an unknown element.
			// if it's keepalive, we will expect href, otherwise we ignore
			// omit just sets a flag that is tested.

			if( l_bDavNamespace )
			{
				if( p_localName.equals( "keepalive" ) )
					m_parseLocation = S_KEEPALIVE;
				else if( p_localName.equals( "omit" ) )
					m_omit = true;
				else
					l_bSetSkip = true;
			}
			else
			{
				l_bSetSkip = true;
			}
			
			break;
			
		case S_KEEPALIVE:
			if( l_bDavNamespace )
			{
				if( p_localName.equals("href") )
					m_parseLocation = S_HREF;
			}
			else
			{
				l_bSetSkip = true;
			}
			
			break;
			
		case S_HREF:
			if( m_keepaliveURLs == null )
				m_keepaliveURLs = new Vector<String>( 3 );
			
			m_keepaliveURLs.add( p_localName );

			break;
			
		case S_END:
			// Unknown, shouldn't happen, but just get out for now.
			break;
			
		default:
			throw( new SAXParseException( "Invalid parse state in copy properties", m_locator ) );
		}
		
		// Skipping is started after the switch so that setSkip records the location the element
		// was opened in.
		if( l_bSetSkip )
			setSkip( m_parseLocation, p_localName, p_namespaceName );
	}
	
	public void endElement( String p_namespaceName, String p_localName, String p_qName ) throws SAXException
	{
		
		// Unknown or Invalid element
		
		if( m_iSkipCount == 0 )
		{
			// Outside skipping, only DAV: end tags change state. For example, closing D:href
			// stores the collected text and returns to S_KEEPALIVE so another href can follow.
			if( p_namespaceName.equals( "DAV:" ) )
			{

				if( p_localName.equals( "href" ) )
				{
					if( m_keepaliveURLs == null )
						m_keepaliveURLs = new Vector<String>( 3 );

					// m_url holds all text received since the href opened. It is emptied after
					// being stored so that the next href starts with an empty buffer.
					m_keepaliveURLs.add( m_url.toString() );
					m_url.delete( 0, m_url.length() );
					m_parseLocation = S_KEEPALIVE;
				} 
				else if( p_localName.equals( "keepalive" ) )
				{
					m_parseLocation = S_END;
				}
				else if( p_localName.equals( "propertybehavior" ) )
				{
                    m_parseLocation = S_END;
				} 
				else if( p_localName.equals( "omit" ) )
				{
                    m_parseLocation = S_END;
				}
			}
			
			return;
		}
		
		// When the count reaches zero, the saved location is restored and the skip name and
		// namespace are cleared.
		if( p_localName.equals( m_ignoreName ) && p_namespaceName.equals( m_ignoreNS ) )
		{
			m_iSkipCount-- ;
			
			if( m_iSkipCount == 0 )
			{
				m_parseLocation = m_oldParseLocation;
				m_ignoreName = m_ignoreNS = null;
			}
		}
	}
	
	public void setDocumentLocator( Locator p_locator )
	{
		m_locator = p_locator;
	}
	
	public void characters( char [] cbuf, int start, int len) throws SAXException
	{
		if( m_parseLocation == S_HREF )
		{
			// SAX may deliver one text run in several calls, so href text is appended to the
			// buffer rather than replacing it.
			m_url.append( new String( cbuf, start, len ) );
		}
		else if( m_parseLocation == S_KEEPALIVE )
		{
            String l_str = new String( cbuf, start, len );
            l_str = l_str.trim();

			// Whitespace around the href elements is not keepalive content
			if( l_str.length() == 0 )
				return;
			
			// The trimmed keepalive text must be exactly '*'. For example, '  *  ' trims to '*'
			// and sets m_keepaliveAll, while 'x' throws.
			if( !l_str.equals("*") )
				throw( new SAXParseException( "keepalive, #PCDATA *MUST* be '*' not: " + l_str, m_locator ) );
			
			m_keepaliveAll = true;
		}
	}
	
	private List<String> m_keepaliveURLs = null;

	private boolean m_keepaliveAll = false;

	private Context m_context;

	private boolean m_omit = false;

	private int m_parseLocation;
 
	/**
	 * Buffer for href text. It is shared across characters calls and cleared in endElement after
	 * each URL is stored.
	 */
	private StringBuffer m_url = new StringBuffer();

	private InputStream m_in;
}
