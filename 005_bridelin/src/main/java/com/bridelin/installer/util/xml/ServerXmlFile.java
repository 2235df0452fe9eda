package com.bridelin.installer.util.xml;

import com.bridelin.common.OutputStreamUTF8Writer;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.NoValueException;
import com.bridelin.storageServer.api.installer.BundledServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * This class represents the server.xml file used by Tomcat.
 */
public class ServerXmlFile implements Observer
{
    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/installer/util/xml/ServerXmlFile.java#21 $");
    }

    /**
     * Constructor.
     *
     * @param p_file server.xml file for a Tomcat instance.
     * @param p_parent the Tomcat information for this server.xml file.
     *
     * @throws FileNotFoundException if any error occurs.
     */
    public ServerXmlFile(File p_file, BundledServer p_parent) throws FileNotFoundException
    {
        m_file = p_file;
        m_parent = p_parent;
        // Observers are registered before parsing, so an option change fired during a failed parse
        // is still queued on this instance.
        m_parent.getAutoReloadOfChanges().addObserver(this);
        m_parent.getHTTPPort().addObserver(this);
        m_parent.getShutdownPort().addObserver(this);

        try
        {
            parse();
        }
        catch (Exception l_e)
        {
            // Every parse failure, including malformed XML, is reported as FileNotFoundException,
            // carrying the original message only.
            throw new FileNotFoundException(l_e.toString());
        }
    }

    /**
     * @return the shutdown port configured to Tomcat.
     */
    public int getShutdownPort()
    {
        return m_iShutdownPort;
    }


    /**
     * @return the primary port for Tomcat, this is the one used by Bridelin Web UI or Bridelin Mobile.
     */
    public int getPrimaryHttpPort()
    {
        ServiceNode l_bridelinService = m_services.get(BRIDELIN_SERVICE);

        if (l_bridelinService == null)
        {
            return (-1);
        }

        if (!l_bridelinService.hasConnectors())
        {
            return (-1);
        }

        // first way: either the connector has the server property "BridelinHTTPServer" (we write it ourselves),
        // or the port defaults for http connect to.

        ConnectorNode l_httpConnector = l_bridelinService.findHttpConnector();
        if (l_httpConnector != null)
        {
            return l_httpConnector.getPort();
        }

        // second way: assume a non-reserved http port is the port for Tomcat,
        // a "best guess".

        // reserved HTTP ports, don't use as main server port
        final int HTTP_MAKES_IT_EASY = 80;
        final int HTTP_TOMCAT_DEFAULT = 8080;
        final int HTTP_REMOTE_ADMIN = 2223;
        final int HTTP_FIRST_RESERVED = 8009;

        int l_bestCandidate = -1;

        for (ConnectorNode l_conn : l_bridelinService.getConnectors())
        {
            int l_port;

            // Connectors come from a HashSet, so with several unreserved HTTP ports the chosen one
            // depends on iteration order; 80 or 8080 returns at once.
            switch (l_port = l_conn.getPort())
            {
                // preferred default is best candidate
                case HTTP_MAKES_IT_EASY:
                case HTTP_TOMCAT_DEFAULT:
                {
                    return (l_port);
                }

                // reserved ports, leave alone
                case HTTP_REMOTE_ADMIN:
                case HTTP_FIRST_RESERVED:
                {
                    break;
                }

                // otherwise assume arbitrarily that a non-reserved http port is the primary port
                default:
                {
                    if (l_conn.isHttp())
                    {
                        l_bestCandidate = l_port;
                    }
                }
            }
        }

        // -1 means no suitable HTTP connector; changePrimaryHttpPort then finds none and adds a
        // new default connector.
        return l_bestCandidate;
    }

    /**
     * changes the given port to the new one in Tomcat.
     *
     * @param p_currentPort old port known to Tomcat.
     * @param p_newPort new port to change to in Tomcat.
     */
    public void changePrimaryHttpPort(int p_currentPort, int p_newPort)
    {
        // get the Bridelin service
        ServiceNode l_bridelinService;
        if ((l_bridelinService = m_services.get(BRIDELIN_SERVICE)) != null)
        {
            ConnectorNode l_conn = l_bridelinService.findConnector(p_currentPort);
            if (l_conn != null)
            {
                // either this connector has correct current port and
                // new one will be changed, or this connector has value
                // of new port already (in which case it was changed manually?).
                // this connector has correct host
                // and the port needs to change.
                // if some other connector has new port, well that needs to be changed
                // too (duplicate port to two separate install instances is bad news),
                // but will be done by the connector which is *supposed* to correcly have it.
                l_bridelinService.setConnectorPort(l_conn, p_newPort);
            }
            else
            {
                // connector for current port could not be found, so create a default port connector.
                // could happen if "sanity reviewer" user edit server.xml.
                l_bridelinService.addConnector(new ConnectorNode(ConnectorNode.getHttpConnectorNode(p_newPort, m_doc)));
            }

            // Marked changed only when the Bridelin service exists; otherwise the call does nothing.
            m_changed = true;
        }
    }

    /**
     * changes the port configured in Tomcat for shudown.
     *
     * @param  p_iShutdownPort new shutdown port for Tomcat.
     */
    public void changeShutdownPort(int p_iShutdownPort)
    {
        m_iShutdownPort = p_iShutdownPort;

        // The shutdown port lives on the root Server element, not on a connector.
        m_doc.getDocumentElement().setAttribute(ATTR_PORT, String.valueOf(m_iShutdownPort));
        m_changed = true;
    }

    /**
     * @return true if the file has changed in memory, otherwise false.
     */
    public boolean hasChanged()
    {
        return m_changed;
    }

    /**
     * @return true if remote admin API has been enabled in Tomcat.
     */
    public boolean isRemoteAdminEnabled()
    {
        return m_isRemoteAdminEnabled;
    }

    /**
     * enable or disable remote admin API.
     *
     * @param p_newValue true to enable, otherwise to disable.
     */
    public void setRemoteAdminEnabled(boolean p_newValue)
    {
        ServiceNode l_remoteAdminSvc = m_services.get(BRIDELIN_REMOTE_ADMIN_SERVICE);

        if (l_remoteAdminSvc != null)
        {
            // Only a real transition touches the DOM; enabling an already enabled service changes
            // nothing.
            if (!isRemoteAdminEnabled() && p_newValue)
            {
                // turn on
                if (l_remoteAdminSvc.findConnector(2223) == null)
                {
                    // connector could not be found, create a default port connector.
                    // this could happen if "sanity reviewer" users edit server.xml
                    l_remoteAdminSvc.addConnector(new ConnectorNode(ConnectorNode.getRemoteAdminConnectorNode(m_doc)));
                }

                m_changed = true;
            }
            else if (isRemoteAdminEnabled() && !p_newValue)
            {
                // turn off
                ConnectorNode l_conn = l_remoteAdminSvc.findConnector(2223);
                if (l_conn != null)
                {
                    l_remoteAdminSvc.removeConnector(l_conn);
                }

                m_changed = true;
            }

            // The flag follows the request even when no connector was added or removed, but stays
            // unchanged if the remote admin service is absent.
            m_isRemoteAdminEnabled = p_newValue;
        }
    }

    /**
     * updates and changes in memory applied to the server.xml file.
     *
     * @throws IOException if an I/O error occurs.
     */
    public void update() throws IOException
    {
        // Writes the whole document to m_file regardless of hasChanged(); callers decide whether
        // to save.
        OutputFormat l_format = new OutputFormat(m_doc);
        l_format.setOmitXMLDeclaration(true);
        l_format.setIndenting(true);
        l_format.setLineWidth(80);
        l_format.setPreserveSpace(true);

        // UTF characters
        XMLSerializer l_serializer = new XMLSerializer(new OutputStreamUTF8Writer(m_file), l_format);
        l_serializer.asDOMSerializer();
        l_serializer.serialize(m_doc);
    }

    /**
     * called whenever an observed options changes value.
     *
     * @param p_option option which has changed value.
     * @param p_obj argument passed by the observed option.
     */
    public void update(Observable p_option, Object p_obj)
    {
        // remember the option; its change is applied later by applyChanges()
        m_changesObserved.add(p_option);
    }

    /**
     * applies observed changes in InstallOption(s) for installer to server.xml in memory.
     */
    public void applyChanges()
    {
        Iterator l_iter = m_changesObserved.iterator();
        // Options are applied in HashSet order; each option type touches a separate part of the
        // document, so order does not matter.
        while (l_iter.hasNext())
        {
            Observable o = (Observable) l_iter.next();

            try
            {
                if (o == m_parent.getAutoReloadOfChanges())
                {
                    setRemoteAdminEnabled(m_parent.getAutoReloadOfChanges().getValue());
                }
                else if (o == m_parent.getHTTPPort())
                {
                    // The current port is read from the document, so a connector already on the
                    // new port needs no change.
                    int l_currentPort = getPrimaryHttpPort();
                    int l_newPort = m_parent.getHTTPPort().getValue();
                    if (l_currentPort != l_newPort)
                    {
                        changePrimaryHttpPort(l_currentPort, l_newPort);
                    }
                }
                else if (o == m_parent.getShutdownPort())
                {
                    changeShutdownPort(m_parent.getShutdownPort().getValue());
                }
            }
            catch (NoValueException l_nve)
            {
                // no value: leave whatever is configured to Tomcat
            }
        }

        // reset
        m_changesObserved.clear();
    }

    /**
     * Permanently remove Web UI and Mobile UI contexts from Tomcat.
     */
    public void removeWebuiContext()
    {
        ServiceNode l_bridelinService = m_services.get(BRIDELIN_SERVICE);

        if (l_bridelinService != null)
        {

            ContextNode l_webui = l_bridelinService.getContext(BRIDELIN_WFS_CONTEXT);
            if (l_webui != null)
            {
                // Removes the DOM node only; the host's context map still holds the entry.
                l_bridelinService.removeContext(BRIDELIN_WFS_CONTEXT);
                m_changed = true;
            }

            ContextNode l_mobileui = l_bridelinService.getContext(BRIDELIN_MOBILE_CONTEXT);
            if (l_mobileui != null)
            {
                l_bridelinService.removeContext(BRIDELIN_MOBILE_CONTEXT);
                m_changed = true;
            }
        }
    }

    /**
     * parses server.xml file.
     *
     * @throws IOException if an I/O error occurs
     * @throws SAXException if a XML parsing error occurs
     */
    private void parse() throws IOException, SAXException, ParserConfigurationException
    {
        DocumentBuilderFactory l_dbf = DocumentBuilderFactory.newInstance();

        l_dbf.setNamespaceAware(true);
        l_dbf.setValidating(false);

        DocumentBuilder l_db = l_dbf.newDocumentBuilder();

        // dummy resolver so no external DTD or entity is loaded
        l_db.setEntityResolver(
            new EntityResolver()
            {
                public InputSource resolveEntity(String p_publicID, String p_systemID)
                {
                    // An empty stream stands in for every DTD or external entity so parsing never
                    // reads external resources.
                    return new InputSource(new ByteArrayInputStream(new byte[0]));
                }
            });

        m_doc = l_db.parse(m_file);

        m_services = new HashMap<String, ServiceNode>();
        List<Node> l_serviceNodes = NodeUtil.getNodes(m_doc, SERVICE_NODE);
        if (l_serviceNodes != null)
        {
            for (Node l_serviceNode : l_serviceNodes)
            {
                String l_serviceName = NodeUtil.getAttributeValue(l_serviceNode, SERVICE_NAME_ATTRIBUTE);
                // Services are keyed by name; a Service without a name attribute is stored under a
                // null key.
                m_services.put(l_serviceName, new ServiceNode(l_serviceNode));
            }
        }

        // analyze remote admin API before changes are applied in memory from upgraded installation or fresh installation
        ServiceNode l_remoteAdminSvc = m_services.get(BRIDELIN_REMOTE_ADMIN_SERVICE);
        if (l_remoteAdminSvc != null)
        {
            // Remote admin counts as enabled only when a connector on port 2223 exists at load
            // time.
            m_isRemoteAdminEnabled = (l_remoteAdminSvc.findConnector(2223) != null);
        }

        // get shutdown port
        String l_strShutdownPort = m_doc.getDocumentElement().getAttribute(ATTR_PORT);
        if (l_strShutdownPort != null && l_strShutdownPort.length() > 0)
        {
            // A non-numeric shutdown port throws NumberFormatException, which the constructor
            // turns into FileNotFoundException.
            m_iShutdownPort = Integer.parseInt(l_strShutdownPort);
        }
    }

    /**
     * Tomcat services referenced by their name.
     */
    private Map<String, ServiceNode> m_services = null;

    public static final int DEFAULT_SHUTDOWN_PORT = 8005;

    /**
     * local pointer to the DOM representation of server.xml.
     */
    private Document m_doc;

    /**
     * local pointer to the server.xml file.
     */
    private File m_file;

    /**
     * local pointer to the Tomcat information for this server.xml file.
     */
    private BundledServer m_parent;

    /**
     * set of options to apply when an action is performed on the server.xml file for upgrades
     * @see #update(Observable, Object)
     */
    private HashSet m_changesObserved = new HashSet();

    /**
     * boolean flag determining if the remote admin API is enabled (true) for the configured Tomcat of this server.xml file.
     */
    private boolean m_isRemoteAdminEnabled;

    /**
     * when there are changes to the server.xml file in memory.
     */
    private boolean m_changed = false;

    /**
     * configured shutdown port in this Tomcat.
     */
    private int m_iShutdownPort = DEFAULT_SHUTDOWN_PORT;

    // port attribute
    private static final String ATTR_PORT = "port";

    // note about context docBase; will be the same on web server and installer
    private static final String BRIDELIN_WFS_CONTEXT      = "xythoswfs";

    // note about context docBase; will be the same on web server and installer
    private static final String BRIDELIN_MOBILE_CONTEXT   = "xythosmobile";

    // attribute name for service
    private static final String SERVICE_NAME_ATTRIBUTE = "name";

    // node label
    private static final String SERVICE_NODE = "Service";

    // service name
    private static final String BRIDELIN_SERVICE = "Bridelin";

    private static final String BRIDELIN_REMOTE_ADMIN_SERVICE = "BridelinRemoteAdmin";
}
