package blackboard.servlet.tags.ngui.list;

import blackboard.servlet.data.ngui.ItemDetail;
import blackboard.servlet.renderer.ngui.list.MetadataListRenderer;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTagSupport;

/**
 * Creates the display of table rows with a header and value. The rows are a name/value pair.
 */
public class MetadataListTag extends BodyTagSupport
{
  /**
   * Default meta data parameter name in request. It can be used to iterate list on server side.
   */
  public static final String DEFAULT_FIELD_NAME = "meta";

  private String _baseFieldName = DEFAULT_FIELD_NAME;

  private List<ItemDetail> _items;

  /**
   * {@inheritDoc}
   */
  public int doStartTag()
  {
    return(EVAL_BODY_BUFFERED);
  }

  /**
   * {@inheritDoc}
   */
  public int doEndTag() throws JspException
  {
    try
    {
      // An item list that is null or empty is an error; both items added by child tags and a list
      // given through setItems count.
      if(_items == null || _items.size() < 1)
      {
        throw new IllegalArgumentException("meta data List Items doesn't exist");
      }

      MetadataListRenderer metaDataListRenderer = new MetadataListRenderer(_baseFieldName, _items);
      metaDataListRenderer.render(pageContext.getOut());

      // Reset runs only after a successful render; on failure the items and field name stay set.
      reset();
    }
    catch(Exception e)
    {
      // Every failure, including the missing-items check, reaches the page wrapped in a
      // JspException.
      throw new JspException(e);
    }

    return(EVAL_PAGE);
  }

  /**
   * Resets the attribute values.
   */
  private void reset()
  {
    _baseFieldName = DEFAULT_FIELD_NAME;
    _items = null;
  }

  /**
   * @param item ItemDetail bean.
   */
  public void addItem(ItemDetail item)
  {
    // The list is created lazily so that items from child tags add to a list given through
    // setItems rather than replacing it.
    if(null == _items)
    {
      _items = new ArrayList<>();
    }
    _items.add(item);
  }

  /**
   * This allows setting the items as a list in the request instead of building them in JSP.
   *
   * @param items
   */
  public void setItems(List<ItemDetail> items)
  {
    _items = items;
  }


  /**
   * Sets the field name suffix to help keep form fields unique and organized.
   *
   * @param baseFieldName
   */
  public void setBaseFieldName(String baseFieldName)
  {
    _baseFieldName = baseFieldName;
  }
}
