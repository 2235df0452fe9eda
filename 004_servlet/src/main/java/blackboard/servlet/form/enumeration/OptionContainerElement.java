package blackboard.servlet.form.enumeration;

import blackboard.servlet.form.ContainerFormElement;
import blackboard.servlet.form.DataElement;
import blackboard.servlet.form.FormElement;
import blackboard.servlet.form.element.CheckboxElement;

import javax.servlet.jsp.PageContext;

/**
 * A group of options (radio buttons or checkboxes) sharing one name, laid out in a row or a
 * column.
 */
public class OptionContainerElement extends ContainerFormElement
{
  protected final String _name;
  protected boolean _isHorizontal;

  public OptionContainerElement(String name)
  {
    // Every option added later takes this name.
    _name = name;
  }

  public String getName()
  {
    return _name;
  }

  public void setIsHorizontal(boolean isHorizontal)
  {
    _isHorizontal = isHorizontal;
  }

  /**
   * Creates an option of the given type (RADIO or CHECKBOX) under the group's name and adds it.
   */
  public DataElement addOptionElement(DataElement.Type type)
  {
    DataElement element;
    switch (type)
    {
      case RADIO:
        element = new RadioElement();
        break;
      case CHECKBOX:
        element = new CheckboxElement();
        break;
      default:
        // Only RADIO and CHECKBOX can be options; any other type is rejected.
        throw new IllegalArgumentException("Unexpected type " + type);
    }
    // A shared name makes the radio buttons exclude each other and makes checked boxes submit
    // together.
    element.setName(_name);
    add(element);
    return element;
  }

  @Override
  protected void renderStart(PageContext pageContext) throws Exception
  {
    // The span id is the group name plus '_group', e.g. 'color' gives 'color_group'.
    pageContext.getOut().write("<span id='" + _name + "_group'>");
  }

  @Override
  protected void renderEnd(PageContext pageContext) throws Exception
  {
    pageContext.getOut().write("</span>");
  }

  /**
   * Options in a row are separated by a space, in a column by a line break.
   */
  @Override
  public void render(PageContext pageContext) throws Exception
  {
    renderStart(pageContext);
    for (FormElement element : _collection)
    {
      element.render(pageContext);
      // The separator follows every option, including the last one.
      pageContext.getOut().write(_isHorizontal ? "&nbsp;" : "<br>");
    }
    renderEnd(pageContext);
  }
}
