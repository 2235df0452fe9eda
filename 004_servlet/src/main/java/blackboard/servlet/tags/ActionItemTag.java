package blackboard.servlet.tags;

import blackboard.servlet.data.ActionItemBean;

import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.BodyTagSupport;

/**
 * <p>
 * <code>blackboard.servlet.tags.ActionItemTag</code> is a tag handler class that adds an action
 * (a titled link) to the collection of the enclosing action bar.
 * </p>
 */
@Deprecated
public class ActionItemTag extends BodyTagSupport
{
  private String _title;
  private String _href;
  private String _imgUrl;
  private String _target;
  private String _folder;

  @Override
  public int doStartTag() throws JspTagException
  {
    // This check only enforces nesting; the item itself is added in doEndTag.
    if (findAncestorWithClass(this, ActionBarTag.class) == null)
    {
      throw new JspTagException("ActionItemTag must have enclosing ActionBarTag.");
    }
    // The body is buffered, and this tag never writes it out.
    return EVAL_BODY_BUFFERED;
  }

  @Override
  public int doEndTag() throws JspTagException
  {
    // The ancestor is looked up again here, because doStartTag keeps no reference to it.
    ActionBarTag bar = (ActionBarTag) findAncestorWithClass(this, ActionBarTag.class);
    if (bar == null)
    {
      throw new JspTagException("ActionItemTag must have enclosing ActionBarTag.");
    }
    // Each time the tag ends, a new bean is built from the current attribute values and added.
    bar.getCollection().add(getActionItem());
    return EVAL_PAGE;
  }

  /**
   * @return the bean the action bar renders for this tag
   */
  public ActionItemBean getActionItem()
  {
    return new ActionItemBean(_title, _href, _imgUrl, _target, _folder);
  }

  public String getTitle()
  {
    return _title;
  }

  public void setTitle(String title)
  {
    _title = title;
  }

  public String getHref()
  {
    return _href;
  }

  public void setHref(String href)
  {
    _href = href;
  }

  public String getImgUrl()
  {
    return _imgUrl;
  }

  public void setImgUrl(String imgUrl)
  {
    _imgUrl = imgUrl;
  }

  public String getTarget()
  {
    return _target;
  }

  public void setTarget(String target)
  {
    _target = target;
  }

  public String getFolder()
  {
    return _folder;
  }

  public void setFolder(String folder)
  {
    _folder = folder;
  }
}
