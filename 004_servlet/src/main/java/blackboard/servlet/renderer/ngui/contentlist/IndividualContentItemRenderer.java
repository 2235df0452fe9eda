/*
 * Renders a single content item with content-list/individualContentItem.vm. The constructor reads
 * a smaller set of values than the list item renderers (title, url, title color, id, body, header,
 * alignment panel and new-window flag) from the given item, and render passes them to the template
 * and writes the result to the writer.
 */
package blackboard.servlet.renderer.ngui.contentlist;

import blackboard.servlet.data.ngui.ContentListItem;
import blackboard.servlet.renderer.BaseRenderer;
import blackboard.servlet.renderer.external.RendererTemplate;
import blackboard.servlet.renderer.external.RendererTemplateFactory;
import blackboard.util.StringUtil;

import java.io.Writer;

/**
 * This class is used to render an individual content item.
 */
public class IndividualContentItemRenderer extends BaseRenderer {

	/**
	 * Constructor
	 * 
	 * @param individualContentItem
	 *            Individual Displayable item for the content list
	 */
	public IndividualContentItemRenderer(ContentListItem individualContentItem, boolean reorderable) {
		// A null item fails here with a NullPointerException.
		_title = individualContentItem.getTitle();
		_url = individualContentItem.getUrl();
		_titleColor = individualContentItem.getTitleColor();
		_id = individualContentItem.getId();
		_bodyHtml = individualContentItem.getBodyContents();
		_reorderable = reorderable;
		_isNewWindow = individualContentItem.isNewWindow();
		_alignmentPanelHtml = individualContentItem.getAlignmentPanelHtml();
		_headerHtml = individualContentItem.getHeaderHtml();
	}

	/**
	 * @see blackboard.servlet.renderer.Renderer#render(java.io.Writer)
	 */
	@Override
	public void render(final Writer w) {
		RendererTemplate template = RendererTemplateFactory.getInstance().loadTemplate("content-list/individualContentItem.vm");
		// Title and body are set unconditionally; id, header, url, title color and alignment panel
		// are passed only when non-empty, so empty strings and nulls alike are left undefined.
		template.setParameter("title", _title);

		if (StringUtil.notEmpty(_id)) {
			template.setParameter("id", _id);
		}

		template.setParameter("bodyHtml", _bodyHtml);

		if (StringUtil.notEmpty(_headerHtml)) {
			template.setParameter("headerHtml", _headerHtml);
		}

		// Both flags are always set; reorderable comes from the caller rather than from the item.
		template.setParameter("isNewWindow", _isNewWindow);
		template.setParameter("reorderable", _reorderable);

		if (StringUtil.notEmpty(_url)) {
			template.setParameter("url", _url);
		}

		if (StringUtil.notEmpty(_titleColor)) {
			template.setParameter("titleColor", _titleColor);
		}

		if (StringUtil.notEmpty(_alignmentPanelHtml)) {
			template.setParameter("alignmentPanelHtml", _alignmentPanelHtml);
		}

		template.evaluate(w);
	}

	private final String  _title;
	private final String  _url;
	private final String  _titleColor;
	private final String  _id;
	private final String  _bodyHtml;
	private final boolean _reorderable;
	private final boolean _isNewWindow;
	private final String    _alignmentPanelHtml;
	private final String    _headerHtml;

}
