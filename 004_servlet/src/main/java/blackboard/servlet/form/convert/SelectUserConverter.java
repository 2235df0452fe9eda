/*
 * Builds a SelectUserElement from a SelectUser field, copying its writable flag, max length, size,
 * name, label, required flag and help text.
 */
package blackboard.servlet.form.convert;

import blackboard.persist.Id;
import blackboard.platform.forms.SelectUser;
import blackboard.servlet.form.BaseFieldConverter;
import blackboard.servlet.form.FormElement;
import blackboard.servlet.form.element.SelectUserElement;

public class SelectUserConverter
  extends BaseFieldConverter
{

  public SelectUserConverter()
  {
  }

  public FormElement convert(Object field, Object obj, String namespace)
    throws Exception
  {
    SelectUser theField = (SelectUser)field;
    SelectUserElement element = new SelectUserElement();
    element.setIsWritable(theField.getIsWritable());
    element.setMaxLength(theField.getMaxLength());
    element.setSize(theField.getSize());
    // The stored value is cast to Id, and the field turns it into the identifier shown to the user
    // instead of the raw Id.
    element.setValue(theField.getViewableIdentifier((Id)getValue(theField.getAttribute(), obj)));
    element.setName(getName(theField, namespace));
    element.setLabel(theField.getLabel());
    element.setIsRequired(theField.getIsRequired());
    element.setHelpText(theField.getHelp());
    return element;
  }
}
