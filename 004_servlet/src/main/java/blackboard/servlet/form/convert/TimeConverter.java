/*
 * Converts an InputTime field into a TimeElement, passing the attribute's raw value through
 * together with the writable flag, name, label, required flag and help text.
 */
package blackboard.servlet.form.convert;

import blackboard.platform.forms.InputTime;
import blackboard.servlet.form.BaseFieldConverter;
import blackboard.servlet.form.FormElement;
import blackboard.servlet.form.element.TimeElement;

public class TimeConverter
  extends BaseFieldConverter
{

  public TimeConverter()
  {
  }

  public FormElement convert(Object field, Object obj, String namespace)
    throws Exception
  {
    InputTime theField = (InputTime)field;
    TimeElement element = new TimeElement();
    element.setIsWritable(theField.getIsWritable());
    element.setName(getName(theField, namespace));
    element.setLabel(theField.getLabel());
    element.setIsRequired(theField.getIsRequired());
    // No type check or conversion happens here, so TimeElement receives whatever object the bound
    // attribute holds.
    element.setValue(getValue(theField.getAttribute(), obj));
    element.setHelpText(theField.getHelp());
    return element;
  }
}
