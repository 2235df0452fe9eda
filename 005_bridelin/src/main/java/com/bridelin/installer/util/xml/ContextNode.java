package com.bridelin.installer.util.xml;

import com.bridelin.common.api.ClassVersionCache;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class ContextNode
{
    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/installer/util/xml/ContextNode.java#13 $");
    }

    public String toString()
    {
        return "Context: docBase=" + m_docBase;
    }

    /**
     * Reads docBase directly from the attribute map; a missing attribute leaves docBase empty, so
     * neither isRemoteAdmin nor isWebui matches.
     */
    protected ContextNode(Node p_node)
    {
        m_node = p_node;
        m_docBase = "";
        NamedNodeMap l_atts = p_node.getAttributes();
        if (l_atts != null)
        {
            Attr l_att = (Attr) l_atts.getNamedItem("docBase");
            if (l_att != null)
            {
                m_docBase = l_att.getValue();
            }
        }
    }

    /**
     *  are we the Remote Admin context?
     */
    protected boolean isRemoteAdmin()
    {
        return m_docBase.equals(REMOTEADMIN_DOCBASE);
    }

    /**
     * are we the Web UI context?
     */
    protected boolean isWebui()
    {
        return m_docBase.equals(WEBUI_DOCBASE);
    }

    /**
     * get underlying DOM node
     */
    protected Node getNode()
    {
        return m_node;
    }

    /**
     * Create a default Remote Admin context
     */
    protected static Node getRemoteAdminContextNode(Document p_doc)
    {
        // Returns a detached element; nothing here attaches it to a Host.
        Element l_conn = p_doc.createElement("Context");
        for (int i=0; i<m_adminContext.length; i++)
        {
            Attr l_att = p_doc.createAttribute(m_adminContext[i][0]);
            l_att.setValue(m_adminContext[i][1]);
            l_conn.setAttributeNode(l_att);
        }
        return l_conn;
    }

    /**
     * Remote Admin Context attributes
     */
    private static final String[][] m_adminContext = {
        {"path", "/xythosremoteadmin"},
        {"docBase", "xythosremoteadmin"},
        {"debug", "0"}
        };

    /**
     * docBase name of remote admin context
     */
    private static final String REMOTEADMIN_DOCBASE = "xythosremoteadmin";

    /**
     * docBase name of Web UI context
     */
    private static final String WEBUI_DOCBASE = "xythoswfs";

    private String  m_docBase;  // docBase
    private Node    m_node;     // underlying DOM node
}
