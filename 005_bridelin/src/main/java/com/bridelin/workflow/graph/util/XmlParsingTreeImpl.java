package com.bridelin.workflow.graph.util;

import com.bridelin.HotfixVersion;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.CustomLog;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.api.graph.def.XmlParsingTree;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

/**
 * A cursor over a JDOM document; m_element is the current position, and every move method leaves
 * it unchanged when it returns false.
 */
public class XmlParsingTreeImpl implements XmlParsingTree {

    static {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/graph/util/XmlParsingTreeImpl.java#16 $");
    }

    /**
     * Used for the shared m_instance, which has no document, so only the escape helpers may be
     * used on it.
     */
    public XmlParsingTreeImpl() {

    }

/**
 * Constructor that create a new tree of elements
 * from the provided XML text. The format of the text
 * is <b>not</b> checked against a particular DTD
 * and may therefore contain any elements/attributes/values
 * you want.
 *
 * @param p_xml  XML text to create a tree from.
 * @throws WorkflowException  when XML text provided is null
 * or can't be parsed.
 */
    public XmlParsingTreeImpl(String p_xml) throws WorkflowException {
            XmlParsingTreeImplInit(p_xml, "");
    }

/**
 * Constructor that creates a new tree of elements from
 * provided XML text and validates it against the document
 * type declaration p_dtd, which is prepended to the text.
 * The p_xml to be parsed should therefore not contain a
 * &lt;!DOCTYPE&gt; tag when p_dtd is not empty.
 *
 * @param p_xml String containing XML text to create a tree from.
 * @param p_dtd The document type declaration to check the XML document against,
 * or the empty string for no validation.
 * @throws WorkflowException  If the xml document doesn't match the expected schema, or
 * when p_xml is null or can't be parsed.
 */
    public XmlParsingTreeImpl(String p_xml, String p_dtd) throws WorkflowException {
        XmlParsingTreeImplInit(p_xml, p_dtd);
    }

    /**
     * Only checks that p_xml parses, with external entities turned off; any exception, including
     * one for null input, gives false.
     */
    public static boolean canCreateParsingTree(String p_xml){
        try{
            SAXBuilder l_builder = new SAXBuilder();
            // Refuse external entities from the parsed text.
            l_builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
            l_builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            l_builder.build(new StringReader(p_xml));
            return true;
        }catch(Exception l_ex){
            CustomLog.swallowExceptionWithoutLogging("Historical reasons, should be once checked and corrected", l_ex);
            return false;
        }
    }

