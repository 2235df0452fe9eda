/*
 * Loads a web.xml deployment descriptor into a DOM tree, then reads and rewrites its login realm,
 * auth method and security role values. Each public getter and setter first makes sure the
 * sections it needs (login-config, security-constraint, security-role) exist. A missing section is
 * built with default content and placed after a neighbouring section. The value is then read or
 * written as the text of the first element found at a slash-separated path, resolved by getNodes.
 * All methods share the m_doc tree, and changes to it set m_changed; nothing reaches the file
 * until update serializes m_doc back to m_file.
 */
package com.bridelin.installer.util.xml;

import com.bridelin.common.OutputStreamUTF8Writer;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.installer.util.InstallerUtil;
import com.bridelin.storageServer.api.installer.InstallModelException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * One instance wraps one parsed file; edits stay in memory until update is called.
 */
public class WebXmlFile {

    /**
     * Parse web.xml file
     *
     * @param p_file The file to use.
     *
     * @exception  java.io.FileNotFoundException
     */
    public WebXmlFile (File p_file) throws FileNotFoundException {
        m_file = p_file;
        try {
            // Parsing happens here, so any parse or configuration failure, including malformed
            // XML, reaches callers as a FileNotFoundException carrying the original exception's
            // text.
            parse();
        } catch (Exception l_e) {
            throw new FileNotFoundException(l_e.toString());
        }
    }


    public String getAuthRealm() throws InstallModelException {
        verifyLoginConfig();
        // The path can match realm-name under several login-config elements; only the first in
        // document order is read, and an element with no text yields an empty string.
        return getExisting("login-config/realm-name");
    }


    public void setAuthRealm(String p_realm) throws InstallModelException {
        verifyLoginConfig();
        // Only the first matching realm-name changes; its first child gets the new value, or a
        // text node is added if it had none.
        setExisting("login-config/realm-name", p_realm);
        m_changed = true;
    }


    public String getAuthMethod() throws InstallModelException {
        verifyLoginConfig();
        return getExisting("login-config/auth-method");
    }


    public void setAuthMethod(String p_method) throws InstallModelException {
        verifyLoginConfig();
        setExisting("login-config/auth-method", p_method);
        m_changed = true;
    }


    public String getRoleName() throws InstallModelException {
        // Both sections are ensured even though only security-role is read. Because the constraint
        // is created first, a new security-role lands after login-config if that exists, otherwise
        // at the end of the root element.
        verifySecurityConstraint();
        verifySecurityRole();
        return getExisting("security-role/role-name");
    }


    public void setRoleName(String p_role) throws InstallModelException {
        verifySecurityConstraint();
        verifySecurityRole();
        // The same role is written to the auth-constraint and to the declared security-role, so
        // the two stay in agreement; in each case only the first match changes.
        setExisting("security-constraint/auth-constraint/role-name", p_role);
        setExisting("security-role/role-name", p_role);
        m_changed = true;
    }


    /**
     * Stays true once any setter, section creation or removeParent has altered the tree; update
     * does not reset it.
     */
    public boolean hasChanged() {
        return m_changed;
    }


    /**
     * Writes the document back to its file.
     * @exception  java.io.IOException
     */
    public void update() throws IOException {
        // The output omits the XML declaration, indents nested elements, wraps at 80 columns and
        // preserves whitespace, so text already in the file keeps its spacing.
        OutputFormat l_format = new OutputFormat(m_doc);
        l_format.setOmitXMLDeclaration(true);
        l_format.setIndenting(true);
        l_format.setLineWidth(80);
        l_format.setPreserveSpace(true);

        // The whole m_doc tree is written through an OutputStreamUTF8Writer opened on m_file.
        OutputStreamWriter l_writer = new OutputStreamUTF8Writer (m_file);
        XMLSerializer l_serializer = new XMLSerializer(l_writer, l_format);
        l_serializer.asDOMSerializer();
        l_serializer.serialize(m_doc);
        l_writer.close();
    }


    /**
     * Removes the parent of the first node at p_xpath whose text equals p_value.
     *
     * @param p_xpath <code>String</code> value
     * @param p_value <code>String</code> value
     */
    public void removeParent(String p_xpath, String p_value) {
        // For example, removeParent("servlet/servlet-name", "X") finds servlet-name elements under
        // servlet and removes the whole servlet element whose name text is X.
        Node[] l_nodes = getNodes(p_xpath);
        if (l_nodes == null || l_nodes.length == 0) {
            return;
        }
        for (int i = 0;i < l_nodes.length ; i++) {
            // Nodes whose first child is missing or has no value, such as an element child, are
            // skipped rather than compared.
            if (l_nodes[i].getFirstChild() != null && l_nodes[i].getFirstChild().getNodeValue() != null) {
                if (l_nodes[i].getFirstChild().getNodeValue().equals(p_value)) {
                    Node l_node = l_nodes[i].getParentNode();
                    if (l_node == null) {
                        return;
                    }
                    l_node = l_node.getParentNode();
                    if (l_node == null) {
                        return;
                    }
                    // The matched node's parent is detached from the grandparent; the loop then
                    // stops, so at most one group is removed per call.
                    l_node.removeChild(l_nodes[i].getParentNode());
                    m_changed = true;
                    break;
                }
            }
        }
    }


