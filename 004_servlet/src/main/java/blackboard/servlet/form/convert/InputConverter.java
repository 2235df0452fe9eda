package blackboard.servlet.form.convert;

import blackboard.persist.metadata.PropertyAttributeDefinition;
import blackboard.platform.forms.InputText;
import blackboard.servlet.form.BaseFieldConverter;
import blackboard.servlet.form.FormElement;
import blackboard.servlet.form.element.TextElement;
import blackboard.util.TextFormat;

/**
 * Convert InputText objects to FormElement Text objects
 *
 */

public class InputConverter extends BaseFieldConverter
{

	/* (non-Javadoc)
	 * @see blackboard.servlet.form.FieldConverter#convert(java.lang.Object, java.lang.Object, java.lang.String)
	 */
	public FormElement convert(Object field, Object obj, String namespace)
		throws Exception
	{
		InputText theField = (InputText) field;

		TextElement element = new TextElement();
		element.setIsWritable(theField.getIsWritable());
		element.setMaxLength(theField.getMaxLength());
		element.setSize(theField.getSize());
		// The attribute value must be a String or null; null is shown as an empty string.
		element.setValue(TextFormat.format((String) getValue(theField
				.getAttribute(), obj), "", 0));
		element.setName(getName(theField, namespace));
		element.setLabel(theField.getLabel());
		element.setIsRequired(theField.getIsRequired());
		
		// A unique id attribute (such as the core user_id column) may not be
		// edited once the core id of the object has been set.
        if (((PropertyAttributeDefinition) theField.getAttribute()).getValueType() == PropertyAttributeDefinition.ValueType.UniqueId
                && isCoreIdSet(theField, obj))
        {
            // This overrides the writable flag set above, so the order of these steps matters.
            element.setIsWritable(false);
        }
		
		element.setHelpText(theField.getHelp());
		return element;
	}
}
