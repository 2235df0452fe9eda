package blackboard.servlet.tags;

import blackboard.data.navigation.NavigationItemControl;
import blackboard.data.navigation.Tab;
import blackboard.data.navigation.TabControl;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManager;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.navigation.tab.TabManagerFactory;
import blackboard.servlet.tags.data.ContextTag;
import blackboard.servlet.util.InterfaceManager;
import blackboard.util.StringUtil;
import blackboard.util.TextFormat;
import blackboard.util.UrlUtil;

import java.io.IOException;
import java.util.StringTokenizer;

import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * Generate the html for a button. The button is given the name and alt passed into it. If a target
 * and url are provided, it is assigned to the button. If targetUrl is not set, then the guessURL() is
 * called to find the most likely target destination for the button.
 *
 */
public class ButtonTag extends TagSupport
{
  /**
   * The html attribute to set the button type: FORM_ACTION, INLINE, LONG_INLINE or TOOLBAR.
   * <p>
   */
  public static final String TYPE_ATTRIBUTE = "type";
  /**
   * The html attribute to set the name of the button. The name of the button determines which
   * button image set will be used.
   * <p>
   */
  public static final String NAME_ATTRIBUTE = "name";
  /**
   * The html attribute to set the alt text. The value of this attribute will be displayed in
   * the title of the link. <p>
   */
  public static final String ALT_ATTRIBUTE = "alt";

  /**
   * The attribute used to set the text label on the button. The value of this attribute will
   * automatically be escaped for display.
   * <p>
   */
  public static final String LABEL_ATTRIBUTE = "label";
  /**
   * The html attribute to set the form action. The value can either be SUBMIT_FORM or LINK.
   * <p>
   */
  public static final String ACTION_ATTRIBUTE = "action";
  /**
   * target for the link.
   * <p>
   */
  public static final String TARGET_ATTRIBUTE = "target";
  /**
   * The html attribute to set the URL for the button. This sets the target for the
   * button. If the targetUrl is not set, guessUrl() is called to find a likely destination
   * for the link.
   * <p>
   */
  public static final String TARGET_URL_ATTRIBUTE = "targetUrl";
  /**
   * appended query string parameters.
   * <p>
   */
  public static final String APPEND_TO_URL_ATTRIBUTE = "appendToUrl";
  /**
   * The html attribute name for the image URL of the button.
   * <p>
   */
  public static final String IMAGE_URL_ATTRIBUTE = "imgUrl";
  /**
   * The html attribute to set the plugin id used to locate the button image.
   * <p>
   */
  public static final String PLUGIN_ID_ATTRIBUTE = "pluginId";
  /**
   * Button Type specifies a form action button.
   * <p>
   */
  public static final String FORM_ACTION_TYPE = "FORM_ACTION";
  /**
   * Button Type specifies inline buttons.
   * <p>
   */
  public static final String INLINE_TYPE = "INLINE";
  /**
   * Button type specifies long inline buttons.
   * <p>
   */
  public static final String LONG_INLINE_TYPE = "LONG_INLINE";
  /**
   * ButtonType specifies toolbar buttons.
   * <p>
   */
  public static final String TOOLBAR_TYPE = "TOOLBAR";
  /**
   * Button form action SUBMIT_FORM.
   * <p>
   */
  public static final String SUBMIT_FORM = "SUBMIT_FORM";
  /**
   * Button link action LINK.
   * <p>
   */
  public static final String LINK = "LINK";

  /**
   * Enum used to give names for the different button types as well as provide information on their content paths
   * <p>
   */
  public static final class Type
  {
    /**
     * The four constants below are the only instances meant for use; toString and getTypePath
     * compare by identity, so any other instance is rejected.
     */
    private Type() { }

    /**
     * Forms button type for forms.
     */
    public static final Type FORM_ACTION = new Type();
    /**
     * Button type for list buttons.
     */
    public static final Type INLINE = new Type();
    /**
     * Button type for inline list buttons containing more text.
     */
    public static final Type LONG_INLINE = new Type();
    /**
     * Toolbar buttons type.
     */
    public static final Type TOOLBAR = new Type();

    /**
     * Root of the resource image tree; the default image URL is this root, then the type path,
     * then the name with an "_off.gif" suffix.
     */
    public static final String IMAGE_LOC = "/images/ci";
    /**
     * The forms button type location name.
     */
    public static final String FORM_ACTION_PATH = "formbtns";
    /**
     * The inline button type location name.
     */
    public static final String INLINE_PATH = "listbtns";
    /**
     * The long inline button type location name.
     */
    public static final String LONG_INLINE_PATH = "listbtns";
    /**
     * The toolbar button type location name.
     */
    public static final String TOOLBAR_PATH = "toolbtns";

