/*
 * JSP tag that draws one caret menu entry from a navigation item looked up by its internal handle.
 * Inside a caret tag it hands its renderer to that caret for later output; with no caret but an
 * enclosing section tag, it writes its markup at once to the current output.
 */
package blackboard.servlet.tags.ngui.landingPage;

import blackboard.data.navigation.NavigationItem;
import blackboard.persist.navigation.NavigationItemDbLoader;
import blackboard.servlet.renderer.ngui.landingPage.LandingPageCaretItemRenderer;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTagSupport;
import javax.servlet.jsp.tagext.Tag;

public class LandingPageCaretItemTag extends BodyTagSupport
{
  private static final long serialVersionUID = 2786198705929125900L;
  
  private String _navItem;
  private char _status;
  private String _altLabel;
  private String _target;
  private String _onClick;
  
  public int doStartTag()
  {
    return EVAL_BODY_BUFFERED;
  }
  
  public int doEndTag() throws JspException
  {
    try
    {
      NavigationItemDbLoader nidbl = NavigationItemDbLoader.Default.getInstance();
      NavigationItem ni = nidbl.loadByInternalHandle(_navItem);
      LandingPageCaretItemRenderer renderer = null;
      
      // The caret ancestor is checked first, so an item nested in both a caret and a section is
      // deferred to the caret rather than written directly.
      Tag parent = findAncestorWithClass(this, LandingPageCaretTag.class);
      if(parent != null)
      {
        renderer = new LandingPageCaretItemRenderer(ni, _status, _altLabel, _target, true, _onClick);
        ((LandingPageCaretTag)parent).addItemRenderer(renderer);
      } else
      {
        parent = findAncestorWithClass(this, LandingPageSectionTag.class);
        if(parent == null)
          throw new IllegalArgumentException("LandingPageCaretItem must be inside a Landing Page section or caret!");
        
        renderer = new LandingPageCaretItemRenderer(ni, _status, _altLabel, _target, false, _onClick);
        
        // Because the section buffers its body, this markup becomes part of the HTML that the
        // section captures.
        renderer.render(pageContext.getOut());
      }
      return EVAL_PAGE;
    } catch(Exception e)
    {
      // Any failure, including the placement check above, reaches the page as a JspException
      // wrapping the cause.
      throw new JspException(e);
    }
  }
  
  public void setNavItem(String ni)
  {
    _navItem = ni;
  }
  
  public void setStatus(String status)
  {
    // Null or empty falls back to 'N'; otherwise only the first character is kept, so "Yes"
    // becomes 'Y'.
    if((status == null) || (status.length() == 0))
      _status = 'N';
    else
      _status = status.charAt(0);
  }
  
  public void setAltLabel(String label)
  {
    _altLabel = label;
  }
  
  public void setTarget(String target)
  {
    _target = target;
  }
  
  public void setOnClick(String onClick)
  {
    _onClick = onClick;
  }
}
