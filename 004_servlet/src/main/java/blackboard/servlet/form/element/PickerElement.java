package blackboard.servlet.form.element;

import blackboard.servlet.form.DataElement;
import blackboard.util.TextFormat;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.jsp.PageContext;

/**
 * The objects related to an attribute, picked from a list page: each item is a display name with
 * the external id submitted for it.
 */
public class PickerElement extends DataElement
{
  /** Display name by external id, in the order added. */
  protected final Map<String, String> _items = new LinkedHashMap<String, String>();
  protected String _attributeLabel;
  protected String _listUrl;
  protected String _viewUrl;
  protected int _width;

  public void addItem(String name, String externalId)
  {
    // Keyed by external id, so adding an id again replaces its name but keeps its first position.
    _items.put(externalId, name);
  }

  public void setAttributeLabel(String attributeLabel)
  {
    _attributeLabel = attributeLabel;
  }

  public void setListUrl(String listUrl)
  {
    _listUrl = listUrl;
  }

  public void setViewUrl(String viewUrl)
  {
    _viewUrl = viewUrl;
  }

  public void setWidth(int width)
  {
    _width = width;
  }

  @Override
  public String getDisplayValue()
  {
    StringBuilder sb = new StringBuilder();
    for (Map.Entry<String, String> item : _items.entrySet())
    {
      // The comma goes before every name except the first.
      sb.append(sb.length() > 0 ? ", " : "");
      String name = TextFormat.escape(item.getValue());
      // With a view page each name links to it, the id appended as a parameter.
      if (_viewUrl != null)
      {
        // Uses '&' when the view URL already has a query string, e.g. 'view?x=1' becomes
        // 'view?x=1&id=' plus the id.
        sb.append("<a href='").append(_viewUrl).append(_viewUrl.indexOf('?') < 0 ? '?' : '&').append("id=")
            .append(item.getKey()).append("'>").append(name).append("</a>");
      }
      else
      {
        sb.append(name);
      }
    }
    return sb.toString();
  }

  /**
   * Writes the picked items, one hidden input each under the element name, and a link opening the
   * list page to pick from.
   */
  @Override
  public void renderEdit(PageContext pageContext) throws Exception
  {
    // A width of 0 or less leaves the div without a width style.
    StringBuilder sb = new StringBuilder("<div id='" + _name + "_picker'" + (_width > 0 ? " style='width:" + _width + "px'" : "") + ">");
    for (String id : _items.keySet())
    {
      // Every id repeats the element name, so the request carries all of them under one
      // multi-valued parameter.
      sb.append("<input type='hidden' name='").append(_name).append("' value='").append(id).append("'/>");
    }
    sb.append(getDisplayValue());
    if (_listUrl != null)
    {
      // The picker window is named after the element, so opening it again reuses that window.
      sb.append(" <a href='#' onclick=\"window.open('").append(_listUrl).append("','").append(_name)
          .append("');return false;\">").append(TextFormat.escape(_attributeLabel)).append("</a>");
    }
    sb.append("</div>");
    pageContext.getOut().write(sb.toString());
  }

  @Override
  public void renderView(PageContext pageContext) throws Exception
  {
    pageContext.getOut().write(getDisplayValue());
  }
}