    /**
     * Returns the string value of the this type
     * @return
     */
    @Override
    public String toString()
    {
      if(this == FORM_ACTION)
        return FORM_ACTION_TYPE;
      if(this == INLINE)
        return INLINE_TYPE;
      if(this == LONG_INLINE)
        return LONG_INLINE_TYPE;
      if(this == TOOLBAR)
        return TOOLBAR_TYPE;

      // Only reached for an instance that is not one of the four constants.
      return super.toString();
    }

    /**
     * Converts the string value of a button to the the Button.Type.
     *
     * @param strVal - The string value to convert
     * @return Button.Type value for the given string representation
     * @throws JspTagException If the given string is invalid.
     */
    public static Type fromString(String strVal) throws JspTagException
    {
      if(StringUtil.notEmpty(strVal))
      {
        // This fresh instance is always replaced by a constant or abandoned by the throw, so it is
        // never returned.
        Type buttonType = new Type();
        // Matching is case sensitive: "inline" is rejected while "INLINE" is accepted.
        if(strVal.equals(FORM_ACTION_TYPE))
          buttonType = FORM_ACTION;
        else if(strVal.equals(INLINE_TYPE))
          buttonType = INLINE;
        else if(strVal.equals(LONG_INLINE_TYPE))
          buttonType = LONG_INLINE;
        else if(strVal.equals(TOOLBAR_TYPE))
          buttonType = TOOLBAR;
        else
        {
          throw new JspTagException(strVal + " is not a valid button type. " +
              FORM_ACTION_TYPE+ ", " +
              INLINE_TYPE + ", " +
              LONG_INLINE_TYPE + ", or " +
              TOOLBAR_TYPE + " are valid button types");
        }

        return buttonType;
      }
      else
      {
        // Null and empty strings both end here, so a button type is required wherever this is
        // called.
        throw new JspTagException("Cannot calculate button type from empty string");
      }
    }

    /**
     * Returns the type path value for this type.
     *
     * @param bType - The Button.Type value to determine the path for
     * @return The type path for the Button.Type value
     * @throws JspTagException If the given button type is not a valid type
     */
    public static String getTypePath(Type bType) throws JspTagException
    {
      // Every path either assigns a constant path or throws, so the empty default is never
      // returned.
      String path = "";
      if(bType != null)
      {
        if(bType == FORM_ACTION)
          path = FORM_ACTION_PATH;
        else if(bType == INLINE)
          path = INLINE_PATH;
        else if(bType == LONG_INLINE)
          path = LONG_INLINE_PATH;
        else if(bType == TOOLBAR)
          path = TOOLBAR_PATH;
        else
        {
          throw new JspTagException(bType.toString() + " is not a valid button type.");
        }
      }
      else
      {
        throw new JspTagException("No button type given.");
      }
      return path;
    }

    /**
     * Returns the type path value for the given button type
     *
     * @param strType - The button type to get the path for
     * @return The type path value
     * @throws JspTagException If the given button type is not a valid type
     */
    public static String getTypePath(String strType) throws JspTagException
    {
      // Throws for a null, empty or unknown type string before any path lookup.
      Type bType = fromString(strType);
      String path = getTypePath(bType);
      return path;
    }
  }

  /**
   * Sets the plugin id attribute
   *
   * @param pluginId - The plugin id value to set
   */
  public void setPluginId(String pluginId)
  {
    _pluginId = pluginId;
  }

  /**
   * Gets the plugin id attribute
   *
   * @return - The plugin id value
   */
  public String getPluginId()
  {
    return _pluginId;
  }

  /**
   * Sets the name attribute. This is used to set the location of the button images.
   *
   * @param name - The name value to set
   */
  public void setName(String name)
  {
    _name = name;
  }

  /**
   * Gets the name attribute.
   *
   * @return The name attribute.
   */
  public String getName()
  {
    return _name;
  }

  /**
   * Sets the alt attribute. This is used to set the title attribute of the html button
   *
   * @param alt - The alt value to set
   */
  public void setAlt(String alt)
  {
    _alt = alt;
  }

  /**
   * Gets the alt attribute. This is used to set the title attribute of the html button
   *
   * @return The alt attribute value
   */
  public String getAlt()
  {
    // Escaped on every read, so the raw value is stored and callers always get display-ready text.
    return TextFormat.escape( _alt );
  }

  /**
   * get the labeled interface attribute.
   * <p>
   * @return The label attribute's value
   */
  public String getLabel()
  {
    // An empty label falls back to the alt text, so a button with only alt still shows text.
    if(StringUtil.notEmpty( _label ))
     return TextFormat.escape( _label );
    else
      return TextFormat.escape( _alt );
  }

