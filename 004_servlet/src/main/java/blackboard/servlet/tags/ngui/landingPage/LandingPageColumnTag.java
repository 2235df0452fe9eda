/*
 * JSP tag for one landing-page column. Section tags in its body add their renderers. At the end
 * tag, the sections are rendered to HTML in order and wrapped in a column renderer handed to the
 * enclosing landing-page tag. This tag writes nothing to the page itself.
 */
package blackboard.servlet.tags.ngui.landingPage;

import blackboard.servlet.renderer.ngui.landingPage.LandingPageColumnRenderer;
import blackboard.servlet.renderer.ngui.landingPage.LandingPageSectionRenderer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTagSupport;

public class LandingPageColumnTag extends BodyTagSupport
{
  private List<LandingPageSectionRenderer> _sectionRenderers;
  
  public int doStartTag()
  {
    _sectionRenderers = new ArrayList<LandingPageSectionRenderer>();
    LandingPageTag parent = (LandingPageTag)findAncestorWithClass(this, LandingPageTag.class);
    // The check runs here as well as at the end, so a misplaced column fails before its body runs;
    // this exception is not wrapped in a JspException.
    if(parent == null)
      throw new IllegalArgumentException("Landing Page column must be inside a Landing Page!");
    
    return EVAL_BODY_INCLUDE;
  }
  
  public int doEndTag() throws JspException
  {
    LandingPageTag parent = (LandingPageTag)findAncestorWithClass(this, LandingPageTag.class);
    if(parent == null)
      throw new IllegalArgumentException("Landing Page column must be inside a Landing Page!");
    
    try
    {
      List<String> sectionsHTML = new ArrayList<String>();
      for (LandingPageSectionRenderer section : _sectionRenderers)
        sectionsHTML.add(section.render());
      
      LandingPageColumnRenderer renderer = new LandingPageColumnRenderer(sectionsHTML);
      parent.addColumnRenderer(renderer);
      // Dropping the list means sections can register only between this tag's start and end.
      reset();
      return EVAL_PAGE;
    } catch(IOException ioe)
    {
      throw new JspException(ioe);
    }
  }
  
  private void reset()
  {
    _sectionRenderers = null;
  }
  
  public void addSectionRenderer(LandingPageSectionRenderer renderer)
  {
    _sectionRenderers.add(renderer);
  }
}
