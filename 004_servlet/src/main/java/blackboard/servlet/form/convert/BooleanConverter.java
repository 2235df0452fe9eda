/*
 * Builds a checkbox form element from an InputBoolean field, copying its writability, namespaced
 * name, label, required flag and help text, and ticks the box from the attribute value read off
 * the bound object.
 */
package blackboard.servlet.form.convert;

import blackboard.platform.forms.InputBoolean;
import blackboard.servlet.form.BaseFieldConverter;
import blackboard.servlet.form.FormElement;
import blackboard.servlet.form.element.CheckboxElement;

/**
 * Convert InputBoolean objects to Checkbox objects
 *
 */

public class BooleanConverter extends BaseFieldConverter
{

	/* (non-Javadoc)
	 * @see blackboard.servlet.form.FieldConverter#convert(java.lang.Object, java.lang.Object, java.lang.String)
	 */
	public FormElement convert(Object field, Object obj, String namespace) throws Exception {
	    InputBoolean theField = (InputBoolean) field;

		CheckboxElement element = new CheckboxElement();
		element.setIsWritable(theField.getIsWritable());
		element.setName(getName(theField, namespace));
		element.setLabel(theField.getLabel());
		element.setIsRequired(theField.getIsRequired());

		Boolean value = (Boolean) getValue(theField.getAttribute(), obj);
		// A missing value shows as an unticked box instead of leaving the selection null.
		value = (value == null ? Boolean.FALSE : value);
		element.setIsSelected(value);
		element.setHelpText(theField.getHelp());
		return element;
	}
	
}
