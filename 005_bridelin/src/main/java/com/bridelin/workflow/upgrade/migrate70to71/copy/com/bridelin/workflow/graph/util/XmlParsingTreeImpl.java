package com.bridelin.workflow.upgrade.migrate70to71.copy.com.bridelin.workflow.graph.util;

import com.bridelin.HotfixVersion;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.graph.util.WorkflowXMLParserException;
import com.bridelin.workflow.upgrade.migrate70to71.copy.com.bridelin.workflow.api.graph.def.XmlParsingTree;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

/**
 * @ModuleName Workflow
 *
 * This class functions like an XML parser. It allows for moving up and down nodes in the tree, to an specific 
 * numered node or one with a specific name. It also allows for getting current name or text and retriving the attributes of the 
 * current node.
 *
 * It also provides some helper methods including escaping and un-escaping XML from strings, serializing variable maps and others.
 **/
public class XmlParsingTreeImpl implements XmlParsingTree
{
	private static final String m_self = "$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/upgrade/migrate70to71/copy/com/bridelin/workflow/graph/util/XmlParsingTreeImpl.java#3 $";
   static { ClassVersionCache.addClass(m_self); }

    /**
     * Constructor, creates the parser based on the given XML string.
     *
     * @param p_xml the string in XML format to be used as a base for creating the parser.
     **/
    public XmlParsingTreeImpl(String p_xml) throws WorkflowException
    {
    	XmlParsingTreeImplInit(p_xml,"");
    }
    public XmlParsingTreeImpl(String p_xml,String p_dtd) throws WorkflowException
    {
    	XmlParsingTreeImplInit(p_xml,p_dtd);
	}
	/**
	 * Shared by both constructors. A null input throws, while an empty string leaves m_document
	 * and m_element null, so every navigation call afterwards throws until a non-empty tree is
	 * built.
	 */
	private void XmlParsingTreeImplInit(String p_xml,String p_dtd) throws WorkflowException
	{
       String l_xml = p_xml;
       
       if(p_xml == null)
       {
		  throw new WorkflowException("Input string was null while trying to parse XML using XmlParsingTree");
       }
       if (p_xml.length()>0) {
            try {
            	SAXBuilder l_builder=new SAXBuilder();
            	// Do not resolve external general entities
            	l_builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
           		// An empty p_dtd means no DTD; anything else is put in front of the XML text and
           		// turns on validation, so p_dtd must be a complete DOCTYPE declaration that can
           		// legally come before the root element.
           		if(!(p_dtd == "" || p_dtd.equals(""))){
           			l_builder.setValidation(true);
           			l_xml=p_dtd + l_xml;
           		}

                // The document and the current element are set only after a successful build, so a
                // parse failure leaves this object with no tree.
                Document l_doc=l_builder.build(new StringReader(l_xml));
                m_document=l_doc;
                m_element=l_doc.getRootElement();
            }
            catch (org.jdom.JDOMException e)
            {
               // Parse errors surface as WorkflowXMLParserException carrying only the JDOM
               // message; I/O errors from the reader are wrapped unchanged.
               throw new WorkflowXMLParserException("XMLParsingTree(): An error occured while creating XmlParsingTree: " + e.getMessage());
            }
            catch (java.io.IOException e)
            {
               throw new WorkflowException(e);
            }
         }
   }
	/**
	 * Builds an empty tree with no document. Used for the static m_instance, which only serves the
	 * escape and unescape helpers.
	 */
	public XmlParsingTreeImpl()
	{
	}
    /**
     * Moves the current element to the first node in the tree (root node).
     **/
    public void moveToRoot() throws WorkflowException
    {
       if (m_document == null)
          throw new WorkflowException("moveToRoot(): m_document member was null in XmlParsingTree");

       m_element = m_document.getRootElement();
    }

      /**
       * Moves the current element to the first child node of the current one. Returns true if moved, false otherwise (no children).
       * @return true if moved, false otherwise.
       **/
      public boolean moveToFirstChild() throws WorkflowException
      {
         if (m_element == null)
            throw new WorkflowException("moveToFirstChild(): m_element member was null in XmlParsingTree");

         List l_childrenList = m_element.getChildren();

         // Check if the node has children
         if (l_childrenList.size() == 0)
            return false; // cannot move to first child

         // Re-reads the child list rather than using l_childrenList; both come from the same
         // element, so index 0 is the same first child.
         m_element = (Element)(m_element.getChildren().get(0));
         return true;
      }

