/*
 * Supplies its own tag name and returns the base class's picker URL unchanged.
 */
package blackboard.servlet.tags;

public class SimpleWorkContextPickerTag extends BaseWorkContextPickerTag
{
	private static final String TAG_NAME = "SimpleWorkContextPickerTag";

	protected String getTagName() { return TAG_NAME; }

	protected String getPickerUrl()
	{
		return getBasePickerUrl();
	}
}
