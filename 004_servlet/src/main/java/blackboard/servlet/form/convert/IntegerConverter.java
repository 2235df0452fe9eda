/*
 * Builds a number element from an InputInteger field, copying writability, namespaced name, label,
 * size, required flag and help, with the value read from the bound object.
 */
package blackboard.servlet.form.convert;

import blackboard.platform.forms.InputInteger;
import blackboard.servlet.form.BaseFieldConverter;
import blackboard.servlet.form.FormElement;
import blackboard.servlet.form.element.NumberElement;

/**
 * Convert InputInteger objects to Number objects
 *
 */

public class IntegerConverter extends BaseFieldConverter
{

	/* (non-Javadoc)
	 * @see blackboard.servlet.form.FieldConverter#convert(java.lang.Object, java.lang.Object, java.lang.String)
	 */
	public FormElement convert(Object field, Object obj, String namespace)
		throws Exception
	{
		InputInteger theField = (InputInteger) field;

		NumberElement element = new NumberElement();
		element.setIsWritable(theField.getIsWritable());
		element.setName(getName(theField, namespace));
		element.setLabel(theField.getLabel());
		// The value is stored as read from the attribute; long fields use this same NumberElement
		// type.
		element
				.setValue(getValue(theField.getAttribute(), obj));
		element.setSize(theField.getSize());
		element.setIsRequired(theField.getIsRequired());
		element.setHelpText(theField.getHelp());
		return element;
	}
	
}
