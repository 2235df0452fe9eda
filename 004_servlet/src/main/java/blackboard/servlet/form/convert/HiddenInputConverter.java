/*
 * Builds a hidden form element whose value is the bound object's attribute as a string, with
 * Id-typed attributes first turned into their external string form.
 */
package blackboard.servlet.form.convert;

import blackboard.persist.Id;
import blackboard.persist.metadata.AttributeDefinition;
import blackboard.persist.metadata.PropertyAttributeDefinition;
import blackboard.platform.forms.InputHidden;
import blackboard.servlet.form.BaseFieldConverter;
import blackboard.servlet.form.FormElement;
import blackboard.servlet.form.element.HiddenElement;
import blackboard.util.TextFormat;

/**
 * Convert InputHidden objects to FormElement hidden objects
 *
 */

public class HiddenInputConverter extends BaseFieldConverter
{

	/* (non-Javadoc)
	 * @see blackboard.servlet.form.FieldConverter#convert(java.lang.Object, java.lang.Object, java.lang.String)
	 */
	public FormElement convert(Object field, Object obj, String namespace)
		throws Exception
	{
		InputHidden theField = (InputHidden) field;

		HiddenElement element = new HiddenElement();
		element.setName(getName(theField, namespace));
		element.setLabel(theField.getLabel());
		element.setIsWritable(theField.getIsWritable());
	
		AttributeDefinition definition = theField.getAttribute();

		Object value = getValue(theField.getAttribute(), obj);
		
		// Unpack Id attribute definitions
		if (((PropertyAttributeDefinition) definition).isIdValueType())
		{
			Id id = (Id) value;
			if (Id.isValidPkId(id))
			{
				value = id.toExternalString();
			} else
			{
				value = null;
			}
		}
		
		// Values that are not Ids use their own toString.
		String valueString = value != null ? value.toString() : null;
		element.setValue(TextFormat.format(valueString, "",
				0));

		return element;
	}
	
}
