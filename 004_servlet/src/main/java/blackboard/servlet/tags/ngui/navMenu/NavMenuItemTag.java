package blackboard.servlet.tags.ngui.navMenu;

import blackboard.servlet.renderer.RendererDelegateHelper;
import blackboard.servlet.renderer.ngui.ContextMenuRendererDelegate;
import blackboard.servlet.renderer.ngui.navmenu.NavMenuItemRenderer;
import blackboard.servlet.renderer.ngui.navmenu.NavMenuItemRendererDelegate;
import blackboard.servlet.tags.ngui.container.BaseListContainerItemTag;
import blackboard.util.StringUtil;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyContent;

/**
 * Represents an individual item in the nav menu.
 *  
 */
public class NavMenuItemTag extends BaseListContainerItemTag implements ContextMenuRendererDelegate
{
  /**
   * Represents one entry in a nav menu. It registers its renderer with an enclosing delegate when
   * there is one, otherwise it writes itself directly.
   */
  private static final long serialVersionUID = 1L;

  private String _parentId;

  private String _onClick;

  public int doStartTag() throws JspException
  {
    // The parent id comes from the enclosing NavMenuTag, or from the page-scope attribute when the
    // item is used outside a menu tag body.
    NavMenuTag parent = (NavMenuTag) findAncestorWithClass(this, NavMenuTag.class);
    if (parent == null)
    {
      // no enclosing menu tag, so fall back to the id stored in page scope
      _parentId = (String) pageContext.getAttribute("NavMenuTag.id", PageContext.PAGE_SCOPE);
    }
    else
    {
      _parentId = parent.getId();
    }

    if (StringUtil.isEmpty(_parentId))
    {
      // The item's renderer needs a parent id, so a missing or empty one stops the tag before the
      // body is evaluated.
      throw new IllegalArgumentException("NavMenuItemTag requires the Id of the parent to be specified");
    }

    return EVAL_BODY_BUFFERED;
  }

  /**
   * Processing done at the end tag
   * 
   * @return int
   * @throws JspException
   */
  public int doEndTag() throws JspException
  {
    try
    {
      // Runs before the renderer is built, so whatever the base class prepares in doEndTag is
      // ready first.
      super.doEndTag();

      String bodyHtml = null;
      BodyContent body = getBodyContent();
      if (body != null)
        bodyHtml = getBodyContent().getString();

      NavMenuItemRenderer renderer = new NavMenuItemRenderer(_id, _parentId, _title, _onClick,
                                                             _contextMenuHtml, bodyHtml,
                                                             _optionElementHtml);

      NavMenuItemRendererDelegate delegate = RendererDelegateHelper.findRendererDelegate(this,
                                                                                         NavMenuItemRendererDelegate.class,
                                                                                         false);

      // Write the HTML
      if (delegate == null)
      {
        // With no delegate in scope the item writes its markup in place.
        renderer.render(pageContext.getOut());
      }
      else
      {
        // pass this off to the delegate to write when ready
        delegate.addNavMenuItemRenderer(renderer);
      }

    }
    catch (Exception e)
    {
      throw new JspException(e);
    }

    // Skipped when an exception is thrown, so state is only cleared after a successful render.
    reset();

    return EVAL_PAGE;
  }

  protected void reset()
  {
    super.reset();

    _parentId = null;
  }

  /**
   * Getter for id
   * 
   * @return String
   */
  public String getId()
  {
    return _id;
  }

  /**
   * Setter for id
   * 
   * @param id
   */
  public void setId(String id)
  {
    _id = id;
  }

  /**
   * Getter for parentId
   * 
   * @return String
   */
  public String getParentId()
  {
    return _parentId;
  }

  /**
   * Getter for title
   * 
   * @return String
   */
  public String getTitle()
  {
    return _title;
  }

  /**
   * Getter for onClick
   * 
   * @return String
   */
  public String getOnClick()
  {
    return _onClick;
  }

  /**
   * @param onClick the onClick to set
   */
  public void setOnClick(String onClick)
  {
    _onClick = onClick;
  }

}
