/*
 * Renders a block of instructions that can be collapsed, by passing the description, alternate
 * message, body content and initial visibility given at construction to the
 * collab/collapsibleInstructions.vm template and writing its output to the writer.
 */
package blackboard.servlet.renderer.ngui.collab;

import blackboard.servlet.renderer.BaseRenderer;
import blackboard.servlet.renderer.external.RendererTemplate;
import blackboard.servlet.renderer.external.RendererTemplateFactory;
import blackboard.util.UuidFactory;

import java.io.IOException;
import java.io.Writer;

/**
 * Used to render collapsible instructions
 */
public class CollapsibleInstructionsRenderer extends BaseRenderer {

	/**
	 * Constructor
	 * 
	 * @param bodyContent
	 *            The content of the box
	 *            
	 * @param visible
	 * 			  Determines whether the instructions should be initially visible or expanded
	 */
	public CollapsibleInstructionsRenderer(String description, String altMsg, String bodyContent, boolean visible) {
		_description = description;
		_altMsg = altMsg;
		_bodyContent = bodyContent;
		_visible = visible;
	}

	/**
	 * @see blackboard.servlet.renderer.Renderer#render(java.io.Writer)
	 */
	@Override
	public void render(final Writer w) throws IOException {

		RendererTemplate template = RendererTemplateFactory.getInstance()
				.loadTemplate("collab/collapsibleInstructions.vm");

		// A fresh UUID is created on every render call, so two renders of the same instance
		// produce two blocks with different ids.
		template.setParameter("uniqueId", UuidFactory.createUuid());
		template.setParameter("descriptionMsg", _description);
		template.setParameter("altMsg", _altMsg);
		template.setParameter("bodyContent", _bodyContent);
		// Passed as a boolean and always set, just as the string values are set even when they are
		// null.
		template.setParameter("visible", _visible);

		template.evaluate(w);

	}

	private final String _description;
	private final String _altMsg;
	private final String _bodyContent;
	private final boolean _visible;

}
