/*
 * Renders a list of pre-rendered item HTML fragments by filling a Velocity template with the
 * items, the list id, reorder settings, action bar and option header HTML, and an empty-list
 * message. Construction fixes most values. The list id and the ordered id list can still be
 * changed through setters, and render reads whatever is set at the moment it is called.
 */
package blackboard.servlet.renderer.ngui.canvas;

import blackboard.platform.intl.BundleManagerFactory;
import blackboard.servlet.renderer.BaseRenderer;
import blackboard.servlet.renderer.external.RendererTemplate;
import blackboard.servlet.renderer.external.RendererTemplateFactory;
import blackboard.util.StringUtil;

import java.io.Writer;
import java.util.List;
import java.util.Map;

public class CanvasRenderer extends BaseRenderer {

	private final List<String> _listItemsHtml;
	private final Map<String, String> _itemIdToNameMap;
	private String _listId;
	private boolean _reorderable = false;
	private final String _reorderType;
	/**
	 * Chooses between the top-level canvas template with container/buildList classes and the
	 * sub-canvas template with details/subList classes.
	 */
	private boolean _isTopLevelList = true;
	private final String _listActionBarTopHtml;
	private final String _listActionBarBottomHtml;
	private final String _listOptionHeaderTopHtml;
	private final String _listOptionHeaderBotHtml;
	private final String _emptyMsg;

	/**
	 * Set only through setOrderedIdList, so it reaches the template as null unless that setter
	 * runs before render.
	 */
	private List<String> _orderedIdList;

	public CanvasRenderer(List<String> listItemsHtml, String listId, boolean reorderable, boolean isTopLevelList, 
			Map<String, String> itemIdToNameMap, 
			String listOptionHeaderTopHtml, String listOptionHeaderBotHtml, String listActionBarTopHtml, String listActionBarBottomHtml, 
			String reorderType, String emptyMsg) {
		_listItemsHtml = listItemsHtml;
		_listId = listId;
		_reorderable = reorderable;
		_isTopLevelList = isTopLevelList;
		_itemIdToNameMap = itemIdToNameMap;
		_listActionBarTopHtml = listActionBarTopHtml;
		_listActionBarBottomHtml = listActionBarBottomHtml;
		_listOptionHeaderTopHtml = listOptionHeaderTopHtml;
		_listOptionHeaderBotHtml = listOptionHeaderBotHtml;
		_reorderType = reorderType;
		_emptyMsg = emptyMsg;

	}

	/* 
	 * @see blackboard.servlet.renderer.Renderer#render(java.io.Writer)
	 */
	public void render(Writer w) {

		String templateName = null;

		if(_isTopLevelList) {
			templateName = "/canvas/canvas.vm";
		} else {
			templateName = "/canvas/canvaSubCanvas.vm";
		}

		RendererTemplate template = RendererTemplateFactory.getInstance().loadTemplate(templateName);

		template.setParameter("listItemsHtml", _listItemsHtml);
		// The same flag that picked the template also picks the wrapping div and ul classes, so
		// the two always match.
		if(_isTopLevelList) {
			template.setParameter("divClass", "container");
			template.setParameter("ulClass", "buildList");
		} else {
			template.setParameter("divClass", "details");
			template.setParameter("ulClass", "subList");
		}
		template.setParameter("reorderable", _reorderable);
		template.setParameter("ulId", _listId);
		template.setParameter("itemIdToNameMap", _itemIdToNameMap);
		template.setParameter("orderedIdList", _orderedIdList);
		template.setParameter("reorderType", _reorderType);
		template.setParameter("listOptionHeaderTopHtml", _listOptionHeaderTopHtml);
		template.setParameter("listOptionHeaderBotHtml", _listOptionHeaderBotHtml);
		template.setParameter("topListActionBarHtml", _listActionBarTopHtml);
		template.setParameter("bottomListActionBarHtml", _listActionBarBottomHtml);

		// When StringUtil.notEmpty rejects the supplied message, the default text is read from the
		// ng_tags bundle under list.emptyMsg.default on every render call.
		if(StringUtil.notEmpty(_emptyMsg)) {
			template.setParameter("emptyMsg", _emptyMsg);
		} else {
			template.setParameter("emptyMsg", BundleManagerFactory.getInstance().getBundle("ng_tags").getString("list.emptyMsg.default"));
		}

		template.evaluate(w);
	}

	/**
	 * Overrides the constructor's list id, and only affects output if called before render.
	 */
	public void setListId(String listId) {
		_listId = listId;
	}
	
	public void setOrderedIdList(List<String> list) {
		_orderedIdList = list;
	}

}
