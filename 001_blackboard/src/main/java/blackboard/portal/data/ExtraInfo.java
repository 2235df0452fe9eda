package blackboard.portal.data;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Free-form settings of a portal module, as key/value pairs in their given order. In XML each pair is
 * an &lt;entry key="..."&gt;value&lt;/entry&gt; child.
 */
public class ExtraInfo implements Serializable
{
  private static final long serialVersionUID = 1L;

  /**
   * Insertion order is kept, so toElement writes entries in the order they were first set. Setting
   * an existing key again keeps its original place.
   */
  private final Map<String, String> _values = new LinkedHashMap<String, String>();

  public String getValue( String key )
  {
    return _values.get( key );
  }

  public void setValue( String key, String value )
  {
    _values.put( key, value );
  }

  public void clearEntry( String key )
  {
    _values.remove( key );
  }

  public List<String> getKeys()
  {
    // Returns a copy; changing the list does not change the settings.
    return new ArrayList<String>( _values.keySet() );
  }

  /**
   * @param elem the ExtraInfo element; null gives an empty ExtraInfo
   */
  public static ExtraInfo fromElement( Element elem )
  {
    ExtraInfo info = new ExtraInfo();
    if ( null == elem )
    {
      return info;
    }
    NodeList children = elem.getChildNodes();
    for ( int i = 0; i < children.getLength(); i++ )
    {
      Node node = children.item( i );
      // Text and comment nodes between entries are skipped.
      if ( node instanceof Element )
      {
        Element entry = (Element) node;
        // Reads both forms: <entry key="k">v</entry>, and <k>v</k> where the tag name is the key.
        // If a key repeats, the last value wins but stays at the first key's position.
        String key = entry.hasAttribute( "key" ) ? entry.getAttribute( "key" ) : entry.getTagName();
        info.setValue( key, entry.getTextContent() );
      }
    }
    return info;
  }

  public Element toElement( org.w3c.dom.Document doc )
  {
    Element elem = doc.createElement( "ExtraInfo" );
    for ( Map.Entry<String, String> e : _values.entrySet() )
    {
      Element entry = doc.createElement( "entry" );
      entry.setAttribute( "key", e.getKey() );
      entry.setTextContent( e.getValue() );
      elem.appendChild( entry );
    }
    return elem;
  }
}
