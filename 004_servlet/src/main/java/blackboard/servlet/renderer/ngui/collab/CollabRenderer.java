package blackboard.servlet.renderer.ngui.collab;

import blackboard.servlet.renderer.BaseRenderer;
import blackboard.servlet.renderer.Renderer;
import blackboard.servlet.renderer.external.RendererTemplate;
import blackboard.servlet.renderer.external.RendererTemplateFactory;

import java.io.IOException;
import java.io.Writer;

/**
 * This class is used to render the collab, in 1 or 2 columns (left, right)
 */
public class CollabRenderer extends BaseRenderer{

	/**
	 * Constructor
	 * @param cssPrefix
	 *            cssPrefix
	 * @param leftColumnRender
	 *            A renderer to render the left column
	 * @param rightColumnRender
	 *            A renderer to render the right column
	 */
	public CollabRenderer(String cssPrefix, Renderer leftColumnRender, Renderer rightColumnRender)
	{
		_leftColumnRender = leftColumnRender;
		_rightColumnRender = rightColumnRender;
		_cssPrefix = cssPrefix;
	}

	/**
	 * @see blackboard.servlet.renderer.Renderer#render(java.io.Writer)
	 */
	@Override
	public void render(final Writer w) throws IOException {
		
		// Both columns start as empty strings so a missing renderer contributes nothing rather
		// than null to the template.
		String l_leftColumnHtml = "";
		String l_rightColumnHtml = "";

		// A null right renderer leaves the right column empty, which selects the single-column
		// path below.
		if(null != _rightColumnRender) {
			l_rightColumnHtml = _rightColumnRender.render();
		}
		
		//if the right column is empty render only the left column,
		//without the collab template
		if(l_rightColumnHtml.trim().isEmpty()) {
			
			// The left renderer is called without a null check here, so it must be non-null
			// whenever the right column renders blank; whitespace-only right output counts as
			// blank.
			_leftColumnRender.render(w);
			
		} else {

			// Only reached when the right column has content, so a null left renderer yields an
			// empty left column inside the two-column template.
			if(null != _leftColumnRender) {
				l_leftColumnHtml = _leftColumnRender.render();
			}
	
			RendererTemplate template = RendererTemplateFactory.getInstance().loadTemplate("collab/collab.vm");
			
			template.setParameter("cssPrefix", _cssPrefix);
			template.setParameter("leftColumnHtml",  l_leftColumnHtml);
			template.setParameter("rightColumnHtml",  l_rightColumnHtml);
			
			template.evaluate(w);
		}

	}

	private final Renderer _leftColumnRender;
	private final Renderer _rightColumnRender;
	private final String    _cssPrefix;

}
