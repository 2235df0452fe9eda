package blackboard.servlet.form.element;

/**
 * A text input taking the viewable identifier of a course.
 */
public class SelectCourseElement extends TextElement
{
}
