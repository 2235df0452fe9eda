package blackboard.admin.snapshot.serialize;

import blackboard.admin.data.IAdminObject;
import blackboard.admin.snapshot.authority.Authority;

import org.xml.sax.Attributes;

/**
 * Builds the objects of one kind of feed element from the SAX events the XmlParser passes on.
 */
public interface IXmlHandler
{
  public void init(Authority authority);

  public void startElement(String uri, String localName, String name, Attributes atts);

  public void characters(char[] ch, int start, int length);

  /**
   * Returns the object completed by this element end, or null.
   */
  public IAdminObject endElement(String uri, String localName, String name);

  /**
   * Drops the object under construction once the parser has queued it.
   */
  public void release();
}
