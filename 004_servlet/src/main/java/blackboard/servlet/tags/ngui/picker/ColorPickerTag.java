package blackboard.servlet.tags.ngui.picker;

import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.intl.JsResource;
import blackboard.platform.servlet.JspResourceIncludeUtil;
import blackboard.servlet.renderer.ngui.picker.ColorPickerRenderer;
import blackboard.servlet.tags.ngui.datacollection.fields.BaseFormElementTag;
import blackboard.util.StringUtil;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTag;

/**
 * Tag that outputs the color picker html code. The initial color is black by
 * default.
 * 
 * @see ColorPickerRenderer
 */
public class ColorPickerTag extends BaseFormElementTag
{
  /**
   * Page-scoped flag so shared picker markup is emitted only by the first color picker on a page.
   */
  private static final String COLOR_PICKER_ALREADY_RENDERED = "colorPicker.alreadyRendered";
  public static final int COLOR_HEX_NUM_CHAR = 7;
  public static final int COLOR_HEX_NUM_CHAR_SHORTCUT = 4;
  public static final String COLOR_HEX_REGEX = "^#[0-9A-Fa-f]{6}";
  public static final String TRANSPARENT = "transparent";
  private String _name = "";
  private String _title = "";
  /**
   * endTag restores this same default so reused handlers start black.
   */
  private String _initialColor = "#000000"; // initial color value is black by
                                            // default.
  private String _previewContainerId = null;
  private String _previewBackgroundContainerId = null;
  private boolean _allowTransparent = false;

  /**
   * Set name of the input field
   * 
   * @param name
   */
  public void setName(String name)
  {
    _name = name;
  }

  /**
   * Set title of the color picker
   * 
   * @param title
   */
  public void setTitle(String title)
  {
    _title = title;
  }

  /**
   * Set initial color; blank values are ignored.
   * 
   * @param initialColor
   */
  public void setInitialColor(String initialColor)
  {
    // Blank or null input keeps the previous value instead of clearing it.
    if (initialColor != null && initialColor.trim().length() > 0 )
      _initialColor = initialColor;
  }

  /**
   * Set previewContainerId to display preview color.
   * 
   * @param previewContainerId
   */
  public void setPreviewContainerId(String previewContainerId)
  {
    _previewContainerId = previewContainerId;
  }

  /**
   * Set the background container's ID to display background-color preview
   * 
   * @param previewBackgroundContainerId the element ID
   */
  public void setPreviewBackgroundContainerId(final String previewBackgroundContainerId)
  {
    _previewBackgroundContainerId = previewBackgroundContainerId;
  }

  /**
   * Set whether "transparent" color option is available for this picker.
   * 
   * @param allowTransparent
   */
  public void setAllowTransparent(boolean allowTransparent)
  {
    _allowTransparent = allowTransparent;
  }

  /**
   * Check parent/child relationship and show/hide logic.
   */
  @Override
  public int doStartTag() throws JspException
  {
    JspResourceIncludeUtil resourceIncludeUtil = JspResourceIncludeUtil.getThreadInstance();
    if (!resourceIncludeUtil.renderWidget())
    {
      // do not print content
      return SKIP_BODY;
    }

    // Check parent/child relationship.
    checkParentTag(this);
    // Validation and rendering are deferred to doEndTag, once all attributes are set.
    return BodyTag.EVAL_BODY_BUFFERED;
  }