  /**
   * sets the label attribute.
   * <p>
   * @param label - The label to set
   */
  public void setLabel(String label) {
   _label = label;
  }

  /**
   * Sets the action attribute. This is used to determine the type of html button, LINK or SUBMIT_FORM.
   *
   * @param action - The action value to set
   * @throws JspTagException if the given action is not a valid action
   */
  public void setAction(String action) throws JspTagException
  {
    // Null is rejected along with unknown values; the message repeats "button type" although the
    // value is an action.
    if(action == null ||
      !(action.equals(SUBMIT_FORM) || action.equals(LINK)))
    {
      throw new JspTagException(action + " is not a valid button type. " +
                                SUBMIT_FORM + " or " + LINK + " are valid actions.");
    }

    _action = action;
  }

  /**
   * Gets the action attribute.
   *
   * @return The action attribute value
   */
  public String getAction()
  {
    return _action;
  }

  /**
   * Sets the target url attribute
   *
   * @param targetUrl - The url to set
   */
  public void setTargetUrl(String targetUrl)
  {
    _targetUrl = targetUrl;
  }

  /**
   * Gets the target url attribute
   *
   * @return The target url attribute
   */
  public String getTargetUrl()
  {
    return _targetUrl;
  }

  /**
   * Sets the appendToUrl attribute.
   *
   * @param val - The value to set
   */
  public void setAppendToUrl(String val)
  {
    _appendToUrl = val;
  }

  /**
   * Gets the appendToUrl attribute.
   *
   * @return The appendToUrl attribute value
   */
  public String getAppendToUrl()
  {
    return _appendToUrl;
  }

  /**
   * Sets the target attribute.
   *
   * @param target - The target value to set
   */
  public void setTarget(String target)
  {
    _target = target;
  }

  /**
   * Gets the target attribute.
   *
   * @return The target attribute value
   */
  public String getTarget()
  {
    return _target;
  }

  /**
   * Sets the type attribute.
   *
   * @param type - The value to set
   */
  public void setType(String type)
  {
    _type = type;
  }

  /**
   * Gets the type attribute.
   *
   * @return The type attribute value
   */
  public String getType()
  {
    return _type;
  }

  /**
   * Sets the tab index.
   *
   * @param tabindex - The value to set
   */
  public void setTabindex(String tabindex)
  {
    _tabindex = tabindex;
  }

  /**
   * Gets the tab index
   *
   * @return The tabindex value
   */
  public String getTabindex()
  {
    return _tabindex;
  }


  /**
   * Sets the tab id.
   *
   * @param tabid - The tab id
   */
  public void setTabId( String tabid )
  {
    _tabId = tabid;
  }

  /**
   * Gets the tab id.
   * @return The tab id
   */
  public String getTabId()
  {
    return _tabId;
  }


  /**
   * Gets the image url. The path returned can either be to the plugins image directory
   * if the pluginId is available or to a default, resource image.
   *
   * @return The url path for the button image
   * @throws JspTagException If the name attribute is not set
   */
  public String getImageUrl() throws JspTagException
  {
    String imgLoc = "";
    if (StringUtil.notEmpty( _name ) )
    {
      if (_pluginId != null && _pluginId.length() > 0)
      {
        // Plugin images use the bare name with ".gif", unlike the default tree, which uses
        // "_off.gif" and a type folder.
        imgLoc = "/" + _pluginId + "/" + _name + ".gif";
        imgLoc = InterfaceManager.getPluginPath(imgLoc);
      }
      else
      {
        // For example, type "TOOLBAR" and name "add" give "/images/ci/toolbtns/add_off.gif". An
        // empty or unknown type throws here.
        imgLoc = Type.IMAGE_LOC + "/" + Type.getTypePath(_type) + "/" + _name + "_off.gif";
      }
    }
    else
    {
       // Thrown even when a plugin id is set, because both image paths depend on the name.
       throw new JspTagException("Error displaying page: button NAME attribute cannot be null.");
    }

    return imgLoc;
  }

  /**
   * Does start tag handling by writing the html for the button and return SKIP_BODY.
   *
   * @return SKIP_BODY
   * @throws JspTagException If an IOException occurs
   */
  public int doStartTag() throws JspTagException
  {
    try
    {
      JspWriter out = pageContext.getOut();
      writeButton(out);
    }
    catch(IOException ioe)
    {
      // Only the exception's text is kept in the message; the original is not attached as a cause.
      throw new JspTagException("IOException in ButtonTag: " + ioe);
    }
    // Any body content of the tag is ignored; the button is written in full at the start tag.
    return SKIP_BODY;
  }

