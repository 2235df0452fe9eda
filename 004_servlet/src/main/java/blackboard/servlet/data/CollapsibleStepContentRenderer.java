/*
 * Builds the HTML that opens and closes one collapsible section of a step page. A caller sets the
 * id, title, instructions and flags, writes getStartHtml(), then its own body markup, then
 * getEndHtml(). Every element id in the start markup is derived from the div id: divId.h3 for the
 * heading, divId.img for the toggle icon, divId for the shown or hidden div and divId.div for the
 * inner div. The heading link passes the div id to toggleStepContentDivDisplay, which comes from
 * the script that is included when _jsRequired is set.
 */
package blackboard.servlet.data;

import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.intl.JsResource;

public class CollapsibleStepContentRenderer {
	private String _divId;
	private String _title;
	private String _instructions;
	private boolean _collapsed;
	private boolean _jsRequired;

	/**
	 * @param divId The value to set for _divId.
	 */
	public void setDivId(String divId) {
		_divId = divId;
	}
	/**
	 * @param title The value to set for _title.
	 */
	public void setTitle(String title) {
		_title = title;
	}
	/**
	 * @param instructions The value to set for _instructions.
	 */
	public void setInstructions(String instructions) {
		_instructions = instructions;
	}
	/**
	 * @param collapsed The value to set for _collapsed.
	 */
	public void setCollapsed(boolean collapsed) {
		_collapsed = collapsed;
	}
	/**
	 * @param jsRequired The value to set for _jsRequired.
	 */
	public void setJsRequired(boolean jsRequired) {
		_jsRequired = jsRequired;
	}

	public String getStartHtml() {
		// The "tags" bundle supplies the localized alt text for the toggle icon, with the title
		// filled into it.
		BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("tags");
		StringBuilder sb = new StringBuilder();
		if (_jsRequired) {
			sb.append("<script type='text/javascript' src='/javascript/collapsible_step_content_tag.js'></script>");
		}
		// The markup opens with a closing table tag, so the caller must already have a table open
		// when this is written.
		sb.append("</table><h3 id='");
		sb.append(_divId);
		sb.append(".h3' class='mdHead'><a href=\"javascript:toggleStepContentDivDisplay('");
		sb.append(_divId);
		sb.append("')\"><img id='");
		sb.append(_divId);
		sb.append(".img' border='0' align='absmiddle' alt='");
		// Both the alt text and the visible title are HTML-encoded; a null title is passed to the
		// bundle and the encoder as it is.
		sb.append(JsResource.encodeHTML(bundle.getString("step_content_div.expand_collapse.alt", _title)));
		sb.append("' src='/images/db/");
		// The collapsed flag sets both the icon and the div's display style, so they stay in step:
		// collapsed gives p.gif with display none, expanded gives m.gif with display block.
		sb.append(_collapsed ? "p.gif" : "m.gif");
		sb.append("'/><img border='0' src='/images/spacer.gif' width='10' alt='' height='1'/>");
		sb.append(JsResource.encodeHTML(_title));
		sb.append("</a></h3><div id='");
		sb.append(_divId);
		sb.append("' class='mdList' style='display: ");
		sb.append(_collapsed ? "none" : "block");
		sb.append(";'><div id='");
		sb.append(_divId);
		sb.append(".div' class='none'>\n<table cellspacing=\"0\" border=\"0\" cellpadding=\"5\" >\n");
		// The instructions row appears whenever instructions is non-null, so an empty string still
		// yields an empty row; the text is appended without encoding.
		if (_instructions != null) {
			sb.append("<tr class='instructionsBlock'>\n<td width='10' valign='top'><img border='0' src='/images/spacer.gif' width='10' alt='' height='1'></td>\n<td width='5' valign='top'><img border='0' src='/images/spacer.gif' width='5' alt='' height='1'></td>\n<td valign='top' width='100%' colspan='2'><span class='instructions'>");
			sb.append(_instructions);
			sb.append("</span>\n</td>\n</tr>\n");
		}
		// Leaves a row and its content cell open, so the caller's body lands in the third column
		// after the 10 and 5 pixel spacer cells.
		sb.append("<tr>\n<td width='10' valign='top'><img border='0' src='/images/spacer.gif' width='10' alt='' height='1'></td>\n<td width='5' valign='top'><img border='0' src='/images/spacer.gif' width='5' alt='' height='1'></td>\n<td class='bWhite'  valign='top'>");
		return sb.toString();
	}
	
	/**
	 * Closes the inner table and both divs opened by getStartHtml(), so the two calls must be used
	 * as a pair.
	 */
	public String getEndHtml() {
		return "</table>\n</div></div>\n";
	}
}
