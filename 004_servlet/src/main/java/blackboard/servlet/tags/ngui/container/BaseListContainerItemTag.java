package blackboard.servlet.tags.ngui.container;

import blackboard.servlet.renderer.ngui.ContextMenuRenderer;
import blackboard.servlet.renderer.ngui.ContextMenuRendererDelegate;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTagSupport;

/**
 * Base of the item tags of a list container. Holds the item id and title, takes the item's context
 * menu from a child context menu tag and, in doEndTag, the option element (check box or radio)
 * HTML that the enclosing list container keeps for this item's id.
 */
public abstract class BaseListContainerItemTag extends BodyTagSupport implements ContextMenuRendererDelegate
{
  private static final long serialVersionUID = 1L;

  protected String _id;
  protected String _title;
  protected String _contextMenuHtml;
  protected String _optionElementHtml;

  @Override
  public int doStartTag() throws JspException
  {
    // The body is buffered so the child context menu tag can hand in its menu before the item
    // renders.
    return EVAL_BODY_BUFFERED;
  }

  @Override
  public int doEndTag() throws JspException
  {
    // The option element HTML is only looked up when the item has an id and sits in a list
    // container; otherwise it keeps its value.
    BaseListContainerTag parent = (BaseListContainerTag) findAncestorWithClass( this, BaseListContainerTag.class );
    if ( parent != null && _id != null )
    {
      _optionElementHtml = parent.getListOptionElementHtml( _id );
    }
    return EVAL_PAGE;
  }

  protected void reset()
  {
    _id = null;
    _title = null;
    _contextMenuHtml = null;
    _optionElementHtml = null;
  }

  /**
   * The menu is rendered at once and kept as HTML; contextMenuRenderer must not be null.
   */
  public void setContextMenuRenderer( ContextMenuRenderer contextMenuRenderer )
  {
    try
    {
      _contextMenuHtml = contextMenuRenderer.render();
    }
    catch ( IOException e )
    {
      // The setter declares no checked exceptions, so a failed render surfaces unchecked.
      throw new IllegalStateException( e );
    }
  }

  public void setId( String id )
  {
    _id = id;
  }

  public void setTitle( String title )
  {
    _title = title;
  }
}
