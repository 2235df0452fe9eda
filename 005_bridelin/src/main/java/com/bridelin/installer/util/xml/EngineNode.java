/*
 * Wraps a Tomcat Engine element and builds a HostNode for its first Host child once, at
 * construction, so callers can reach the contexts under it.
 */
package com.bridelin.installer.util.xml;

import com.bridelin.common.api.ClassVersionCache;

import org.w3c.dom.Node;

public class EngineNode
{
    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/installer/util/xml/EngineNode.java#2 $");
    }

    public EngineNode(Node p_engineNode)
    {
        if (p_engineNode != null)
        {
            // Only the first child named Host is taken; any later Host elements are ignored.
            Node l_hostNode = NodeUtil.getChildNode(p_engineNode, HOST_NODE);
            if (l_hostNode != null)
            {
                m_host = new HostNode(l_hostNode);
            }
        }
    }

    /**
     * @return the host node
     */
    public HostNode getHost()
    {
        // Null if the engine node was null or had no Host child.
        return m_host;
    }

    // node label
    private static final String HOST_NODE = "Host";

    // the host node
    private HostNode m_host;
}
