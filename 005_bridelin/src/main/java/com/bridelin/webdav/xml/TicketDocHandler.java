/*
 * Reads a ticket request body with SAX into a duration, a visit count, an optional password and
 * read/write flags. A state machine requires ticketinfo first and moves into one state per child
 * element. While in a state, character data collects in that element's buffer, and endElement
 * converts the text and returns to the ticketinfo state. Unknown elements are skipped along with
 * their whole subtree. The getters give the parsed values, or the constructor defaults, once
 * parse() has run.
 */
package com.bridelin.webdav.xml;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.properties.Namespace;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.api.StorageServerIOException;
import com.bridelin.util.WebdavUtil;
import com.bridelin.util.XmlParserFactory;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.codec.binary.Base64;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * DocHandler for parsing a ticket request.
 */
public class TicketDocHandler extends DefaultHandler {

	private static final int S_BEGIN = 1;
	private static final int S_TICKET_INFO = 2;
	private static final int S_TICKET_DURATION = 3;
	private static final int S_TICKET_VISITS = 4;
	private static final int S_TICKET_PERMS = 5;
	private static final int S_TICKET_PASSWORD = 6;
	private static final int S_END = 7;
	
	private static final String INFINITY = "infinity";

	/**
	 * Duration returned when the request has no timeout element.
	 */
	private static final int DEFAULT_TICKET_DURATION = 86400;
	
	private int m_iSkipCount;
	private String m_skipElement;
	private Locator m_locator;

	private int m_duration;
	private int m_visits;
	private boolean m_read;
	private boolean m_write;
	private String m_password;

	/**
	 * Contains the InputStream containing the ticket request XML data
	 */
	private InputStream m_in;

	/**
	 * Context of user session
	 */
	private Context m_context;

	private int m_state = S_BEGIN;

