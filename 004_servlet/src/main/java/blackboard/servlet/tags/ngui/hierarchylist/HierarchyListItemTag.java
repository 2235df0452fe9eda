package blackboard.servlet.tags.ngui.hierarchylist;

import blackboard.servlet.data.ngui.ItemDetail;
import blackboard.servlet.renderer.ngui.hierarchylist.HierarchyListItemRenderer;
import blackboard.servlet.tags.ngui.container.BaseListContainerItemTag;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyContent;

/**
 * An item of a hierarchy list. Items nest: a nested item renders into the body of its parent
 * item, and its ids are prefixed with the parent item's id.
 */
public class HierarchyListItemTag extends BaseListContainerItemTag
{
  /**
   * Items nest, so a parent tag is still open while its children run, and each instance keeps its
   * own parent id.
   */
  private static final long serialVersionUID = 1L;

  private String _parentId;
  private String _titleColor;
  private String _itemDetailsClass;
  private boolean _reorderable = false;
  private List<ItemDetail> _itemDetails = new ArrayList<ItemDetail>();

  @Override
  public int doStartTag() throws JspException
  {
    // The nearest enclosing item is looked up on every start, because a reused tag instance may
    // sit at a different depth each time.
    HierarchyListItemTag parent = (HierarchyListItemTag) findAncestorWithClass( this, HierarchyListItemTag.class );
    _parentId = parent == null ? null : parent.getId();
    return super.doStartTag();
  }

  @Override
  public int doEndTag() throws JspException
  {
    try
    {
      BodyContent body = getBodyContent();
      String bodyHtml = body == null ? null : body.getString();
      super.doEndTag();
      // A null parent id marks a top-level item. A missing body is passed on as null HTML.
      HierarchyListItemRenderer renderer = new HierarchyListItemRenderer( this, _parentId == null, bodyHtml,
                                                                          _contextMenuHtml, null, _optionElementHtml );
      renderer.render( pageContext.getOut() );
    }
    catch ( Exception e )
    {
      throw new JspException( e );
    }
    // Only reached after a successful render. A render failure leaves the state as it was.
    reset();
    return EVAL_PAGE;
  }

  @Override
  protected void reset()
  {
    super.reset();
    _parentId = null;
    _titleColor = null;
    _itemDetailsClass = null;
    _reorderable = false;
    // A fresh list, not clear(), so a list already returned by getItemDetails keeps its entries.
    _itemDetails = new ArrayList<ItemDetail>();
  }

  /**
   * Called by the item detail tags of the body.
   */
  public void addItemDetail( ItemDetail detail )
  {
    // Details keep the order in which the body's tags added them.
    _itemDetails.add( detail );
  }

  @Override
  public String getId()
  {
    return _id;
  }

  public String getParentId()
  {
    return _parentId;
  }

  public String getTitle()
  {
    return _title;
  }

  public String getTitleColor()
  {
    return _titleColor;
  }

  public void setTitleColor( String titleColor )
  {
    _titleColor = titleColor;
  }

  public boolean isReorderable()
  {
    return _reorderable;
  }

  public void setReorderable( boolean reorderable )
  {
    _reorderable = reorderable;
  }

  public List<ItemDetail> getItemDetails()
  {
    return _itemDetails;
  }

  public String getItemDetailsClass()
  {
    return _itemDetailsClass;
  }

  public void setItemDetailsClass( String itemDetailsClass )
  {
    _itemDetailsClass = itemDetailsClass;
  }
}
