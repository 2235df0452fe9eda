/*
 * Runs a SAX parse that sends content events to the caller's ContentHandler, while this object, as
 * a DefaultHandler, receives warnings, errors and fatal errors and records each as a located
 * message in a Vector. Validation is off and parsing continues after fatal errors; these are the
 * only two features it sets. Problems accumulate across parses and are read through getProblems as
 * an Enumeration.
 */
package blackboard.xml;

import com.sun.org.apache.xerces.internal.parsers.SAXParser;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * NonValidatingSAXParser is a SAX2-based validating parser which only validates 
 * an XML document to the extent that being well-formed is concerned.
 */
public class NonValidatingSAXParser extends DefaultHandler
{
  protected final SAXParser _parser;
  /**
   * Protected so ValidatingSAXParser can record its own setup failure here.
   */
  protected Vector<String> _vectProblems;

  @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "XFB_XML_FACTORY_BYPASS", justification = "No factory available for com.sun.org.apache.xerces.internal.parsers.SAXParser")
  public NonValidatingSAXParser(ContentHandler handler)
  {
    _vectProblems = new Vector<String>();
    _parser = new SAXParser();
    _parser.setContentHandler(handler);
    _parser.setErrorHandler(this);
    try
    {
      _parser.setFeature("http://xml.org/sax/features/validation", false);

      // Turn on continue-after-fatal-error feature.
      _parser.setFeature("http://apache.org/xml/features/continue-after-fatal-error", true);
    }
    catch (SAXException se)
    {
      // If the first setFeature fails, the second is never attempted.
      _vectProblems.addElement("Unable to set necessary features on the parser");
    }
  }

  public void parse(String systemId) throws IOException, SAXException
  {
    _parser.parse(systemId);
  }

  public void parse(InputSource input) throws IOException, SAXException
  {
    _parser.parse(input);
  }

  public Enumeration<String> getProblems()
  {
    // Enumerates the live Vector; an Enumeration offers no way to remove entries.
    return _vectProblems.elements();
  }

  private String getLocationString(SAXParseException spe)
  {
    StringBuilder str = new StringBuilder();

    String systemId = spe.getSystemId();
    if (systemId != null)
    {
      int index = systemId.lastIndexOf('/');
      // Trims to the last path segment, so a system id ending in /dir/doc.xml gives
      // doc.xml:line:column, the same form the DOM parser builds.
      if (index != -1)
        systemId = systemId.substring(index + 1);
      str.append(systemId);
    }

    str.append(':').append(spe.getLineNumber());
    str.append(':').append(spe.getColumnNumber());

    return str.toString();
  }

  public void warning(SAXParseException spe)
  {
    _vectProblems.addElement("[Warning] " + getLocationString(spe) + ": " + spe.getMessage());
  }

  public void error(SAXParseException spe)
  {
    _vectProblems.addElement("[Error] " + getLocationString(spe) + ": " + spe.getMessage());
  }

  public void fatalError(SAXParseException spe)
  {
    _vectProblems.addElement("[Fatal Error] " + getLocationString(spe) + ": " + spe.getMessage());
  }
}