    //////////////////////////////////////////////////////////////////////
    ///// PRIVATE INTERFACE
    //////////////////////////////////////////////////////////////////////

    private void parse() throws IOException, SAXException, ParserConfigurationException {
        DocumentBuilderFactory l_dbf = DocumentBuilderFactory.newInstance();
        // Namespace-aware but not validating, so the DTD is not enforced.
        l_dbf.setNamespaceAware(true);
        l_dbf.setValidating(false);

        DocumentBuilder l_db = l_dbf.newDocumentBuilder();
        // Every external entity, such as the DOCTYPE's DTD, resolves to an empty stream, so
        // nothing is fetched from the network or disk while parsing.
        l_db.setEntityResolver(
            new EntityResolver() {
                public InputSource resolveEntity(
                    String p_publicID,
                    String p_systemID)
                {
                    return new InputSource(
                        new ByteArrayInputStream(
                            new byte[0]));
                }
            });
        m_doc = l_db.parse(m_file);
    }


    /**
     * Callers use this only as a presence test: null means no match. For a matched element
     * getNodeValue is null, so an empty string comes back.
     */
    private String get(String p_xpath) {
        Node[] l_nodes = getNodes(p_xpath);
        if (l_nodes == null || l_nodes.length == 0) {
            return null;
        }
        if (l_nodes[0].getNodeValue() == null) {
            return "";
        }
        return l_nodes[0].getNodeValue();
    }


    /**
     * Unlike get, a missing path is an error here, and the value comes from the element's first
     * child, which is its text.
     */
    private String getExisting(String p_xpath) throws InstallModelException {
        Node[] l_nodes = getNodes(p_xpath);
        if (l_nodes == null || l_nodes.length == 0) {
            throw new InstallModelException("WebXmlFile:205" , "Cannot get " + p_xpath);
        }
        Node l_child = l_nodes[0].getFirstChild();
        if (l_child == null || l_child.getNodeValue() == null) {
            return "";
        }
        return l_child.getNodeValue();
    }


    private void setExisting(String p_xpath, String p_value) throws InstallModelException {
        Node[] l_nodes = getNodes(p_xpath);
        if (l_nodes == null || l_nodes.length == 0) {
            throw new InstallModelException("WebXmlFile:214" , "Cannot get " + p_xpath);
        }
        Node l_child = l_nodes[0].getFirstChild();
        if (l_child == null) {
            // An empty element such as <realm-name/> has no child, so a new text node is attached
            // instead.
            l_nodes[0].appendChild(m_doc.createTextNode(p_value));
        } else {
            l_child.setNodeValue(p_value);
        }
    }


    private Node[] getNodes(String p_xpath) {
        return getNodes(p_xpath, m_doc.getDocumentElement());
    }


    /**
     * Walks the path one step at a time from p_current's direct children. The root element's own
     * name is not part of the path. Names are compared exactly by qualified name, so a prefixed
     * element needs its prefix in the path. For "login-config/realm-name", login-config children
     * of the root are found, then recursion with "realm-name" collects their children in document
     * order. The result is never null and may be empty.
     */
    private Node[] getNodes(String p_xpath, Node p_current) {
        ArrayList l_nodes = new ArrayList();
        String l_currentPath, l_currentName;

        // Parse xpath into current expression and remaining expression
        int l_index = p_xpath.indexOf('/');
        if (l_index == -1) {
            l_currentPath = p_xpath;
            p_xpath = null;
        } else {
            l_currentPath = p_xpath.substring(0, l_index);
            p_xpath = p_xpath.substring(l_index + 1);
        }

        // Process child nodes
        NodeList l_nl = p_current.getChildNodes();
        for (int i = 0; l_nl != null && i < l_nl.getLength(); i++) {
            Node l_eval = l_nl.item(i);
            // Text and comment nodes carry names like "#text", so they never equal an element name
            // in the path.
            if (l_eval == null || l_eval.getNodeName() == null) {
                continue;
            }
            l_currentName = l_eval.getNodeName();
            if (l_currentName.equals(l_currentPath)) {
                if (p_xpath == null) {
                    l_nodes.add(l_eval);
                } else {
                    l_nodes.addAll(Arrays.asList(getNodes(p_xpath, l_eval)));
                }
            }
        }
        Node[] l_result = (Node[])l_nodes.toArray(new Node[l_nodes.size()]);
        return l_result;
    }