  /**
   * <li>Retrieve strings from bundle, like 'colorpicker.validate.msg',
   * 'colorpicker.color.transparent' <li>Output the js to init the picker.
   * <li>Include the widget.js <li>Render the color picker.
   */
  @Override
  public int doEndTag() throws JspException
  {
    JspResourceIncludeUtil resourceIncludeUtil = JspResourceIncludeUtil.getThreadInstance();
    if (!resourceIncludeUtil.renderWidget())
    {
      // do not print content
      return endTag();
    }

    // Runs first because it normalizes _initialColor, and the script snippet and renderer both use
    // the normalized value.
    checkColorAttributes();
    BbResourceBundle tagsBundle = BundleManagerFactory.getInstance().getBundle("ng_tags");

    resourceIncludeUtil.addJsFile("/javascript/ngui/widget.js");

    // The transparent option message is only needed when it is allowed.
    if (_allowTransparent)
    {
      // The transparent label is needed only when that option is offered.
      resourceIncludeUtil.addJsBundleMessage(tagsBundle, "colorpicker.color.transparent");
    }
    resourceIncludeUtil.addOnLoadJsSnippet("new widget.ColorPicker('" + _name + "','" + _initialColor + "','"
        + JsResource.encodeHTML(tagsBundle.getString("colorpicker.validate.msg")) + "',"
        + (StringUtil.notEmpty(_previewContainerId) ? "'" + _previewContainerId + "'," : "'',")
        + (StringUtil.notEmpty(_previewBackgroundContainerId) ? "'" + _previewBackgroundContainerId + "'," : "'',") 
        + _allowTransparent + ");");

    // Null means no picker has been rendered on this page yet, treated as first render.
    Boolean alreadyRendered = (Boolean) pageContext.getAttribute(COLOR_PICKER_ALREADY_RENDERED);
    try
    {
      ColorPickerRenderer pickerRenderer = new ColorPickerRenderer(_name, _displayOnly, getRenderedHelpTextString(),
          getDataElementLabel(), StringUtil.isEmpty(_initialColor) ? "#000000" : _initialColor, (null == alreadyRendered) ? true
          : !alreadyRendered, _title);
      pickerRenderer.render(pageContext.getOut());
      // Set only after a successful render, so a failed render leaves later pickers treated as
      // first.
      pageContext.setAttribute(COLOR_PICKER_ALREADY_RENDERED, true);
    }
    catch (IOException io)
    {
      throw new JspException("ColorPickerTag cannot be rendered", io);
    }
    return endTag();
  }

  /**
   * Check that all the attributes are consistent and valid
   * 
   * @throws IllegalArgumentException
   */
  @SuppressWarnings("boxing")
  private void checkColorAttributes() throws IllegalArgumentException
  {
    // A lone "#" or null is rejected before the prefix step, which would otherwise leave it
    // unusable.
    if (null == _initialColor || _initialColor.equals("#"))
    {
      throw new IllegalArgumentException("Initial color attribute for color picker tag must have "
          + (COLOR_HEX_NUM_CHAR - 1) + " alphanumeric characters and optionally begin with a hash sign '#'.");
    }
    else if (!_initialColor.startsWith("#") && !StringUtil.isEqual(_initialColor, TRANSPARENT))
    {
      // Initial color not begin with # and not = "transparent"
      _initialColor = "#" + _initialColor;
    }

    // Expands three-digit shorthand, e.g. "#a3f" becomes "#aa33ff", so later checks see a full
    // six-digit value.
    if (_initialColor.length() == COLOR_HEX_NUM_CHAR_SHORTCUT)
    {
      Pattern hexShortcut = Pattern.compile("#([0-9a-fA-F]){1}([0-9a-fA-F]){1}([0-9a-fA-F]){1}");
      Matcher fitHex = hexShortcut.matcher(_initialColor);
      if (fitHex.matches())
      {
        String one = fitHex.group(1);
        String two = fitHex.group(2);
        String three = fitHex.group(3);
        _initialColor = "#" + one + one + two + two + three + three;
      }
    }

    if ((StringUtil.isEqual(_initialColor, TRANSPARENT)))
    {
      if (!_allowTransparent)
      {
        throw new IllegalArgumentException("Initial color attribute for color picker tag cannot be #XXXXXX (transparent) when allowTransparent is not set to true.");
      }
    }
    else if (!(_initialColor.length() == COLOR_HEX_NUM_CHAR || _initialColor.length() == COLOR_HEX_NUM_CHAR_SHORTCUT
        || checkColorHexShortcut(_initialColor))
        || !(_initialColor.matches(COLOR_HEX_REGEX) || checkColorHexShortcut(_initialColor)))
    {
      throw new IllegalArgumentException("Initial color attribute for color picker tag must have "
          + (COLOR_HEX_NUM_CHAR - 1) + " alphanumeric characters and optionally begin with a hash sign '#'.");
    }
  }

  /**
   * Check HexShortCut
   * 
   * @param colorHex
   *          color value
   * @return true if it is a shortcut of the form #XXX with one repeated hex digit
   */
  public static boolean checkColorHexShortcut(String colorHex)
  {
    // Matches only three identical digits, e.g. "#fff", not "#a3f".
    Pattern hexShortcut = Pattern.compile("#([0-9a-fA-F])\\1\\1");
    Matcher fitHex = hexShortcut.matcher(colorHex);
    return fitHex.matches();
  }

  /**
   * Reset all attribute values
   */
  @Override
  protected int endTag()
  {
    // Restores defaults so a reused handler does not carry attributes to the next use.
    _name = "";
    _title = "";
    _initialColor = "#000000";
    _previewContainerId = null;
    _previewBackgroundContainerId = null;
    _allowTransparent = false;
    return super.endTag();
  }
}
