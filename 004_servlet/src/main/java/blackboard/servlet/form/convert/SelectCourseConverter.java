/*
 * Builds a course selection element from a SelectCourse field. Its value is the course's viewable
 * identifier rather than its raw id, and max length, size and the usual form metadata are copied
 * from the field.
 */
package blackboard.servlet.form.convert;

import blackboard.persist.Id;
import blackboard.platform.forms.SelectCourse;
import blackboard.servlet.form.BaseFieldConverter;
import blackboard.servlet.form.FormElement;
import blackboard.servlet.form.element.SelectCourseElement;

/**
 * Convert SelectCourse objects to FormElement SelectCourse objects
 * 
 * 
 */

public class SelectCourseConverter extends BaseFieldConverter
{

	/* (non-Javadoc)
	 * @see blackboard.servlet.form.FieldConverter#convert(java.lang.Object, java.lang.Object, java.lang.String)
	 */
	public FormElement convert(Object field, Object obj, String namespace)
		throws Exception
	{
		SelectCourse theField = (SelectCourse) field;
		SelectCourseElement element = new SelectCourseElement();
		element.setIsWritable(theField.getIsWritable());
		element.setMaxLength(theField.getMaxLength());
		element.setSize(theField.getSize());
		// The attribute must hold an Id; the field turns it into the identifier shown to users,
		// and any null id is passed on to that field as is.
		Id courseId = (Id) getValue(theField.getAttribute(), obj);
		element.setValue(theField.getViewableIdentifier(courseId));
		element.setName(getName(theField, namespace));
		element.setLabel(theField.getLabel());
		element.setIsRequired(theField.getIsRequired());
		element.setHelpText(theField.getHelp());
		return element;
	}
}
