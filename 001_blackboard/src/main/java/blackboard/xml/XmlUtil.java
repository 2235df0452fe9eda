package blackboard.xml;

import blackboard.base.BbEnum;
import blackboard.persist.Container;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.util.StringUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicLong;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Helpers for building and reading DOM documents. A "value element" is an element that carries
 * its value in a "value" attribute, e.g. &lt;TITLE value="..."/&gt;.
 */
public class XmlUtil
{
  private static final String VALUE_ATTR = "value";
  private static final String PROPERTY_ELEMENT = "property";
  private static final String PROPERTY_ID_ATTR = "id";
  private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss z";
  /**
   * Backs createKey. It starts at 0, so the first key in a run is "_1_1".
   */
  private static final AtomicLong KEY_COUNTER = new AtomicLong();

  private XmlUtil()
  {
  }

  // ---------------------------------------------------------------- documents

  private static DocumentBuilder newBuilder() throws IOException
  {
    // A new factory and builder are made on each call, since neither is thread-safe and these
    // methods are static.
    try
    {
      DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
      dbf.setNamespaceAware( true );
      // External entities, external DTDs and XInclude are all off, so parsing never reads files or
      // URLs a document refers to.
      dbf.setExpandEntityReferences( false );
      dbf.setFeature( "http://xml.org/sax/features/external-general-entities", false );
      dbf.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
      // If the parser does not know a feature, setFeature throws ParserConfigurationException,
      // which reaches callers as IOException.
      dbf.setFeature( "http://apache.org/xml/features/nonvalidating/load-external-dtd", false );
      dbf.setXIncludeAware( false );
      return dbf.newDocumentBuilder();
    }
    catch ( ParserConfigurationException e )
    {
      throw new IOException( "Unable to create an XML parser", e );
    }
  }

  /**
   * @return a new, empty document.
   */
  public static Document buildDocument() throws IOException
  {
    return newBuilder().newDocument();
  }

  public static Document createDocFromInputStream( InputStream in ) throws IOException, SAXException
  {
    return newBuilder().parse( in );
  }

  public static Document createDocFromString( String xml ) throws IOException, SAXException
  {
    // The text is already characters, so any encoding named in the XML declaration is ignored.
    return newBuilder().parse( new InputSource( new StringReader( xml ) ) );
  }

  public static Document createDocFromFile( String fileName ) throws IOException, SAXException
  {
    try ( InputStream in = new FileInputStream( new File( fileName ) ) )
    {
      return createDocFromInputStream( in );
    }
  }

  /**
   * Serializes the document in the given encoding.
   *
   * @param indent whether to indent the output
   */
  public static String createEncodedStringFromDoc( Document doc, boolean indent, String encoding ) throws IOException
  {
    try
    {
      // A new Transformer is made per call, since a Transformer is not thread-safe.
      Transformer t = TransformerFactory.newInstance().newTransformer();
      t.setOutputProperty( OutputKeys.ENCODING, encoding );
      t.setOutputProperty( OutputKeys.INDENT, indent ? "yes" : "no" );
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      t.transform( new DOMSource( doc ), new StreamResult( out ) );
      // The bytes are decoded with the same encoding they were written in. An encoding name Java
      // does not know throws UnsupportedEncodingException here.
      return out.toString( encoding );
    }
    catch ( TransformerException e )
    {
      throw new IOException( "Unable to serialize document", e );
    }
  }

  // ---------------------------------------------------------------- building

  /**
   * Creates (without attaching) an element, with the given text content when value is not null.
   */
  public static Element buildElement( Document doc, String name, String value )
  {
    Element e = doc.createElement( name );
    // With no value the element has no children, and getElementValue on it returns an empty string
    // rather than null.
    if ( value != null )
    {
      e.appendChild( doc.createTextNode( value ) );
    }
    return e;
  }

  /**
   * Creates an element with the given text content (when not null) and appends it to parent.
   */
  public static Element buildChildElement( Document doc, Element parent, String name, String value )
  {
    Element e = buildElement( doc, name, value );
    parent.appendChild( e );
    return e;
  }

  /**
   * Creates a value element (value in the "value" attribute, set when not null) and appends it to parent.
   */
  public static Element buildChildValueElement( Document doc, Element parent, String name, String value )
  {
    Element e = doc.createElement( name );
    if ( value != null )
    {
      // With no value the attribute is absent, so getValueElementValue returns null for this
      // element.
      e.setAttribute( VALUE_ATTR, value );
    }
    parent.appendChild( e );
    return e;
  }

  /**
   * Sets the attribute when value is not null.
   */
  public static void setAttribute( Element e, String name, String value )
  {
    if ( value != null )
    {
      e.setAttribute( name, value );
    }
  }

  // ---------------------------------------------------------------- reading

  /**
   * @return the first descendant element with the given name, or null.
   */
  public static Element getFirstNamedElement( Element parent, String name )
  {
    return getFirstNamedElement( parent, name, true );
  }