  /**
   * Get width.
   * <p>
   * @return The width set on the tag, or a default based on the button type
   */
  public String getWidth()
  {
    // Defaults are 50 for most types, 84 for LONG_INLINE and 69 for FORM_ACTION; an explicit width
    // overrides them unchanged.
    String width = "50";

    //If there's no width set on the tag
    if (!StringUtil.notEmpty(_width))
    {
      //Then use hard coded width
      String type = getType();

      //If type is Type.LONG_INLINE, then width is 84
      if (StringUtil.notEmpty(type) && type.equals(LONG_INLINE_TYPE))
        width = "84";

      //If type is Type.FORM_ACTION, then width is 69
      if (StringUtil.notEmpty(type) && type.equals(FORM_ACTION_TYPE))
        width = "69";
    }
    else
    {
      width = _width;
    }

    return width;
  }

  /**
   * Set width.
   * <p>
   * @param width
   */
  public void setWidth(String width)
  {
    _width = width;
  }

  /**
   * Get height.
   * <p>
   * @return The height set on the tag, or a default based on the button type
   */
  public String getHeight()
  {
    // Defaults are 16, or 20 for FORM_ACTION; an explicit height overrides them unchanged.
    String height = "16";

    if (!StringUtil.notEmpty(_height))
    {
      //Then use hard coded
      String type = getType();

      //If type is Type.FORM_ACTION, then height is 20
      if (StringUtil.notEmpty(type) && type.equals(FORM_ACTION_TYPE))
        height = "20";
    }
    else
    {
      height = _height;
    }

    return height;
  }

  /**
   * Set height.
   * <p>
   * @param height
   */
  public void setHeight(String height)
  {
    _height = height;
  }

  private String getSubmitClass()
  {
    String buttonName = getName();
    // Needs a non-null name; "ok" or "submit", in any case, get the "submit" style and all others
    // "secondary".
    if(buttonName.equalsIgnoreCase("ok") || buttonName.equalsIgnoreCase("submit"))
      return "submit";
    else
      return "secondary";
  }

  /**
   * Generate the HTML for the button.
   *
   * @return The html content for writing the button
   */
  public StringBuilder getHtml()
  {
    String name = getName();
    String alt = getAlt();
    String label = getLabel();
    String action = getAction();
    String url = getTargetUrl();
    String target = getTarget();
    String type = getType();
    String tabindex = getTabindex();

    // The URL is guessed even for submit buttons, which never use it, so guessUrl runs whenever
    // targetUrl is empty.
    if(StringUtil.isEmpty(url))
      url = guessUrl();

    StringBuilder html = new StringBuilder();

    // With no action set, or any other action, the method returns an empty builder and nothing is
    // written.
    if (StringUtil.notEmpty( action ) && action.equals(SUBMIT_FORM) )
    { // Buttons type submit
      // The submit button shows the escaped alt text as its value; the label is not used here.
      html.append("\r\n<INPUT TYPE=\"submit\" class=\"" + getSubmitClass() + "\" value=\"");
      html.append(alt);
      html.append("\" name=\"");
      // The name is written unescaped.
      html.append(name);
      html.append("\" ");
      html.append("BORDER=\"0\" HSPACE=\"5\"");

      if (tabindex!=null && tabindex.length()>0)
      {
        // Target, tabindex and onclick values are inserted as given, without escaping.
        html.append(" tabindex=\"" + tabindex + "\" ");
      }

      html.append(">\r\n");
    }
    else if (StringUtil.notEmpty( action ) && action.equals(LINK))
    {
            // LONG_INLINE type button is used for browsing
      if ( INLINE_TYPE.equals(type) || LONG_INLINE_TYPE.equals(type))
      {
        html.append( "\r\n<a href=\"" );
        html.append( url );

        html.append( "\" class=\"browse\"" );

        if ( StringUtil.notEmpty( target ) )
          html.append( " target=\"" + target + "\" " );

      if (StringUtil.notEmpty( tabindex ) )
          html.append( " tabindex=\"" + tabindex + "\" ");

        if ( StringUtil.notEmpty(_onclick) )
          html.append(" onclick=\""+_onclick+"\" ");

      html.append( ">" );
        html.append( label );

        // The hidden spacer image is added only when an explicit label was set, so its alt keeps
        // the alt text next to a different visible label.
        if(StringUtil.notEmpty(_label))
        {
        // No space follows the height attribute, so "border" runs straight on from it in the
        // output.
        html.append( "<IMG src=\"/images/spacer.gif\" width=\"1\" height=\"1\"" );
            html.append( "border=\"0\" alt=\"" );
        html.append( alt );
        html.append( "\">" );
        }
      html.append( "</a>\r\n" );
    }
      else
      {
      // Toolbar-style link button
        html.append( "\r\n<a href=\"" );
        html.append( url );

        // Each optional attribute closes the previous quoted value and opens its own, so the
        // quotes stay balanced whichever are present.
        if ( StringUtil.notEmpty( target ) )
          html.append( "\" target=\"" + target  );

        if ( StringUtil.notEmpty(_onclick) )
          html.append("\" onclick=\""+_onclick);

        html.append( "\" title=\"" );
        html.append( alt );
        html.append( "\" " );

        if (tabindex!=null && tabindex.length()>0)
          html.append(" tabindex=\"" + tabindex + "\" ");

        html.append("  class=\"" + getSubmitClass() + "\" >" );
        // Toolbar links show the alt text, not the label.
        html.append(alt);
        html.append("</a>\r\n");
      }
    }

    return html;
  }

