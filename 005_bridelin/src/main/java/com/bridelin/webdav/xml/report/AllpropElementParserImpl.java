package com.bridelin.webdav.xml.report;

import com.bridelin.common.api.ClassVersionCache;

import org.xml.sax.Attributes;
import org.xml.sax.SAXParseException;

/**
 * Implementation class for Xml Report Parsing. 
 * Handles the "allprop" tag
 *
 */
public class AllpropElementParserImpl extends SinglePropElementParserImpl {

    /*
     * Registers this class's version string from the VCS
     * system.
     */
    static {
	ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/webdav/xml/report/AllpropElementParserImpl.java#14 $");
    }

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
	throws SAXParseException {
	
	// An "allprop" element in the DAV namespace switches the type; everything else, including
	// "prop", goes to the parent parser.
	if (p_davNS && p_localName.equals("allprop")) {
	    m_propfindType = "ALLPROP";
	    return true;
	}

	// The parent parser decides whether non-allprop elements are handled.
	return super.startElement(p_namespaceName, p_localName, p_atts, p_davNS);
    }


    /**
     * Returns the type of the propfind that has been parsed 
     *  (PROP or ALLPROP)
     * 
     * @return String
     */
    public String getPropfindType(){
        return m_propfindType;
    }

    /**
     * Defaults to "PROP", so a body without an allprop element is treated as a named property
     * request.
     */
    private String m_propfindType="PROP";

}
