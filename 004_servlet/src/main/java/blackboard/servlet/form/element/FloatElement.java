package blackboard.servlet.form.element;

/**
 * A text input for decimal numbers, parsed and formatted with the current user's locale.
 */
public class FloatElement extends NumberElement
{
}
