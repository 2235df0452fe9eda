package com.bridelin.webdav.xml.report;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.properties.Namespace;
import com.bridelin.common.properties.PropertyID;
import com.bridelin.util.Tree;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXParseException;

/**
 * Implementation class for Xml Report Parsing. Handle parsing
 * within the "expand-property" element.
 *
 */
public class ExpandPropertyParserImpl implements Parser {

    /*
     * Registers this class's version string from the VCS
     * system.
     */
    static {
	ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/webdav/xml/report/ExpandPropertyParserImpl.java#20 $");
    }

    /**
     * Constructor. The passed locator is not used; see setDocumentLocator.
     *
     * @param p_locator The Locator used in encountered errors.
     */
    public ExpandPropertyParserImpl(Locator p_locator) {
    }

    /**
     * Sets the document locator.
     *
     * @param p_locator The Locator used in encountered errors.
     */
    public void setDocumentLocator(Locator p_locator) {
	m_locator = p_locator;
    }

    /**
     * Called at the start of every XML element parsed.
     *
     * @param p_namespaceName The namespace of this element.
     * @param p_localName The name of this element.
     * @param p_atts The attributes of this element.
     * @param p_davNS true, if the element is in the DAV namespace.
     * @return boolean
     * @exception SAXParseException If an error occurs.
     */
    public boolean startElement(String p_namespaceName, String p_localName, Attributes p_atts, boolean p_davNS)
        throws SAXParseException {

	// Only DAV "property" elements are handled, and only at the top level or inside another
	// property; once the state is S_IGNORE, every element is rejected.
	switch (m_parseLocation) {
	case S_EXPAND_PROPERTY:
	case S_PROPERTY:

	    // The name attribute is required; a "property" element without one is not handled and adds
	    // nothing to the tree.
	    String l_name = p_atts.getValue("", NAME_ATTRIBUTE);
	    if (p_davNS && p_localName.equals("property") && l_name != null) {

		String l_ns = p_atts.getValue("", NAMESPACE_ATTRIBUTE);
		// With no namespace attribute the property is taken to be in the DAV namespace.
		if (l_ns == null) {
		    l_ns = "DAV:";
		}

		try {
		    Namespace l_namespace = Namespace.find(l_ns);
		    if (l_namespace == null) {
			// Unknown namespaces get a temporary namespace, so properties in namespaces the server
			// has never seen can still be requested.
			l_namespace = Namespace.getTemporaryNamespace(l_ns);
		    }

		    // increment for all properties that are added to the parser's tree
		    m_propertyDepth++;
		    // The tree cursor descends to the new node, so nested property elements become
		    // children of this one; endElement moves the cursor back up.
		    m_tree = m_tree.addChild(new PropertyID(l_namespace, l_name));

		    // now inside a property element
		    m_parseLocation = S_PROPERTY;
		    return true;
		} catch (InternalException l_ie) {
		    throw new SAXParseException("ExpandedPropertyPareserImpl:80", m_locator);
		}
	    } else {
		return false;
	    }
	default:
	    return false;
	}
    }

    /**
     * Called at the end of every XML element parser.
     *
     * @param p_namespaceName The namespace of this element.
     * @param p_localName The name of this element.
     * @param p_davNS true, if the element has the DAV namespace.
     * @exception SAXParseException If an error occurs.
     */
    public void endElement(String p_namespaceName, String p_localName, boolean p_davNS) throws SAXParseException {
	switch (m_parseLocation) {
	case S_PROPERTY:
	    if (p_davNS && p_localName.equals("property")) {
		m_tree = m_tree.getParent();
		// Depth is counted from 1 per open property, so it reaches 0 at the outermost close and
		// never goes below 0 in balanced input. Only a surplus end tag switches to S_IGNORE.
		if (--m_propertyDepth < 0) {
		    m_parseLocation = S_IGNORE;
		}
	    }
	    break;
	default:
	    break;
	}
    }

    /**
     * Called when text between elements is encountered.
     *
     * @param cbuf The char[] containing text.
     * @param start The start position of the text in cbuf.
     * @param len The length of the text following start position.
     */
    public void characters(char[] cbuf, int start, int len) {
    }

    public Tree getPropertyTree() {
        return m_tree;
    }

    protected int m_parseLocation = S_EXPAND_PROPERTY;
    protected int m_propertyDepth = 0;
    protected Locator m_locator;
    protected PropertyID m_parentProp;
    /**
     * The root node holds no PropertyID; its children are the top-level requested properties.
     */
    protected Tree m_tree = new Tree();

    protected final static String NAME_ATTRIBUTE = "name";
    protected final static String NAMESPACE_ATTRIBUTE = "namespace";

    /*
     * Location names.
     */
    protected static final int S_IGNORE = 0;
    protected static final int S_EXPAND_PROPERTY = 1;
    protected static final int S_PROPERTY = 2;
}
