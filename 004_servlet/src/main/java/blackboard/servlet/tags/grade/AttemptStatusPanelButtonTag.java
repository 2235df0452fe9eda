/*
 * Renders the grading attempt navigation panel: previous and next links, attempt counters, the
 * current user or an anonymous label, attempt status, an avatar and optional submit buttons.
 * doStartTag sets this up as an always-open action panel. For an interactive tool request with no
 * sequenceId it turns display off, so getPanelContent returns nothing and doEndTag bypasses the
 * parent's end handling. The static getNavBarHtml builds the HTML from request parameters and is
 * shared with BottomNavBarTag. The anonymity flag lives in a request attribute, so both bars read
 * the same setting.
 */
package blackboard.servlet.tags.grade;

import blackboard.data.gradebook.impl.Attempt;
import blackboard.persist.Id;
import blackboard.persist.PkId;
import blackboard.platform.gradebook2.AttemptNavHelper;
import blackboard.platform.gradebook2.GroupAttempt;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.servlet.JspResourceIncludeUtil;
import blackboard.servlet.data.ngui.GenericSubmitButton;
import blackboard.servlet.renderer.external.RendererTemplate;
import blackboard.servlet.renderer.external.RendererTemplateFactory;
import blackboard.servlet.renderer.ngui.data.UserNametagRendererUtil;
import blackboard.servlet.tags.ngui.actioncontrol.ActionPanelButtonTag;
import blackboard.servlet.tags.ngui.data.UserNametagTag;
import blackboard.util.BundleUtil;
import blackboard.util.RequestUtil;
import blackboard.util.StringUtil;
import blackboard.util.TextFormat;
import blackboard.util.XSSUtil;

import java.io.CharArrayWriter;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.PageContext;

public class AttemptStatusPanelButtonTag extends ActionPanelButtonTag
{
  private boolean _interactiveTool = false;
  private String _onSubmit;
  private boolean _navOnly = false;
  
  // When set for the request, user information is not rendered, in this panel or the bottom nav bar.
  private static final String GRADING_ANONYMOUS_ITEM_ATTR = AttemptStatusPanelButtonTag.class.getName() + ".gradingAnonymousItem";
  
  /**
   * Cleared in doStartTag when an interactive tool request has no sequenceId; reset sets it back
   * to true for the next tag use.
   */
  private boolean _actuallyDisplay = true;
  
  @Override
  public int doStartTag() throws JspTagException
  {
    // Type and title are fixed here, not taken from tag attributes, because the visible content
    // comes from getPanelContent.
    setType("OTHER");
    setTitle("dummy");
    // Only apply for interactive tool
    setAlwaysOpen(true);
    if (_interactiveTool)
    {
      HttpServletRequest request = (HttpServletRequest) pageContext.getRequest();
      String sequenceId = request.getParameter("sequenceId");
      
      if (sequenceId == null)
      {
        setAlwaysOpen(false);
        _actuallyDisplay = false;
        // Returns without calling the parent's doStartTag, so the parent's start handling does not
        // run for this request.
        return 2;
      }
    }

    return super.doStartTag();
  }

  protected String getPanelContent()
  {
    if (!_actuallyDisplay) return "";
    try
    {
      return getNavBarHtml(pageContext, _interactiveTool, _onSubmit, "gradeInfoHeader", "", _navOnly);
    }
    catch (Exception e)
    {
      throw new RuntimeException(e);
    }
  }
  
