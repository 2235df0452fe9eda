/*
 * Builds a date-and-time form element from an InputDateTime field in the same way the calendar
 * converter works: display flags, namespaced name, label and help come from the field, and the
 * value is read from the bound object without conversion.
 */
package blackboard.servlet.form.convert;

import blackboard.platform.forms.InputDateTime;
import blackboard.servlet.form.BaseFieldConverter;
import blackboard.servlet.form.FormElement;
import blackboard.servlet.form.element.DateTimeElement;

/**
 * Convert InputDateTime objects to DateTime objects
 *
 */

public class DateTimeConverter extends BaseFieldConverter
{

	/* (non-Javadoc)
	 * @see blackboard.servlet.form.FieldConverter#convert(java.lang.Object, java.lang.Object, java.lang.String)
	 */
	public FormElement convert(Object field, Object obj, String namespace) throws Exception {
	    
        InputDateTime theField = (InputDateTime) field;

        DateTimeElement element = new DateTimeElement();
		element.setIsWritable(theField.getIsWritable());
		element.setName(getName(theField, namespace));
		element.setLabel(theField.getLabel());
		// The date delta passes straight through as the element's year delta.
		element.setYearDelta(theField.getDateDelta());
		element.setIsRequired(theField.getIsRequired());
		element.setValue(getValue(theField.getAttribute(),obj));
		element.setHelpText(theField.getHelp());
		return element;
	}
	
}
