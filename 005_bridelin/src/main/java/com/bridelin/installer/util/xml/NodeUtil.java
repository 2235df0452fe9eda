package com.bridelin.installer.util.xml;

import com.bridelin.common.api.ClassVersionCache;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class NodeUtil
{
    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/installer/util/xml/NodeUtil.java#2 $");
    }

    /**
     * @return the value of the attribute for a node; null if not found
     */
    public static String getAttributeValue(Node p_node, String p_attributeName)
    {
        // Returns null for a null node, a blank name or an absent attribute; callers must treat
        // null as "not set".
        if ((p_node == null) || (StringUtils.isBlank(p_attributeName)))
        {
            return null;
        }

        NamedNodeMap l_attributes = p_node.getAttributes();
        if ((l_attributes != null) && (l_attributes.getLength() > 0))
        {
            Node l_attribute = l_attributes.getNamedItem(p_attributeName);

            if (l_attribute != null)
            {
                return l_attribute.getTextContent();
            }
        }

        return null;
    }

    /**
     * changes an attribute value in a node.
     * attribute will be added to the node if it does not already exist.
     */
    public static void setAttributeValue(Node p_node, String p_attributeName, String p_attributeValue)
    {
        // A blank value is silently ignored, so this can never clear an attribute or set it to an
        // empty string.
        if ((p_node == null) || (StringUtils.isBlank(p_attributeName)) || (StringUtils.isBlank(p_attributeValue)))
        {
            return;
        }

        Node l_attribute = null;
        NamedNodeMap l_attributes = p_node.getAttributes();
        if ((l_attributes != null) && (l_attributes.getLength() > 0))
        {
            l_attribute = l_attributes.getNamedItem(p_attributeName);
        }

        if (l_attribute == null)
        {
            // Assumes p_node belongs to a document; getOwnerDocument() on a Document node itself
            // returns null.
            l_attribute = p_node.getOwnerDocument().createAttribute(p_attributeName);
        }

        if (l_attribute != null)
        {
            l_attribute.setNodeValue(p_attributeValue);
            // Requires the node's attribute map; element nodes always have one, even when it is
            // empty.
            l_attributes.setNamedItem(l_attribute);
        }
    }

    /**
     * find a child node given the parent node, child node label, and the attribute name and value
     */
    public static Node getChildNode(Node p_parentNode, String p_childElementName, String p_attribute, String p_attributeValue)
    {
        if ((p_parentNode == null) || (StringUtils.isBlank(p_childElementName)))
        {
            return null;
        }

        // Called with a null name and value from the two-argument overload, so the first child
        // with that label and no such attribute lookup matches, because a null name yields a null
        // value.
        List<Node> l_nodes = getChildNodes(p_parentNode, p_childElementName);
        for (Node l_child : l_nodes)
        {
            if (StringUtils.equals(l_child.getNodeName(), p_childElementName))
            {
                String l_value = getAttributeValue(l_child, p_attribute);
                if (StringUtils.equals(l_value, p_attributeValue))
                {
                    return l_child;
                }
            }
        }

        return null;
    }

    /**
     * @param p_parentNode           the parent node
     * @param p_childElementName     the child node label
     *
     * @return a list of child node(s) for a given parent node and child node label
     */
    public static List<Node> getChildNodes(Node p_parentNode, String p_childElementName)
    {
        // Null only for bad arguments; a parent without matching children yields an empty list.
        if ((p_parentNode == null) || (StringUtils.isBlank(p_childElementName)))
        {
            return null;
        }

        List<Node> l_nodes = new ArrayList<Node>();
        NodeList l_children = p_parentNode.getChildNodes();

        if ((l_children != null) && (l_children.getLength() > 0))
        {
            for (int i=0; i<l_children.getLength(); i++)
            {
                // find node
                Node l_child = l_children.item(i);
                // Matches on node name only, so text and comment children are skipped because
                // their names start with '#'.
                if (StringUtils.equals(l_child.getNodeName(), p_childElementName))
                {
                    l_nodes.add(l_child);
                }
            }
        }

        return l_nodes;
    }

    /**
     * Find a child node given a parent node and child element name
     */
    public static Node getChildNode(Node p_parentNode, String p_childElementName)
    {
        return (getChildNode(p_parentNode, p_childElementName, null, null));
    }

    /**
     * @return a list of nodes from a given document and element name
     *
     * @param p_document      the document containing the nodes
     * @param p_elementName   the name of the node(s) to retrieve
     */
    public static List<Node> getNodes(Document p_document, String p_elementName)
    {
        // sanity check
        if ((p_document == null) || (StringUtils.isBlank(p_elementName)))
        {
            return null;
        }

        List<Node> l_nodeList = new ArrayList<Node>();
        // Searches the whole document, not just direct children, in document order.
        NodeList l_nodes = p_document.getElementsByTagName(p_elementName);
        if ((l_nodes != null) && (l_nodes.getLength() > 0))
        {
            for (int i=0; i<l_nodes.getLength(); i++)
            {
                l_nodeList.add(l_nodes.item(i));
            }
        }
        return l_nodeList;
    }

    /**
     * @return a node given the node name and the owner document
     *
     * @param p_nodeName        the label name for the node to construct
     * @param p_ownerDocument   the main parent document which contains the node
     */
    public static Node createNode(String p_nodeName, Document p_ownerDocument)
    {
        return p_ownerDocument.createElement(p_nodeName);
    }
}
