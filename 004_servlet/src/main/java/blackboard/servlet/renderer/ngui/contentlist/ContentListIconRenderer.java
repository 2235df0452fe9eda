/*
 * Renders a list of icon content items as one block. Each child renderer is asked for its HTML as
 * a string, in list order, and the strings are passed with the list settings to
 * content-list/contentListIcon.vm, whose output goes to the writer. An optional id-to-name map is
 * passed whole and also split into two maps by alternating entries.
 */
package blackboard.servlet.renderer.ngui.contentlist;

import blackboard.servlet.renderer.BaseRenderer;
import blackboard.servlet.renderer.Renderer;
import blackboard.servlet.renderer.external.RendererTemplate;
import blackboard.servlet.renderer.external.RendererTemplateFactory;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * This class is used to render list of icon content list items
 */
public class ContentListIconRenderer extends BaseRenderer {

	/**
	 * @param contentListItemRenderers
	 *            List of renderers to represent each content list item
	 * @param reorderable reorderable
	 * @param reorderType reorderType
	 * @param emptyMsg empty Message
	 * @param ItemIdToNameMap ItemIdToNameMap
	 */
	public ContentListIconRenderer(final String listId, final List<Renderer> contentListItemRenderers, boolean reorderable, final String reorderType,
			final String emptyMsg, final Map<String, String> ItemIdToNameMap)
	{
		_contentListItemRenderers = contentListItemRenderers;
		_reorderable = reorderable;
		_isEmpty = false;
		// A null or empty renderer list marks the list as empty and turns reordering off, whatever
		// the caller asked for.
		if (_contentListItemRenderers == null || _contentListItemRenderers.size() == 0) { // empty contentListItemRenderers
			_reorderable = false;
			_isEmpty = true;
		}

		_itemIdToNameMap = ItemIdToNameMap;
		_emptyMsg = emptyMsg;
		_reorderType = reorderType;
		_listId = listId;
	}

	/**
	 * @see blackboard.servlet.renderer.Renderer#render(java.io.Writer)
	 */
	@Override
	public void render(final Writer w) throws IOException {
		List<String> contentListItemsHtml;
		// Both halves are built fresh on every render, so repeated renders do not accumulate
		// entries.
		Map<String, String> _itemIdToNameMap1 = new LinkedHashMap<String, String> ();
		Map<String, String> _itemIdToNameMap2 = new LinkedHashMap<String, String> ();

		RendererTemplate template = RendererTemplateFactory.getInstance().loadTemplate("content-list/contentListIcon.vm");

		template.setParameter("isEmpty", _isEmpty);

		if (_isEmpty) {
			template.setParameter("emptyMsg", _emptyMsg);
		}

		template.setParameter("reorderable", _reorderable);

		template.setParameter("reorderType", _reorderType);

		template.setParameter("id", _listId);

		if (_itemIdToNameMap != null) {
			template.setParameter("itemIdToNameMap", _itemIdToNameMap);

			//split the map into 2, alternating the entries between them.
			int i = 0;
			// Entries are split by position in the source map's key order: keys a, b, c, d, e give
			// map1 {a, c, e} and map2 {b, d}, and the LinkedHashMap targets keep that order.
			for (String key : _itemIdToNameMap.keySet()) {
				if (i%2 == 0) {
					_itemIdToNameMap1.put (key, _itemIdToNameMap.get (key));
				} else {
					_itemIdToNameMap2.put (key, _itemIdToNameMap.get (key));
				}
				i++;
			}

			template.setParameter("itemIdToNameMap1", _itemIdToNameMap1);
			template.setParameter("itemIdToNameMap2", _itemIdToNameMap2);
		}
		if (!_isEmpty) {
			contentListItemsHtml = new ArrayList<String>();
			// Each child is rendered to a string here rather than into the writer, so the template
			// decides where the item HTML is placed.
			for (final Renderer renderer : _contentListItemRenderers) {
				contentListItemsHtml.add(renderer.render());
			}

			if (contentListItemsHtml.size() > 0) { // If any items were rendered
				template.setParameter("contentListItemsHtml", contentListItemsHtml);
			}
		}

		template.evaluate(w);
	}

	private final List<Renderer> _contentListItemRenderers;
	private boolean              _isEmpty;
	private boolean              _reorderable;
	private final String         _reorderType;
	private final String         _emptyMsg;
	private final Map<String, String> _itemIdToNameMap;
	private final String _listId;
}