  public static String getNavBarHtml(PageContext pageContext, boolean interactiveTool, String onSubmit, String divClass, String idSuffix, boolean navOnly)
  {
    BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("gradebook2");
    HttpServletRequest request = (HttpServletRequest) pageContext.getRequest();
    RendererTemplate template = RendererTemplateFactory.getInstance().loadTemplate("grade/attemptStatusPanel.vm");

    // A non-empty groupAttemptId selects the group wording for the label; otherwise the user
    // wording is used.
    String userLabelKey = StringUtil.isEmpty(request.getParameter("groupAttemptId")) ? "attempt.nav.user" : "attempt.nav.group";

    String attempt_id = request.getParameter("attempt_id");
    String group_attempt_id = request.getParameter("groupAttemptId");

    int numAttempts = RequestUtil.getIntParameter(request, "numAttempts");
    int currentAttemptIndex = RequestUtil.getIntParameter(request, "currentAttemptIndex");

    String currentAttemptInfo = bundle.getString("attempt.nav.current.info", new String[] { Integer.toString(currentAttemptIndex), Integer.toString(numAttempts) });
    String totalInfo = bundle.getString("attempt.nav.total.indicator", Integer.toString(numAttempts));

    boolean prevLink = true;
    boolean nextLink = true;

    // Example with numAttempts 5: index 1 shows only next, index 3 shows both, and index 5 shows
    // only previous. Index 0 hides next but leaves previous on, because it is not 1.
    if (1 == currentAttemptIndex)
    {
      prevLink = false;
    }

    if (currentAttemptIndex == 0 || currentAttemptIndex == numAttempts)
    {
      nextLink = false;
    }

    // The bottom bar is recognised by its idSuffix. It hides filter info and does not queue the
    // stealSubmitButtons script, which only the top bar queues.
    boolean isBottomBar = BottomNavBarTag.BOTTOM_NAV_BAR_ID_SUFFIX.equals(idSuffix);
    List<GenericSubmitButton> buttons = new ArrayList<GenericSubmitButton>();

    // Only interactive tools get explicit navigation buttons; in every other case the list stays
    // empty.
    if (interactiveTool)
    {
      buttons = AttemptNavButtonsTag.getNavButtons(request, onSubmit, interactiveTool, prevLink, nextLink, navOnly);
    } else if (!isBottomBar){
      JspResourceIncludeUtil.getThreadInstance().addOnLoadJsSnippet("attempt_nav_controller.stealSubmitButtons();");
    }
    
    String viewInfo = RequestUtil.getStringParameter(request, "viewInfo");

    template.setParameter("nextPageText", TextFormat.escape(bundle.getString("attempt.nav.grade.next")));
    template.setParameter("prevPageText", TextFormat.escape(bundle.getString("attempt.nav.grade.previous")));

    if (prevLink)
    {
      template.setParameter("prevLinkActive", "true");
    }

    if (nextLink)
    {
      template.setParameter("nextLinkActive", "true");
    }

    template.setParameter("showFilterInfo", !isBottomBar);
    template.setParameter("buttons", buttons);
    template.setParameter("totalInfo", totalInfo);
    template.setParameter("divClass", divClass);
    template.setParameter("idSuffix", idSuffix);
    
    // viewInfo comes straight from the request, so it is escaped before it reaches the template.
    template.setParameter("viewInfo", XSSUtil.escape(viewInfo));
    template.setParameter("navOnly", navOnly);
    template.setParameter("onSubmitLogic", onSubmit == null ? "" : onSubmit);
    template.setParameter("currentAttemptInfo", currentAttemptInfo);

    String currentUserInfo = null;
    
    boolean anonymousMode = Boolean.parseBoolean(request.getParameter("anonymousMode"));
    boolean gradingAnonymousItem = Boolean.TRUE.equals(request.getAttribute(GRADING_ANONYMOUS_ITEM_ATTR));
    
    try
    {
      // The primary key comes from attempt_id when that is present, otherwise from groupAttemptId.
      // It is used only for the anonymous label.
      String attemptPkId = "";
      Id id;
      if (StringUtil.isEmpty(attempt_id))
      {
        id = Id.generateId(GroupAttempt.DATA_TYPE, group_attempt_id);
        attemptPkId = Long.valueOf(((PkId) (Object) id).getKey()).toString();
      }
      else
      {
        id = Id.generateId(Attempt.DATA_TYPE, attempt_id);
        attemptPkId = Long.valueOf(((PkId) (Object) id).getKey()).toString();
      }
      
      if(gradingAnonymousItem)
      {
        String key = (group_attempt_id == null) ? "attempt.nav.jump.to.user.anonymous.student" : "attempt.nav.jump.to.user.anonymous.group";
  
        currentUserInfo = BundleUtil.getFormattedMessage("gradebook2", key, new Object[] { attemptPkId }); 
      }
      else
        currentUserInfo = AttemptNavHelper.getCurrentUserInfoInclAttemptInfo(request);
    } catch (Exception e)
    {
      // A failure here leaves currentUserInfo null, and it is rendered below as an empty string.
      LogServiceFactory.getInstance().logError("Error getting User Info", e);
    }

    template.setParameter("currentUserInfo", null == currentUserInfo ? "" : XSSUtil.escape(currentUserInfo));
    template.setParameter("userLabel", bundle.getString(userLabelKey));

    template.setParameter("statusInfo", AttemptNavHelper.getDisplayAttemptStatus(attempt_id, group_attempt_id));
    
    // The avatar is added only when neither the request attribute nor the anonymousMode parameter
    // asks for anonymity.
    if( !gradingAnonymousItem && !anonymousMode)
    {
      String userAvatar = UserNametagRendererUtil.renderAttempNametag(UserNametagTag.DisplayType.Avatar, attempt_id, "", null);
      template.setParameter("userAvatar", userAvatar);
    }
      
    // The HTML is built in memory so callers can either return it as panel content or write it to
    // the page.
    CharArrayWriter w = new CharArrayWriter();
    template.evaluate(w);
    return w.toString();
  }
  
  @Override
  public int doEndTag() throws JspTagException
  {
    // super.doEndTag is skipped on this path, so reset is called here to restore the defaults.
    if(!_actuallyDisplay) {
      reset();
      return EVAL_PAGE;
    }
    
    return super.doEndTag();
  }
  
  protected void reset() {
    _actuallyDisplay = true;
    _interactiveTool = false;
    _onSubmit = null;
    _navOnly = false;

    super.reset();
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

  public String getOnSubmit()
  {
    return _onSubmit;
  }
  
  /**
   * Stored on the request, not in a field, so every getNavBarHtml call in the same request sees
   * it, the bottom bar's included.
   */
  public void setGradingAnonymousItem(boolean gradingAnonymousItem) {
    pageContext.getRequest().setAttribute(GRADING_ANONYMOUS_ITEM_ATTR, Boolean.valueOf(gradingAnonymousItem));
  }
  
  public void setNavOnly(boolean navOnly)
  {
    _navOnly = navOnly;
  }
}