    private void XmlParsingTreeImplInit(String p_xml, String p_dtd) throws WorkflowException {
        String l_xml = p_xml;

        if (p_xml == null)
            throw new WorkflowException("Input string was null while trying to parse XML using XmlParsingTree");
        else if (p_xml.length() > 0) {
            try {
                SAXBuilder l_builder = new SAXBuilder();
                // Refuse external entities from the parsed text.
                l_builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
                // With a DTD the parser validates and the DTD text is prepended to the input, so
                // external parameter entities stay enabled here to let it resolve.
                if (!p_dtd.equals("")) {
                    l_builder.setValidation(true);
                    l_xml = p_dtd + l_xml;
                } else {
                    l_builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                }
                Document l_doc = l_builder.build(new StringReader(l_xml));
                m_document = l_doc;
                m_element = l_doc.getRootElement();
            } catch (JDOMException e) {
                throw new WorkflowXMLParserException("XMLParsingTree(): An error occured while creating XmlParsingTree: " + e.getMessage());
            } catch (IOException e) {
                throw new WorkflowException(e);
            }
        }
    }

/**
 * Move the current element pointer to the root
 * element of the document.
 *
 *
 * @throws WorkflowException  If there is no document.
 */
    @Override
    public void moveToRoot() throws WorkflowException {
        if (m_document == null)
            throw new WorkflowException("moveToRoot(): m_document member was null in XmlParsingTree");
        m_element = m_document.getRootElement();
    }

/**
 * Move the current element pointer to the first child of the current
 * node. If there are no children, this method returns false and the
 * current element pointer is unchanged.
 *
 *
 * @throws WorkflowException  If current element pointer is null.
 */
    @Override
    public boolean moveToFirstChild() throws WorkflowException {
        if (m_element == null)
            throw new WorkflowException("moveToFirstChild(): m_element member was null in XmlParsingTree");
        List l_childrenList = m_element.getChildren();
        if (l_childrenList.size() == 0)
            return false;
        m_element = (Element)m_element.getChildren().get(0);
        return true;
    }

/**
 * Move the current element pointer to the parent of the current
 * element. If the current element is the document root this method
 * returns false and the current element pointer is unchanged.
 *
 *
 * @throws WorkflowException  If current element pointer is null.
 */
    @Override
    public boolean moveToParent() throws WorkflowException {
        if (m_element == null)
            throw new WorkflowException("moveToParent(): m_element member was null in XmlParsingTree");
        Element l_parent = m_element.getParentElement();
        if (l_parent == null)
            return false;
        m_element = l_parent;
        return true;
    }

/**
 * Move the current element pointer to the next sibling of the current
 * element. If the current element is the last child of its parent, this
 * method returns false and the current element pointer is unchanged.
 *
 *
 * @throws WorkflowException  If current element pointer is null.
 */
    @Override
    public boolean moveToNextSibling() throws WorkflowException {
        if (m_element == null)
            throw new WorkflowException("moveToNextSibling(): m_element member was null in XmlParsingTree");
        // The root element has no parent and so no siblings.
        Element l_parent = m_element.getParentElement();
        if (l_parent == null)
            return false;
        List l_siblingsList = l_parent.getChildren();
        int l_index = l_siblingsList.indexOf(m_element);
        if (l_index == -1)
            throw new WorkflowException("moveToNextSibling(): current element (m_element) is not in the list of children nodes of its parent");
        else if (l_index == l_siblingsList.size() - 1)
            return false;
        m_element = (Element)l_siblingsList.get(l_index + 1);
        return true;
    }

/**
 * Move the current element pointer to first element in the list of
 * children elements whose name matches the parameter p_name.
 * If there is no such element this method returns false and the
 * current element pointer is unchanged.
 *
 *
 * @throws WorkflowException  If current element pointer is null.
 */
    @Override
    public boolean moveToFirstChild(String p_name) throws WorkflowException {
        if (m_element == null)
            throw new WorkflowException("moveToFirstChild(): m_element member was null in XmlParsingTree");
        List l_childrenList = m_element.getChildren();
        for (int i = 0; i < l_childrenList.size(); i++) {
            Element l_element = (Element) l_childrenList.get(i);
            if (l_element.getName().equals(p_name)) {
                m_element = l_element;
                return true;
            }
        }
        return false;
    }

/**
 * Move the current element pointer to first element in the list of
 * siblings after the current element position whose name matches
 * the parameter p_name. If there is no such element this method
 * returns false and the current element pointer is unchanged.
 *
 *
 * @throws WorkflowException  If current element pointer is null.
 */
    @Override
    public boolean moveToNextSibling(String p_name) throws WorkflowException {
        if (m_element == null)
            throw new WorkflowException("moveToNextSibling(): m_element member was null in XmlParsingTree");
        // The root element has no parent and so no siblings.
        Element l_parent = m_element.getParentElement();
        if (l_parent == null)
            return false;
        List l_siblingsList = l_parent.getChildren();
        int l_index = l_siblingsList.indexOf(m_element);
        if (l_index == -1)
            throw new WorkflowException("moveToNextSibling(): current element (m_element) is not in the list of children nodes of its parent");
        else if (l_index == l_siblingsList.size() - 1)
            return false;
        for (int i = l_index + 1; i < l_siblingsList.size(); i++) {
            Element l_element = (Element) l_siblingsList.get(i);
            if (l_element.getName().equals(p_name)) {
                m_element = l_element;
                return true;
            }
        }
        return false;
    }

/**
 * Get the name of the element to which the current element
 * pointer is currently pointing.
 *
 *
 * @throws WorkflowException  If current element pointer is null.
 */
    @Override
    public String getElementName() throws WorkflowException {
        if (m_element == null)
            throw new WorkflowException("getElementName(): m_element member was null in XmlParsingTree");
        return m_element.getName();
    }

/**
 * Get the text of the element to which the current element
 * pointer is currently pointing.
 *
 *
 * @throws WorkflowException  If current element pointer is null.
 */
    @Override
    public String getElementText() throws WorkflowException {
        if (m_element == null)
            throw new WorkflowException("getElementText(): m_element member was null in XmlParsingTree");
        return m_element.getText();
    }

/**
 * Get the value of the attribute p_name of the element to
 * which the current element pointer is currently pointing.
 * If there is not attribute with such name, this method
 * returns the empty string.
 *
 *
 * @throws WorkflowException  If current element pointer is null.
 */
    @Override
    public String getAttribute(String p_name) throws WorkflowException {
        if (m_element == null)
            throw new WorkflowException("getAttribute(): m_element member was null in XmlParsingTree");
        String l_attribute = m_element.getAttributeValue(p_name);
        if (l_attribute == null)
            return "";
        return l_attribute;
    }

