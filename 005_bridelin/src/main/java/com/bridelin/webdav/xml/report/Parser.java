package com.bridelin.webdav.xml.report;

import org.xml.sax.Attributes;
import org.xml.sax.SAXParseException;

/**
 * Interface for all Xml Report Parsing implementations. Different
 * methods for parsing the node tree are implemented by different classes 
 * that implement this interface.
 *
 */
public interface Parser {

    /**
     * Called at the start of every XML element parsed.
     *
     * @param p_namespaceName The namespace of this element.
     * @param p_localName The name of this element.
     * @param p_atts The attributes of this element.
     * @param p_davNS True, if the element is in the DAV namespace.
     * @return true, if the element was handled
     * @exception SAXParseException If an error occurs.
     */
    public boolean startElement(String p_namespaceName, String p_localName, Attributes p_atts, boolean p_davNS)
	throws SAXParseException;
    
    /**
     * Called at the end of every XML element parsed.
     *
     * @param p_namespaceName The namespace of this element.
     * @param p_localName The name of this element.
     * @param p_davNS True, if the element is in the DAV namespace.
     * @exception SAXParseException If an error occurs.
     */
    public void endElement(String p_namespaceName, String p_localName, boolean p_davNS)
	throws SAXParseException;

    /**
     * Called when text between elements is encountered.
     *
     * @param p_cbuf The char[] containing text.
     * @param p_start The start position of the text in cbuf.
     * @param p_len The length of the text following start position.
     * @exception SAXParseException If an error occurs.
     */
    public void characters(char[] p_cbuf, int p_start, int p_len) throws SAXParseException;
}
