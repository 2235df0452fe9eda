/*
 * Builds a float input element from an InputFloat field, copying writability, namespaced name,
 * label, size, required flag and help, and taking the value from the bound object unchanged.
 */
package blackboard.servlet.form.convert;

import blackboard.platform.forms.InputFloat;
import blackboard.servlet.form.BaseFieldConverter;
import blackboard.servlet.form.FormElement;
import blackboard.servlet.form.element.FloatElement;

/**
 * Convert InputFloat objects to FloatElement objects
 *
 */

public class FloatConverter extends BaseFieldConverter
{

	/* (non-Javadoc)
	 * @see blackboard.servlet.form.FieldConverter#convert(java.lang.Object, java.lang.Object, java.lang.String)
	 */
	public FormElement convert(Object field, Object obj, String namespace) throws Exception {
	    InputFloat theField = (InputFloat) field;

		FloatElement element = new FloatElement();
		element.setIsWritable(theField.getIsWritable());
		element.setName(getName(theField, namespace));
		element.setLabel(theField.getLabel());
		// The attribute value is passed as read, and no default is applied here when it is null.
		element.setValue(getValue(theField.getAttribute(), obj));
		element.setSize(theField.getSize());
		element.setIsRequired(theField.getIsRequired());
		element.setHelpText(theField.getHelp());
		return element;
	}
}
