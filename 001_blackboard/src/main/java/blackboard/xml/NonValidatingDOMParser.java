/*
 * Parses XML into a DOM Document with the JDK's internal Xerces DOMParser, with validation,
 * external entities and external DTD loading off and parsing continued after fatal errors. The
 * parser reports warnings, errors and fatal errors back to this object, which records each as a
 * located message in one list. That list is never cleared, so messages from successive parses
 * accumulate; callers parse and then read getProblems.
 */
package blackboard.xml;

import com.sun.org.apache.xerces.internal.parsers.DOMParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class NonValidatingDOMParser implements ErrorHandler
{
  protected final List<String> _problems;
  /**
   * Created before the constructor body runs, so the parser exists when the error handler and
   * features are set; subclasses change its features later.
   */
  protected DOMParser _parser = new DOMParser();

  public NonValidatingDOMParser()
  {
    _problems = new ArrayList<String>();
    _parser.setErrorHandler(this);
    try
    {
      _parser.setFeature("http://xml.org/sax/features/validation", false);

      // Turn on continue-after-fatal-error feature.
      _parser.setFeature("http://apache.org/xml/features/continue-after-fatal-error", true);

      // External entities, and without validation an external DTD, are not loaded, so a parsed
      // document cannot pull in outside content.
      _parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
      _parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      _parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    }
    catch (SAXException se)
    {
      // A failed setFeature skips the features after it in the block and is reported as a problem
      // rather than thrown.
      _problems.add("Unable to set necessary features on the parser");
    }
  }

  public Document parse(String systemId) throws IOException, SAXException
  {
    _parser.parse(systemId);
    return _parser.getDocument();
  }

  public Document parse(InputSource input) throws IOException, SAXException
  {
    _parser.parse(input);
    return _parser.getDocument();
  }

  public List<String> getProblems()
  {
    // Returns the live list, so later parses add to a list a caller already holds.
    return _problems;
  }

  private String getLocationString(SAXParseException spe)
  {
    StringBuilder str = new StringBuilder();

    String systemId = spe.getSystemId();
    if (systemId != null)
    {
      int index = systemId.lastIndexOf('/');
      if (index != -1)
      {
        str.append(systemId.substring(index + 1));
      }
      else
      {
        str.append(systemId);
      }
    }

    str.append(':').append(spe.getLineNumber());
    str.append(':').append(spe.getColumnNumber());

    return str.toString();
  }

  public void warning(SAXParseException spe)
  {
    _problems.add( String.format("[Warning] %s: %s", getLocationString(spe), spe.getMessage()));
  }

  public void error(SAXParseException spe)
  {
    _problems.add( String.format("[Error] %s: %s", getLocationString(spe), spe.getMessage()));
  }

  public void fatalError(SAXParseException spe)
  {
    _problems.add( String.format("[Fatal Error] %s: %s", getLocationString(spe), spe.getMessage()));
  }
}
