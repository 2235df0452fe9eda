/*
 * Collects the attributes of one step of a sequence map into a SequenceMapTab and hands it to the
 * nearest enclosing SequenceMapTag when the tag closes. The body is buffered but never written by
 * this tag. The enclosing tag must already have run its start tag, which creates the list the tab
 * is added to, and nesting the tab inside it guarantees that order.
 */
package blackboard.servlet.tags;

import blackboard.servlet.data.SequenceMapTab;
import blackboard.util.StringUtil;
import blackboard.util.UuidFactory;

import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.BodyTagSupport;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * This is meant to be nested inside a {@link SequenceMapTag}
 *
 */
public class SequenceMapTabTag extends BodyTagSupport {
	private String linkId;
	private String title;
	private String altTitle;
	private String altText;
	private String status;
	private String navItem;
	private boolean isCurrentTab;

	@Override
	public int doStartTag() {

		// Buffers the body; doEndTag never writes the buffer, so body content does not reach the
		// page.
		return EVAL_BODY_BUFFERED;
	}

	@Override
	public int doEndTag() throws JspTagException {
		try {
			// findAncestorWithClass walks up the parent chain, so the map tag may be any ancestor,
			// not just the direct parent.
			SequenceMapTag sequenceMapTag = (SequenceMapTag) TagSupport.findAncestorWithClass(this, SequenceMapTag.class);

			if (sequenceMapTag == null) {
				// Thrown inside the try, so the finally block still clears the fields.
				throw new JspTagException("SequenceMapTabTag must have enclosing SequenceMapTag.");
			}

			SequenceMapTab tab = new SequenceMapTab();
			// An empty or null linkId gets a fresh UUID, so two tabs written without a linkId
			// still get different ids.
			tab.setLinkId(StringUtil.notEmpty(linkId) ? linkId : UuidFactory.createUuid());
			tab.setAltText(altText);
			tab.setTitle(title);
			tab.setAltTitle(altTitle);
			tab.setStatus(status);
			tab.setNavItem(navItem);
			tab.setCurrentTab(isCurrentTab);
			tab.setNavItem(navItem);
			// The map tag appends to its list, so tabs keep the order in which their closing tags
			// are reached.
			sequenceMapTag.addSequenceMapTab(tab);
		} finally {
			// Clears title, altText, navItem and status so a reused handler does not carry them
			// into the next tab.
			reset();
		}

		return EVAL_PAGE;
	}

	private void reset() {
		title = null;
		altText = null;
		navItem = null;
		status = null;
	}

	public String getAltText() {
		return altText;
	}

	public void setAltText(String altText) {
		this.altText = altText;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setAltTitle(String title){
		this.altTitle = title;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getNavItem() {
		return navItem;
	}

	public boolean isCurrentTab() {
		return isCurrentTab;
	}

	public void setCurrentTab(boolean isCurrentTab) {
		this.isCurrentTab = isCurrentTab;
	}

	public void setNavItem(String navItem) {
		this.navItem = navItem;
	}

	public String getLinkId() {
		return linkId;
	}

	public void setLinkId(String tabLinkId) {
		this.linkId = tabLinkId;
	}
}
