/*
 * Renders a titled collaboration panel by passing an id, title, CSS prefix and body HTML to the
 * collabPanel Velocity template.
 */
package blackboard.servlet.renderer.ngui.collab;

import blackboard.servlet.renderer.BaseRenderer;
import blackboard.servlet.renderer.external.RendererTemplate;
import blackboard.servlet.renderer.external.RendererTemplateFactory;
import blackboard.util.UuidFactory;

import java.io.IOException;
import java.io.Writer;

/**
 * Collaboration panel
 *
 */
public class CollabPanelRenderer extends BaseRenderer {

	public CollabPanelRenderer(final String id, String title, final String cssPrefix, String bodyContent) {
		super();
		_id = id;
		_title = title;
		_cssPrefix = cssPrefix;
		_bodyContent = bodyContent;
	}

	/**
	 * A null id is replaced by a fresh UUID on each render call, so such a panel gets a different
	 * id every time. Any non-null id, even an empty one, is used as given.
	 */
	public void render(Writer w) throws IOException {
		// Retrieve the velocity template
		RendererTemplate template = RendererTemplateFactory.getInstance().loadTemplate("collab/collabPanel.vm");

		// Populate any parameters
		template.setParameter("id", (_id != null ? _id : UuidFactory.createUuid()));
		template.setParameter("title", _title);
		template.setParameter("cssPrefix", _cssPrefix);
		template.setParameter("bodyContent", _bodyContent);

		// Evaluate the template
		template.evaluate(w);
	}

	private final String _id;
	private final String _title;
	private final String _cssPrefix;
	private final String _bodyContent;
}
