/*
 * Collects the hrefs of a DAV multistatus DOM into two lists, collections and plain resources,
 * with the parent URL prefix stripped. The constructor walks the tree at once, so the getters are
 * filled as soon as the object exists. parse recurses with a container level passed by value, so
 * each subtree knows whether it lies in response, propstat or resourcetype. The current href and
 * the collection flag are shared fields that addCurrentChild consumes and resets.
 */
package com.bridelin.webdav.xml;

import com.bridelin.common.api.ClassVersionCache;

import java.util.List;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ResourceTypeParser {

	protected Document m_doc;
	protected String m_currentChild;
	protected String m_parentURL;
	protected String m_host;
	protected boolean m_isCollection;

	public ResourceTypeParser(Document p_doc, String p_host, String p_parentURL) {
		m_doc = p_doc;
		m_host = p_host;
		m_parentURL = p_parentURL;
		parse(m_doc, CONTAINER_MULTISTATUS);
	}

	public List<String> getCollections() {
		return m_collections;
	}

	public List<String> getResources() {
		return m_resources;
	}
	
	protected void parse(Node p_node, int p_container) {
		if(p_node==null) return;

		switch(p_node.getNodeType()) {
			case Node.DOCUMENT_NODE:
				// The document node has no name to check, so it falls through to visit its
				// children.
				break;
			case Node.ELEMENT_NODE:
				String l_name = p_node.getLocalName();
				String l_ns = p_node.getNamespaceURI();
				if(l_name==null || l_ns==null) {
					return;
				}
				if(!l_ns.equals("DAV:")) {
					// Non-DAV elements end the walk for their whole subtree.
					return;
				}
				if(l_name.equals("response")) {
					p_container = CONTAINER_RESPONSE;
				}
				else if(l_name.equals("href") && p_container==CONTAINER_RESPONSE) {
					p_container = CONTAINER_HREF;
					if(p_node.hasChildNodes()) {
						// The href text is read straight from the first child, because text nodes
						// reach the default case and are never visited.
						m_currentChild = p_node.getFirstChild().getNodeValue();
					}
				}
				else if(l_name.equals("propstat") && p_container==CONTAINER_RESPONSE) {
					p_container = CONTAINER_PROPSTAT;
				}
				else if(l_name.equals("resourcetype") && p_container==CONTAINER_PROPSTAT) {
					p_container = CONTAINER_RESOURCETYPE;
				}
				else if(l_name.equals("collection") && p_container==CONTAINER_RESOURCETYPE) {
					m_isCollection = true;
				}
				break;
			default:
				return;
		}

		NodeList l_nodes = p_node.getChildNodes();
		if(l_nodes!=null) {
			for(int l_child=0; l_child<l_nodes.getLength(); l_child++) {
				parse(l_nodes.item(l_child), p_container);
			}
			// Runs after the children are processed, so a collection flag set deeper in the same
			// response is already known when the entry is filed.
			if(p_container==CONTAINER_RESPONSE && m_currentChild!=null) {
				addCurrentChild();
			}
		}
	}

	protected void addCurrentChild() {

		if(m_currentChild.startsWith(m_host + m_parentURL)) {
			m_currentChild = m_currentChild.substring(m_host.length()+m_parentURL.length());
		}
		else if(m_currentChild.startsWith(m_parentURL)) {
			m_currentChild = m_currentChild.substring(m_parentURL.length());
		}

		if ( m_isCollection ) {
			m_collections.add( m_currentChild );
		} else {
			m_resources.add( m_currentChild );
		}

		// Reset so the next response starts as a plain resource with no href.
		m_isCollection = false;
		m_currentChild = null;
	}

	/**
	 * Field initializers run before the constructor body, so these lists exist when the
	 * constructor's parse adds to them.
	 */
	protected List<String> m_resources = new Vector<String>(3);
	protected List<String> m_collections = new Vector<String>(3);

	private static final int CONTAINER_MULTISTATUS =	1;
	private static final int CONTAINER_RESPONSE =		2;
	private static final int CONTAINER_HREF =			3;
	private static final int CONTAINER_PROPSTAT = 		4;
	private static final int CONTAINER_RESOURCETYPE =	5;
	
	static {
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/webdav/xml/ResourceTypeParser.java#17 $");
	}
}
