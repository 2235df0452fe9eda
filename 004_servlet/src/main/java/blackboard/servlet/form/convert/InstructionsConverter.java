/*
 * Turns an Instructions field into an instructions element whose value is the instruction text
 * passed through TextFormat.format. Unlike the other converters here, it implements FieldConverter
 * directly, uses no name, label or bound-object value, and declares no checked exception.
 */
package blackboard.servlet.form.convert;

import blackboard.platform.forms.Instructions;
import blackboard.servlet.form.FieldConverter;
import blackboard.servlet.form.FormElement;
import blackboard.servlet.form.element.InstructionsElement;
import blackboard.util.TextFormat;

/**
 * Convert Instructions objects to FormElement HTML objects
 *
 */

public class InstructionsConverter implements FieldConverter
{

	/* (non-Javadoc)
	 * @see blackboard.servlet.form.FieldConverter#convert(java.lang.Object, java.lang.Object, java.lang.String)
	 */
	public FormElement convert(Object field, Object obj, String namespace)
	{
		Instructions instructions = (Instructions) field;

		InstructionsElement element = new InstructionsElement();
		element.setValue(TextFormat.format(instructions.getText()));
		return element;
	}

}