	private StringBuffer m_durationBuffer;
	private StringBuffer m_visitsBuffer;
	private StringBuffer m_passwordBuffer;
	/**
	* Construct an XML doc handler.
	*
	*@param	p_in : contains the InputStream containing the ticket request xml data.
	*@param	p_context : current user session's context
	**/
	public TicketDocHandler( InputStream p_in, Context p_context ) {
		this.m_in = p_in;
		this.m_context = p_context;
		this.m_iSkipCount = 0;
		this.m_skipElement = null;
		m_read = false;
		m_write = false;
		// -1 is the same value endElement stores for "infinity", so visits default to unlimited.
		m_visits = -1;
		m_password = null;
		m_duration = DEFAULT_TICKET_DURATION;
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
				throw new StorageServerIOException( "TicketDocHandler:74", l_ioe, m_context );
			}	
	}

	public int getDuration() {
		return m_duration;
	}
	
	public int getVisits() {
		return m_visits;
	}

	public String getPassword() {
		return m_password;
	}
	
	public boolean getRead() {
		return m_read;
	}
	
	public boolean getWrite() {
		return m_write;
	}


	public void startElement( String p_namespaceName, String p_localName, String raw, Attributes p_atts )
			throws SAXException {
	
		// Counting nested elements with the same qualified name keeps an inner end tag from ending
		// the skip early: for <x><x/></x> the count goes 1, 2, 1, 0.
		if ( m_iSkipCount > 0 ) {
			if ( raw.equals( m_skipElement ) ) {
				m_iSkipCount++;
			}
			return;
		}
		
		// Both the Bridelin and the DAV: namespace are accepted for ticket elements.
		boolean l_bCorrectNamespace = (p_namespaceName.equals(Namespace.findBridelinNamespace().getName()) || 
									   p_namespaceName.equals(Namespace.findDavNamespace().getName()));
		boolean l_bSetIgnore = false;
		switch(m_state) {
		case S_BEGIN:
			if(l_bCorrectNamespace && p_localName.equals("ticketinfo")) {
				m_state = S_TICKET_INFO;
			}
			else {
				// Any other root, or a ticketinfo in another namespace, fails the whole parse.
				throw new SAXParseException("Ticket request must begin with element ticketinfo", m_locator);
			}

			break;
			
		case S_TICKET_INFO:
			if(l_bCorrectNamespace) {
				if(p_localName.equals("timeout")) {
					m_state = S_TICKET_DURATION;
					// A fresh buffer per element means a repeated timeout, visits or password
					// element replaces the earlier value instead of adding to it.
					m_durationBuffer = new StringBuffer();
				}
				else if(p_localName.equals("visits")) {
					m_state = S_TICKET_VISITS;
					m_visitsBuffer = new StringBuffer();
				}
				else if(p_localName.equals("password")) {
					m_state = S_TICKET_PASSWORD;
					m_passwordBuffer = new StringBuffer();
				}
				else if(p_localName.equals("privilege")) {
					m_state = S_TICKET_PERMS;
				}
				else {
					l_bSetIgnore = true;
				}
			}
			else {
				l_bSetIgnore = true;
			}
			
			break;
		
		case S_TICKET_DURATION:
			// These elements are text-only, so any child element is an error rather than being
			// skipped.
			throw new SAXParseException("Children not allowed for duration tag: " + p_localName, m_locator);
			
		case S_TICKET_VISITS:
			throw new SAXParseException("Children not allowed for visits tag: " + p_localName, m_locator);
			
		case S_TICKET_PERMS:
			if(l_bCorrectNamespace) {
				if (p_localName.equals("read")) {
					// Read and write do not change state, and their end tags match no branch in
					// endElement, so the state stays on privilege until privilege closes.
					m_read = true;
				}
				else if (p_localName.equals("write")) {
					m_write = true;
				}
				else {
					l_bSetIgnore = true;
				}
			}
			else {
				l_bSetIgnore = true;
			}
			break;
		
		case S_TICKET_PASSWORD:
			throw new SAXParseException("Children not allowed for password tag: " + p_localName, m_locator);
			
		case S_END:
			throw new SAXParseException("Illegal state: " + p_localName, m_locator);
		}

		if(l_bSetIgnore) {
			m_iSkipCount = 1;
			// The raw qualified name is stored because endElement compares raw names when counting
			// down.
			m_skipElement = raw;
		}
		
	}

	public void endElement( String p_namespaceName, String p_localName, String raw )
			throws SAXException {
			
		// If the skip count is 0, process normally.
		if ( m_iSkipCount == 0 ) {
			// Accept the same namespaces as startElement
			if(!p_namespaceName.equals(Namespace.findBridelinNamespace().getName())
					&& !p_namespaceName.equals(Namespace.findDavNamespace().getName())) {
				// End tags outside the accepted namespaces leave the state unchanged.
				return;
			}
			if(p_localName.equals("privilege")) {
				m_state = S_TICKET_INFO;
			}
			else if (p_localName.equals("visits")) {
				String l_visits = m_visitsBuffer.toString();
				// The match ignores case; anything else must be a plain integer, so "5" gives 5,
				// while " 5" or "abc" throws with the document location.
				if(l_visits.equalsIgnoreCase(INFINITY)) {
					m_visits = -1;
				}
				else {
					try {
						m_visits = Integer.parseInt(l_visits);
					}
					catch(Exception l_e) {
						throw new SAXParseException("Could not parse visits: " + l_visits, m_locator, l_e);
					}
				}
				m_state = S_TICKET_INFO;
			}
			else if (p_localName.equals("password")) {
				String l_password = m_passwordBuffer.toString();
				// The text is decoded as Base64, and the decoded bytes are read as UTF-8 to form
				// the password.
				m_password = new String(Base64.decodeBase64(l_password.getBytes(StandardCharsets.UTF_8)),StandardCharsets.UTF_8);
				m_state = S_TICKET_INFO;
			}
			else if (p_localName.equals("timeout")) {
				try {
					// Any exception from the shared timeout parser is rethrown as a
					// SAXParseException that carries the location and the raw text.
					m_duration = WebdavUtil.parseTimeoutHeader(m_durationBuffer.toString(), 0, Integer.MAX_VALUE);
				}
				catch(Exception l_e) {
					throw new SAXParseException("Could not parse duration: " + m_durationBuffer.toString(), m_locator, l_e);
				}
				m_state = S_TICKET_INFO;
			} else if (p_localName.equals("ticketinfo")) {
				// From here on any further start tag is rejected as an illegal state.
				m_state = S_END;
			}
		}
		else {
			// If the name matches the skip element, decrement the count.
			if ( raw.equals( m_skipElement ) ) {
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
		this.m_locator = p_locator;
	}

	/**
	 * Ignorable whitespace is discarded.
	 */
	public void ignorableWhitespace(char ch[], int start, int length) throws SAXException {}

	public void characters(char[] cbuf, int start, int len) throws SAXException {
		// SAX can split one text node across several calls, so text is appended. Text in any other
		// state, such as inside privilege, is dropped.
		if(m_state==S_TICKET_DURATION) {
			m_durationBuffer.append(cbuf, start, len);
		}
		else if(m_state==S_TICKET_VISITS) {
			m_visitsBuffer.append(cbuf, start, len);
		}
		else if(m_state==S_TICKET_PASSWORD) {
			m_passwordBuffer.append(cbuf, start, len);
		}
	}
	
	
	static {
		// Registers this class's version string with ClassVersionCache when the class loads.
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/webdav/xml/TicketDocHandler.java#30 $");
	}
}
