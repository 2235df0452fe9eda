/*
 * Renders the collab client-side templates by filling collab/collabTemplates.vm with the jsProxy
 * value given at construction and writing the result straight to the supplied writer.
 */
package blackboard.servlet.renderer.ngui.collab;

import blackboard.servlet.renderer.BaseRenderer;
import blackboard.servlet.renderer.external.RendererTemplate;
import blackboard.servlet.renderer.external.RendererTemplateFactory;

import java.io.IOException;
import java.io.Writer;

public class CollabTemplatesRenderer extends BaseRenderer {
	
	public CollabTemplatesRenderer(String jsProxy)
	{
		_jsProxy = jsProxy;
	}

	@Override
	public void render(Writer w) throws IOException {
		
		RendererTemplate template = RendererTemplateFactory.getInstance().loadTemplate("collab/collabTemplates.vm");
		
		template.setParameter("jsProxy", _jsProxy); 
		
		template.evaluate(w);

	}

	private final String    _jsProxy;

}
