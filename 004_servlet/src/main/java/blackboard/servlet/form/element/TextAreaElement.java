/*
 * Data element holding FormattedText. In edit mode it renders as a spellcheck-only textbox tag,
 * and in view mode as display HTML. Converters set max length, width and length before rendering,
 * and renderEdit passes width and length to the tag as cols and rows.
 */
package blackboard.servlet.form.element;

import blackboard.base.FormattedText;
import blackboard.servlet.data.FileLocation;
import blackboard.servlet.data.WysiwygText;
import blackboard.servlet.form.DataElement;
import blackboard.servlet.form.NguiTagsHolder;
import blackboard.servlet.tags.ngui.datacollection.DataElementTag;
import blackboard.servlet.tags.ngui.datacollection.fields.TextboxTag;
import blackboard.util.StringUtil;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.PageContext;

public class TextAreaElement
  extends DataElement
{

  public TextAreaElement()
  {
    // _renderHelp is turned off here; renderEdit hands the help text to the textbox tag instead.
    _renderHelp = false;
  }

  public void setMaxLength(int max)
  {
    _maxLength = max;
  }

  public void setControlWidth(int width)
  {
    _width = width;
  }

  public void setControlLength(int length)
  {
    _length = length;
  }

  public void setValue(FormattedText value)
  {
    _value = value;
  }

  public int getMaxLength()
  {
    return _maxLength;
  }

  public int getControlWidth()
  {
    return _width;
  }

  public int getControlLength()
  {
    return _length;
  }

  public void renderEdit(PageContext pageContext)
    throws Exception
  {
    DataElementTag det = NguiTagsHolder.getThreadInstance().getCurrentDataElementTag();
    // Inside an enclosing data-element tag, the layout is made vertical and the label is pointed
    // at the name plus "text".
    if(det != null)
    {
      det.setIsVertical(true);
      det.setLabelFor(getName() + "text");
    }
    _tag = new TextboxTag();
    _tag.setCols(String.valueOf(_width));
    _tag.setIsRow3Collapsed(true);
    _tag.setLabel(getLabel());
    _tag.setIsSpellcheckOnly(true);
    // Max length is set on the tag only when positive, so the default 0 leaves it unset. Required
    // elements get a min length of 1.
    if(getMaxLength() > 0)
      _tag.setMaxLength(String.valueOf(getMaxLength()));
    if(getIsRequired())
      _tag.setMinLength("1");
    _tag.setName(getName());
    _tag.setPageContext(pageContext);
    _tag.setRows(String.valueOf(_length));
    // _value is stored as the base field, so it is cast back to FormattedText; setValue here only
    // accepts that type.
    _tag.setFtext((FormattedText)_value);
    _tag.setHelpText(_helpText);
    // Start and end are invoked directly so the tag writes its full markup to the page within this
    // call.
    _tag.doStartTag();
    _tag.doEndTag();
  }

  public void renderView(PageContext pageContext)
    throws Exception
  {
    WysiwygText wText = new WysiwygText((FormattedText)_value, (FileLocation)null, (HttpServletRequest)pageContext.getRequest());
    pageContext.getOut().write(wText.getDisplayText());
  }

  public String getDisplayValue()
  {
    // Returns the plain text of the FormattedText, or an empty string when the value or its text
    // is null.
    if(_value == null)
      return "";
    else
      return StringUtil.valueOf(((FormattedText)_value).getText(), "");
  }

  protected int _maxLength;
  protected int _width;
  protected int _length;
  protected TextboxTag _tag;
}
