package com.bridelin.workflow.upgrade.migrate60to70.copy.com.bridelin.workflow.graph.util;

import com.bridelin.HotfixVersion;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.upgrade.migrate60to70.copy.com.bridelin.workflow.api.graph.def.XmlParsingTree;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

/**
 * A tree-like structure serving to parse XML data,
 * supporting nested CustomStep objects.
 */
public class XmlParsingTreeImpl implements XmlParsingTree
{

  /**
   * Default constructor. This one does not perform XML parsing.
   */
  public XmlParsingTreeImpl()
  {
  }

    /**
   * Public constructor. 
   * @param p_xml The XML representation of the tree to be created
   * @throws WorkflowException If the XML is null or malformed.
   */
  public XmlParsingTreeImpl(String p_xml) throws WorkflowException
  {
    XmlParsingTreeImplInit(p_xml, "");
  }

  /**
   * Public constructor. 
   * @param p_xml The XML representation of the tree to be created
   * @param p_dtd The DTD - must be empty, or a <!DOCTYPE.../> declaration; when given, the XML is validated against it.
   * @throws WorkflowException If the XML is null or malformed 
   */
  public XmlParsingTreeImpl(String p_xml, String p_dtd) throws WorkflowException
  {
    XmlParsingTreeImplInit(p_xml, p_dtd);
  }

  /**
   * A null input throws, but an empty string parses nothing and leaves both the document and the
   * current element null, so every navigation call on such a tree throws.
   */
  private void XmlParsingTreeImplInit(String p_xml, String p_dtd) throws WorkflowException
  {
    String l_xml = p_xml;
    if (p_xml == null)
    {
      throw new WorkflowException("Input string was null while trying to parse XML using XmlParsingTree");
    }
    if (p_xml.length() > 0)
    {
      try
      {
        SAXBuilder l_builder = new SAXBuilder();
        // external entities are not resolved
        l_builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        l_builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        // Passing a null DTD throws a NullPointerException here; callers must pass an empty string
        // to skip validation.
        if (!p_dtd.equals(""))
        {
          l_builder.setValidation(true);
          // The DTD text is prepended verbatim, so it must be a complete DOCTYPE declaration that
          // names the XML's root element, or validation fails.
          l_xml = p_dtd + l_xml;
        }
        Document l_doc = l_builder.build(new StringReader(l_xml));
        m_document = l_doc;
        m_element = l_doc.getRootElement();
      }
      catch (JDOMException e)
      {
        throw new WorkflowException("XMLParsingTree(): An error occured while creating XmlParsingTree: " + e.getMessage());
      }
      catch (IOException e)
      {
        throw new WorkflowException("XMLParsingTree(): An error occured while creating XmlParsingTree: " + e.getMessage());
      }
    }

  }

  /**
   * Sets the current element node to the root XML element.
   * Can be useful for jumping to the beginning, e.g. after unsuccessful parsing attempts.
   * @throws WorkflowException m_document in XmlParsingTree object is null.
   */
  public void moveToRoot() throws WorkflowException
  {
    if (m_document == null)
      throw new WorkflowException("moveToRoot(): m_document member was null in XmlParsingTree");
    m_element = m_document.getRootElement();
  }

  /**
   * Moves the current node to its first child.
   * @return true if the current node had a first child, false otherwise   
   * @throws WorkflowException When m_element is null
   */
  public boolean moveToFirstChild() throws WorkflowException
  {
    if (m_element == null)
      throw new WorkflowException("moveToFirstChild(): m_element member was null in XmlParsingTree");
    List l_childrenList = m_element.getChildren();
    if (l_childrenList.size() == 0)
      return false;
    m_element = (Element) m_element.getChildren().get(0);
    return true;
  }

