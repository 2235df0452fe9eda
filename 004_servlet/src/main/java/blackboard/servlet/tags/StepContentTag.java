/*
 * Wraps its body in the legacy start and end markup of a data element renderer. doStartTag creates
 * the renderer and writes the start markup, the body is written through directly, and doEndTag
 * writes the end markup and drops the renderer.
 */
package blackboard.servlet.tags;

import blackboard.servlet.renderer.ngui.datacollection.DataElementRenderer;

import java.io.IOException;

import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.BodyTagSupport;

public class StepContentTag extends BodyTagSupport {
    private static final long serialVersionUID = -7753029698950116501L;

    private transient DataElementRenderer _dataElementRenderer;

    @Override
    public int doStartTag() {
        _dataElementRenderer = new DataElementRenderer(null, null, false, false, null, null, false);
        _dataElementRenderer.renderLegacyStart(pageContext.getOut());
        return EVAL_BODY_INCLUDE;
    }

    @Override
    public int doEndTag() throws JspTagException {
        try {
            _dataElementRenderer.renderLegacyEnd(pageContext.getOut());
        } catch (IOException e) {
            throw new JspTagException("Could not render step content.", e);
        }

        // Clearing lets a reused instance start fresh; doEndTag depends on doStartTag having
        // created the renderer first.
        reset();
        return EVAL_PAGE;
    }

    private void reset() {
        _dataElementRenderer = null;
    }

}