    /**
     * Serialize HashMap p_array into String
     * @param p_array
     * @return
     */
    public static String serializeStringMap(HashMap p_array) {
        StringBuffer l_buf = new StringBuffer();
        l_buf.append("<stringmap version='" + HotfixVersion.getPatchVersion() + "' >\n");
        // Keys are taken from a snapshot array; each key and value must be a String or the cast
        // throws. Entry order follows HashMap iteration.
        String l_keys[] = (String[])p_array.keySet().toArray(new String[p_array.size()]);
        for (int i = 0; i < l_keys.length; i++) {
            l_buf.append("<k>");
            l_buf.append(escapeXml(l_keys[i]));
            l_buf.append("</k>\n");
            l_buf.append("<v>");
            l_buf.append(escapeXml((String)p_array.get(l_keys[i])));
            l_buf.append("</v>\n");
        }
        l_buf.append("</stringmap>\n");
        return l_buf.toString();
    }

    /**
     * Deserialize String p_xml into HashMap
     * @param p_xml
     * @return
     * @throws WorkflowException
     */
    public static HashMap deserializeStringMap(String p_xml) throws WorkflowException {
        XmlParsingTreeImpl l_tree = new XmlParsingTreeImpl(p_xml);
        HashMap l_result = new HashMap();

        l_tree.moveToRoot();
        if(!l_tree.getElementName().equals("stringmap")) {
            throw new WorkflowException("Deserializing string map: <stringmap> element expected");
        }

        if(!l_tree.moveToFirstChild()) {
            return l_result;
        }
        // Expects strict alternating k, v pairs; any other element, or a k without a following v,
        // aborts the whole read.
        do {
            if(!l_tree.getElementName().equals("k")) {
                throw new WorkflowException("Deserializing string map: <k> element expected");
            }
            String l_key = unescapeXml(l_tree.getElementText());
            if(!l_tree.moveToNextSibling() || !l_tree.getElementName().equals("v")) {
                throw new WorkflowException("Deserializing string map: <v> element after <k> element expected");
            }
            String l_value = unescapeXml(l_tree.getElementText());

            // A repeated key keeps the last value.
            l_result.put(l_key, l_value);
        } while(l_tree.moveToNextSibling());

        return l_result;
    }

