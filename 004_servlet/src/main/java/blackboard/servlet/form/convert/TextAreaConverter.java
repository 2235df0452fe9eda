/*
 * Converts a TextArea field into a VTBEElement editor. It copies name, label, max length, columns,
 * rows and flags, and supplies the value as FormattedText.
 */
package blackboard.servlet.form.convert;

import blackboard.base.FormattedText;
import blackboard.persist.metadata.PropertyAttributeDefinition;
import blackboard.platform.forms.TextArea;
import blackboard.servlet.form.BaseFieldConverter;
import blackboard.servlet.form.FormElement;
import blackboard.servlet.form.element.VTBEElement;

public class TextAreaConverter
  extends BaseFieldConverter
{

  public TextAreaConverter()
  {
  }

  public FormElement convert(Object field, Object obj, String namespace)
    throws Exception
  {
    TextArea theField = (TextArea)field;
    VTBEElement element = new VTBEElement();
    element.setName(getName(theField, namespace));
    element.setLabel(theField.getLabel());
    element.setMaxLength(theField.getMaxLength());
    element.setIsWritable(theField.getIsWritable());
    element.setControlWidth(theField.getCols());
    element.setControlLength(theField.getRows());
    element.setIsRequired(theField.getIsRequired());
    FormattedText ftext = null;
    // FormattedText-typed attributes are passed through. Any other type is cast to String and
    // wrapped as HTML, so a null string still yields a FormattedText object rather than a null
    // value.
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
    element.setHelpText(theField.getHelp());
    return element;
  }
}
