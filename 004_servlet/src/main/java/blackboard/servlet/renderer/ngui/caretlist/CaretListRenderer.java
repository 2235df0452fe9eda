/*
 * Sorts a list of caret groups and renders it through the caretList Velocity template, together
 * with an inverse alignment value, a return URL and an icon flag.
 */
package blackboard.servlet.renderer.ngui.caretlist;

import blackboard.servlet.data.CaretGroup;
import blackboard.servlet.renderer.BaseRenderer;
import blackboard.servlet.renderer.external.RendererTemplate;
import blackboard.servlet.renderer.external.RendererTemplateFactory;
import blackboard.servlet.util.TagUtil;

import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CaretListRenderer extends BaseRenderer {
	
	private List<CaretGroup> _caretList = null;
	private final String _returnUrl;
	private final boolean _includeIcons;
	
	public CaretListRenderer(List<CaretGroup> caretList, 
			String returnUrl, boolean includeIcons) {
		_caretList = caretList;
		_returnUrl = returnUrl;
		_includeIcons = includeIcons;
	}

	
	public void render(Writer w) {
		RendererTemplate template;
		template = RendererTemplateFactory.getInstance().loadTemplate(
		"/caretlist/caretList.vm");
		// A null list is replaced by an empty one and stored in the field, so later renders reuse
		// it and the template always receives a list.
		if(_caretList==null) {
			_caretList = new ArrayList<CaretGroup>();
		}
		// Sorts in place by CaretGroup's natural order, so a list handed in by the caller is
		// reordered too.
		Collections.sort(_caretList);
		String _align = TagUtil.getAlignAttrValue(TagUtil.RelativeAlignment.INVERSE);
		template.setParameter("caretList", _caretList);
		template.setParameter("align", _align);
		template.setParameter("returnUrl", _returnUrl);
		template.setParameter("includeIcons", _includeIcons);
		template.evaluate(w);
	}
		
}