  /**
   * Moves the current node to its parent
   * @return true if the current node had a parent, false otherwise
   * @throws WorkflowException When m_element is null
   */
  public boolean moveToParent() throws WorkflowException
  {
    if (m_element == null)
      throw new WorkflowException("moveToParent(): m_element member was null in XmlParsingTree");
    Element l_parent = m_element.getParentElement();
    if (l_parent == null)
      return false;
    m_element = l_parent;
    return true;
  }

  /**
   * Moves the current node to its next sibling, if any.
   * @return true if the current node had a nextSibling, false otherwise
   * @throws WorkflowException When m_element is null or the current m_element is not in the list of children nodes of its parent
   */
  public boolean moveToNextSibling() throws WorkflowException
  {
    if (m_element == null)
      throw new WorkflowException("moveToNextSibling(): m_element member was null in XmlParsingTree");
    // The root element has no parent, so calling this on the root throws a NullPointerException
    // rather than returning false.
    List l_siblingsList = m_element.getParentElement().getChildren();
    int l_index = l_siblingsList.indexOf(m_element);
    if (l_index == -1)
      throw new WorkflowException("moveToNextSibling(): current element (m_element)" + 
                                  " is not in the list of children nodes of its parent");
    // The last child has no next sibling, and the current element stays unchanged.
    if (l_index == l_siblingsList.size() - 1)
      return false;
    m_element = (Element) l_siblingsList.get(l_index + 1);
    return true;
  }

  /**
   * Moves the current node to the first node of given child XML tag.
   * @param p_name The tag of the child, to which the tree is to be moved
   * @return true if the given tag exists, false otherwise
   * @throws WorkflowException if m_element was null
   */
  public boolean moveToFirstChild(String p_name) throws WorkflowException
  {
    if (m_element == null)
      throw new WorkflowException("moveToFirstChild(): m_element member was null in XmlParsingTree");
    List l_childrenList = m_element.getChildren();
    for (int i = 0; i < l_childrenList.size(); i++)
    {
      Element l_element = (Element) l_childrenList.get(i);
      if (l_element.getName().equals(p_name))
      {
        m_element = l_element;
        return true;
      }
    }
    return false;
  }

  /**
   * Moves the current node to the first next siblong with a given tag, if any.
   * @param p_name The tag to be found and moved to.
   * @return true if the current node had a nextSibling with the given tag, false otherwise
   * @throws WorkflowException if m_element is null or the current element (m_element)
   * is not in the list of children nodes of its parent
   */
  public boolean moveToNextSibling(String p_name) throws WorkflowException
  {
    if (m_element == null)
      throw new WorkflowException("moveToNextSibling(): m_element member was null in XmlParsingTree");
    // Calling this on the root throws a NullPointerException, as in the unnamed overload.
    List l_siblingsList = m_element.getParentElement().getChildren();
    int l_index = l_siblingsList.indexOf(m_element);
    if (l_index == -1)
      throw new WorkflowException("moveToNextSibling(): current element (m_element)" + 
                                  " is not in the list of children nodes of its parent");
    if (l_index == l_siblingsList.size() - 1)
      return false;
    // The scan starts after the current element, so the current element itself never matches even
    // when its name equals the given tag.
    for (int i = l_index + 1; i < l_siblingsList.size(); i++)
    {
      Element l_element = (Element) l_siblingsList.get(i);
      if (l_element.getName().equals(p_name))
      {
        m_element = l_element;
        return true;
      }
    }
    return false;
  }

  /**
   * Returns Name of the current XML element.
   * @throws WorkflowException Thrown if current element is null.
   * @return Name of the current XML element
   */
  public String getElementName() throws WorkflowException
  {
    if (m_element == null)
      throw new WorkflowException("getElementName(): m_element member was null in XmlParsingTree");
    return m_element.getName();
  }

  /**
   * Returns Text in the current XML element.
   * @throws WorkflowException Thrown if current element is null.
   */
  public String getElementText() throws WorkflowException
  {
    if (m_element == null)
      throw new WorkflowException("getElementText(): m_element member was null in XmlParsingTree");
    return m_element.getText();
  }

