package blackboard.servlet.form.element;

import blackboard.servlet.form.DataElement;
import blackboard.util.TextFormat;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.jsp.PageContext;

/**
 * The string values related to an attribute, listed under the attribute's label.
 */
public class StringEnumElement extends DataElement
{
  /**
   * Values are kept in the order added, and duplicates are kept too.
   */
  protected final List<String> _items = new ArrayList<String>();
  protected String _attributeLabel;
  protected int _width;

  public void addItem(String item)
  {
    _items.add(item);
  }

  public void setAttributeLabel(String attributeLabel)
  {
    _attributeLabel = attributeLabel;
  }

  public void setWidth(int width)
  {
    _width = width;
  }

  @Override
  public String getDisplayValue()
  {
    StringBuilder sb = new StringBuilder();
    for (String item : _items)
    {
      // Values are joined with ', ' in the order added, e.g. a and b give 'a, b'.
      sb.append(sb.length() > 0 ? ", " : "").append(TextFormat.escape(item));
    }
    return sb.toString();
  }

  /**
   * The values are submitted as one hidden input each, under the element name.
   */
  @Override
  public void renderEdit(PageContext pageContext) throws Exception
  {
    // A width of 0 or less leaves the div without a width style.
    StringBuilder sb = new StringBuilder("<div id='" + _name + "_list'" + (_width > 0 ? " style='width:" + _width + "px'" : "") + ">");
    for (String item : _items)
    {
      // Each value repeats the element name, so the request carries them all under one parameter.
      sb.append("<input type='hidden' name='").append(_name).append("' value='").append(TextFormat.escape(item)).append("'/>");
    }
    // The label comes before the joined values, e.g. 'Tags: a, b'.
    sb.append(TextFormat.escape(_attributeLabel)).append(": ").append(getDisplayValue()).append("</div>");
    pageContext.getOut().write(sb.toString());
  }

  @Override
  public void renderView(PageContext pageContext) throws Exception
  {
    pageContext.getOut().write(getDisplayValue());
  }
}
