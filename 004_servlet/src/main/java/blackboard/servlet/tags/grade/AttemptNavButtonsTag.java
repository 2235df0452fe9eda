package blackboard.servlet.tags.grade;

import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.servlet.data.ngui.GenericSubmitButton;
import blackboard.servlet.renderer.ngui.GenericSubmitRenderer;
import blackboard.util.RequestUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.SimpleTagSupport;

/**
 * Buttons of the attempt navigation bar of an interactive tool, where there is no grading form whose
 * submit buttons the bar could take over: the previous and next attempt buttons (each runs the
 * page's onSubmit logic first) and, unless only navigation is wanted, the submit button.
 */
public class AttemptNavButtonsTag extends SimpleTagSupport
{
  private String _onSubmit;
  private boolean _interactiveTool = false;
  private boolean _navOnly = false;

  @Override
  public void doTag() throws JspException, IOException
  {
    HttpServletRequest request = (HttpServletRequest) ( (PageContext) getJspContext() ).getRequest();
    int numAttempts = RequestUtil.getIntParameter( request, "numAttempts" );
    int index = RequestUtil.getIntParameter( request, "currentAttemptIndex" );
    // Same rule as AttemptStatusPanelButtonTag: indexes count from 1.
    boolean nextLink = index != 0 && index != numAttempts;
    // The previous button shows for every index other than 1, including 0. Example: with 3
    // attempts, index 1 shows only next, index 2 shows both, and index 3 shows only previous.
    List<GenericSubmitButton> buttons = getNavButtons( request, _onSubmit, _interactiveTool, index != 1, nextLink, _navOnly );
    // No primary button is passed, so the submit button in the list is rendered like the others.
    new GenericSubmitRenderer( null, buttons ).render( getJspContext().getOut() );
  }

  /**
   * @return the buttons of the navigation bar: previous (when prevLink), next (when nextLink) and,
   *         unless navOnly, the primary submit button running onSubmit. Outside an interactive tool
   *         the bar takes over the page's own buttons, so the list is empty.
   */
  public static List<GenericSubmitButton> getNavButtons( HttpServletRequest request, String onSubmit,
                                                         boolean interactiveTool, boolean prevLink, boolean nextLink,
                                                         boolean navOnly )
  {
    List<GenericSubmitButton> buttons = new ArrayList<GenericSubmitButton>();
    // Outside an interactive tool nothing is added, whatever the other flags say.
    if ( !interactiveTool )
    {
      return buttons;
    }
    BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle( "gradebook2" );
    // A null onSubmit adds nothing before a navigation call. The submit button receives onSubmit
    // as it is, even when it is null.
    String before = ( onSubmit == null ) ? "" : onSubmit;
    if ( prevLink )
    {
      // Each navigation call runs after the page's script. Example: onSubmit "check();" gives
      // "check();attempt_nav_controller.previous();".
      buttons.add( new GenericSubmitButton( bundle.getString( "attempt.nav.grade.previous" ), null,
                                            before + "attempt_nav_controller.previous();", false ) );
    }
    if ( nextLink )
    {
      buttons.add( new GenericSubmitButton( bundle.getString( "attempt.nav.grade.next" ), null,
                                            before + "attempt_nav_controller.next();", false ) );
    }
    if ( !navOnly )
    {
      String label = BundleManagerFactory.getInstance().getBundle( "tags" ).getString( "button.label.submit" );
      // Only the submit button is marked primary; both navigation buttons are not.
      buttons.add( new GenericSubmitButton( label, null, onSubmit, true ) );
    }
    return buttons;
  }

  public void setOnSubmit( String onSubmit )
  {
    _onSubmit = onSubmit;
  }

  public void setInteractiveTool( boolean interactiveTool )
  {
    _interactiveTool = interactiveTool;
  }

  public void setNavOnly( boolean navOnly )
  {
    _navOnly = navOnly;
  }
}
