/*
 * JSP tag that groups caret items into one menu. Items nested in its body register their
 * renderers. At the end tag, each item is rendered to HTML in registration order, and the list
 * goes to one caret renderer that writes to the page.
 */
package blackboard.servlet.tags.ngui.landingPage;

import blackboard.servlet.renderer.ngui.landingPage.LandingPageCaretItemRenderer;
import blackboard.servlet.renderer.ngui.landingPage.LandingPageCaretRenderer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTagSupport;

public class LandingPageCaretTag extends BodyTagSupport
  {
    private static final long serialVersionUID = -3789978647324230589L;
    
    private List<LandingPageCaretItemRenderer> _itemRenderers;
    
    public int doStartTag()
    {
      // A fresh list on each start tag means a reused tag instance never carries items over from
      // an earlier use.
      _itemRenderers = new ArrayList<LandingPageCaretItemRenderer>();
      return EVAL_BODY_INCLUDE;
    }
    
    public int doEndTag() throws JspException
    {
      try
      {
        List<String> itemsHtml = new ArrayList<String>();
        for (LandingPageCaretItemRenderer renderer : _itemRenderers)
          itemsHtml.add(renderer.render());
        LandingPageCaretRenderer renderer = new LandingPageCaretRenderer(itemsHtml);
        renderer.render(pageContext.getOut());
        return EVAL_PAGE;
      }
      catch (IOException e)
      {
        throw new JspException(e);
      }
    }
    
    public void addItemRenderer(LandingPageCaretItemRenderer renderer)
    {
      _itemRenderers.add(renderer);
    }
  }