      /**
       * Moves the current element to the parent of the current node. Returns true if moved, false otherwise (the root node)
       * @return true if moved, false otherwise.
       **/
      public boolean moveToParent() throws WorkflowException
      {
         if (m_element == null)
            throw new WorkflowException("moveToParent(): m_element member was null in XmlParsingTree");

         Element l_parent = m_element.getParentElement();

         // Check if the node has parent (is root)
         if (l_parent == null)
            return false; // cannot move to parent

         m_element = l_parent;
         return true;
      }

      /**
       * Moves the current element to the next sibling of the current node. Returns true if moved, false otherwise (no more siblings)
       * @return true if moved, false otherwise.
       **/
      public boolean moveToNextSibling() throws WorkflowException
      {
         if (m_element == null)
            throw new WorkflowException("moveToNextSibling(): m_element member was null in XmlParsingTree");

         // The root has no parent element, so calling this on the root fails with a
         // NullPointerException rather than returning false.
         List l_siblingsList = m_element.getParentElement().getChildren();
         int l_index = l_siblingsList.indexOf(m_element);

         if (l_index == -1) // not found
            throw new WorkflowException("moveToNextSibling(): current element (m_element) is not in the list of children nodes of its parent");

          // A last-position element cannot advance. An element with siblings that are not elements
          // is not affected, because getChildren returns only element children.
          if (l_index == (l_siblingsList.size()-1)) // we are in the last position of the list, can't move
            return false;

         m_element = (Element)(l_siblingsList.get(l_index+1));
         return true;
      }

      /**
       * Moves the current element to the first child node with the given name for the current node. Returns true if moved, false otherwise (the node has no such child)
       * @return true if moved, false otherwise.
       **/
      public boolean moveToFirstChild(String p_name) throws WorkflowException
      {
         if (m_element == null)
            throw new WorkflowException("moveToFirstChild(): m_element member was null in XmlParsingTree");

         List l_childrenList = m_element.getChildren();

         // Only direct children are searched, in document order, and the name is compared exactly,
         // without namespace prefix handling. If there is no match, the current element stays
         // where it was.
         for (int i=0; i < l_childrenList.size(); ++i)
         {
            Element l_element = (Element)(l_childrenList.get(i));
            if (l_element.getName().equals(p_name))
            {
               m_element = l_element;
               return true;
            }
         }

         return false; // tree node has no child with name p_name.
      }

      /**
       * Moves the current element to the first sibling node of the current node with the given name. Returns true if moved, false otherwise (the node has no such sibling)
       * @return true if moved, false otherwise.
       **/
      public boolean moveToNextSibling(String p_name) throws WorkflowException
      {
         if (m_element == null)
            throw new WorkflowException("moveToNextSibling(): m_element member was null in XmlParsingTree");

         // Same root restriction as moveToNextSibling(): a root current element has no parent list
         // to search.
         List l_siblingsList = m_element.getParentElement().getChildren();
         int l_index = l_siblingsList.indexOf(m_element);

         if (l_index == -1) // not found
            throw new WorkflowException("moveToNextSibling(): current element (m_element) is not in the list of children nodes of its parent");

          if (l_index == (l_siblingsList.size()-1)) // we are in the last position of the list, can't move
            return false;

         // Searches forward only from the element after the current one. Earlier siblings with the
         // name are never found, and the position is unchanged when nothing matches.
         for (int i=l_index+1; i < l_siblingsList.size(); ++i)
         {
            Element l_element = (Element)(l_siblingsList.get(i));
            if (l_element.getName().equals(p_name))
            {
               m_element = l_element;
               return true;
            }
         }

         return false; // tree node has no following sibling with name p_name.
      }

      /**
       * Returns the name of the XML node the object is pointing at.
       *
       * @return the name of the current tag, as String
       **/
      public String getElementName() throws WorkflowException
      {
         if (m_element == null)
            throw new WorkflowException("getElementName(): m_element member was null in XmlParsingTree");

         return m_element.getName();
      }

