/*
 * Adds a divider entry to the working list of the enclosing action bar when the tag closes, and
 * fails at either end if no action bar encloses it.
 */
package blackboard.servlet.tags;

import blackboard.servlet.data.ActionDividerBean;
import blackboard.servlet.data.ActionOption;

import java.util.Collection;

import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.BodyTagSupport;

/**
 * <p>
 * <code>blackboard.servlet.tags.ActionDividerTag</code> is a tag handler class
 * that adds a divider to the collection of the enclosing action bar.
 * </p>
 */
@Deprecated
public class ActionDividerTag extends BodyTagSupport
{

  @Override
  public int doStartTag() throws JspTagException
  {
    // Checking at start makes a misplaced divider fail before its body is evaluated.
    ActionBarTag bar = (ActionBarTag) BodyTagSupport.findAncestorWithClass(this, ActionBarTag.class);
    if (bar == null)
    {
      throw new JspTagException("ActionDividerTag must have enclosing ActionBarTag.");
    }

    return EVAL_BODY_BUFFERED;
  }

  @Override
  public int doEndTag() throws JspTagException
  {
    ActionBarTag bar = (ActionBarTag) BodyTagSupport.findAncestorWithClass(this, ActionBarTag.class);
    if (bar == null)
    {
      throw new JspTagException("ActionDividerTag must have enclosing ActionBarTag.");
    }

    // This is the bar's working list, which its doStartTag creates. Its doEndTag skips dividers
    // when rendering, but each divider still takes one of the bar's maxItems slots.
    Collection<ActionOption> col = bar.getCollection();
    col.add(new ActionDividerBean());

    return EVAL_PAGE;
  }
}
