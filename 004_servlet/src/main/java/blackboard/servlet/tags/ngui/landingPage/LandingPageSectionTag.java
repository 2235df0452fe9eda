/*
 * JSP tag for one section of a landing-page column. Its body is buffered. At the end tag, the
 * captured HTML, title, instructions and an optional navigation item are packed into a section
 * renderer and given to the enclosing column tag, which renders it when the column ends.
 */
package blackboard.servlet.tags.ngui.landingPage;

import blackboard.data.navigation.NavigationItem;
import blackboard.persist.navigation.NavigationItemDbLoader;
import blackboard.servlet.renderer.ngui.landingPage.LandingPageSectionRenderer;
import blackboard.util.StringUtil;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

public class LandingPageSectionTag extends BodyTagSupport
{
  private String _title, _instructions, _navItem;
  
  @Override
  public int doStartTag()
  {
    return EVAL_BODY_BUFFERED;
  }

  @Override
  public int doEndTag() throws JspException
  {
    try
    {
      LandingPageColumnTag parent = (LandingPageColumnTag) findAncestorWithClass(this, LandingPageColumnTag.class);
      if (parent == null)
        throw new IllegalArgumentException("LandingPageSection must be inside a Landing Page column!");
      
      // A title or a navigation handle is required; either one alone is enough, and both empty is
      // rejected.
      if(StringUtil.isEmpty(_title) && StringUtil.isEmpty(_navItem))
        throw new IllegalArgumentException("At least one of title and navItem must be set.");
      
      NavigationItem ni = null;
      // The navigation item is loaded only when a handle is given; otherwise the renderer gets
      // null.
      if(StringUtil.notEmpty(_navItem))
      {
        NavigationItemDbLoader nidbl = NavigationItemDbLoader.Default.getInstance();
        ni = nidbl.loadByInternalHandle(_navItem);
      }
      
      BodyContent bc = getBodyContent();
      String bodyHtml = "";
      // With no body, getBodyContent returns null, so the section body defaults to an empty
      // string.
      if(bc != null)
        bodyHtml = bc.getString();
      
      LandingPageSectionRenderer renderer = new LandingPageSectionRenderer(bodyHtml, _title, _instructions, ni);
      parent.addSectionRenderer(renderer);
        
      return EVAL_PAGE;
    } catch(Exception e)
    {
      throw new JspException(e);
    }
  }

  public void setTitle(String title)
  {
    _title = title;
  }

  public void setInstructions(String instr)
  {
    _instructions = instr;
  }
  
  public void setNavItem(String nav)
  {
    _navItem = nav;
  }
}
