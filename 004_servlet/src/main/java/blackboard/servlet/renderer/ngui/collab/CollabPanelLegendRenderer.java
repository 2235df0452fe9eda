/*
 * Renders a collaboration panel with a custom legend by passing a CSS prefix, body HTML and a
 * generated unique id to the collabPanelLegend Velocity template.
 */
package blackboard.servlet.renderer.ngui.collab;

import blackboard.servlet.renderer.BaseRenderer;
import blackboard.servlet.renderer.external.RendererTemplate;
import blackboard.servlet.renderer.external.RendererTemplateFactory;
import blackboard.util.UuidFactory;

import java.io.IOException;
import java.io.Writer;

/**
 * Collaboration panel with custom legend
 *
 */
public class CollabPanelLegendRenderer extends BaseRenderer {
	public CollabPanelLegendRenderer(String cssPrefix, String bodyContent) {
		super();
		_cssPrefix = cssPrefix;
		_bodyContent = bodyContent;
	}

	/**
	 * Each render call creates a new UUID, so rendering the same instance twice yields two
	 * different ids in the output.
	 */
	public void render(Writer w) throws IOException {
		// Retrieve the velocity template
		RendererTemplate template = RendererTemplateFactory.getInstance().loadTemplate("collab/collabPanelLegend.vm");

		// Populate any parameters
		template.setParameter("uniqueId", UuidFactory.createUuid());
		template.setParameter("cssPrefix", _cssPrefix);
		template.setParameter("bodyContent", _bodyContent);

		// Evaluate the template
		template.evaluate(w);
	}

	private final String _cssPrefix;
	private final String _bodyContent;
}