    /**
     * Replace characters that are special in XML, as well as '#' and
     * whitespace control characters, with '#'-based escapes.
     *
     * @param p_text
     * @return the escaped text, or the empty string for null
     */
    public String escapeXmlString(String p_text) {
        if ( null == p_text ) return "" ;

        // '#' is escaped first, so escape sequences added after it are not escaped again; "a#b"
        // becomes "a#shrp;b".
        p_text = p_text.replaceAll("#", "#shrp;");
        p_text = p_text.replaceAll("&", "#amp;") ;
        p_text = p_text.replaceAll(">", "#gt;") ;
        p_text = p_text.replaceAll("<", "#lt;") ;
        p_text = p_text.replaceAll("\"", "#quot;") ;
        p_text = p_text.replaceAll("'", "#apos;");
        p_text = p_text.replaceAll("\n", "#newl;");
        p_text = p_text.replaceAll("\r", "#crtn;");
        p_text = p_text.replaceAll("\t", "#tab;");

        return p_text;
    }

    public static String unescapeXml(String p_xmlText) {
        return m_instance.unescapeXmlString(p_xmlText);
    }

    public static String escapeXml(String p_text) {
        return m_instance.escapeXmlString(p_text);
    }

    public String unescapeXmlString(String p_xmlText) {
        // Reverses escapeXmlString, with "#shrp;" undone last so that a literal "#amp;" in the
        // source ("#shrp;amp;" once escaped) is not turned into "&". Null input throws
        // NullPointerException.
        p_xmlText = p_xmlText.replaceAll("#tab;", "\t") ;
        p_xmlText = p_xmlText.replaceAll("#crtn;", "\r") ;
        p_xmlText = p_xmlText.replaceAll("#newl;", "\n") ;
        p_xmlText = p_xmlText.replaceAll("#gt;", ">") ;
        p_xmlText = p_xmlText.replaceAll("#lt;", "<") ;
        p_xmlText = p_xmlText.replaceAll("#quot;", "\"") ;
        p_xmlText = p_xmlText.replaceAll("#apos;", "'");
        p_xmlText = p_xmlText.replaceAll("#amp;", "&") ;
        p_xmlText = p_xmlText.replaceAll("#shrp;", "#");

        return p_xmlText;
    }

/**
 *  Helper method that constructs the String representing an XML
 *  attribute definition that looks like: " attr_name=\"attr_Value\""
 *  with a leading space.
 */
    public static String constructAttribute(String p_name, String p_value) {
        // p_value is inserted unescaped, so a value holding a double quote produces malformed XML.
        String l_attribute = " " + p_name + "=\"" +  p_value + "\"";
        return l_attribute;
    }

/**
 *  Check if the current element has all the attributes
 *  specified by the parameter p_names. Upon successful
 *  completion the method returns the empty String or
 *  the first attribute name that is not present in the
 *  current element.
 *
 *
 * @throws WorkflowException  If current element pointer is null.
 */
    @Override
    public String hasAttributes(String[] p_names) throws WorkflowException {
        // Returns the first attribute name that is missing or has an empty value; an empty array
        // returns "".
        String l_attr;
        for (int i = 0; i < p_names.length; i++) {
            l_attr = this.getAttribute(p_names[i]);
            if (l_attr == null || l_attr.length() == 0)
                return p_names[i];
        }
        return "";
    }

/**
 * Get an arrayList of attributes of the current element.
 * The attributes are the ones for which value was not empty.
 *
 * @throws WorkflowException if current element pointer is null.
 */
    @Override
    public List<String> getAttributeNames() throws WorkflowException {

        if (m_element == null){
            throw new WorkflowException("getAttribute(): m_element member was null in XmlParsingTree");
        }

        List<String> l_list = new ArrayList<String>();

        List<Attribute> l_attrList = m_element.getAttributes();
        List<String> l_origList = new ArrayList<String>();

        for(Attribute l_attr : l_attrList) {
            l_origList.add(l_attr.getName());
        }

        // Attributes with an empty value are left out of the result.
        for(String l_attribute : l_origList) {
            if (this.getAttribute(l_attribute) != null && this.getAttribute(l_attribute).length() > 0)
                l_list.add(l_attribute);
        }

        return l_list;
    }

    Document m_document = null;
    Element m_element = null;

    private static XmlParsingTreeImpl m_instance = new XmlParsingTreeImpl();
}
