package com.bridelin.installer.util.xml;

import com.bridelin.common.api.ClassVersionCache;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * A ConnectorNode is a wrapper for a Connector DOM node.
 */
public class ConnectorNode
{
    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/installer/util/xml/ConnectorNode.java#13 $");
    }

    public String toString()
    {
        return "Connector: port=" + m_port + "; protocol=" + m_protocol;
    }

    protected ConnectorNode(Node p_node)
    {
        m_node = p_node;
        m_port = -1;
        try
        {
            // A missing port attribute also lands in the catch, since parseInt rejects null, so
            // the port stays -1.
            m_port = Integer.parseInt(NodeUtil.getAttributeValue(p_node, PORT_ATTRIBUTE));
        }
        catch (NumberFormatException l_nfe)
        {
            // best effort - assume unknown to start and use
            // server.xml port to review and update port later
            m_port = -1;
        }

        String l_protocol = NodeUtil.getAttributeValue(p_node, PROTOCOL_ATTRIBUTE);
        // Protocol is normalized to an empty string so isHttp() can call toUpperCase() without a
        // null check.
        m_protocol = StringUtils.isNotEmpty(l_protocol) ? l_protocol : "";

        // May be null; findHttpConnector compares it with StringUtils.equals, which tolerates
        // null.
        m_server = NodeUtil.getAttributeValue(p_node, SERVER_ATTRIBUTE);
    }

    /**
     * get port
     */
    protected int getPort()
    {
        return m_port;
    }

    /**
     * get server ID
     */
    protected String getServer()
    {
        return m_server;
    }

    /**
     * get underlying DOM node
     */
    protected Node getNode()
    {
        return m_node;
    }

    /**
     * change the port
     */
    protected void setPort(int p_port)
    {
        // The field and the DOM attribute are updated together so the in-memory port matches what
        // update() writes out.
        m_port = p_port;
        NodeUtil.setAttributeValue(m_node, PORT_ATTRIBUTE, String.valueOf(m_port));
    }

    /**
     * get protocol
     */
    protected String getProtocol()
    {
        return m_protocol;
    }

    /**
     * is a connector for HTTP?
     */
    protected boolean isHttp()
    {
        // Any protocol not naming AJP counts as HTTP, including the empty default, so a connector
        // without a protocol attribute is HTTP.
        return (getProtocol().toUpperCase().indexOf("AJP") == -1);
    }

    /**
     * Create a default HTTP connector, given the specified port number.
     */
    protected static Node getHttpConnectorNode(int p_port, Document p_doc)
    {
        return getHttpConnector(p_port, m_http11Conn, p_doc);
    }

    /**
     * Create a default HTTP connector for RemoteAdminAPI on the remote admin port.
     */
    protected static Node getRemoteAdminConnectorNode(Document p_doc)
    {
        // The remote admin port is fixed at 2223, the same value ServerXmlFile looks up to decide
        // whether remote admin is enabled.
        return getHttpConnector(2223, m_remoteAdminConn, p_doc);
    }

    /**
     * Builds a detached Connector element; the caller must insert it into the document, as
     * ServiceNode.addConnector does.
     */
    private static Node getHttpConnector(int p_port, String[][] p_atts, Document p_doc)
    {
        Node l_conn = NodeUtil.createNode(CONNECTOR_NODE, p_doc);
        NodeUtil.setAttributeValue(l_conn, PORT_ATTRIBUTE, String.valueOf(p_port));
        for (int i=0; i<p_atts.length; i++)
        {
            // Each row is a name and value pair; rows are applied after the port, so a row named
            // port would override it.
            NodeUtil.setAttributeValue(l_conn, p_atts[i][0], p_atts[i][1]);
        }
        return l_conn;
    }

    /**
     * HTTP connector attributes
     */
    private static final String[][] m_http11Conn = {
        {"maxThreads", "150"},
        {"minSpareThreads", "25"},
        {"maxSpareThreads", "75"},
        {"enableLookups", "false"},
        {"redirectPort", "8443"},
        {"acceptCount", "150"},
        {"debug", "0"},
        {"connectionTimeout", "15000"},
        {"disableUploadTimeout", "true"},
        {"server", "BridelinHTTPServer"}         // special attribute, undocumented by Tomcat, we use this to find the "official" connector
        };

    /**
     * Remote Admin connector attributes
     */
    private static final String[][] m_remoteAdminConn = {
        {"minSpareThreads", "1"},
        {"maxSpareThreads", "5"},
        {"enableLookups", "false"},
        {"redirectPort", "8444"},
        {"acceptCount", "10"},
        {"debug", "0"}
        };

    /**
     * This is a special attribute, undocumented by Tomcat, that we use to find the "official" HTTP connector
     */
    public static final String HTTP_SERVER = "BridelinHTTPServer";

    private static final String CONNECTOR_NODE      = "Connector";
    private static final String PORT_ATTRIBUTE      = "port";
    private static final String PROTOCOL_ATTRIBUTE  = "protocol";
    private static final String SERVER_ATTRIBUTE    = "server";

    private int     m_port;  // port
    private Node    m_node;  // underlying DOM node
    private String  m_protocol;
    private String  m_server;
}
