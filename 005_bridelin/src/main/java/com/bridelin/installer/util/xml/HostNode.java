package com.bridelin.installer.util.xml;

import com.bridelin.common.api.ClassVersionCache;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Node;

public class HostNode
{
    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/installer/util/xml/HostNode.java#2 $");
    }

    /**
     * Contexts are keyed by docBase, so two contexts sharing a docBase keep only the last one, and
     * a context without docBase is stored under a null key.
     */
    public HostNode(Node p_hostNode)
    {
        if (p_hostNode != null)
        {
            List<Node> l_children = NodeUtil.getChildNodes(p_hostNode, CONTEXT_NODE);
            if (l_children != null)
            {
                for (Node l_node : l_children)
                {
                    String l_docBase = NodeUtil.getAttributeValue(l_node, CONTEXT_NAME_ATTRIBUTE);
                    m_contexts.put(l_docBase, new ContextNode(l_node));
                }
            }
        }
    }

    /**
     * @return the context node given the context name
     *
     * @param p_name the context name
     */
    public ContextNode getContext(String p_name)
    {
        return m_contexts.get(p_name);
    }

    /**
     * Permanently removes the <Context> node from server.xml, given the context name
     *
     * @param p_name the context name
     */
    public void removeContext(String p_name)
    {
        // Only the DOM node is removed; the map entry stays, so getContext still returns the
        // detached context afterwards.
        ContextNode l_context = getContext(p_name);
        if (l_context != null)
        {
            Node l_contextNode = l_context.getNode();
            if (l_contextNode != null)
            {
                Node l_hostNode = l_contextNode.getParentNode();
                l_hostNode.removeChild(l_context.getNode());
            }
        }
    }

    private Map<String, ContextNode> m_contexts = new HashMap<String, ContextNode>();

    // node label
    private static final String CONTEXT_NODE = "Context";

    // attribute name for docBase
    private static final String CONTEXT_NAME_ATTRIBUTE = "docBase";
}
