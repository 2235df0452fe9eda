/*
 * Assembles one collaboration entry from up to four child renderers (header, date, content and
 * footer). It renders each one to a string and places the results, along with a CSS class, into
 * the collabEntry Velocity template.
 */
package blackboard.servlet.renderer.ngui.collab;

import blackboard.servlet.renderer.BaseRenderer;
import blackboard.servlet.renderer.Renderer;
import blackboard.servlet.renderer.external.RendererTemplate;
import blackboard.servlet.renderer.external.RendererTemplateFactory;

import java.io.IOException;
import java.io.Writer;

/**
 * Renderer which renders a single entry
 *
 */
public class CollabEntryRenderer extends BaseRenderer {

	public CollabEntryRenderer(String cssClass, Renderer entryHeaderRenderer, Renderer entryDateRenderer,
			Renderer entryContentRenderer, Renderer entryFooterRenderer) {
		_cssClass = cssClass;
		_entryHeaderRenderer = entryHeaderRenderer;
		_entryDateRenderer = entryDateRenderer;
		_entryContentRenderer = entryContentRenderer;
		_entryFooterRenderer = entryFooterRenderer;
	}

	public void render(Writer w) throws IOException {
		// Each missing child renderer becomes an empty string, so the template always gets four
		// strings. The children render in header, date, content, footer order, all before the
		// template is loaded.
		String entryHeaderHtml = (_entryHeaderRenderer == null ? "" : _entryHeaderRenderer.render());
		String entryDateHtml = (_entryDateRenderer == null ? "" : _entryDateRenderer.render());
		String entryContentHtml = (_entryContentRenderer == null ? "" : _entryContentRenderer.render());
		String entryFooterHtml = (_entryFooterRenderer == null ? "" : _entryFooterRenderer.render());

		// Retrieve the velocity template
		RendererTemplate template = RendererTemplateFactory.getInstance().loadTemplate("collab/collabEntry.vm");

		// Add velocity parameters
		template.setParameter("cssClass", _cssClass);
		template.setParameter("entryHeaderHtml", entryHeaderHtml);
		template.setParameter("entryDateHtml", entryDateHtml );
		template.setParameter("entryContentHtml", entryContentHtml);
		template.setParameter("entryFooterHtml", entryFooterHtml);

		// Evaluate the template
		template.evaluate(w);
	}

	private final String _cssClass;
	/**
	 * Held as the general Renderer type, so any renderer, not only the collab ones, can fill each
	 * slot.
	 */
	private final Renderer _entryHeaderRenderer;
	private final Renderer _entryDateRenderer;
	private final Renderer _entryContentRenderer;
	private final Renderer _entryFooterRenderer;
}