      /**
       * Returns the value (or text in between the tags) of the XML node the object is pointing at.
       *
       * @return the value of the current tag, as String
       **/
      public String getElementText() throws WorkflowException
      {
         if (m_element == null)
            throw new WorkflowException("getElementText(): m_element member was null in XmlParsingTree");

         // Returns only the element's own direct text, not the text of nested child elements.
         return m_element.getText();
      }

      /**
       * Returns the value of the the attribute passed by parameter in the current node of the tree.
       * If the attribute is not found, an empty string is returned (not null). This is useful in order to 
       * use the returned String in String operations not needing to be careful about null pointer exceptions.
       * 
       * @param p_name the name of the attribute desired to get from the current node of the tree.
       * @return the String representing the value of the desired attribute.
       **/
      public String getAttribute(String p_name) throws WorkflowException
      {
         if (m_element == null)
            throw new WorkflowException("getAttribute(): m_element member was null in XmlParsingTree");

                 // A missing attribute and an attribute whose value is empty both come back as "",
                 // so callers cannot tell them apart.
                 String l_attribute = m_element.getAttributeValue(p_name);
                 if (l_attribute == null)
                    return "";

         return l_attribute;
      }

      /**
       * This method escapes the XML strings wherever it's desired to place them inside tags or attributes
       * and they might interfere with the behaviour of the XML parsing methods. These escaped strings can be
       * restored back to normal by means of calling the unescapeXmlString() method.
       *
       * @param p_text the text to be escaped
       * @return the text with any potential input being able to generate XML parsing problems.
       **/
      public String escapeXmlString(String p_text)
      {
         // Null becomes "", so escape followed by unescape turns null into an empty string.
         if (p_text==null) return "";
         // This has to be first
         p_text = p_text.replaceAll("#", "#shrp;");
         p_text = p_text.replaceAll("&", "#amp;"); // & has special meaning in XML parsing
         p_text = p_text.replaceAll(">", "#gt;");
         p_text = p_text.replaceAll("<", "#lt;");
         // This uses custom '#name;' markers, not standard XML entities, so the output is only
         // readable through unescapeXmlString(). Carriage returns are left as they are.
         p_text = p_text.replaceAll("\"", "#quot;");
         p_text = p_text.replaceAll("'", "#apos;");
         p_text = p_text.replaceAll("\n","#newl;");
         p_text = p_text.replaceAll("\t","#tab;");

         return p_text;
      }

      /**
       * Stateless holder used only by the static escapeXml and unescapeXml helpers; it never holds
       * a document, so it is safe to share.
       */
      private static XmlParsingTreeImpl m_instance = new XmlParsingTreeImpl();
      /**
       * This is a convenience method to internalise the instance creation when needing to unescape 
       * XML values.
       *
       * @param p_xmlText the text to be unescaped
       * @return the same string as an equivalent XML value, in which the characters inside "#" have been substituted.
       **/
      public static String unescapeXml(String p_xmlText)
      {
         return m_instance.unescapeXmlString(p_xmlText);
      }
      
      /**
       * This is a convenience method to internalise the instance creation when needing to escape 
       * values to make them suitable to be included in tag names or attributes and not generate
       * conflicts with the XML sintactic rules.
       *
       * @param p_text the text to be escaped
       * @return the escaped text (string)
       **/
      public static String escapeXml(String p_text)
      {
         return m_instance.escapeXmlString(p_text);
      }
      
      /**
       * This method removes all occurrences of escaped characters "#xxx;" from
       * the String parameter and substitutes them by their regular characters.
       * It is best used when reading data from Xml tags and/or attributes that
       * have been escaped with the escapeXmlString,
       *
       * @param p_xmlText an Xml string in which occurrences of escaped characters #xxx; will be replaced by their corresponding character.
       **/
      public String unescapeXmlString(String p_xmlText)
      {
         // Unlike escapeXmlString, a null input throws NullPointerException here. #shrp; must be
         // handled last so that an escaped "#shrp;" followed by text such as "amp;" is not turned
         // back into '&'.
         p_xmlText = p_xmlText.replaceAll("#tab;", "\t");
         p_xmlText = p_xmlText.replaceAll("#newl;", "\n");
         p_xmlText = p_xmlText.replaceAll("#gt;", ">");
         p_xmlText = p_xmlText.replaceAll("#lt;", "<");
         p_xmlText = p_xmlText.replaceAll("#quot;", "\"");
         p_xmlText = p_xmlText.replaceAll("#apos;", "'");
         p_xmlText = p_xmlText.replaceAll("#amp;", "&");
         p_xmlText = p_xmlText.replaceAll("#shrp;", "#"); // needs to be last so the mapping shrp;->#, works

         return p_xmlText;
      }

