/*
 * Groups the steps declared inside it into one numbered block of a data collection. Each nested
 * step hands its StepRenderer to this tag through addStepRenderer while the body runs. doEndTag
 * then numbers those steps from 1, wraps them in a StepGroupRenderer and passes that to the
 * enclosing renderer delegate. Submit-step renderers and the required flag are not kept here but
 * forwarded to that enclosing delegate, and a group refuses to hold another group.
 */
package blackboard.servlet.tags.ngui.datacollection;

import blackboard.servlet.renderer.RendererDelegateHelper;
import blackboard.servlet.renderer.ngui.datacollection.DataCollectionComponentRendererDelegate;
import blackboard.servlet.renderer.ngui.datacollection.StepGroupRenderer;
import blackboard.servlet.renderer.ngui.datacollection.StepRenderer;
import blackboard.servlet.renderer.ngui.datacollection.SubmitStepRenderer;
import blackboard.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTagSupport;

public class StepGroupTag extends BodyTagSupport implements DataCollectionComponentRendererDelegate
{

  private String _title;
  private boolean _active;
  /**
   * Created on the first added step and set back to null by reset, so null means no steps yet.
   */
  private List<StepRenderer> _stepRenderers;

  @Override
  public void addStepGroupRenderer(StepGroupRenderer submitStepRenderer)
  {
    // Any step group that reports to this tag as its delegate fails here, so groups cannot be
    // nested.
    throw new IllegalArgumentException("Step groups cannot be nested");
  }

  @Override
  public void addStepRenderer(StepRenderer stepRenderer)
  {
    if (_stepRenderers == null)
    {
      _stepRenderers = new ArrayList<StepRenderer>();
    }
    _stepRenderers.add(stepRenderer);
  }

  @Override
  public void setSubmitStepRenderer(SubmitStepRenderer submitStepRenderer)
  {
    DataCollectionComponentRendererDelegate delegate = RendererDelegateHelper.findRendererDelegate(this, DataCollectionComponentRendererDelegate.class, false);
    delegate.setSubmitStepRenderer(submitStepRenderer);
  }

  @Override
  public void setIsRequired()
  {
    DataCollectionComponentRendererDelegate delegate = RendererDelegateHelper.findRendererDelegate(this, DataCollectionComponentRendererDelegate.class, false);
    delegate.setIsRequired();
  }

  @Override
  public int doStartTag()
  {
    DataCollectionComponentRendererDelegate delegate = RendererDelegateHelper.findRendererDelegate(this, DataCollectionComponentRendererDelegate.class, false);
    if (delegate == null)
    {
      throw new IllegalArgumentException("Step group must be in a data collection");
    }

    if (StringUtil.isEmpty(_title))
    {
      throw new IllegalArgumentException("Title must be provided");
    }

    return EVAL_BODY_BUFFERED;
  }

  @Override
  public int doEndTag() throws JspException
  {
    try
    {
      DataCollectionComponentRendererDelegate delegate = RendererDelegateHelper.findRendererDelegate(this, DataCollectionComponentRendererDelegate.class, false);

      if (_stepRenderers == null)
      {
        _stepRenderers = new ArrayList<StepRenderer>();
      }
      // Numbers restart at 1 in each group: three added steps get 1, 2 and 3, in the order their
      // tags ended.
      int i = 1;
      for (StepRenderer sr : _stepRenderers)
      {
        sr.setNumber(i++);
      }
      StepGroupRenderer renderer = new StepGroupRenderer(_title, _active, _stepRenderers);
      delegate.addStepGroupRenderer(renderer);

      // Write out the step group body before resetting the step tags; an empty tag has none
      if (getBodyContent() != null)
      {
        pageContext.getOut().write(getBodyContent().getString());
      }

      reset();
    }
    catch (Exception e)
    {
      // Any failure, including an IllegalArgumentException from the enclosing delegate, reaches
      // the page as a JspException.
      throw new JspException(e);
    }

    return EVAL_PAGE;
  }

  /**
   * @return the number of steps added so far to this group
   */
  public int getStepCount()
  {
    // Read by StepTag.doStartTag to prefix its sub-step numbers; it is 0 before the first step is
    // added and again after doEndTag resets the list.
    return _stepRenderers == null ? 0 : _stepRenderers.size();
  }

  private void reset()
  {
    _title = null;
    _active = false;
    _stepRenderers = null;
  }

  public void setTitle(String title)
  {
    _title = title;
  }

  public void setActive(boolean active)
  {
    _active = active;
  }

}
