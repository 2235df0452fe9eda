package blackboard.servlet.tags.ngui.picker;

import blackboard.platform.intl.BundleManagerFactory;
import blackboard.servlet.renderer.ngui.picker.PickerListRenderer;
import blackboard.util.StringUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTagSupport;

/**
 * Base of the pickers that show their items in a list (file picker, mini list). The body is
 * evaluated once per item, exposed under var; the column tags of the body add the cells of the
 * item's row through addColumn. The subclass names the list table in start() and renders the
 * picker around the collected list in end().
 */
public abstract class BaseListBasedPickerTag extends BodyTagSupport
{
  private static final long serialVersionUID = 1L;

  protected List<?> _items;
  protected String _var = "item";
  protected String _className;
  protected String _rowHeaderId;
  protected String _emptyMsg;
  protected Map<String, String> _columnMetadata = new LinkedHashMap<String, String>();
  protected List<Map<String, String>> _rows = new ArrayList<Map<String, String>>();
  private Map<String, String> _currentRow;
  private Iterator<?> _itemIterator;
  private String _tableId;

  /**
   * Checks the attributes and names the list table.
   *
   * @return the id of the list table
   */
  public abstract String start();

  /**
   * Renders the picker.
   *
   * @param listRenderer renderer of the list of items
   * @param listInitJs JavaScript describing the list for the client side picker
   */
  public abstract void end( PickerListRenderer listRenderer, String listInitJs ) throws JspException;

  @Override
  public int doStartTag() throws JspException
  {
    // start() runs before any item is exposed, so attribute checks fail before the body runs.
    _tableId = start();
    // Null items mean no body evaluation and no rows. The list then shows the empty message.
    _itemIterator = _items == null ? null : _items.iterator();
    return nextItem() ? EVAL_BODY_BUFFERED : SKIP_BODY;
  }

  @Override
  public int doAfterBody()
  {
    return nextItem() ? EVAL_BODY_AGAIN : SKIP_BODY;
  }

  private boolean nextItem()
  {
    if ( _itemIterator == null || !_itemIterator.hasNext() )
    {
      return false;
    }
    // The row is created and added before the body runs, so the column tags of this pass fill this
    // item's row. An item whose body adds no column still gets an empty row.
    pageContext.setAttribute( _var, _itemIterator.next() );
    _currentRow = new LinkedHashMap<String, String>();
    _rows.add( _currentRow );
    return true;
  }

  @Override
  public int doEndTag() throws JspException
  {
    try
    {
      PickerListRenderer listRenderer = new PickerListRenderer( _tableId, _columnMetadata, _rows, _rowHeaderId,
                                                                getEmptyMsg() );
      end( listRenderer, listRenderer.getListInitJs() );
    }
    finally
    {
      // In finally, so a failing end() still clears the items and rows for a reused tag instance.
      reset();
    }
    return EVAL_PAGE;
  }

  /**
   * Called by the column tags of the body: registers the column and sets its cell in the current
   * item's row.
   */
  public void addColumn( String id, String label, String html )
  {
    // LinkedHashMap keeps columns in first-registration order. A later item re-registering an id
    // only replaces the label, not the position.
    _columnMetadata.put( id, label );
    // Outside an item pass there is no current row. The column is registered without a cell.
    if ( _currentRow != null )
    {
      _currentRow.put( id, html );
    }
  }

  public void reset()
  {
    _items = null;
    // Restores the same default var as the field initializer.
    _var = "item";
    _className = null;
    _rowHeaderId = null;
    _emptyMsg = null;
    _columnMetadata = new LinkedHashMap<String, String>();
    _rows = new ArrayList<Map<String, String>>();
    _currentRow = null;
    _itemIterator = null;
    _tableId = null;
  }

  public String getEmptyMsg()
  {
    // Null or empty falls back to the bundle's default empty-list message.
    return StringUtil.isEmpty( _emptyMsg ) ? getDefaultEmptyMessage() : _emptyMsg;
  }

  public void setEmptyMsg( String emptyMsg )
  {
    _emptyMsg = emptyMsg;
  }

  protected String getDefaultEmptyMessage()
  {
    return BundleManagerFactory.getInstance().getBundle( "ng_tags" ).getString( "list.inventory.emptyMsg.default" );
  }

  public void setItems( List<?> items )
  {
    _items = items;
  }

  public void setVar( String var )
  {
    _var = var;
  }

  public String getClassName()
  {
    return _className;
  }

  public void setClassName( String className )
  {
    _className = className;
  }

  public void setRowHeaderId( String rowHeaderId )
  {
    _rowHeaderId = rowHeaderId;
  }
}
