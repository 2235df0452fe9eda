/*
 * Renders one item of an icon-style content list. The constructor reads each display value from
 * the given ContentListItem once and stores it in a field, so values set on the item afterwards
 * are not seen. Render then loads content-list/contentListIconItem.vm, passes those values and
 * writes the output to the writer. Whether the item can be reordered comes from the caller, not
 * from the item.
 */
package blackboard.servlet.renderer.ngui.contentlist;

import blackboard.servlet.data.ngui.ContentListItem;
import blackboard.servlet.renderer.BaseRenderer;
import blackboard.servlet.renderer.external.RendererTemplate;
import blackboard.servlet.renderer.external.RendererTemplateFactory;
import blackboard.util.StringUtil;

import java.io.Writer;

/**
 * This class is used to render an Icon item
 */
public class ContentListIconItemRenderer extends BaseRenderer {

	/**
	 * Constructor
	 *
	 * @param contentListIconItem
	 *            Icon item
	 */
	public ContentListIconItemRenderer(ContentListItem contentListIconItem, boolean reorderable) {
		// A null item fails here with a NullPointerException, before any field is assigned.
		_iconUrl = contentListIconItem.getIconUrl();
		_title = contentListIconItem.getTitle();
		_url = contentListIconItem.getUrl();
		_id = contentListIconItem.getId();
		_titleColor = contentListIconItem.getTitleColor();
		_bodyHtml = contentListIconItem.getBodyContents();
		_contextMenuHtml = contentListIconItem.getContextMenuHtml();
		_reorderable = reorderable;
		_isNewWindow = contentListIconItem.isNewWindow();
		_courseLinkIcon = contentListIconItem.getCourseLinkIcon();
		_iconOverlayUrl = contentListIconItem.getIconOverlayUrl();
		_iconOverlayAlt = contentListIconItem.getIconOverlayAlt();
	}

	/**
	 * @see blackboard.servlet.renderer.Renderer#render(java.io.Writer)
	 */
	@Override
	public void render(final Writer w) {

		RendererTemplate template = RendererTemplateFactory.getInstance().loadTemplate("content-list/contentListIconItem.vm");

		// Title and body HTML are always passed, even when null or empty; the optional string
		// values are set only when StringUtil.notEmpty holds, so the template sees them as absent
		// rather than blank.
		template.setParameter("title", _title);

		if (StringUtil.notEmpty(_id)) {
			template.setParameter("id", _id);
		}
		
		if (StringUtil.notEmpty(_url)) {
			template.setParameter("url", _url);
		}

		if (StringUtil.notEmpty(_titleColor)) {
			template.setParameter("titleColor", _titleColor);
		}

		if (StringUtil.notEmpty(_iconUrl)) {
			template.setParameter("iconUrl", _iconUrl);
		}

		if (StringUtil.notEmpty(_iconOverlayUrl)) {
			template.setParameter("iconOverlayUrl", _iconOverlayUrl);
		}

		if (StringUtil.notEmpty(_iconOverlayAlt)) {
			template.setParameter("iconOverlayAlt", _iconOverlayAlt);
		}

		if (StringUtil.notEmpty(_courseLinkIcon)) {
			template.setParameter("courseLinkIcon", _courseLinkIcon);
		}

		template.setParameter("bodyHtml", _bodyHtml);

		if (StringUtil.notEmpty(_contextMenuHtml)) {
			template.setParameter("contextMenuHtml", _contextMenuHtml);
		}

		// Both flags are always set, so the template gets an explicit true or false for each.
		template.setParameter("isNewWindow", _isNewWindow);

		template.setParameter("reorderable", _reorderable);

		template.evaluate(w);
	}

	private final String  _iconUrl;
	private final String  _title;
	private final String  _url;
	private final String  _id;
	private final String  _titleColor;
	private final String  _bodyHtml;
	private final String  _contextMenuHtml;
	private final boolean _reorderable;
	private final boolean _isNewWindow;
	private final String  _courseLinkIcon;
	private final String _iconOverlayUrl;
	private final String _iconOverlayAlt;
}
