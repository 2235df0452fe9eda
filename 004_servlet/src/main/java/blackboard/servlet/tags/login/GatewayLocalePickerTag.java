/*
 * Configures the inherited locale picker for the login page: it applies a default target URL when
 * none was set, forces inline display, then delegates rendering to the parent.
 */
package blackboard.servlet.tags.login;

import blackboard.servlet.tags.LocalePickerTag;

import javax.servlet.jsp.JspTagException;

/**
 * Renders the login page locale picker.
 */
public class GatewayLocalePickerTag extends LocalePickerTag
{
  private static final long serialVersionUID = -3849709721217512959L;

  @Override
  public int doStartTag()
    throws JspTagException
  {
    if(_targetUrl == null)
    {
      _targetUrl = "/webapps/login?action=login";
    }
    _displayType = "inline";
    return super.doStartTag();
  }
}