  /**
   * Returns value of the attribute of the current XML element.
   * @param p_name Name of the attribute to be found
   * @return Value of the attribute, or empty String if the attribute is missing
   * @throws WorkflowException thrown if current element is null;
   */
  public String getAttribute(String p_name) throws WorkflowException
  {
    if (m_element == null)
      throw new WorkflowException("getAttribute(): m_element member was null in XmlParsingTree");
    String l_attribute = m_element.getAttributeValue(p_name);
    if (l_attribute == null)
      return "";
    return l_attribute;
  }

  /**
   * Replaces the not-allowed XML characters ("#","&",">","<","\"","'") 
   * in a String with their #-prefixed counterparts (#shrp;, #amp;, #gt;, #lt;, #quot;, #apos;).
   * @param p_text The text that is to be escaped
   * @return The escaped String. If p_text was null, empty String is returned.
   */
  public String escapeXmlString(String p_text)
  {
    if (p_text == null)
      return "";
    // The escape character itself is replaced first; otherwise the later replacements would insert
    // '#' characters that this step would escape a second time.
    p_text = p_text.replaceAll("#", "#shrp;");
    p_text = p_text.replaceAll("&", "#amp;");
    p_text = p_text.replaceAll(">", "#gt;");
    p_text = p_text.replaceAll("<", "#lt;");
    p_text = p_text.replaceAll("\"", "#quot;");
    p_text = p_text.replaceAll("'", "#apos;");
    return p_text;
  }

  /**
   * Replaces the #-prefixed counterparts of not-allowed XML characters 
   * in a String with the characters themselves.
   * @param p_xmlText The text that is to be unescaped
   * @return The unescaped String
   */
  public static String unescapeXml(String p_xmlText)
  {
    return m_instance.unescapeXmlString(p_xmlText);
  }

  /**
   * Replaces the not-allowed XML characters ("#","&",">","<","\"","'") 
   * in a String with their #-prefixed counterparts
   * @param p_text The text that is to be escaped
   * @return The escaped String 
   */
  public static String escapeXml(String p_text)
  {
    return m_instance.escapeXmlString(p_text);
  }

  /**
   * Replaces the #-prefixed counterparts of not-allowed XML characters 
   * in a String with the characters themselves.
   * @param p_xmlText The text that is to be unescaped
   * @return The unescaped String 
   */
  public String unescapeXmlString(String p_xmlText)
  {
    // Entities are decoded in a fixed order ending with '#', so the sequence is not the exact
    // reverse of escapeXmlString. For a null argument this throws, unlike escapeXmlString, which
    // returns an empty string.
    p_xmlText = p_xmlText.replaceAll("#gt;", ">");
    p_xmlText = p_xmlText.replaceAll("#lt;", "<");
    p_xmlText = p_xmlText.replaceAll("#quot;", "\"");
    p_xmlText = p_xmlText.replaceAll("#apos;", "'");
    // The '#' entity is restored last. For example, "#shrp;gt;" (the escaped form of "#gt;")
    // becomes "#gt;" and is not decoded further to ">".
    p_xmlText = p_xmlText.replaceAll("#amp;", "&");
    p_xmlText = p_xmlText.replaceAll("#shrp;", "#");
    return p_xmlText;
  }

  /**
   * Constructs an XML representation of an attribute in convenient way.
   * @param p_name The attribute name
   * @param p_value The value of the attribute
   * @return The resulting string - in format <code>' attributename="attributevalue"'</code>
   */
  public static String constructAttribute(String p_name, String p_value)
  {
      // Neither the name nor the value is escaped; a value that contains a double quote produces
      // malformed XML.
      String l_attribute = " " + p_name + "=\"" + p_value + "\"";
      return l_attribute;
  }

