/*
 * Renders a sequence map layout from a buffered tag body and a single submit step. A nested
 * component registers the submit step through setSubmitStepRenderer, and it can flag required
 * fields through setIsRequired, both via the data-collection delegate interface. doEndTag then
 * passes the required flag to the submit renderer and hands three parts to
 * SequenceMapWrapperRenderer: the top submit area, the full submit step and the body text.
 * Ordinary steps and step groups are refused.
 */
package blackboard.servlet.tags;

import blackboard.servlet.renderer.legacy.SequenceMapWrapperRenderer;
import blackboard.servlet.renderer.ngui.datacollection.DataCollectionComponentRendererDelegate;
import blackboard.servlet.renderer.ngui.datacollection.StepGroupRenderer;
import blackboard.servlet.renderer.ngui.datacollection.StepRenderer;
import blackboard.servlet.renderer.ngui.datacollection.SubmitStepRenderer;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTagSupport;

/**
 * Wrapper for a sequence map layout
 *
 */
public class SequenceMapWrapperTag extends BodyTagSupport
    implements DataCollectionComponentRendererDelegate
{
  private static final long serialVersionUID = -7974513854484516883L;

  /**
   * Filled in by a nested component before doEndTag runs; it is transient, so it is left out when
   * the tag is serialized.
   */
  private transient SubmitStepRenderer _submitStepRenderer;

  private boolean hasRequiredFields = false;

  @Override
  public void setSubmitStepRenderer(SubmitStepRenderer submitStepRenderer)
  {
    _submitStepRenderer = submitStepRenderer;
  }

  @Override
  public int doStartTag()
  {
    // Buffering lets doEndTag read the body through getBodyContent() and pass it to the renderer
    // instead of writing it out directly.
    return EVAL_BODY_BUFFERED;
  }

  @Override
  public int doEndTag() throws JspException
  {
    try
    {
      // The body must have registered a submit step by now; the IllegalArgumentException is
      // wrapped into a JspException by the catch below.
      if (_submitStepRenderer == null)
        throw new IllegalArgumentException("SequenceMapWrapper page must have a submit step");

      // This is set before both render calls so the submit step output reflects whether required
      // fields were flagged.
      _submitStepRenderer.setHasRequiredFields(hasRequiredFields);

      SequenceMapWrapperRenderer renderer = new SequenceMapWrapperRenderer(
          _submitStepRenderer.renderTopSubmitArea(), _submitStepRenderer.render(true), getBodyContent().getString());

      renderer.render(pageContext.getOut());

      // Cleared so a reused tag instance cannot carry an old renderer into its next use, and the
      // null check applies again.
      _submitStepRenderer = null;

      return EVAL_PAGE;
    }
    catch (Exception e)
    {
      throw new JspException(e);
    }
  }

  @Override
  public void addStepRenderer(StepRenderer stepRenderer)
  {
    // Only a submit step may be registered with this wrapper.
    throw new IllegalArgumentException("Can't add a step to a sequence map wrapper");
  }

  @Override
  public void setIsRequired()
  {
    hasRequiredFields = true;
  }

  @Override
  public void addStepGroupRenderer(StepGroupRenderer submitStepRenderer)
  {
    throw new IllegalArgumentException("Can't add a step group to a sequence map wrapper");
  }
}
