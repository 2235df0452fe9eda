/*
 * Turns DTD validation back on after the parent constructor set it off, recording a failure as a
 * problem message instead of throwing.
 */
package blackboard.xml;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

public class ValidatingSAXParser extends NonValidatingSAXParser
{
  public ValidatingSAXParser(ContentHandler handler)
  {
    super(handler);
    try
    {
      _parser.setFeature("http://xml.org/sax/features/validation", true);
    }

    catch (SAXException e)
    {
      _vectProblems.addElement("Unable to set validating feature on parser");
    }
  }
}
