package blackboard.servlet.form;

import javax.servlet.jsp.PageContext;

public abstract class BaseDataElement extends DataElement
{
  protected int _length;

  protected int _iSize;

  /**
   * Specifies the maximum number of characters that can be entered. This is
   * rendered as "maxlength" attribute in the HTML.
   */
  public void setMaxLength(int length)
  {
    _length = length;
  }

  /**
   * Specifies the dialog size of this input field
   */
  public void setSize(int size)
  {
    _iSize = size;
  }

  /**
   * Returns the dialog size for this input field.
   * 
   * @return the size of input.
   */
  public int getSize()
  {
    return _iSize;
  }

  /**
   * Returns the value of the maximum length attribute
   * 
   * @return the maximum number of characters that can be entered for
   *         this element
   */
  public int getMaxLength()
  {
    return _length;
  }

  /**
   * Render this data element in edit mode.
   * 
   * @param pageContext
   *          The page context to render into.
   */
  @Override
  public void renderEdit(PageContext pageContext) throws Exception
  {
    // The input tag is written before its validation script.
    pageContext.getOut().write(getHTML());
    pageContext.getOut().write(getValidationJavascript());
  }

  /**
   * Return html encoded javascript validation scripting for this data element.
   * 
   * @return A html encoded javascript validation code for this data element.
   */
  protected abstract String getValidationJavascript();

  /**
   * Render this data element in view mode.
   * 
   * @param pageContext
   *          The page context to render into.
   */
  @Override
  public void renderView(PageContext pageContext) throws Exception
  {
    pageContext.getOut().write(getDisplayValue());
  }

  /**
   * Return the HTML input tag used when editing the element.
   * 
   * @return The HTML input tag
   */
  protected String getHTML()
  {
    StringBuilder sb = new StringBuilder();

    sb.append("<input ");
    sb.append(" type='");
    // Only password and hidden get their own type; every other element type renders as a text
    // input.
    switch (_type)
    {
      case PASSWORD:
        sb.append("password");
        break;
      case HIDDEN:
        sb.append("hidden");
        break;
      default:
        sb.append("text");
    }
    sb.append("' ");

    // The name is inserted without encoding and doubles as the element id, while the value is
    // encoded.
    sb.append(" name='" + _name + "' ");
    sb.append(" id='" + _name + "' ");
    if (null != _value)
    {
      sb.append(" value='" + encodeAttributeValue(String.valueOf(_value)) + "' ");
    }
    // A length or size of zero or less leaves the attribute out entirely.
    if (_length > 0)
    {
      sb.append(" maxlength='" + String.valueOf(_length) + "' ");
    }
    if (_iSize > 0)
    {
      sb.append(" size='" + String.valueOf(_iSize) + "' ");
    }
    sb.append("/>");

    return sb.toString();
  }

  /**
   * Encodes text for use inside a quoted HTML attribute.
   */
  private static String encodeAttributeValue(String text)
  {
    StringBuilder out = new StringBuilder(text.length());
    for (int i = 0; i < text.length(); i++)
    {
      char c = text.charAt(i);
      switch (c)
      {
        case '&':
          out.append("&amp;");
          break;
        case '<':
          out.append("&lt;");
          break;
        case '>':
          out.append("&gt;");
          break;
        case '"':
          out.append("&quot;");
          break;
        case '\'':
          out.append("&#39;");
          break;
        default:
          out.append(c);
      }
    }
    return out.toString();
  }
}
