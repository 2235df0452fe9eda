package com.bridelin.webdav.xml;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.properties.Namespace;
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
 * XML parsing code to handle a VERSIONCONTROL request.
 *
 */
// Note, we could simplify the state machine - once we get root we can adjust the
// states since we should know that version-control has only a single possible
// child.
public class VersionControlDocHandler extends DefaultHandler{
	static{ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/webdav/xml/VersionControlDocHandler.java#22 $");}

	private static final int S_BEGIN = 1;
	private static final int S_VERSION_ACTION = 2;
	private static final int S_UN_VERSION = 3;
	private static final int S_END = 4;
	
	// context within which we are operating
	private Context m_context;
	private Locator m_locator;

	private InputStream m_in;		// initialize in constructor

	private boolean m_makeUnversioned;	// what we are attempting to do - unversion
		
	private int m_iSkipCount;  		// variable to hold the skip count
	private String m_skipElement;     	// When skipping sub elements we skip based on count not
	// at what depth we are
	private int m_state = S_BEGIN;

	// constructor
	public VersionControlDocHandler(InputStream p_in, Context p_context){
		m_in = p_in;
		m_makeUnversioned = false;
		m_context = p_context;
		m_iSkipCount = 0;
		m_skipElement = null;
	}

	public boolean getMakeUnversioned(){return m_makeUnversioned;}

	/**
	 * The handler acts as its own error handler; IO failures are wrapped as storage IO exceptions.
	 */
	public void parse() throws StorageServerException, SAXException{
		XMLReader l_parser = XmlParserFactory.getSAXParser();
		l_parser.setContentHandler(this);
		l_parser.setErrorHandler(this);
		try{
			l_parser.parse( new InputSource(m_in));
		} catch (IOException l_ioe){
			throw new StorageServerIOException( "VersionControlDocHandler:74", l_ioe, m_context);
		}
	}

	public void startElement( String p_namespaceName, String p_localName, String qName, Attributes p_atts)
	throws SAXException{

		// if parsing unaccepted body
		if(m_iSkipCount>0){
			if( qName.equals(m_skipElement)){
				++m_iSkipCount;
			}

			return;
		}

		boolean l_isDavNamespace = p_namespaceName.equals("DAV:");
		boolean l_isBridelinNamespace = p_namespaceName.equals(Namespace.findBridelinNamespace().getName());
		boolean l_bSetIgnore = false;

		switch(m_state){
		case S_BEGIN:
			// Must be <version-control>
			if(l_isDavNamespace && p_localName.equals("version-control")){
				m_state = S_VERSION_ACTION; 
			} else{throw new SAXParseException("Version Control body must begin with element version-control ",m_locator);}
			break;
		case S_VERSION_ACTION:
			if( l_isBridelinNamespace){
				if( p_localName.equals("unversion")){
					m_state = S_UN_VERSION;
					m_makeUnversioned = true;
				} else{l_bSetIgnore = true;}
			}
			else{l_bSetIgnore = true;}
			break;
		// Unversion must be empty; any child element there fails the parse.
		case S_UN_VERSION:
			throw new SAXParseException("Children not allowed for unversion tag: " + p_localName, m_locator);
		// Any element after version-control has closed fails the parse.
		case S_END:
			throw new SAXParseException("Illegal state: " + p_localName, m_locator);
		default:
			break;
		}

		if( l_bSetIgnore ){
			// Unknown children of version-control are skipped along with their whole subtree
			// instead of failing the parse.
			m_iSkipCount = 1;
			m_skipElement = qName;
		}
	}

	public void endElement( String p_namespaceName, String p_localName, String qName)
	throws SAXException{

		// State only changes outside skipped content, so closing tags inside a skipped subtree
		// cannot move the state machine.
		if( m_iSkipCount == 0){

			if( p_namespaceName.equals(Namespace.findBridelinNamespace().getName())){
				if( p_localName.equals("unversion")){
					m_state = S_VERSION_ACTION;
				}
			} else if( p_namespaceName.equals("DAV:")){

				if( p_localName.equals("version-control")){
					m_state = S_END;
				}
			}

		} else{
			// Each close of the skipped name lowers the count; at zero normal handling resumes on
			// the next element.
			if( qName.equals(m_skipElement)){
				--m_iSkipCount;
				if( m_iSkipCount == 0){
					m_skipElement = null;
				}
			}
		}
	}

	/**
	 * The locator supplies positions for the SAXParseExceptions thrown here; it is null if the
	 * parser never supplies one.
	 */
	public void setDocumentLocator( Locator p_locator){
		m_locator = p_locator;
	}

	// ignorable whitespace is discarded
	public void ignorableWhitespace( char[] p_ch, int p_start, int p_length) throws SAXException{
	}
}
