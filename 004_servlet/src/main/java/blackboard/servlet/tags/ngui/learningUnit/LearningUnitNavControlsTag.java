/*
 * Simple JSP tag that writes learning-unit navigation controls by passing its helper and warning
 * attributes to a renderer; an attribute left unset reaches the renderer as null.
 */
package blackboard.servlet.tags.ngui.learningUnit;

import blackboard.platform.content.LearningUnitNavigationHelper;
import blackboard.servlet.renderer.ngui.learningUnit.LearningUnitNavControlsRenderer;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.SimpleTagSupport;

public class LearningUnitNavControlsTag extends SimpleTagSupport {
	private LearningUnitNavigationHelper _helper = null;
	private String _warning = null;

	@Override
	public void doTag() throws JspException, IOException
	{
	  // A new renderer is built on each call, so no output state is kept between uses.
	  LearningUnitNavControlsRenderer renderer = new LearningUnitNavControlsRenderer(_helper, _warning);
		renderer.render(getJspContext().getOut());
	}

	public void setHelper(LearningUnitNavigationHelper helper) { this._helper = helper; }
	public void setWarning(String warning) { this._warning = warning; }
}
