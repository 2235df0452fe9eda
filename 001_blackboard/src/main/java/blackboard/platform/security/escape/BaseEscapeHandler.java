package blackboard.platform.security.escape;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * Escaping used when no escape handler extension is installed: standard HTML, XML, JavaScript and
 * URL escaping; CSS escaping uses backslash hex escapes for everything but letters and digits.
 */
public class BaseEscapeHandler implements EscapeHandler
{
  public String escapeForHTML(String input)
  {
    return StringEscapeUtils.escapeHtml4(input);
  }

  public String escapeForHTMLAttribute(String input)
  {
    // escapeHtml4 leaves apostrophes alone; they are escaped as well so the value can also sit
    // inside single quotes.
    return (input == null) ? null : StringEscapeUtils.escapeHtml4(input).replace("'", "&#39;");
  }

  public String escapeForJavascript(String input)
  {
    return StringEscapeUtils.escapeEcmaScript(input);
  }

  public String escapeForURL(String input)
  {
    if (input == null)
    {
      return null;
    }
    try
    {
      // Form encoding: "a b&c" becomes "a+b%26c". UTF-8 is always supported, so the catch below
      // does not run in practice.
      return URLEncoder.encode(input, "UTF-8");
    }
    catch (UnsupportedEncodingException e)
    {
      throw new IllegalStateException(e);
    }
  }

  public String escapeForCSS(String input)
  {
    if (input == null)
    {
      return null;
    }
    StringBuilder sb = new StringBuilder();
    for (char c : input.toCharArray())
    {
      // Letters and digits of any script stay as they are.
      if (Character.isLetterOrDigit(c))
      {
        sb.append(c);
      }
      else
      {
        // The space ends the hex escape, so a following hex-looking character is not read into it:
        // "a-b" becomes "a\2d b".
        sb.append('\\').append(Integer.toHexString(c)).append(' ');
      }
    }
    return sb.toString();
  }

  public String escapeForXML(String input)
  {
    return StringEscapeUtils.escapeXml10(input);
  }

  public String escapeForXMLAttribute(String input)
  {
    return StringEscapeUtils.escapeXml10(input);
  }

  public String unescape(String escapedInput)
  {
    return unescape(escapedInput, false, true);
  }

  public String unescape(String escapedInput, boolean unescapeJavaScript)
  {
    return unescape(escapedInput, unescapeJavaScript, true);
  }

  public String unescape(String escapedInput, boolean unescapeJavaScript, boolean unescapeHTML)
  {
    String s = escapedInput;
    if (s == null)
    {
      return null;
    }
    if (unescapeJavaScript)
    {
      s = StringEscapeUtils.unescapeEcmaScript(s);
    }
    if (unescapeHTML)
    {
      s = StringEscapeUtils.unescapeHtml4(s);
    }
    return s;
  }
}
