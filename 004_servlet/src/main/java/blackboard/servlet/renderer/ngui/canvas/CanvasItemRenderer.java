package blackboard.servlet.renderer.ngui.canvas;

import blackboard.servlet.data.ngui.ItemDetail;
import blackboard.servlet.renderer.BaseRenderer;
import blackboard.servlet.renderer.external.RendererTemplate;
import blackboard.servlet.renderer.external.RendererTemplateFactory;

import java.io.Writer;
import java.util.List;

/**
 * Renderer class to Render subclasses of CanvasItemDrawer.
 * A CanvasItem(List) consists of any number of CanvasItem(Lists), and this class contains
 * two List members to help list out the sub Renderers.  
 * 
 */
public class CanvasItemRenderer extends BaseRenderer {
	
	/**
	 * Every field but _reorderable is final, and all of them are set only in the constructor.
	 */
	private final String _id;
	private final String _idPrefix;
	private final String _title;
	private final String _bodyHtml;
	private final List<String> _sublistHtmls;
	private final List<ItemDetail> _itemDetails;
	private final String _optionElementHtml;
	private final String _contextMenuHtml;
	private boolean _reorderable = false;
	private final String _templateName;

	private final String _cssClasses;
	/**
	 * Constructor
	 * @param id
	 * @param idPrefix
	 * @param title
	 * @param bodyHtml
	 * @param detailList
	 * @param optionElementHtml
	 * @param contextMenuHtml
	 * @param sublistHtmls
	 * @param reorderable
	 * @param templateName
	 * @param cssClasses
	 */
	public CanvasItemRenderer(String id, String idPrefix, String title, String bodyHtml, List<ItemDetail> detailList, 
			String optionElementHtml, String contextMenuHtml, List<String> sublistHtmls, boolean reorderable, String templateName, String cssClasses ) {
		// The lists are stored by reference, so changes made by the caller before render show up
		// in the output.
		_id = id;
		_idPrefix = idPrefix;
		_title = title;
		_bodyHtml = bodyHtml;
		_itemDetails = detailList;
		_contextMenuHtml = contextMenuHtml;
		_optionElementHtml = optionElementHtml;
		_sublistHtmls = sublistHtmls;
		_reorderable = reorderable;
		_templateName = templateName;
		
		_cssClasses = cssClasses;
	}
	
	/* 
	 * @see blackboard.servlet.renderer.Renderer#render(java.io.Writer)
	 */
	public void render(Writer w) {

		
		// The template is chosen per instance, so one renderer class serves every canvas item
		// layout.
		RendererTemplate template = RendererTemplateFactory.getInstance().loadTemplate(_templateName);
				
		template.setParameter("id", _id);
		template.setParameter("idPrefix", _idPrefix);
		template.setParameter("title", _title);
		template.setParameter("bodyHtml", _bodyHtml);
		template.setParameter("itemDetails", _itemDetails);
		template.setParameter("contextMenuHtml", _contextMenuHtml);
		template.setParameter("optionElementHtml", _optionElementHtml);
		template.setParameter("sublistHtmls", _sublistHtmls);
		template.setParameter("reorderable", _reorderable);
		template.setParameter("cssClasses", _cssClasses);
		
		template.evaluate(w);
	}
	
	/**
	 * @return the id for this canvasItem
	 */
	public String getId() {
		return _id;
	}
	
	/**
	 * @return title
	 */
	public String getTitle() {
		return _title;
	}
}
