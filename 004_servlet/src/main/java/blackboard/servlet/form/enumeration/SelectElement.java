package blackboard.servlet.form.enumeration;

import blackboard.servlet.form.DataElement;
import blackboard.util.TextFormat;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.jsp.PageContext;

/**
 * A drop-down (or, with a size above one, a list box) of options.
 */
public class SelectElement extends DataElement
{
  /**
   * Options render in the order they were added.
   */
  protected final List<SelectOptionElement> _options = new ArrayList<SelectOptionElement>();
  protected int _size;

  /**
   * Adds an option with the given label and submitted value.
   */
  public SelectOptionElement addOption(String label, String value)
  {
    SelectOptionElement option = new SelectOptionElement(label, value);
    _options.add(option);
    return option;
  }

  public void setSize(int size)
  {
    _size = size;
  }

  public int getSize()
  {
    return _size;
  }

  /**
   * @return the labels of the selected options, comma separated
   */
  @Override
  public String getDisplayValue()
  {
    StringBuilder sb = new StringBuilder();
    for (SelectOptionElement option : _options)
    {
      if (option.getIsSelected())
      {
        // Several selected options are joined, e.g. 'Red, Blue'; with none selected the result is
        // empty.
        sb.append(sb.length() > 0 ? ", " : "").append(TextFormat.escape(option.getLabel()));
      }
    }
    return sb.toString();
  }

  @Override
  public void renderEdit(PageContext pageContext) throws Exception
  {
    // A size of 0 or less writes no size attribute; the id is the same as the name.
    pageContext.getOut().write("<select name='" + _name + "' id='" + _name + "'" + (_size > 0 ? " size='" + _size + "'" : "") + ">");
    for (SelectOptionElement option : _options)
    {
      option.render(pageContext);
    }
    pageContext.getOut().write("</select>");
  }

  @Override
  public void renderView(PageContext pageContext) throws Exception
  {
    pageContext.getOut().write(getDisplayValue());
  }
}
