package blackboard.servlet.tags;

import blackboard.platform.intl.BundleManagerFactory;
import blackboard.util.StringUtil;
import blackboard.util.UrlUtil;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * Base of the picker tags: a button opening the picker page of the subclass in a popup window. The
 * picker calls back the JavaScript function named by the callback attribute with the picked items.
 */
public abstract class BasePickerTag extends TagSupport
{
  private static final long serialVersionUID = 1L;

  public static final String CALLBACK_PARAM = "callback";

  private String _label;
  private String _callback;
  /**
   * Popup size in pixels, copied as is into the window.open features string.
   */
  private String _width = "800";
  private String _height = "600";

  /**
   * @return the name of the tag, used in messages and as the popup window name
   */
  protected abstract String getTagName();

  /**
   * @return the url of the picker page
   */
  protected abstract String getPickerUrl();

  @Override
  public int doEndTag() throws JspException
  {
    try
    {
      String url = getPickerUrl();
      // The callback parameter is added only when a callback is given.
      if ( StringUtil.notEmpty( _callback ) )
      {
        url = UrlUtil.addParameterToUrl( url, CALLBACK_PARAM, _callback, false );
      }
      String label = StringUtil.isEmpty( _label ) ? BundleManagerFactory.getInstance().getBundle( "tags" )
          .getString( "button.label.browse" ) : _label;
      // getTagName() also names the popup window, so pickers with the same tag name open in one
      // shared window.
      pageContext.getOut().write( "<input type=\"button\" class=\"button-4\" value=\"" + label
                                  + "\" onclick=\"window.open('" + url + "','" + getTagName() + "','width=" + _width
                                  + ",height=" + _height + ",resizable=yes,scrollbars=yes');return false;\"/>" );
    }
    catch ( IOException e )
    {
      throw new JspException( getTagName() + ": failed to write the picker button", e );
    }
    // Attributes are restored to their defaults so that a reused handler starts clean. A write
    // failure throws before this point.
    _label = null;
    _callback = null;
    _width = "800";
    _height = "600";
    return EVAL_PAGE;
  }

  public void setLabel( String label )
  {
    _label = label;
  }

  public void setCallback( String callback )
  {
    _callback = callback;
  }

  public void setWidth( String width )
  {
    _width = width;
  }

  public void setHeight( String height )
  {
    _height = height;
  }
}
