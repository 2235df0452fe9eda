package blackboard.servlet.form.element;

/**
 * A text input taking the viewable identifier of a user.
 */
public class SelectUserElement extends TextElement
{
}
