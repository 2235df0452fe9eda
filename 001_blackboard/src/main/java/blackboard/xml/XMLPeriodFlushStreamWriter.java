/*
 * Wraps an XMLStreamWriter and forwards every call to it, counting write calls so the wrapped
 * writer is flushed after each 2000 of them. Getters, setters, flush and close are forwarded
 * without counting; writeEndDocument flushes at once, and writeStartDocument(String) is forwarded
 * without being counted. writeCharacters(String) is the one call that changes data, passing the
 * text through XmlUtil.replaceXmlControlCharactersWithSpace first. The counter lives in this
 * wrapper, so calls made directly on the wrapped writer are neither counted nor flushed.
 */
package blackboard.xml;

import javax.xml.namespace.NamespaceContext;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Implementation decorator for the XMLStreamWriter interface which will implement autoflush 
 * every so often.  Except where overridden those methods wrap the calls to an underlying 
 * writer and delegate the function calls.
 */
public class XMLPeriodFlushStreamWriter implements XMLStreamWriter
{
   /**
   * Default constructor which accepts the target for the periodic flush
   * @param target The class to be decorated
   */
  XMLPeriodFlushStreamWriter(XMLStreamWriter target)
  {
    // Package-private, so instances are made only inside blackboard.xml; the target must not be
    // null, since every method dereferences it.
    _target = target;
  }
  
  private void autoFlush() throws XMLStreamException
  {
    // Counts one call; on the 2000th counted call since the last automatic flush it flushes the
    // target and restarts at zero, so flushes come at calls 2000, 4000 and so on.
    ++_index;
    if (_index == FLUSH_FREQUENCY)
    {
      _target.flush();
      _index = 0;
    }
  }
  
  public void close() throws XMLStreamException
  {
    _target.close();
  }

  /**
   * Equality and hash code are the target's: w.equals(x) answers as target.equals(x) would, and
   * w.hashCode() equals the target's hash code.
   */
  public boolean equals(Object obj)
  {
    return _target.equals(obj);
  }

  /**
   * An explicit flush does not reset the counter, so the next automatic flush still comes 2000
   * counted calls after the previous one.
   */
  public void flush() throws XMLStreamException
  {
    _target.flush();
  }

  public NamespaceContext getNamespaceContext()
  {
    return _target.getNamespaceContext();
  }

  public String getPrefix(String uri) throws XMLStreamException
  {
    return _target.getPrefix(uri);
  }

  public Object getProperty(String name) throws IllegalArgumentException
  {
    return _target.getProperty(name);
  }

  public int hashCode()
  {
    return _target.hashCode();
  }

  public void setDefaultNamespace(String uri) throws XMLStreamException
  {
    _target.setDefaultNamespace(uri);
  }

  public void setNamespaceContext(NamespaceContext context) throws XMLStreamException
  {
    _target.setNamespaceContext(context);
  }

  public void setPrefix(String prefix, String uri) throws XMLStreamException
  {
    _target.setPrefix(prefix, uri);
  }

  public String toString()
  {
    return _target.toString();
  }

  public void writeAttribute(String prefix, String namespaceURI, String localName, String value) throws XMLStreamException
  {
    _target.writeAttribute(prefix, namespaceURI, localName, value);
    autoFlush();
  }

  public void writeAttribute(String namespaceURI, String localName, String value) throws XMLStreamException
  {
    _target.writeAttribute(namespaceURI, localName, value);
    autoFlush();
  }

  public void writeAttribute(String localName, String value) throws XMLStreamException
  {
    _target.writeAttribute(localName, value);
    autoFlush();
  }

  public void writeCData(String data) throws XMLStreamException
  {
    _target.writeCData(data);
    autoFlush();
  }

  public void writeCharacters(char[] text, int start, int len) throws XMLStreamException
  {
    // Unlike the String overload, these characters reach the target unchanged.
    _target.writeCharacters(text, start, len);
    autoFlush();
  }

  public void writeCharacters(String text) throws XMLStreamException
  {
    _target.writeCharacters(XmlUtil.replaceXmlControlCharactersWithSpace(text));
    autoFlush();
  }

  public void writeComment(String data) throws XMLStreamException
  {
    _target.writeComment(data);
    autoFlush();
  }

  public void writeDefaultNamespace(String namespaceURI) throws XMLStreamException
  {
    _target.writeDefaultNamespace(namespaceURI);
    autoFlush();
  }

  public void writeDTD(String dtd) throws XMLStreamException
  {
    _target.writeDTD(dtd);
    autoFlush();
  }

  public void writeEmptyElement(String prefix, String localName, String namespaceURI) throws XMLStreamException
  {
    _target.writeEmptyElement(prefix, localName, namespaceURI);
    autoFlush();
  }

  public void writeEmptyElement(String namespaceURI, String localName) throws XMLStreamException
  {
    _target.writeEmptyElement(namespaceURI, localName);
    autoFlush();
  }

  public void writeEmptyElement(String localName) throws XMLStreamException
  {
    _target.writeEmptyElement(localName);
    autoFlush();
  }

  /**
   * Call writeEndDocument on the target and then flush it to ensure
   * that all data will be written to the stream.
   *
   */
  public void writeEndDocument() throws XMLStreamException
  {
    _target.writeEndDocument();
    // This flush does not reset the counter either.
    _target.flush();
  }

  public void writeEndElement() throws XMLStreamException
  {
    _target.writeEndElement();
    autoFlush();
  }

  public void writeEntityRef(String name) throws XMLStreamException
  {
    _target.writeEntityRef(name);
    autoFlush();
  }

  public void writeNamespace(String prefix, String namespaceURI) throws XMLStreamException
  {
    _target.writeNamespace(prefix, namespaceURI);
    autoFlush();
  }

  public void writeProcessingInstruction(String target, String data) throws XMLStreamException
  {
    _target.writeProcessingInstruction(target, data);
    autoFlush();
  }

  public void writeProcessingInstruction(String target) throws XMLStreamException
  {
    _target.writeProcessingInstruction(target);
    autoFlush();
  }

  public void writeStartDocument() throws XMLStreamException
  {
    _target.writeStartDocument();
    autoFlush();    
  }

  public void writeStartDocument(String encoding, String version) throws XMLStreamException
  {
    _target.writeStartDocument(encoding, version);
    autoFlush();  
  }

  public void writeStartDocument(String version) throws XMLStreamException
  {
    // No autoFlush here, so this overload does not count toward the 2000.
    _target.writeStartDocument(version);
  }

  public void writeStartElement(String prefix, String localName, String namespaceURI) throws XMLStreamException
  {
    _target.writeStartElement(prefix, localName, namespaceURI);
    autoFlush();
  }

  public void writeStartElement(String namespaceURI, String localName) throws XMLStreamException
  {
    _target.writeStartElement(namespaceURI, localName);
    autoFlush();
  }

  public void writeStartElement(String localName) throws XMLStreamException
  {
    _target.writeStartElement(localName);
    autoFlush();
  }
  
  /**
   * Field initializers run before the constructor body, so this null is replaced by the
   * constructor's argument even though the field is declared last.
   */
  private XMLStreamWriter _target = null;
  /**
   * Number of counted write calls between automatic flushes.
   */
  private static final int FLUSH_FREQUENCY = 2000;
  /**
   * Counted calls since the last automatic flush, kept between 0 and 1999 between calls.
   */
  private int _index = 0;

}
