package blackboard.servlet.renderer.ngui.collab;

import blackboard.servlet.renderer.BaseRenderer;
import blackboard.servlet.renderer.external.RendererTemplate;
import blackboard.servlet.renderer.external.RendererTemplateFactory;

import java.io.IOException;
import java.io.Writer;

/**
 * Renderer which renders the content portion of an entry
 *
 */
public class CollabEntryContentRenderer extends BaseRenderer {

	/**
	 * Both values go to the template unchanged, and contentHtml is markup.
	 */
	public CollabEntryContentRenderer(String cssClass, String contentHtml) {
		_cssClass = cssClass;
		_contentHtml = contentHtml;
	}

	public void render(Writer w) throws IOException {
		// Retrieve the velocity template
		RendererTemplate template = RendererTemplateFactory.getInstance().loadTemplate(
				"collab/collabEntryContent.vm");

		// Add velocity parameters
		template.setParameter("cssClass", _cssClass);
		template.setParameter("contentHtml", _contentHtml);

		// Evaluate the template
		template.evaluate(w);
	}

	private final String _cssClass;
	private final String _contentHtml;
}
