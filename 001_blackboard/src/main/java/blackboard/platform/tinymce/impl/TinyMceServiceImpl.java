package blackboard.platform.tinymce.impl;

import blackboard.data.registry.SystemRegistryUtil;
import blackboard.platform.intl.BbLocale;
import blackboard.platform.intl.JsResource;
import blackboard.platform.intl.LocaleManagerFactory;
import blackboard.platform.tinymce.TinyMceService;
import blackboard.util.StringUtil;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

/**
 * The platform's text editor. Its files (scripts and the text box page "execute/textbox/textbox") are served by
 * the platform's web application under {@link #BASE_URL}; its configuration is made from the settings of the text
 * box being rendered and the platform's settings (the user's locale, the HTML validation setting).
 */
public class TinyMceServiceImpl implements TinyMceService
{
  /** The entry of the parameters that holds the text box (its settings are read through its getters). */
  public static final String TINYMCE_SETTING = "TINYMCE_SETTING";

  /** Where the editor's files are served in the platform's web application. */
  public static final String BASE_URL = "/tinymce/";

  /** The system registry entry of the HTML validation setting ("Y"/"true" turns it on; off when not set). */
  public static final String AUTO_VALIDATE_HTML_KEY = "tinymce_auto_validate_html";

  public String getBaseUrl()
  {
    return BASE_URL;
  }

  public boolean isAutoValidateHtmlOn()
  {
    return SystemRegistryUtil.getBoolean( AUTO_VALIDATE_HTML_KEY, false );
  }

  /**
   * Each value is a JavaScript literal (strings quoted), since callers write the configuration out as an object
   * literal.
   */
  public Properties generateTinyMceConfig( Map<String, Object> param ) throws Exception
  {
    Object setting = param.get( TINYMCE_SETTING );
    BbLocale locale = LocaleManagerFactory.getInstance().getLocale();
    Properties config = new Properties();
    config.put( "mode", quote( "exact" ) );
    config.put( "theme", quote( "advanced" ) );
    config.put( "document_base_url", quote( BASE_URL ) );
    config.put( "language", quote( locale.getLocaleObject().getLanguage() ) );
    config.put( "directionality", quote( locale.getIsLeftToRight() ? "ltr" : "rtl" ) );
    // Booleans are written without quotes so they stay JavaScript booleans.
    config.put( "verify_html", String.valueOf( isAutoValidateHtmlOn() ) );
    // Without a text box, only the locale and validation settings are returned.
    if ( setting == null )
    {
      return config;
    }
    String name = (String) get( setting, "getName" );
    if ( name != null )
    {
      // The text box named "desc" is bound to the element "desctext".
      config.put( "elements", quote( name + "text" ) );
    }
    // A missing getter or a null result reads as false.
    boolean spellcheck = Boolean.TRUE.equals( get( setting, "getIsSpellcheck" ) );
    boolean mathMl = Boolean.TRUE.equals( get( setting, "getIsMathML" ) );
    List<String> plugins = new ArrayList<String>();
    if ( spellcheck )
    {
      plugins.add( "spellchecker" );
    }
    if ( mathMl )
    {
      plugins.add( "math" );
    }
    // With both options on this is 'spellchecker,math'; with neither it is an empty quoted string.
    config.put( "plugins", quote( StringUtil.join( plugins, "," ) ) );
    config.put( "gecko_spellcheck", String.valueOf( spellcheck ) );
    // The getter names must match the text box class exactly; this one is isAutoSpellCheck, not
    // getIs….
    config.put( "auto_spellcheck", String.valueOf( Boolean.TRUE.equals( get( setting, "isAutoSpellCheck" ) ) ) );
    config.put( "row2_collapsed", String.valueOf( Boolean.TRUE.equals( get( setting, "getIsRow2Collapsed" ) ) ) );
    config.put( "row3_collapsed", String.valueOf( Boolean.TRUE.equals( get( setting, "getIsRow3Collapsed" ) ) ) );
    config.put( "allow_toggle", String.valueOf( Boolean.TRUE.equals( get( setting, "getAllowToggle" ) ) ) );
    config.put( "auto_initialize", String.valueOf( Boolean.TRUE.equals( get( setting, "getIsAutoInitialize" ) ) ) );
    putString( config, "rows", get( setting, "getRows" ) );
    putString( config, "cols", get( setting, "getCols" ) );
    putString( config, "upload_mode", get( setting, "getSupportUpload" ) );
    putString( config, "custom_config", get( setting, "getCustomConfig" ) );
    return config;
  }

  /**
   * Turning MathML into images takes a formula renderer, which the platform does not have: the text is handed
   * back as it is, its MathML left in place for the browser.
   */
  public String getImageForMathml( String text, HttpServletRequest request ) throws Exception
  {
    return text;
  }

  private static void putString( Properties config, String key, Object value )
  {
    // A null or empty value leaves its key out of the configuration altogether.
    if ( value != null && value.toString().length() > 0 )
    {
      config.put( key, quote( value.toString() ) );
    }
  }

  private static String quote( String value )
  {
    // The value passes through JsResource.encode before it is wrapped in single quotes.
    return "'" + JsResource.encode( value ) + "'";
  }

  /** A getter of the text box (a type of the tag library, which this part cannot name); null when it has none. */
  private static Object get( Object setting, String getter ) throws Exception
  {
    Method method;
    try
    {
      method = setting.getClass().getMethod( getter );
    }
    catch ( NoSuchMethodException e )
    {
      // Only a missing getter yields null; an exception from the getter itself still reaches the
      // caller.
      return null;
    }
    return method.invoke( setting );
  }
}
