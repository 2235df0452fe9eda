/*
 * Renders an entry's header by filling the collabEntryHeader Velocity template with a formatted
 * name, an anchor, extra header HTML and, when a button renderer was supplied, that button's
 * rendered markup.
 */
package blackboard.servlet.renderer.ngui.collab;

import blackboard.servlet.renderer.BaseRenderer;
import blackboard.servlet.renderer.external.RendererTemplate;
import blackboard.servlet.renderer.external.RendererTemplateFactory;
import blackboard.servlet.renderer.ngui.ButtonRenderer;
import blackboard.util.TextFormat;

import java.io.IOException;
import java.io.Writer;

/**
 * Renderer which renders the header portion of an entry
 *
 */
public class CollabEntryHeaderRenderer extends BaseRenderer {

	public CollabEntryHeaderRenderer(String name, String nameAnchor, String extraHeaderHtml, ButtonRenderer button) {
		_name = name;
		_nameAnchor = nameAnchor;
		_extraHeaderHtml = extraHeaderHtml;
		_button = button;
	}

	public void render(Writer w) throws IOException {
		// A null button yields hasButton false and a null buttonContent. Otherwise the button is
		// rendered to a string before the template is loaded.
		boolean hasButton = _button != null;
		String buttonContent = hasButton ? _button.render() : null;

		// Retrieve the velocity template
		RendererTemplate template = RendererTemplateFactory.getInstance().loadTemplate(
				"collab/collabEntryHeader.vm");

		// Add velocity parameters
		template.setParameter("name", TextFormat.format(_name, 0));
		// Only the name passes through TextFormat.format, while the anchor and extra header HTML
		// go to the template unchanged.
		template.setParameter("nameAnchor", _nameAnchor);
		template.setParameter("extraHeaderHtml", _extraHeaderHtml);
		template.setParameter("hasButton", hasButton);
		template.setParameter("buttonContent", buttonContent);

		// Evaluate the template
		template.evaluate(w);
	}

	private final String _name;
	private final String _nameAnchor;
	private final String _extraHeaderHtml;
	private ButtonRenderer _button;
}
