package com.bridelin.installer.util.xml;

import com.bridelin.common.api.ClassVersionCache;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

public class ServiceNode
{
    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/installer/util/xml/ServiceNode.java#3 $");
    }

    public ServiceNode(Node p_serviceNode)
    {
        // A null node leaves m_serviceNode null, so addConnector or removeConnector would then
        // fail.
        if (p_serviceNode != null)
        {
            m_serviceNode = p_serviceNode;

            Node l_engineNode = NodeUtil.getChildNode(p_serviceNode, ENGINE_NODE);
            if (l_engineNode != null)
            {
                // contains docBase for the context
                m_engine = new EngineNode(l_engineNode);
            }

            List<Node> l_connectorNodes = NodeUtil.getChildNodes(p_serviceNode, CONNECTOR_NODE);
            if (l_connectorNodes != null)
            {
                for (Node l_node : l_connectorNodes)
                {
                    ConnectorNode l_connector = new ConnectorNode(l_node);
                    // Connectors whose port failed to parse all share key -1, so only the last of
                    // them is kept.
                    Integer l_port = l_connector.getPort();

                    // note if multiple connectors for same port are found,
                    // the last one will prevail
                    m_connectors.put(l_port, l_connector);
                }
            }
        }
    }

    /**
     * @return the connector associated with that port number; null if not found.
     */
    public ConnectorNode findConnector(int p_port)
    {
        return m_connectors.get(p_port);
    }

    /**
     * change connector port information
     */
    public void setConnectorPort(ConnectorNode p_connector, int p_port)
    {
        // remove the connector, change the port, then re-add it
        removeConnector(p_connector);
        p_connector.setPort(p_port);
        addConnector(p_connector);
    }

    /**
     * @return the official HTTP connector used for regular HTTP traffic, null if the "official" one not found.
     */
    public ConnectorNode findHttpConnector()
    {
        // we go for this connector first (if there is one), because it should definitely be the right one.
        for (ConnectorNode l_node : m_connectors.values())
        {
            // Returns the first match in hash order if several connectors carry the
            // BridelinHTTPServer tag.
            if (StringUtils.equals(ConnectorNode.HTTP_SERVER, l_node.getServer()))
            {
                return l_node;
            }
        }

        return null;
    }

    /**
     * @return true if the service has connectors.
     */
    public boolean hasConnectors()
    {
        return m_connectors.size() > 0;
    }

    /**
     * @return the set of connector(s).
     */
    public Set<ConnectorNode> getConnectors()
    {
        // Returns a copy so callers may iterate while connectors are added or removed.
        return new HashSet<ConnectorNode>(m_connectors.values());
    }

    /**
     * Add the connector
     */
    public void addConnector(ConnectorNode p_connector)
    {
        if (p_connector != null)
        {
            // An existing connector on the same port is replaced in the map but its DOM node stays
            // in the document.
            m_connectors.put(p_connector.getPort(), p_connector);
            Node l_child = m_serviceNode.getFirstChild();
            if (l_child == null)
            {
                // no children in <service> node yet
                m_serviceNode.appendChild(p_connector.getNode());
            }
            else
            {
                // *put* this <connector> above it,
                // no particular order for <connector> elements inside <service>,
                // just insert it somewhere.
                m_serviceNode.insertBefore(p_connector.getNode(), l_child);
            }

            Text l_cr = m_serviceNode.getOwnerDocument().createTextNode("\n");
            // The newline goes before the connector so it sits on its own line in the written
            // file.
            m_serviceNode.insertBefore(l_cr, p_connector.getNode());
        }
    }

    /**
     * Permanently removes the <Connector> node from server.xml
     */
    public void removeConnector(ConnectorNode p_connector)
    {
        if (p_connector != null)
        {
            m_connectors.remove(p_connector.getPort());
            // Assumes the connector is a direct child of this service; removeChild throws
            // otherwise.
            m_serviceNode.removeChild(p_connector.getNode());
        }
    }

    /**
     * @return the context node given the context name
     *
     * @param p_name the context name
     */
    public ContextNode getContext(String p_name)
    {
        if (m_engine != null)
        {
            HostNode l_host = m_engine.getHost();

            if (l_host != null)
            {
                return l_host.getContext(p_name);
            }
        }

        return null;
    }

    /**
     * Permanently removes the <Context> node, given the context name, from server.xml
     *
     * @param p_name the context name
     */
    public void removeContext(String p_name)
    {
        if (m_engine != null)
        {
            HostNode l_host = m_engine.getHost();

            if (l_host != null)
            {
                l_host.removeContext(p_name);
            }
        }
    }

    // assume a connector is identified by its local port
    private Map<Integer, ConnectorNode> m_connectors = new HashMap<Integer, ConnectorNode>();

    // node label for connector node
    private static final String CONNECTOR_NODE = "Connector";

    // node label for engine node which contains the Host containing the Context for docBase here
    private static final String ENGINE_NODE = "Engine";

    // actual service node of interest
    private Node m_serviceNode;

    // engine node, contains the host node for the context
    private EngineNode m_engine;
}
