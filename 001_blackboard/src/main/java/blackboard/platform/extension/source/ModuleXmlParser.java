package blackboard.platform.extension.source;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * Reads module definitions:
 * <pre>
 * &lt;definition namespace="..."&gt;
 *   &lt;extension-point id="..." type="..."/&gt;
 *   &lt;extension id="..." point="..." class="..." singleton="false"&gt;
 *     &lt;property name="..." value="..."/&gt;
 *   &lt;/extension&gt;
 * &lt;/definition&gt;
 * </pre>
 */
public class ModuleXmlParser
{
  /**
   * Parses every *.xml file of the directory as a module definition; a missing directory gives an
   * empty list.
   */
  public List<ModuleTemplate> parseModulesDirectory( File dir ) throws IOException, SAXException
  {
    List<ModuleTemplate> result = new ArrayList<ModuleTemplate>();
    // listFiles gives null for a missing or unreadable directory, hence the empty result.
    File[] files = dir.listFiles();
    if ( files == null )
    {
      return result;
    }
    // listFiles order is unspecified; sorting keeps the parse order repeatable.
    Arrays.sort( files );
    for ( File file : files )
    {
      if ( file.isFile() && file.getName().toLowerCase().endsWith( ".xml" ) )
      {
        // A file that fails to parse aborts the whole directory; no modules are returned.
        result.add( parseModule( parseFile( file ).getDocumentElement() ) );
      }
    }
    return result;
  }

  public ModuleTemplate parseModule( Element elem )
  {
    ModuleTemplate module = new ModuleTemplate();
    module.setNamespace( getValue( elem, "namespace" ) );
    // Only direct children count; other tags, text and comments are skipped.
    NodeList children = elem.getChildNodes();
    for ( int i = 0; i < children.getLength(); i++ )
    {
      Node node = children.item( i );
      if ( !( node instanceof Element ) )
      {
        continue;
      }
      Element child = (Element) node;
      String tag = child.getTagName();
      if ( "extension-point".equals( tag ) )
      {
        ExtensionTemplate point = new ExtensionTemplate();
        // An extension point takes its class from the type attribute, an extension from class.
        fill( point, child, "type" );
        module.getExtensionPoints().add( point );
      }
      else if ( "extension".equals( tag ) )
      {
        ExtensionImplTemplate ext = new ExtensionImplTemplate();
        fill( ext, child, "class" );
        ext.setPoint( getValue( child, "point" ) );
        module.getExtensions().add( ext );
      }
    }
    return module;
  }

  private void fill( ExtensionTemplate template, Element elem, String classAttribute )
  {
    template.setId( getValue( elem, "id" ) );
    template.setClassName( getValue( elem, classAttribute ) );
    // parseBoolean gives false for null or anything but "true" in any case.
    template.setSingleton( Boolean.parseBoolean( getValue( elem, "singleton" ) ) );
    // Finds property elements at any depth below this element, not only direct children.
    NodeList props = elem.getElementsByTagName( "property" );
    for ( int i = 0; i < props.getLength(); i++ )
    {
      Element prop = (Element) props.item( i );
      // The value attribute wins over the element text; either way it is trimmed.
      String value = prop.hasAttribute( "value" ) ? prop.getAttribute( "value" ) : prop.getTextContent();
      template.getProperties().setProperty( prop.getAttribute( "name" ), value.trim() );
    }
  }

  /**
   * An attribute, or else the text of a child element of that name; null when neither is there.
   */
  private String getValue( Element elem, String name )
  {
    // A present but empty attribute yields "", with no fallback to a child element.
    if ( elem.hasAttribute( name ) )
    {
      return elem.getAttribute( name ).trim();
    }
    NodeList children = elem.getChildNodes();
    for ( int i = 0; i < children.getLength(); i++ )
    {
      Node node = children.item( i );
      // Only the first direct child of that name is used.
      if ( node instanceof Element && name.equals( ( (Element) node ).getTagName() ) )
      {
        return node.getTextContent().trim();
      }
    }
    return null;
  }

  private Document parseFile( File file ) throws IOException, SAXException
  {
    try
    {
      DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
      // External entities and DTDs are not loaded, so parsing reads only this file.
      dbf.setFeature( "http://xml.org/sax/features/external-general-entities", false );
      dbf.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
      dbf.setFeature( "http://apache.org/xml/features/nonvalidating/load-external-dtd", false );
      return dbf.newDocumentBuilder().parse( file );
    }
    catch ( ParserConfigurationException e )
    {
      // Configuration errors surface as SAXException, so callers handle one failure type.
      throw new SAXException( e );
    }
  }
}
