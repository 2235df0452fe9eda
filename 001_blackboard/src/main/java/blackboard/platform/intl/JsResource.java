/*
 * Builds the HTML markup that loads a JavaScript file and, when the file's path is in a fixed
 * table, inserts inline script blocks ahead of it that fill one global JS object per resource
 * bundle with that bundle's strings. include strips any query string for the table lookup, emits
 * the shared i18n script, and delegates the bundle blocks to getResourcesScriptBlock before the
 * file's own script tag. encode and encodeHTML escape text for JS string literals and HTML
 * attributes. jsProtoString chains URL encoding with encodeHTML to wrap text in a page-side call.
 */
package blackboard.platform.intl;

import blackboard.util.URLUTF8Encoder;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public final class JsResource
{
  private static final Pattern NEWLINE = Pattern.compile("\r?\n");
  /**
   * The lookbehind skips a quote already preceded by a backslash, so it\'s stays it\'s while it's
   * becomes it\'s, and nothing is escaped twice.
   */
  private static final Pattern BARE_SINGLE_AND_DOUBLE_QUOTE = Pattern.compile("(?<!\\\\)['\"]");
  private static final Pattern BARE_SINGLE_QUOTE = Pattern.compile("(?<!\\\\)'");
  private static final Pattern SINGLE_QUOTE = Pattern.compile("'");
  private static final Pattern DOUBLE_QUOTE = Pattern.compile("\"");
  /**
   * In regex replacement syntax this is one literal backslash followed by the whole match ($0), so
   * ' becomes \'.
   */
  private static final String ESCAPED_MATCHING_CHAR = "\\\\$0";
  /**
   * Replaces a CRLF or LF with the two characters backslash and n, so a line break cannot end a JS
   * string literal early.
   */
  private static final String ESCAPED_NEWLINE = "\\\\n";
  private static final String SINGLE_QUOTE_ENTITY = "&#39;";
  private static final String DOUBLE_QUOTE_ENTITY = "&quot;";

  /**
   * This map has been partitioned into two sections.
   * The first section specifies which JS page resource needs access to which
   * Java resource bundle(s).
   *
   * The second section specifies what the global JS variable name should be for
   * each Java resource bundle name.
   *
   * IMPORTANT!: If you add a new entry, this should be placed in the
   * JS_RESOURCE_USAGE map in section one and also in the section two
   * JS_RESOURCE_NAME map which indicates what the global JS variable name
   * should be for each Java resource bundle name.
   */
  private static final Map<String, String[]> JS_RESOURCE_USAGE;
  /**
   * A bundle missing here still works: getResourcesScriptBlock falls back to its upper-cased name
   * plus "_JS_RESOURCES", so a bundle "foo" would become FOO_JS_RESOURCES.
   */
  private static final Map<String, String> JS_RESOURCE_NAME;
  static
  {
    Map<String, String[]> resourceMap;
    resourceMap = new HashMap<String, String[]>();

    //SECTION ONE: Page resource -> Java resource bundle
    resourceMap.put("/javascript/validateForm.js", new String[]{"js_resources", "LocaleSettings"});
    resourceMap.put("/javascript/numberLocalizer.js", new String[]{"LocaleSettings"});
    resourceMap.put("/webapps/wysiwyg/ch1/wysiwyg.js", new String[]{"js_wysiwyg"});
    resourceMap.put("/javascript/picker.js", new String[]{"js_calendar","LocaleSettings"});
    resourceMap.put("/javascript/ngui/calendar-time-legacy.js", new String[]{"js_calendar","LocaleSettings"});

    // Both maps are exposed only as read-only views, so the tables cannot be changed after class
    // initialisation.
    JS_RESOURCE_USAGE = Collections.unmodifiableMap(resourceMap);

    Map<String, String> variableMap =  new HashMap<String, String>();
    //SECTION TWO: Java resource bundle -> JS global variable name
    variableMap.put("js_resources", "JS_RESOURCES");
    variableMap.put("js_graph", "GRAPH_RESOURCES");
    variableMap.put("js_wysiwyg", "WYSIWYG_RESOURCES");
    variableMap.put("js_calendar", "CALENDAR_RESOURCES");
    variableMap.put("LocaleSettings", "LOCALE_SETTINGS");
    JS_RESOURCE_NAME = Collections.unmodifiableMap(variableMap);

  }


  /**
   * Only static members, so instances are never created.
   */
  private JsResource()
  {
  }

  public static final String include(String file)
  {
    return JsResource.include(file, null);
  }

  public static final String include(String file, String locale)
  {
    // After trimming, the path must be non-empty and start with "/"; the trimmed value replaces
    // file, so the emitted src has no surrounding whitespace, and a bad value is reported as the
    // exception message.
    if (file == null || (file = file.trim()).length() == 0 || !file.startsWith("/"))
    {
      throw new IllegalArgumentException(file);
    }
    String fileName = file;
    // The query string is removed only for the lookup: "/javascript/picker.js?v=2" finds the
    // picker entry, but the script tag below still uses the full string.
    int indexOfQuery = file.indexOf("?");
    if (indexOfQuery >= 0)
    {
      fileName = file.substring(0, indexOfQuery);
    }
    StringBuilder buf = new StringBuilder(2 * 1024);
    buf.append("\n\n");
    String[] jsResources = JS_RESOURCE_USAGE.get(fileName);
    if (jsResources != null && jsResources.length > 0)
    {
      // The bundle blocks assign i18n_get_string and i18n_get_formatted_string, so this shared
      // script is emitted before them.
      buf.append("<script type='text/javascript' language='javascript' src='/javascript/i18n.js'></script>\n\n");
      // The full path, query included, is passed on; getResourcesScriptBlock strips the query
      // itself.
      buf.append(getResourcesScriptBlock(file, locale));
    }
    // The requested script is always emitted, and always after any bundle data it needs.
    buf.append("\n<script language='javascript' type='text/javascript' src='" + file + "'></script>\n\n");
    return buf.toString();
  }

  public static final String getResourcesScriptBlock(String file)
  {
    return JsResource.getResourcesScriptBlock(file, null);
  }

  public static final String getResourcesScriptBlock(String file, String locale)
  {
    // Unlike include, invalid input gives an empty string instead of an exception.
    if (file == null || (file = file.trim()).length() == 0 || !file.startsWith("/"))
    {
      return "";
    }
    int indexOfQuery = file.indexOf("?");
    if (indexOfQuery >= 0)
    {
      file = file.substring(0, indexOfQuery);
    }
    StringBuilder buf = new StringBuilder(2 * 1024);
    String jsName;
    String[] jsResources = JS_RESOURCE_USAGE.get(file);
    if (jsResources != null && jsResources.length > 0)
    {
      BundleManager bundleManager = BundleManagerFactory.getInstance();
      for (int i = 0, iMax = jsResources.length; i < iMax; i++)
      {
        String bundleName = jsResources[i];
        jsName = JS_RESOURCE_NAME.get(bundleName);
        if (jsName == null)
          jsName  = bundleName.toUpperCase() + "_JS_RESOURCES";
        // Each bundle gets its own script element that declares the global object, defines an init
        // function that fills it, and calls that function at once.
        buf.append("<script language='javascript' type='text/javascript'>\n\nvar ");
        buf.append(jsName);
        buf.append(" = new Object();\n\nfunction _init_bundle_");
        buf.append(jsName);
        buf.append("() {\n\n");
        BbResourceBundle bundle = bundleManager.getBundle(bundleName, locale);
        for (String key : bundle.getKeys())
        {
          String value = bundle.getString(key);
          buf.append("    ");
          buf.append(jsName);
          buf.append("['");
          buf.append(key);
          buf.append("'] = '");
          if (value != null)
          {
            // Values go inside single-quoted literals, so only bare single quotes and line breaks
            // are escaped; a null value is written as the empty literal ''.
            value = BARE_SINGLE_QUOTE.matcher(value).replaceAll(ESCAPED_MATCHING_CHAR);
            value = NEWLINE.matcher(value).replaceAll(ESCAPED_NEWLINE);
            buf.append(value);
          }
          buf.append("';\n");
        }
        buf.append("\n    ");
        buf.append(jsName);
        buf.append(".getString = i18n_get_string;\n    ");
        buf.append(jsName);
        buf.append(".getFormattedString = i18n_get_formatted_string;\n\n}\n\n_init_bundle_");
        buf.append(jsName);
        buf.append("();\n\n</script>\n");
      }
    }
    return buf.toString();
  }

  public static final String encode(String string)
  {
    if (string == null)
    {
      return null;
    }
    // Both quote kinds are escaped, so the result fits in either single- or double-quoted JS
    // literals: say "hi" becomes say \"hi\".
    string = BARE_SINGLE_AND_DOUBLE_QUOTE.matcher(string).replaceAll(ESCAPED_MATCHING_CHAR);
    string = NEWLINE.matcher(string).replaceAll(ESCAPED_NEWLINE);
    return string;
  }

  public static final String encodeHTML(String string)
  {
    if (string == null)
    {
      return null;
    }
    string = encode(string);
    // After encode, each quote becomes an entity, so a ' already escaped to \' ends up as \&#39;.
    // This lets the text sit inside an HTML attribute.
    string = SINGLE_QUOTE.matcher(string).replaceAll(SINGLE_QUOTE_ENTITY);
    string = DOUBLE_QUOTE.matcher(string).replaceAll(DOUBLE_QUOTE_ENTITY);
    return string;
  }

  public static String jsProtoString(String unsafe)
  {
    // The input is URL-encoded first, then escaped with encodeHTML, and placed in a single-quoted
    // literal that is passed, with a fixed second argument, to page.util.processJSProtoString.
    return "page.util.processJSProtoString( '" + JsResource.encodeHTML(URLUTF8Encoder.encode(unsafe)) + "', '%C3%A9' )";
  }
}
