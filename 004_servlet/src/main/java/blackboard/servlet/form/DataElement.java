package blackboard.servlet.form;

import blackboard.util.StringUtil;

import javax.servlet.jsp.PageContext;

/**
 * A form element holding one named value; rendered as an input when writable and as its display
 * value otherwise.
 */
public abstract class DataElement extends FormElement
{
  /**
   * The kinds of data element a container can create.
   */
  public enum Type
  {
    TEXT, PASSWORD, HIDDEN, CHECKBOX, RADIO
  }

  protected Type _type;
  protected String _name;
  /**
   * Any object; the display value uses String.valueOf, so its toString decides what is shown
   * unless a subclass overrides getDisplayValue.
   */
  protected Object _value;

  public void setType(Type type)
  {
    _type = type;
  }

  public Type getType()
  {
    return _type;
  }

  public void setName(String name)
  {
    _name = name;
  }

  public String getName()
  {
    return _name;
  }

  public void setValue(Object value)
  {
    _value = value;
  }

  public Object getValue()
  {
    return _value;
  }

  /**
   * @return the label naming this element in validation messages: the label, or the name if
   *         there is none
   */
  public String getLabelForErrors()
  {
    // A label that is not empty wins; otherwise the name, which may itself be null.
    return StringUtil.notEmpty(_label) ? _label : _name;
  }

  /**
   * @return the value as shown in view mode
   */
  public String getDisplayValue()
  {
    // Null shows as an empty string rather than "null".
    return _value == null ? "" : String.valueOf(_value);
  }

  /**
   * Render this data element in edit mode.
   */
  public abstract void renderEdit(PageContext pageContext) throws Exception;

  /**
   * Render this data element in view mode.
   */
  public abstract void renderView(PageContext pageContext) throws Exception;

  /**
   * Renders in edit mode when writable, in view mode otherwise.
   */
  @Override
  public void render(PageContext pageContext) throws Exception
  {
    // A read-only element renders in view mode even inside a form being edited.
    if (getIsWritable())
    {
      renderEdit(pageContext);
    }
    else
    {
      renderView(pageContext);
    }
  }
}
