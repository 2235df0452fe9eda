package blackboard.servlet.tags.ngui.collapsiblelist;

import blackboard.servlet.data.ngui.CollapsibleListItem;
import blackboard.servlet.renderer.external.RendererTemplate;
import blackboard.servlet.renderer.external.RendererTemplateFactory;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTagSupport;

/**
 * A JSP tag for a collapsible list on the next generation ui: its CollapsibleListItemTags add
 * their items, and the list is rendered when the tag ends.
 */
public class CollapsibleListTag extends BodyTagSupport
{
  private static final long serialVersionUID = 1L;

  private String _id;
  private List<CollapsibleListItem> _items = new ArrayList<CollapsibleListItem>();

  public void setId(String id)
  {
    _id = id;
  }

  public String getId()
  {
    return _id;
  }

  /**
   * Called by each nested item tag.
   */
  public void addListItem(CollapsibleListItem item)
  {
    _items.add(item);
  }

  @Override
  public int doStartTag()
  {
    // A fresh list on each start, so a reused handler does not render the items of the previous
    // list.
    _items = new ArrayList<CollapsibleListItem>();
    // The body goes straight to the page; the nested item tags only add items.
    return EVAL_BODY_INCLUDE;
  }

  @Override
  public int doEndTag() throws JspException
  {
    RendererTemplate template = RendererTemplateFactory.getInstance().loadTemplate("collapsiblelist/collapsibleList.vm");
    template.setParameter("id", _id);
    template.setParameter("items", _items);
    template.evaluate(pageContext.getOut());
    // Cleared after rendering so the next use of the handler starts without an id.
    _id = null;
    return EVAL_PAGE;
  }
}
