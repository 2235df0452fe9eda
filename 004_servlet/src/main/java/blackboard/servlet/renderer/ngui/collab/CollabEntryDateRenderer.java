package blackboard.servlet.renderer.ngui.collab;

import blackboard.servlet.renderer.BaseRenderer;
import blackboard.servlet.renderer.external.RendererTemplate;
import blackboard.servlet.renderer.external.RendererTemplateFactory;

import java.io.IOException;
import java.io.Writer;

/**
 * Renderer which renders the date portion of an entry
 *
 */
public class CollabEntryDateRenderer extends BaseRenderer {

	/**
	 * Both values go to the template unchanged, and dateHtml is markup.
	 */
	public CollabEntryDateRenderer(String cssClass, String dateHtml) {
		_cssClass = cssClass;
		_dateHtml = dateHtml;
	}

	public void render(Writer w) throws IOException {
		// Retrieve the velocity template
		RendererTemplate template = RendererTemplateFactory.getInstance().loadTemplate(
				"collab/collabEntryDate.vm");

		// Add velocity parameters
		template.setParameter("cssClass", _cssClass);
		template.setParameter("dateHtml", _dateHtml);

		// Evaluate the template
		template.evaluate(w);
	}

	private final String _cssClass;
	private final String _dateHtml;
}
