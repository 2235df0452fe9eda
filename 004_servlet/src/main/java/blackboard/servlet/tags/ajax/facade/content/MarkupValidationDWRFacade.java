package blackboard.servlet.tags.ajax.facade.content;

import blackboard.base.MarkupValidation;
import blackboard.servlet.tags.ajax.facade.BaseDWRFacade;
import blackboard.util.HostUtil;

/**
 * Facade to format text for presentationable format.
 * 
 *
 */
public class MarkupValidationDWRFacade extends BaseDWRFacade
{

	/**
	 * Validates the markup passed in and fixes any error found.  The warning message (if any) and fixed
	 * Markup are returned.
	 * 
	 * @param htmlString String to fix markup errors in
	 * 
	 * @return Returns a String[], where the first element ([0]) contains a warning message for the markup,
	 *         and the second element ([1]) contains a fixed String to replace the markup passed in
	 */
	public String[] fixStringWithOutput(String htmlString)
	{
		// One MarkupValidation instance yields both values, so the warning and the fixed text
		// describe the same input.
		MarkupValidation fmtTxt = new MarkupValidation(htmlString);
		// Callers index the result, so the order must stay [0] warning, [1] fixed markup.
		return new String[] { fmtTxt.getWarningMessage(), fmtTxt.getFixedString() };
	}

	/**
	 * Checks to see if the markup passed in fails any validation
	 * 
	 * @param htmlString String to check for markup errors
	 * 
	 * @return true if the markup has errors or unbalanced tags
	 */
	public boolean hasInvalidMarkup(String htmlString)
	{
		MarkupValidation fmtTxt = MarkupValidation.createAndIncludeWarnings(htmlString);
		// Either condition on its own marks the markup invalid.
		return fmtTxt.hasError() || fmtTxt.hasUnbalancedTags();
	}

	/**
	 * Checks if the URL can be opened within a frame.
	 * 
	 * @param url
	 * @return false if the site has the X-Frame-Option set to deny.
	 */
	public boolean canLinkOpenInFrame(String url)
	{
		return HostUtil.canBeOpenedInFrame(url);
	}
}
