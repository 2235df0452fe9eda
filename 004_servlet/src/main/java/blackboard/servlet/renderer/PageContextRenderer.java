package blackboard.servlet.renderer;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;

/**
 * A renderer that writes directly to the output of a JSP page context.
 */
public interface PageContextRenderer
{
  /**
   * Writes to the page context's output instead of returning a string.
   */
  public void render(PageContext pageContext) throws JspException, IOException;
}
