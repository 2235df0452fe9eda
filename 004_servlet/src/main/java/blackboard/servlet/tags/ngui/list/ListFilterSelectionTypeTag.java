/*
 * Collects the attributes of a filter-by-type selection control, validates them when the tag
 * starts, and when it ends builds a ListFilterSelectionTypeRenderer and hands it to the nearest
 * enclosing ListOptionElementHeaderRendererDelegate. doStartTag must run first, because it rejects
 * an empty name and fills in a missing id. Once the renderer is handed over, endTag clears every
 * field so a pooled handler starts from defaults.
 */
package blackboard.servlet.tags.ngui.list;

import blackboard.servlet.data.ngui.ItemDetail;
import blackboard.servlet.renderer.RendererDelegateHelper;
import blackboard.servlet.renderer.ngui.list.ListFilterSelectionTypeRenderer;
import blackboard.servlet.renderer.ngui.list.ListOptionElementHeaderRendererDelegate;
import blackboard.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTagSupport;

public class ListFilterSelectionTypeTag extends BodyTagSupport
{
  private String _name;
  private String _defaultLabel;
  private String _onBlur;
  private String _onChange;
  private String _id;
  private List<ItemDetail> _labelValue;

  @Override
  public int doStartTag() throws JspException
  {
    if (StringUtil.isEmpty(_name))
    {
      throw new JspException("ListFilterSelectionType Tag , name attribute are required");
    }

    // id is not set, auto generated it with name and "_id" as a suffix
    if (StringUtil.isEmpty(_id))
    {
      // For example, name "type" with no id gives the id "type_id".
      _id = _name + "_id";
    }

    return EVAL_BODY_BUFFERED;
  }

  @Override
  public int doEndTag() throws JspException
  {
    try
    {
      ListOptionElementHeaderRendererDelegate delegate = RendererDelegateHelper.findRendererDelegate(this,
          ListOptionElementHeaderRendererDelegate.class, false);
      if (delegate == null)
      {
        throw new JspException(
            "List Filter SelectionType Tag  must be within parent tag ListOptionElementHeaderTag that implement ListOptionElementHeaderRendererDelegate .");
      }

      // The label-value list is passed as it stands, so it is null until setLabelValue is called
      // or a previous endTag has run.
      ListFilterSelectionTypeRenderer renderer = new ListFilterSelectionTypeRenderer(_name, _onBlur, _onChange, _id, _defaultLabel, _labelValue);

      delegate.addListFilterBySelectionTypeRenderer(renderer);
      return endTag();
    }
    catch (Exception e)
    {
      // Any failure, including the missing-delegate JspException above, is wrapped in a new
      // JspException with the original as its cause.
      throw new JspException(e);
    }
  }

  private int endTag()
  {
    _name = null;
    _defaultLabel = null;
    _onBlur = null;
    _onChange = null;
    _id = null;
    // Unlike the other fields, this one is reset to a new empty list rather than to null.
    _labelValue = new ArrayList<ItemDetail>();
    return EVAL_PAGE;
  }

  public void setName(String name)
  {
    _name = name;
  }

  public void setDefaultLabel(String defaultLabel)
  {
    _defaultLabel = defaultLabel;
  }

  public void setOnBlur(String onBlur)
  {
    _onBlur = onBlur;
  }

  public void setOnChange(String onChange)
  {
    _onChange = onChange;
  }

  public void setId(String id)
  {
    _id = id;
  }

  public void setLabelValue(List<ItemDetail> labelValue)
  {
    _labelValue = labelValue;
  }
}
