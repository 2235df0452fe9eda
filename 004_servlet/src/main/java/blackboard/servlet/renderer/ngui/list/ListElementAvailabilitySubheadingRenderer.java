/*
 * Renders a list element's availability subheading. The single stored availability string is
 * passed to the listElementAvailabilitySubheading template, and the result is written to the given
 * writer.
 */
package blackboard.servlet.renderer.ngui.list;

import blackboard.servlet.renderer.BaseRenderer;
import blackboard.servlet.renderer.external.RendererTemplate;
import blackboard.servlet.renderer.external.RendererTemplateFactory;

import java.io.IOException;
import java.io.Writer;

/**
 * Renders the availability subheading of a list element
 * 
 * 
 */
public class ListElementAvailabilitySubheadingRenderer extends BaseRenderer
{
	private final String _availability;

	public ListElementAvailabilitySubheadingRenderer(String availability)
	{
		_availability = availability;
	}

	@Override
	public void render(Writer w) throws IOException
	{
		RendererTemplate template = RendererTemplateFactory.getInstance().loadTemplate(
				"list/listElementAvailabilitySubheading.vm");
		// The text is passed unchanged, with no empty check.
		template.setParameter("availability", _availability);
		template.evaluate(w);
	}
}
