package blackboard.servlet.renderer.ngui.datacollection;

/**
 * This interface declares setter methods for delegates registered with the component renderer.
 */
public interface DataCollectionComponentRendererDelegate
{
  public void addStepRenderer(StepRenderer stepRenderer);
  public void addStepGroupRenderer(StepGroupRenderer stepGroupRenderer);
  public void setSubmitStepRenderer(SubmitStepRenderer submitStepRenderer);
  /**
   * Takes no argument, so a delegate can only be switched to required and never back through this
   * interface.
   */
  public void setIsRequired();
}
