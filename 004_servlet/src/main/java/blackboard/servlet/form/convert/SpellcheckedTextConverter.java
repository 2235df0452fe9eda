/*
 * Converts a SpellcheckedText field into a TextAreaElement whose value is always FormattedText. It
 * carries over the field's max length, columns, rows, name, label, required flag and help text.
 */
package blackboard.servlet.form.convert;

import blackboard.base.FormattedText;
import blackboard.persist.metadata.PropertyAttributeDefinition;
import blackboard.platform.forms.SpellcheckedText;
import blackboard.servlet.form.BaseFieldConverter;
import blackboard.servlet.form.FormElement;
import blackboard.servlet.form.element.TextAreaElement;

public class SpellcheckedTextConverter
  extends BaseFieldConverter
{

  public SpellcheckedTextConverter()
  {
  }

  public FormElement convert(Object field, Object obj, String namespace)
    throws Exception
  {
    SpellcheckedText theField = (SpellcheckedText)field;
    TextAreaElement element = new TextAreaElement();
    element.setMaxLength(theField.getMaxLength());
    element.setIsWritable(theField.getIsWritable());
    FormattedText ftext = null;
    // Attributes whose value type is FormattedText are passed through unchanged. Any other type is
    // read as a String and wrapped as HTML FormattedText, so a stored value that is not a String
    // fails the cast here.
    switch(((PropertyAttributeDefinition)theField.getAttribute()).getValueType())
    {
    case FormattedText:
      ftext = (FormattedText)getValue(theField.getAttribute(), obj);
      break;

    default:
      String stringValue = (String)getValue(theField.getAttribute(), obj);
      ftext = new FormattedText(stringValue, FormattedText.Type.HTML);
      break;
    }
    element.setValue(ftext);
    // Columns become the control width and rows the control length; TextAreaElement later hands
    // these to its textbox tag as cols and rows.
    element.setControlWidth(theField.getCols());
    element.setControlLength(theField.getRows());
    element.setName(getName(theField, namespace));
    element.setLabel(theField.getLabel());
    element.setIsRequired(theField.getIsRequired());
    element.setHelpText(theField.getHelp());
    return element;
  }
}
