/*
 * Renders the footer copy of the attempt navigation bar when the tag ends, or a single button when
 * the bar is suppressed. As in the panel tag, an interactive tool request without a sequenceId
 * turns display off in doStartTag. doEndTag then writes one of two things. It writes the shared
 * getNavBarHtml output with the bottom suffix and a footer CSS class, or a button built from the
 * cancel URL, click handler, label and type. reset runs after either branch.
 */
package blackboard.servlet.tags.grade;

import blackboard.platform.intl.LocalizationUtil;
import blackboard.platform.servlet.JspResourceIncludeUtil;
import blackboard.servlet.renderer.Renderer;
import blackboard.servlet.renderer.ngui.ButtonRenderer;
import blackboard.servlet.tags.ngui.ButtonTag;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

public class BottomNavBarTag extends TagSupport
{
  private static final long serialVersionUID = 2194516079576843263L;
  
  private boolean _interactiveTool = false;
  private String _onSubmit;
  private String _onClick;
  private String _cancelUrl;
  private String _label;
  private ButtonTag.Type _type;
  private boolean _navOnly = false;
  
  private boolean _actuallyDisplay = true;
  
  public int doStartTag() throws JspException
  {
    if (_interactiveTool)
    {
      HttpServletRequest request = (HttpServletRequest) pageContext.getRequest();
      String sequenceId = request.getParameter("sequenceId");
      
      if (sequenceId == null)
        _actuallyDisplay = false;
    }
    
    return super.doStartTag();
  }
  
  /**
   * Passed as idSuffix so getNavBarHtml knows it is building the bottom bar and hides the filter
   * info.
   */
  public static String BOTTOM_NAV_BAR_ID_SUFFIX = "_bottom";
  
  public int doEndTag() throws JspException
  {
    try
    {
      if(_actuallyDisplay)
      {
        String html = AttemptStatusPanelButtonTag.getNavBarHtml(pageContext, _interactiveTool, _onSubmit, 
                                                                "gradeInfoHeader gradeInfoFooter", BOTTOM_NAV_BAR_ID_SUFFIX, _navOnly);
        pageContext.getOut().write(html);
        // Queued only when the full bar is written; the button fallback adds no script.
        JspResourceIncludeUtil.getThreadInstance().addOnLoadJsSnippet("attempt_nav_controller.increaseContainerSize();");
      }
      else
      {
        // A missing label falls back to the common OK text, and a missing type to a page-level
        // button. With no attributes set, this renders an OK page-level button with a null URL and
        // a null click handler.
        String okLabel = LocalizationUtil.getBundleString("common", "common.button.ok");
        Renderer renderer  = new ButtonRenderer(_cancelUrl, _onClick, null, 
                                                _label == null ? okLabel : _label, 
                                                null, null, _type == null ? ButtonTag.Type.PageLevel : _type);
        renderer.render(pageContext.getOut());
      }
    } catch (IOException e)
    {
    }
    
    reset();
    return EVAL_PAGE;
  }
  
  protected void reset() {
    _actuallyDisplay = true;
    _interactiveTool = false;
    _onSubmit = null;
    _cancelUrl = null;
    _label = null;
    _type = null;
    _navOnly = false;
  }
  
  public boolean isInteractiveTool()
  {
    return _interactiveTool;
  }

  public void setInteractiveTool(boolean interactiveTool)
  {
    _interactiveTool = interactiveTool;
  }
  
  public void setOnSubmit(String onSubmit)
  {
    _onSubmit = onSubmit;
  }
  
  public void setCancelUrl(String cancelUrl)
  {
    _cancelUrl = cancelUrl;
  }
  
  public void setLabel(String label)
  {
    _label = label;
  }
  
  public void setType(ButtonTag.Type type)
  {
    _type = type;
  }
  
  public void setOnClick(String onClick)
  {
    _onClick = onClick;
  }
  
  public void setNavOnly(boolean navOnly)
  {
    _navOnly = navOnly;
  }
}