    /**
     * A missing login-config is created with DIGEST and a realm set to
     * InstallerUtil.getHostName(), placed after the first security-constraint. The second get
     * confirms the insert succeeded.
     */
    private void verifyLoginConfig() throws InstallModelException {
        if (get("login-config") == null) {
            Element l_lc = m_doc.createElement("login-config");

            Element l_methodtag = m_doc.createElement("auth-method");
            l_methodtag.appendChild(m_doc.createTextNode("DIGEST"));
            l_lc.appendChild(l_methodtag);

            Element l_realmtag = m_doc.createElement("realm-name");
            l_realmtag.appendChild(m_doc.createTextNode(InstallerUtil.getHostName()));
            l_lc.appendChild(l_realmtag);

            addElementAfter("security-constraint", l_lc);
            m_changed = true;

            if (get("login-config") == null) {
                throw new InstallModelException("WebXmlFile:258", "Cannot find or create login-config");
            }
        }
    }

    
    /**
     * The default role is "admin", with a description, placed after login-config.
     */
    private void verifySecurityRole() throws InstallModelException {
        if (get("security-role") == null) {
            Element l_sr = m_doc.createElement("security-role");

            Element l_desctag = m_doc.createElement("description");
            l_desctag.appendChild(m_doc.createTextNode("Privilege to configure Bridelin"));
            l_sr.appendChild(l_desctag);

            Element l_roletag = m_doc.createElement("role-name");
            l_roletag.appendChild(m_doc.createTextNode("admin"));
            l_sr.appendChild(l_roletag);

            addElementAfter("login-config", l_sr);
            m_changed = true;

            if (get("security-role") == null) {
                throw new InstallModelException("WebXmlFile:279", "Cannot find or create security-role");
            }
        }
    }

    
    private void verifySecurityConstraint() throws InstallModelException {
        if (get("security-constraint") == null) {
            Element l_sc = m_doc.createElement("security-constraint");

            Element l_wrc = m_doc.createElement("web-resource-collection");

            Element l_wrn = m_doc.createElement("web-resource-name");
            l_wrn.appendChild(m_doc.createTextNode("WFS Administrative Tool"));
            l_wrc.appendChild(l_wrn);

            Element l_up = m_doc.createElement("url-pattern");
            l_up.appendChild(m_doc.createTextNode("/*"));
            l_wrc.appendChild(l_up);

            l_sc.appendChild(l_wrc);

            Element l_ac = m_doc.createElement("auth-constraint");

            Element l_rn = m_doc.createElement("role-name");
            l_rn.appendChild(m_doc.createTextNode("admin"));
            l_ac.appendChild(l_rn);

            l_sc.appendChild(l_ac);

            addElementAfter("welcome-file-list", l_sc);
            m_changed = true;

            if (get("security-constraint") == null) {
                throw new InstallModelException("WebXmlFile:279", "Cannot find or create security-role");
            }
        }
    }


    // Inserts the new element after the prior sibling element
    private void addElementAfter(String p_priorSibling, Node p_element) {
        Text l_cr = m_doc.createTextNode("\n");

        // getElementsByTagName searches the whole document in document order, so the first match
        // anywhere is used and its parent need not be the root.
        NodeList l_sibList = m_doc.getElementsByTagName(p_priorSibling);
        if (l_sibList != null && l_sibList.getLength() > 0) {
            Node l_sibling = l_sibList.item(0);
            Node l_parent = l_sibling.getParentNode();
            Node l_insertPoint = l_sibling.getNextSibling();
            // Skips comments and whitespace after the sibling but never past the last node. For
            // <welcome-file-list/> followed by a newline, a comment and <servlet>, the insert
            // point is <servlet>. If the sibling is the last child, the point is null and
            // insertBefore appends.
            while (l_insertPoint != null &&
                   (l_insertPoint.getNodeType() == Node.COMMENT_NODE ||
                    l_insertPoint.getNodeType() == Node.TEXT_NODE) &&
                   l_insertPoint.getNextSibling() != null) {
                l_insertPoint = l_insertPoint.getNextSibling();
            }
            l_parent.insertBefore(p_element, l_insertPoint);
            l_parent.insertBefore(l_cr, l_insertPoint);
            l_parent.insertBefore(l_cr, l_insertPoint);
            return;
        }
        
        // No prior sibling found, append to the document element
        m_doc.getDocumentElement().appendChild(l_cr);
        m_doc.getDocumentElement().appendChild(p_element);
        m_doc.getDocumentElement().appendChild(l_cr);
    }


    private File      m_file;
    private Document  m_doc;
    /**
     * Set by every mutation path and read only through hasChanged.
     */
    private boolean   m_changed = false;

    static {
        // Registers this class's version identifier with ClassVersionCache when the class loads.
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/installer/util/xml/WebXmlFile.java#14 $");
    }
}