      /**
       * Helper method that takes a couple of strings and generates an attribute string for inclusion in a Tag
       *
       * @param p_name the attribute name
       * @param p_value the attribute value
       * @return the string for the attribute (will have a prefixing space included)
       **/
      public static String constructAttribute(String p_name, String p_value)
      {
         // Neither argument is escaped. A value containing '"' produces a broken attribute, so
         // callers should escape values themselves first.
         String l_attribute = " " + p_name + "=\"" + p_value + "\"";
         return l_attribute;
      }

      /**
       * Returns a String whether the current tree node has all the attributes passed by parameter or it doesn't have at least one of them.
       * @param p_names an array storing the names of the attributes required by the client method.
       * @return the first attribute missing or an empty string if all of them exist.
       **/
      public String hasAttributes(String[] p_names) throws WorkflowException
      {
         // Returns the first name in array order whose attribute is missing or empty. getAttribute
         // never returns null, so the null check never matches. An empty array returns "".
         for (int i=0; i<p_names.length; ++i)
         {
            String l_attr = getAttribute(p_names[i]);
            if (l_attr == null || l_attr.length() == 0)
               return p_names[i];
         }

         return "";
      }

      /**
       * This method converts a java string map (<key,value>) into an equivalent XML representation. For this
       * representation, by default, all the keys and values are escaped to be expressed in XML terms.
       *
       * @param p_array the java string map object (HashMap)
       * @return the xml string representation for the map.
       **/
      public static String serializeStringMap(HashMap p_array)
      {
         StringBuffer l_buf = new StringBuffer();

         // The version attribute is written but never read back by deserializeStringMap().
         l_buf.append("<stringmap version='" + com.bridelin.HotfixVersion.getPatchVersion() + "' >\n");

         // The keys come from a HashMap, so the order of the <k>/<v> pairs is not fixed. All keys
         // and values must be Strings or the casts fail, and a null value is written as an empty
         // <v/>.
         String l_keys[] = (String[])p_array.keySet().toArray(new String[p_array.size()]);
         for (int i=0; i<l_keys.length; ++i)
         {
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
       * This method converts an xml string map (<key,value>) into an equivalent java object representation of a HashMap passed by parameter.
       * For this representation, by default, all the keys and values are escaped to be expressed in XML terms. It also expects formating compliant
       * with what the serializeStringMap is generating.
       *
       * @param p_xml the string map in XML representation.
       * @return the java object representation (HashMap) for the string map contained in p_xml.
       **/
      public static HashMap deserializeStringMap(String p_xml) throws WorkflowException
      {
         XmlParsingTreeImpl l_tree = new XmlParsingTreeImpl(p_xml);
         HashMap l_result = new HashMap();

         //*******
         // Parse
         //*******
         l_tree.moveToRoot(); // level 1 <stringmap>
         // The expected layout is a flat sequence of <k> then <v> pairs directly under
         // <stringmap>. Any other child element, or a <k> with no following <v>, aborts the whole
         // parse.
         if (!l_tree.getElementName().equals("stringmap"))
            throw new WorkflowException("Deserializing string map: <stringmap> element expected");
         if (l_tree.moveToFirstChild()) // level 2 <k>/<v> pairs
         {
            do
            {
               if (!l_tree.getElementName().equals("k"))
                  throw new WorkflowException("Deserializing string map: <k> element expected");
               // An empty <k> or <v> reads as "". A repeated key keeps the last value read.
               String l_key = unescapeXml(l_tree.getElementText());

               // Value
               if (!l_tree.moveToNextSibling() || !l_tree.getElementName().equals("v"))
                  throw new WorkflowException("Deserializing string map: <v> element after <k> element expected");
               String l_value = unescapeXml(l_tree.getElementText());
               l_result.put(l_key, l_value);
            } while(l_tree.moveToNextSibling());
         }

         return l_result;
      }

      /////////////////////////////
      // Private members
      /////////////////////////////

      Document m_document = null;
      Element m_element = null;

   }
