/*
 * Writes a list element's availability subheading when the tag closes. It first checks that the
 * tag sits inside a ListElementTag, then renders the availability text straight to the page
 * output, wrapping any IOException in a JspException.
 */
package blackboard.servlet.tags.ngui.list;

import blackboard.servlet.renderer.ngui.list.ListElementAvailabilitySubheadingRenderer;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTagSupport;

/**
 * Renders a list element availability subheading
 */
public class ListElementAvailabilitySubheadingTag extends BodyTagSupport
{
  private static final long serialVersionUID = 1553155090210l;

  /**
   * Availability text to render.
   */
  private String _availability;

  /*
   * (non-Javadoc)
   * @see javax.servlet.jsp.tagext.BodyTagSupport#doEndTag()
   */
  @Override
  public int doEndTag() throws JspException
  {
    // The enclosing element tag is only checked for presence; nothing is registered on it.
    ListElementTag parentTag = (ListElementTag) findAncestorWithClass(this, ListElementTag.class);
    if (null == parentTag)
    {
      throw new JspException(
          "ListElementAvailabilitySubheadingTag:31 - listElementAvailabilitySubheading tags must be defined within listElement tags");
    }

    try
    {
      ListElementAvailabilitySubheadingRenderer renderer = new ListElementAvailabilitySubheadingRenderer(_availability);

      // Writes to the page's current writer, so the subheading appears where the tag sits.
      renderer.render(pageContext.getOut());
    }
    catch (IOException e)
    {
      throw new JspException(e);
    }

    // BodyTagSupport returns EVAL_PAGE here, so the rest of the page keeps processing.
    return super.doEndTag();
  }

  /**
   * Sets the availability attribute.
   * @param availability
   */
  public void setAvailability(String availability)
  {
    _availability = availability;
  }
}
