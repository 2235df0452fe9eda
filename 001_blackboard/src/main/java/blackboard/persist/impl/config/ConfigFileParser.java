/*
 * Reads an XML config, from a file path or a stream, into a DOM document and registers each
 * "binding" element in the caller's map under its kind attribute. Both entry points wrap read and
 * parse failures in InitializationException and then hand off to addBindingsFromDocument. That
 * method reads the root's app-name once and passes it along with every binding. A missing
 * attribute or an empty list stops processing with InitializationException, and bindings added
 * before the failure stay in the map.
 */
package blackboard.persist.impl.config;

import blackboard.base.InitializationException;
import blackboard.xml.XmlUtil;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class ConfigFileParser
implements ConfigXmlDefs
{
  static void addBindingsFromFile(String filePath, Map<String,DataObjectBindings> dataObjects)
  throws InitializationException
  {
    Document doc = null;
    try
    {
      doc = XmlUtil.createDocFromFile(filePath);
    }
    catch (FileNotFoundException e)
    {
      throw new InitializationException("Can't find config file: " + filePath, e);
    }
    catch (IOException e)
    {
      throw new InitializationException("Exception while parsing config file: " + filePath, e);
    }
    catch (SAXException e)
    {
      throw new InitializationException("Exception while parsing config file: " + filePath, e);
    }
    
    addBindingsFromDocument(doc, dataObjects);
  }
  
  
  static void addBindingsFromInputStream(InputStream in, Map<String,DataObjectBindings> dataObjects)
  throws InitializationException
  {
    Document doc = null;
    try
    {
      doc = XmlUtil.createDocFromInputStream(in);
    }
    catch (IOException e)
    {
      throw new InitializationException("Exception while parsing config file stream. ", e);
    }
    catch (SAXException e)
    {
      throw new InitializationException("Exception while parsing config file stream. ", e);
    }
    
    addBindingsFromDocument(doc, dataObjects);
  }  
  
    
  static void addBindingsFromDocument(Document doc, Map<String,DataObjectBindings> dataObjects)
  throws InitializationException
  {
    // Unlike the binding attributes, a missing app-name is not rejected here.
    String appName = doc.getDocumentElement().getAttribute("app-name");
    
    // Matches binding elements at any depth, in document order.
    NodeList list = doc.getElementsByTagName("binding");
    for (int i = 0; i < list.getLength(); i++)
    {
      if (list.item(i).getNodeType() == Node.ELEMENT_NODE)
      {
        addBinding(list.item(i), dataObjects, appName);
      }
    }
  }
    
    
  private static void addBinding(Node node, Map<String,DataObjectBindings> dataObjects, String appName)
  throws InitializationException
  {
    NamedNodeMap attrs = node.getAttributes();
    
    if (node.getNodeName().equals("binding"))
    {
      String kind = getStringAttr(attrs, "kind");
      String typeList = getStringAttr(attrs, "types");
      String versionList = getStringAttr(attrs, "versions");
      String impl = getStringAttr(attrs, "impl");
      
      List<String> types = parseList(typeList);
      List<String> versions = parseList(versionList);
      
      // The first binding of a kind creates its entry, and later bindings of the same kind add to
      // that entry.
      DataObjectBindings bindings = dataObjects.get(kind);
      if (bindings == null)
      {
        bindings = new DataObjectBindings();
        dataObjects.put(kind, bindings);
      }
      
      bindings.addBinding(appName, types, versions, impl);
    }
  } 
   
  
  private static String getStringAttr(NamedNodeMap map, String attr)
  throws InitializationException
  {
    Node n = map.getNamedItem(attr);
    // Each binding must define kind, types, versions and impl, or parsing stops here.
    if  (n == null)
    {
      throw new InitializationException("Undefined attribute in node: " + attr);
    }
    return n.getNodeValue();
  }

  
  private static List<String> parseList(String list)
  throws InitializationException
  {
    List<String> items = new ArrayList<String>();
    
    // StringTokenizer yields no empty tokens for consecutive commas, so "a, b,,c" gives [a, b, c].
    // A value such as "," yields no tokens and is rejected below.
    StringTokenizer t = new StringTokenizer(list, ",");
    while (t.hasMoreTokens())
    {
      items.add(t.nextToken().trim());
    }
    
    if (items.isEmpty())
    {
      throw new InitializationException("Bad version list: " + list);
    }
    
    return items;
  }
  
}
