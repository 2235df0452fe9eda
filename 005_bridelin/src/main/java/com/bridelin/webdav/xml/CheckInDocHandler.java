/*
 * Parses the XML body of a DeltaV CHECKIN request with SAX and records whether fork-ok and
 * keep-checked-out appear inside the DAV:checkin root. parse() runs a SAX reader with this object
 * as both content and error handler. startElement drives a small state machine, and endElement
 * only unwinds the skipping of unrecognized elements. Call parse() before getForkOk() or
 * getKeepCheckedOut(). Until then both flags are false, and they also stay false when the root
 * element is not checkin.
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
 * Utility (convenience) class for parsing DeltaV CHECKIN requests.  An InputStream
 * is passed in along with a user context.  Recognizes DAV:fork-ok and DAV:keep-checked-out
 */

public class CheckInDocHandler extends DefaultHandler
{
    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/webdav/xml/CheckInDocHandler.java#21 $");
    } 

    private Locator m_locator;

    // Parse location

    private static final int S_IGNORE = 0;
    private static final int S_BEGIN  = 1;
    private static final int S_CHECKIN = 2;

    // Parse Elements, sans namespace;

    private static final int CHECKIN = 1;
    private static final int FORK_OK = 2;
    private static final int KEEPCHKOUT = 3;
    private static final int UNKNOWN = 5;

    /**
     * Starts at S_BEGIN, waiting for the root element, and moves to S_CHECKIN once DAV:checkin
     * opens; endElement never changes it back.
     */
    private int m_parseLocation = S_BEGIN;

    private Context m_context;
    private InputStream m_in;
    /**
     * While a subtree is ignored, this counts open elements whose local name equals m_skipElement.
     * For example, skipping <x><x/></x> makes it go 1, 2, 1, 0, so skipping ends only at the outer
     * close.
     */
    private int m_iSkipCount;		// if > 0 ignore input
    private String m_skipElement;    // Element that we're skipping until found

    private boolean m_bForkOk;
    private boolean m_bKeepCheckedOut;

    public CheckInDocHandler( InputStream p_in, Context p_context )
    {
        m_in = p_in;
        m_context = p_context;
        m_iSkipCount = 0;
        m_skipElement = null;
        m_bForkOk = false;
        m_bKeepCheckedOut = false;
    }

    public boolean getForkOk()
    {
        return m_bForkOk;
    }

    public boolean getKeepCheckedOut()
    {
        return m_bKeepCheckedOut;
    }

    /**
     * Parses synchronously on the caller's thread. An IOException from the stream is rethrown as a
     * StorageServerIOException carrying the user context, while a SAXParseException thrown by the
     * callbacks propagates as is.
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
            throw( new StorageServerIOException("CheckInDocHandler:30", l_ioe, m_context ) );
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

        // While skipping, only a nested element with the same local name raises the count, so the
        // matching end tag can be told apart; the namespace is not compared.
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

        if( p_localName.equals("checkin") )
            l_iElement = CHECKIN;
        else if( p_localName.equals("fork-ok") )
            l_iElement = FORK_OK;
        else if( p_localName.equals("keep-checked-out") )
            l_iElement = KEEPCHKOUT;
        else
            l_iElement = UNKNOWN;

        // Element state machine

        switch( m_parseLocation )
        {
        case S_BEGIN:
            // A root other than checkin is ignored together with everything inside it, so the
            // parse finishes without error and both flags remain false.
            if( l_iElement != CHECKIN )
            {
                m_iSkipCount = 1;
                m_skipElement = p_localName;
                break;
            }

            // A checkin root that is outside the DAV: namespace fails the parse.
            if( !l_bDavNamespace || l_iElement != CHECKIN )
                throw( new SAXParseException( "DAV:checkin must begin with element checkin" + p_localName, m_locator ) );

            m_parseLocation = S_CHECKIN;
            break;

        case S_CHECKIN:
            // Every child of checkin must be in the DAV: namespace; any other namespace throws a
            // SAXParseException at the locator's position.
            if( !( p_namespaceName.equals( "DAV:" ) ) )
                throw( new SAXParseException( "DeltaV checkin must use DAV namespace", m_locator ) );

            switch( l_iElement )
            {
            // A nested checkin or an unknown child is skipped with its subtree. fork-ok and
            // keep-checked-out only set flags, so anything inside them is still examined as if it
            // were a direct child of checkin.
            case CHECKIN:
            case UNKNOWN:
                // Unknown Element, ignoring
                m_iSkipCount = 1;
                m_skipElement = p_localName;
                break;

            case FORK_OK:
                m_bForkOk = true;
                break;

            case KEEPCHKOUT:
                m_bKeepCheckedOut = true;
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
     * Only end tags that match m_skipElement lower the count. At zero the name is cleared, and
     * startElement resumes normal handling.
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
      * The saved locator gives position information to every SAXParseException built above; it
      * stays null if the parser never supplies one.
      */
     public void setDocumentLocator( Locator p_locator )
    {
        m_locator = p_locator;
    }
}