  /**
   * @param recursive true to search all descendants (document order), false for direct children only
   * @return the first matching element, or null.
   */
  public static Element getFirstNamedElement( Element parent, String name, boolean recursive )
  {
    if ( parent == null )
    {
      return null;
    }
    if ( recursive )
    {
      // Matches by qualified name at any depth, in document order, excluding parent itself. "*"
      // matches every element here but not in the loop below.
      NodeList list = parent.getElementsByTagName( name );
      return list.getLength() > 0 ? (Element) list.item( 0 ) : null;
    }
    for ( Node n = parent.getFirstChild(); n != null; n = n.getNextSibling() )
    {
      // getNodeName includes any prefix, so "a:x" does not match "x".
      if ( n.getNodeType() == Node.ELEMENT_NODE && name.equals( n.getNodeName() ) )
      {
        return (Element) n;
      }
    }
    return null;
  }

  /**
   * @return the text content of the element, or null for a null element.
   */
  public static String getElementValue( Element e )
  {
    return e == null ? null : e.getTextContent();
  }

  /**
   * @return the text content of the first descendant with the given name, or null if there is none.
   */
  public static String getElementValue( Element parent, String name )
  {
    return getElementValue( getFirstNamedElement( parent, name ) );
  }

  /**
   * @return the "value" attribute of the element, or null if the element or attribute is missing.
   */
  public static String getValueElementValue( Element e )
  {
    // hasAttribute is needed because getAttribute returns an empty string for a missing attribute.
    return e == null || !e.hasAttribute( VALUE_ATTR ) ? null : e.getAttribute( VALUE_ATTR );
  }

  /**
   * @return the "value" attribute of the first descendant with the given name, or null.
   */
  public static String getValueElementValue( Element parent, String name )
  {
    return getValueElementValue( getFirstNamedElement( parent, name ) );
  }

  /**
   * @param recursive true to search all descendants (document order), false for direct children only
   * @return the "value" attribute of the first matching element, or null.
   */
  public static String getValueElementValue( Element parent, String name, boolean recursive )
  {
    return getValueElementValue( getFirstNamedElement( parent, name, recursive ) );
  }

  /**
   * @return the "value" attributes of all descendants with the given name, in document order.
   */
  public static String[] getValueElementValues( Element parent, String name )
  {
    List<String> values = new ArrayList<String>();
    if ( parent != null )
    {
      NodeList list = parent.getElementsByTagName( name );
      for ( int i = 0; i < list.getLength(); i++ )
      {
        String v = getValueElementValue( (Element) list.item( i ) );
        // Matches without the attribute are skipped, so the array can be shorter than the match
        // count. It is empty, never null, when nothing matches.
        if ( v != null )
        {
          values.add( v );
        }
      }
    }
    return values.toArray( new String[ values.size() ] );
  }

  /**
   * @return the SAX attribute value, or null when it is absent.
   */
  public static String getAttributeValue( Attributes atts, String name )
  {
    return getAttributeValue( atts, name, null );
  }

  /**
   * @return the SAX attribute value, or defaultValue when it is absent.
   */
  public static String getAttributeValue( Attributes atts, String name, String defaultValue )
  {
    String v = atts == null ? null : atts.getValue( name );
    return v == null ? defaultValue : v;
  }

  /**
   * Reads the &lt;property id="name"&gt;value&lt;/property&gt; children of the element.
   */
  public static Properties getProperties( Element e )
  {
    Properties props = new Properties();
    if ( e != null )
    {
      // Property elements at any depth are read, and their text is trimmed. A later element with
      // the same id overwrites an earlier one.
      NodeList list = e.getElementsByTagName( PROPERTY_ELEMENT );
      for ( int i = 0; i < list.getLength(); i++ )
      {
        Element p = (Element) list.item( i );
        props.setProperty( p.getAttribute( PROPERTY_ID_ATTR ), p.getTextContent().trim() );
      }
    }
    return props;
  }

  // ---------------------------------------------------------------- values

  public static boolean parseBoolean( String value, boolean defaultValue )
  {
    if ( StringUtil.isEmpty( value ) )
    {
      return defaultValue;
    }
    String v = value.trim();
    // Case-insensitive after trimming. Anything else, such as "2" or "on", gives defaultValue.
    if ( v.equalsIgnoreCase( "true" ) || v.equalsIgnoreCase( "y" ) || v.equalsIgnoreCase( "yes" ) || v.equals( "1" ) )
    {
      return true;
    }
    if ( v.equalsIgnoreCase( "false" ) || v.equalsIgnoreCase( "n" ) || v.equalsIgnoreCase( "no" ) || v.equals( "0" ) )
    {
      return false;
    }
    return defaultValue;
  }

  /**
   * @return the parsed value, or 0 when value is empty or not a number.
   */
  public static int parseInteger( String value )
  {
    return parseInteger( value, 0 );
  }

  /**
   * @return the parsed value, or defaultValue when value is empty or not a number.
   */
  public static int parseInteger( String value, int defaultValue )
  {
    try
    {
      // The value is trimmed first, so " 42 " reads as 42. Out-of-range text such as "3000000000"
      // throws NumberFormatException and gives defaultValue.
      return StringUtil.isEmpty( value ) ? defaultValue : Integer.parseInt( value.trim() );
    }
    catch ( NumberFormatException e )
    {
      return defaultValue;
    }
  }