  /**
   * Supports this XmlParsingTree's class capabilities by checking whether
   * the XML element objects has given attributes. 
   * @param p_names The attributes to be checked for
   * @return Name of the attribute that the object does not have, or empty String,
   * if the object does have all the attributes
   * @throws WorkflowException Thrown if the element's getAttribute method throws it
   */
  public String hasAttributes(String[] p_names) throws WorkflowException
  {
    for (int i = 0; i < p_names.length; i++)
    {
      String l_attr = this.getAttribute(p_names[i]);
      // An attribute that is present but empty is reported as missing, because getAttribute
      // returns "" for both cases.
      if (l_attr == null || l_attr.length() == 0)
      {
        return p_names[i];
      }
    }
    return "";
  }

  /**
   * Creates XML representation of given HashMap of Strings to Strings.
   * @param p_array The array, which should be serialized 
   * @return The desired XML representation, format: <stringmap> <k>key1</k> <v>value1</v>... </stringmap>
   */
  public static String serializeStringMap(HashMap p_array)
  {
    StringBuffer l_buf = new StringBuffer();
    l_buf.append("<stringmap version='"+HotfixVersion.getPatchVersion()+"' >\n");
    // Keys are cast to String, so a map with non-String keys throws an ArrayStoreException. Entry
    // order follows HashMap iteration order and is not stable.
    String[] l_keys = (String[]) p_array.keySet().toArray(new String[p_array.size()]);
    for (int i = 0; i < l_keys.length; i++)
    {
      l_buf.append("<k>");
      l_buf.append(escapeXml(l_keys[i]));
      l_buf.append("</k>\n");
      l_buf.append("<v>");
      // A null value is written as an empty <v/> element and comes back from deserializeStringMap
      // as "", not as null.
      l_buf.append(escapeXml((String) p_array.get(l_keys[i])));
      l_buf.append("</v>\n");
    }
    l_buf.append("</stringmap>\n");
    return l_buf.toString();
  }

  /**
   * Creates a HashMap object from a given XML.
   * @param p_xml XML representation of the HashMap object in format <stringmap> <k>key1</k> <v>value1</v>... </stringmap>
   * @return The map of keys to values
    @throws WorkflowException Thrown on bad XML input as well as it it occurred while creating a XmlParsingTreeImpl
   */
  public static HashMap deserializeStringMap(String p_xml) throws WorkflowException
  {
    XmlParsingTreeImpl l_tree = new XmlParsingTreeImpl(p_xml);
    HashMap l_result = new HashMap();
    l_tree.moveToRoot();
    if (!l_tree.getElementName().equals("stringmap"))
    {
      throw new WorkflowException("Deserializing string map: <stringmap> element expected");
    }
    if (!l_tree.moveToFirstChild())
    {
      return l_result;
    }
    do
    {
      if (!l_tree.getElementName().equals("k"))
      {
        throw new WorkflowException("Deserializing string map: <k> element expected");
      }
      String l_key = unescapeXml(l_tree.getElementText());
      // Every <k> must be immediately followed by a <v> sibling. Any other element, or a trailing
      // <k> with no <v>, throws.
      if (!l_tree.moveToNextSibling() || !l_tree.getElementName().equals("v"))
      {
        throw new WorkflowException("Deserializing string map: <v> element after <k> element expected");
      }
      String l_value = unescapeXml(l_tree.getElementText());
      // If a key appears more than once, the later value overwrites the earlier one.
      l_result.put(l_key, l_value);
    }
    while (l_tree.moveToNextSibling());
    return l_result;
  }

  Document m_document = null; // The XML document representing the tree
  Element m_element = null; // The currently selected / accessed node of the tree
  /**
   * The shared instance is built with the constructor that does no parsing; the static escape
   * helpers use it only for string replacement.
   */
  private static XmlParsingTreeImpl m_instance = new XmlParsingTreeImpl(); // instance for using string unescaping functions

  static
  {
    ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/upgrade/migrate60to70/copy/com/bridelin/workflow/graph/util/XmlParsingTreeImpl.java#4 $");
  }
}
