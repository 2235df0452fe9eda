package blackboard.xml;

import org.xml.sax.SAXException;

/**
 * DOMParser is a DOM parser which is capable of validating an XML document 
 * using a document type definition or W3C XML Schema.
 */
public class ValidatingDOMParser extends NonValidatingDOMParser
{
  /**
   * The superclass constructor runs first, so validation is switched on after the non-validating
   * setup. Any earlier failure is already in _problems.
   */
  public ValidatingDOMParser()
  {
    try
    {
      _parser.setFeature("http://xml.org/sax/features/validation", true);
      // Schema validation is enabled in addition to DTD validation.
      _parser.setFeature("http://apache.org/xml/features/validation/schema", true);
    }
    catch (SAXException e)
    {
      _problems.add(String.format("Unable to set validating feature on parser: %s", e.getMessage()));
    }
  }

  /**
   * Set the location of in-lined schema not containing a target namespace.
   *
   * @param location the schema location
   */
  public void setNoNamespaceSchemaLocation(String location)
  {
    try
    {
      // This must be called before parse to take effect. A failure is recorded in _problems and is
      // not thrown.
      _parser.setProperty("http://apache.org/xml/properties/schema/external-noNamespaceSchemaLocation", location);
    }
    catch (SAXException e)
    {
      _problems.add(String.format("Unable to set the external no-namespace schema location: %s", e.getMessage()));
    }
  }

  /**
   * Specifies the location of in-lined schemas containing target namespaces. location should consist of one or more (namespace, location) pairs as explained
   * in xsi:schemaLocation attribute in XML Schema Part 0: Primer: the target namespace URI separated from its corresponding schema location
   * URI by a space (#x20, #x9, #xD, or #xA); namespace-location pair may be repeated
   *
   * @param location the namespace-location pairs
   */
  public void setSchemaLocation(String location)
  {
    try
    {
      // Example value: "urn:a a.xsd urn:b b.xsd", meaning two namespace-location pairs.
      _parser.setProperty("http://apache.org/xml/properties/schema/external-schemaLocation", location);
    }
    catch (SAXException e)
    {
      _problems.add(String.format("Unable to set the external schema location: %s", e.getMessage()));
    }
  }
}