  /**
   * @return the parsed value, or 0 when value is empty or not a number.
   */
  public static long parseLong( String value )
  {
    return parseLong( value, 0L );
  }

  public static long parseLong( String value, long defaultValue )
  {
    try
    {
      return StringUtil.isEmpty( value ) ? defaultValue : Long.parseLong( value.trim() );
    }
    catch ( NumberFormatException e )
    {
      return defaultValue;
    }
  }

  /**
   * @return the parsed value, or 0 when value is empty or not a number.
   */
  public static float parseFloat( String value )
  {
    return parseFloat( value, 0f );
  }

  public static float parseFloat( String value, float defaultValue )
  {
    try
    {
      // Float.parseFloat also accepts "1e3" (1000.0), "NaN" and "Infinity", which come back as
      // values, not defaultValue.
      return StringUtil.isEmpty( value ) ? defaultValue : Float.parseFloat( value.trim() );
    }
    catch ( NumberFormatException e )
    {
      return defaultValue;
    }
  }

  /**
   * @return the date written by {@link #formatDate(Calendar)}, or null when empty or unreadable.
   */
  public static Calendar parseDate( String value )
  {
    return parseDate( value, null );
  }

  /**
   * @return the date written by {@link #formatDate(Calendar)}, or defaultValue when empty or unreadable.
   */
  public static Calendar parseDate( String value, Calendar defaultValue )
  {
    if ( StringUtil.isEmpty( value ) )
    {
      return defaultValue;
    }
    try
    {
      // The result uses the default time zone. The zone in the text sets the instant but is not
      // kept.
      Calendar cal = Calendar.getInstance();
      // parse reads only a leading match, so trailing text is ignored. Lenient parsing rolls over
      // out-of-range fields: month 13 becomes January of the next year.
      cal.setTime( new SimpleDateFormat( DATE_FORMAT ).parse( value.trim() ) );
      return cal;
    }
    catch ( ParseException e )
    {
      return defaultValue;
    }
  }

  /**
   * @return the date as text, or an empty string for null.
   */
  public static String formatDate( Calendar cal )
  {
    if ( cal == null )
    {
      return "";
    }
    SimpleDateFormat fmt = new SimpleDateFormat( DATE_FORMAT );
    // Written in the calendar's own zone, so the hour and zone name match the calendar, not the
    // server default.
    fmt.setTimeZone( cal.getTimeZone() );
    return fmt.format( cal.getTime() );
  }

  /**
   * @return the id for the external key, or Id.UNSET_ID when the key is empty.
   */
  public static Id parseId( Container container, DataType dataType, String key ) throws PersistenceException
  {
    // An empty key skips generateId and gives the unset id.
    if ( StringUtil.isEmpty( key ) )
    {
      return Id.UNSET_ID;
    }
    return Id.generateId( dataType, key );
  }

  /**
   * @return a new key, unique in this VM, in the external id form "_n_1".
   */
  public static String createKey()
  {
    // Only the first number changes: the third call returns "_3_1". Keys are unique only within
    // one run, since the counter restarts at 0.
    return "_" + KEY_COUNTER.incrementAndGet() + "_1";
  }

  public static String writeBbEnum( BbEnum value )
  {
    return value == null ? null : value.toExternalString();
  }

  /**
   * @return the enum value for the external string, or defaultValue when empty or unknown.
   */
  public static BbEnum parseBbEnum( String value, Class<? extends BbEnum> enumClass, BbEnum defaultValue )
  {
    if ( StringUtil.isEmpty( value ) )
    {
      return defaultValue;
    }
    try
    {
      // Unlike the number parsers, the value is not trimmed. An IllegalArgumentException gives
      // defaultValue.
      return BbEnum.fromExternalString( value, enumClass );
    }
    catch ( IllegalArgumentException e )
    {
      return defaultValue;
    }
  }

  public static String writeEnum( Enum<?> value )
  {
    // Uses name() rather than toString(), so an overridden toString does not change the written
    // form.
    return value == null ? null : value.name();
  }

  /**
   * Replaces characters not allowed in XML 1.0 (control characters other than tab, CR and LF) by spaces.
   */
  public static String replaceXmlControlCharactersWithSpace( String text )
  {
    if ( text == null )
    {
      return null;
    }
    StringBuilder sb = null;
    for ( int i = 0; i < text.length(); i++ )
    {
      char c = text.charAt( i );
      // && binds tighter than ||, so this matches a control character other than tab, CR or LF, or
      // U+FFFE, or U+FFFF. A BEL character, for example, becomes a space.
      if ( c < 0x20 && c != '\t' && c != '\r' && c != '\n' || c == 0xFFFE || c == 0xFFFF )
      {
        if ( sb == null )
        {
          // The text is copied only on the first replacement, so text needing none comes back as
          // the same object. The length never changes, which keeps indexes aligned.
          sb = new StringBuilder( text );
        }
        sb.setCharAt( i, ' ' );
      }
    }
    return sb == null ? text : sb.toString();
  }
}
