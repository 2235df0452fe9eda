package blackboard.platform.filesystem;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The Content-Disposition header line of one multipart part: the form field name and, for file
 * parts, the submitted file name.
 */
public class Disposition
{
  /**
   * The leading ';' or whitespace keeps name= from matching inside filename=. Only quoted values
   * count, and a value cannot contain a quote.
   */
  private static final Pattern NAME = Pattern.compile("(?i)[;\\s]name=\"([^\"]*)\"");
  private static final Pattern FILENAME = Pattern.compile("(?i)[;\\s]filename=\"([^\"]*)\"");

  private final String _field;
  private final String _fileName;

  public Disposition(String headerLine)
  {
    // Example: form-data; name="file"; filename="a.txt" gives field file and file name a.txt.
    String line = (headerLine == null) ? "" : headerLine;
    Matcher m = NAME.matcher(line);
    _field = m.find() ? m.group(1) : null;
    m = FILENAME.matcher(line);
    _fileName = m.find() ? m.group(1) : null;
  }

  /** @return the form field name, or null */
  public String getField()
  {
    return _field;
  }

  /** @return the submitted file name (possibly with a client path), or null for a plain field */
  public String getFileName()
  {
    return _fileName;
  }
}
