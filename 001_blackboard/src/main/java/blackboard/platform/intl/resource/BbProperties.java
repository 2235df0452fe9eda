package blackboard.platform.intl.resource;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Properties read from UTF-8 resource bundle files, with a reverse lookup from value to key.
 */
public class BbProperties extends java.util.Properties
{
  private static final long serialVersionUID = 1L;

  /** Loads the stream as UTF-8 text in properties format. */
  @Override
  public synchronized void load(InputStream stream) throws IOException
  {
    // Properties.load(InputStream) reads ISO-8859-1; a UTF-8 reader lets bundle files hold
    // non-Latin text directly.
    load(new InputStreamReader(stream, StandardCharsets.UTF_8));
  }

  /**
   * @return a key whose value equals the given value, or null if there is none
   */
  public synchronized String getKey(String value)
  {
    if (value == null)
    {
      return null;
    }
    // When several keys share the value, the one returned follows the table's iteration order, not
    // the order of the file.
    for (Map.Entry<Object, Object> e : entrySet())
    {
      if (value.equals(e.getValue()))
      {
        // String.valueOf also copes with a key that was put in as a non-String.
        return String.valueOf(e.getKey());
      }
    }
    return null;
  }
}