  /**
   * Writes the html content of the button
   *
   * @param out - The writer used to write the html
   * @throws IOException If a problem occurs
   */
  public void writeButton(JspWriter out) throws IOException
  {
    // Builds the whole button as one string and writes it in a single call.
    out.write(getHtml().toString());
  }

  /**
   * Determines the most probable target url based on the current location in the navigation
   * hierarchy
   *
   * @return The most probably target url, or an empty string if not found.
   */
  public String guessUrl()
  {
    String url = "", taburl = null;

    try
    {
      // The tab URL is only a fallback, used when the navigation lookup yields nothing.
      if ( _tabId != null )
      {
        Id tab_id = Id.generateId( Tab.DATA_TYPE, _tabId );
        Tab tab = TabManagerFactory.getInstance().loadById( tab_id );
        TabControl tabctl = TabControl.createInstance( tab );
        if (tabctl != null )
          taburl = tabctl.getUrl();
      }
    }
    catch (PersistenceException pe)
    { /* skip loading tab */
    }
    try
    {
      ContextManager cm = ContextManagerFactory.getInstance();
      Context ctx = cm.getContext();

      // Any failure here, including a missing navigation item or parent, leaves the URL empty
      // rather than failing the page.
      NavigationItemControl nic = ContextTag.getNavigationItemControl(pageContext);

      url = nic.loadParent().getUrl(
          ctx.getCourse(), ctx.getUser(), ctx.getGroup());

      // appendToUrl is applied only to the navigation URL, never to the tab fallback URL.
      url = handleAppendToUrl(url);
    }
    catch(Exception e)
    {
      // A failed lookup falls back to the tab url below
    }

    // Can still return an empty string when neither lookup succeeds, which gives an empty href.
    if(url == null || url.equals(""))
    {
      if(taburl != null)
        url = taburl;
    }

    return url;
  }

    /**
     * throws runtime exception if key value pair is malformed
     *
     * @param url - The url to add query params to
     *
     * @return url with new query parameters
     */
    private String handleAppendToUrl(String url)
    {
        if(StringUtil.notEmpty(_appendToUrl))
        {
            // For example, "a=1&b=" adds a=1 and an empty b. Empty tokens between "&&" are skipped
            // by the tokenizer.
            StringTokenizer tokenizer = new StringTokenizer(_appendToUrl, "&");
            while(tokenizer.hasMoreTokens())
            {
                String keyValuePair = tokenizer.nextToken();

                int nIndex = keyValuePair.indexOf("=");
                // A pair without "=" throws; inside guessUrl this is caught, so the whole URL
                // falls back.
                if(nIndex == -1)
                {
                    throw new RuntimeException("Malformed key/value provided: [" +
                            keyValuePair + "]");
                }
                String key = keyValuePair.substring(0, nIndex);
                // Splits at the first "=", so "k=a=b" gives the key "k" and the value "a=b".
                String value = keyValuePair.substring(nIndex + 1);

                url = UrlUtil.addParameterToUrl(url, key, value, true);
            }
        }

        return url;
    }

  public String getOnclick()
  {
    return _onclick;
  }

  public void setOnclick(String onclick)
  {
    this._onclick = onclick;
  }

  private String _name;
  private String _alt;
  private String _label;
  private String _action;
  private String _targetUrl;
  private String _appendToUrl;
  private String _onclick;
  private String _target;
  private String _type;
  private String _pluginId;
  private String _tabindex;
  private String _tabId;
  private String _width;
  private String _height;

  private static final String TAG_NAME = "ButtonTag";

}
