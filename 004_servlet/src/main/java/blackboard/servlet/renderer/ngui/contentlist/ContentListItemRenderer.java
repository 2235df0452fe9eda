/*
 * Renders one item of a details-style content list. The constructor copies each display value from
 * the given ContentListItem, plus the caller's reorderable, displayIcon and type choices, into
 * fields. Render loads content-list/contentListItem.vm, passes title, body and all flags
 * unconditionally, passes each optional HTML or string value only when it is not empty, and writes
 * the result to the writer. The type is passed as the enum constant's name, so the template works
 * with it as a string.
 */
package blackboard.servlet.renderer.ngui.contentlist;

import blackboard.servlet.data.ngui.ContentListItem;
import blackboard.servlet.renderer.BaseRenderer;
import blackboard.servlet.renderer.external.RendererTemplate;
import blackboard.servlet.renderer.external.RendererTemplateFactory;
import blackboard.servlet.tags.ngui.contentlist.ContentListTag;
import blackboard.util.StringUtil;

import java.io.Writer;

/**
 * This class is used to render a details type content item
 */
public class ContentListItemRenderer extends BaseRenderer {

	/**
	 * Constructor
	 * 
	 * @param contentListItem
	 *            Details item
	 * @param reorderable
	 *            reorderable
	 * @param displayIcon displayIcon
	 * @param type content item type
	 */
	public ContentListItemRenderer(ContentListItem contentListItem, boolean reorderable, boolean displayIcon, ContentListTag.Type type) {
		// Both the item and the type must be non-null; either one being null fails with a
		// NullPointerException in this constructor.
		_iconUrl = contentListItem.getIconUrl();
		_title = contentListItem.getTitle();
		_url = contentListItem.getUrl();
		_onClick = contentListItem.getOnClick();
		_id = contentListItem.getId();
		_titleColor = contentListItem.getTitleColor();
		_bodyHtml = contentListItem.getBodyContents();
		_headerHtml = contentListItem.getHeaderHtml();
		_contextMenuHtml = contentListItem.getContextMenuHtml();
		_reorderable = reorderable;
		_isNewWindow = contentListItem.isNewWindow();
		_displayIcon = displayIcon;
		_oppositeSideHtml = contentListItem.getOppositeSideHtml();
		_htmlAfterTitle = contentListItem.getHtmlAfterTitle();
		_optionElementHtml = contentListItem.getOptionElementHtml();
		_alignmentPanelHtml = contentListItem.getAlignmentPanelHtml();
		// Replaces the field's Content default, so that default never reaches the template; the
		// template receives a constant name such as Content.
		_type = type.name();
		_titleSpanClass = contentListItem.getTitleSpanClass();
		_courseLinkIcon = contentListItem.getCourseLinkIcon();
		_detailsExtraStyle = contentListItem.getDetailsExtraStyle();
		_showCollapseExpand = contentListItem.isShowCollapseExpand();
		_isCollapsed = contentListItem.isCollapsed();
		_iconOverlayUrl = contentListItem.getIconOverlayUrl();
		_iconOverlayAlt = contentListItem.getIconOverlayAlt();
		_isSampleContent = contentListItem.isSampleContent();
		_isAssociatedToolAvailable = contentListItem.isAssociatedToolAvailable();
	}

	/**
	 * @see blackboard.servlet.renderer.Renderer#render(java.io.Writer)
	 */
	@Override
	public void render(final Writer w) {
		RendererTemplate template = RendererTemplateFactory.getInstance().loadTemplate("content-list/contentListItem.vm");
		// Title and body HTML are set even when null or empty, while the optional values below are
		// skipped when StringUtil.notEmpty fails, leaving them undefined in the template instead
		// of blank.
		template.setParameter("title", _title);

		if (StringUtil.notEmpty(_id)) {
			template.setParameter("id", _id);
		}

		if (StringUtil.notEmpty(_url)) {
			template.setParameter("url", _url);
		}
		
		// The onClick handler is passed independently of url, so an item may carry either, both or
		// neither.
		if (StringUtil.notEmpty(_onClick)) {
			template.setParameter("onClick", _onClick);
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

		template.setParameter("bodyHtml", _bodyHtml);

		if (StringUtil.notEmpty(_headerHtml)) {
			template.setParameter("headerHtml", _headerHtml);
		}

		if (StringUtil.notEmpty(_contextMenuHtml)) {
			template.setParameter("contextMenuHtml", _contextMenuHtml);
		}

		if (StringUtil.notEmpty(_alignmentPanelHtml)) {
			template.setParameter("alignmentPanelHtml", _alignmentPanelHtml);
		}

		if (StringUtil.notEmpty(_courseLinkIcon)) {
			template.setParameter("courseLinkIcon", _courseLinkIcon);
		}

		// These four values are always set, so the template never has to supply defaults for them.
		template.setParameter("isNewWindow", _isNewWindow);

		template.setParameter("reorderable", _reorderable);

		template.setParameter("displayIcon", _displayIcon);

		template.setParameter("type", _type);
		
		if (StringUtil.notEmpty(_optionElementHtml)) {
			template.setParameter("optionElementHtml", _optionElementHtml);
		}

		if (StringUtil.notEmpty(_htmlAfterTitle)) {
			template.setParameter("htmlAfterTitle", _htmlAfterTitle);
		}

		if (StringUtil.notEmpty(_oppositeSideHtml)) {
			template.setParameter("oppositeSideHtml", _oppositeSideHtml);
		}
		
		if (StringUtil.notEmpty(_titleSpanClass)) {
			template.setParameter("titleSpanClass", _titleSpanClass);
		}

		// Only non-empty styles are passed; an empty string is treated the same as null.
		if (StringUtil.notEmpty(_detailsExtraStyle)) {
			template.setParameter("detailsExtraStyle", _detailsExtraStyle);
		}

		// Collapse state is passed as two separate flags; isCollapsed is sent even when
		// showCollapseExpand is false.
		template.setParameter("showCollapseExpand", _showCollapseExpand);
		template.setParameter("isCollapsed", _isCollapsed);

		// The sample value starts with a space, and non-sample items get an empty string rather
		// than no value, so extraStyle is always defined for the template.
		if (_isSampleContent) {
			template.setParameter("extraStyle", " sample-content");
		} else {
			template.setParameter("extraStyle", "");
		}
		
		// Sent for every item, whether or not it is sample content.
		template.setParameter("isAssociatedToolAvailable", _isAssociatedToolAvailable);
		template.evaluate(w);
	}

	private final String    _iconUrl;
	private final String    _title;
	private final String    _url;
	private final String    _onClick;
	private final String    _id;
	private final String    _titleColor;
	private final String    _bodyHtml;
	private final String    _headerHtml;
	private final String    _contextMenuHtml;
	private final boolean   _reorderable;
	private final boolean   _isNewWindow;
	private final boolean   _displayIcon;
	private final String    _oppositeSideHtml;
	private final String    _htmlAfterTitle;
	private final String    _optionElementHtml;
	/**
	 * The initializer runs before the constructor body, which then always replaces it with
	 * type.name().
	 */
	private String          _type = ContentListTag.Type.Content.name();
	private final String    _titleSpanClass;
	private final String    _detailsExtraStyle;
	private final String    _alignmentPanelHtml;
	private final String    _courseLinkIcon;
	private final boolean   _showCollapseExpand;
	private final boolean   _isCollapsed;
	private final String    _iconOverlayUrl;
	private final String    _iconOverlayAlt;
	private final boolean   _isSampleContent;
	private final boolean   _isAssociatedToolAvailable;
}
