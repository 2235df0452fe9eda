package blackboard.servlet.form.element;

import blackboard.base.FormattedText;
import blackboard.servlet.form.NguiTagsHolder;
import blackboard.servlet.tags.ngui.datacollection.DataElementTag;
import blackboard.servlet.tags.ngui.datacollection.fields.TextboxTag;

import javax.servlet.jsp.PageContext;

/**
 * A text area edited with the full visual text box editor rather than the spellcheck-only box.
 */
public class VTBEElement extends TextAreaElement
{
  @Override
  public void renderEdit(PageContext pageContext) throws Exception
  {
    // With no tag holder on this thread, there is no enclosing data element tag to adjust.
    DataElementTag det = NguiTagsHolder.getThreadInstance() == null ? null
                                                                     : NguiTagsHolder.getThreadInstance().getCurrentDataElementTag();
    if (det != null)
    {
      det.setIsVertical(true);
      // The label points at the name plus 'text', e.g. 'desc' gives 'desctext'.
      det.setLabelFor(getName() + "text");
    }
    _tag = new TextboxTag();
    // The element's width sets the columns and its length sets the rows.
    _tag.setCols(String.valueOf(_width));
    _tag.setRows(String.valueOf(_length));
    _tag.setLabel(getLabel());
    if (getMaxLength() > 0)
      _tag.setMaxLength(String.valueOf(getMaxLength()));
    if (getIsRequired())
      _tag.setMinLength("1");
    _tag.setName(getName());
    _tag.setPageContext(pageContext);
    // The value must be FormattedText; any other type fails this cast.
    _tag.setFtext((FormattedText) _value);
    _tag.setHelpText(_helpText);
    // The tag is run by hand, start then end, to write the whole box.
    _tag.doStartTag();
    _tag.doEndTag();
  }
}
