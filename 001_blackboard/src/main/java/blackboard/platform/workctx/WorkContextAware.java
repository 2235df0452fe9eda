package blackboard.platform.workctx;

import blackboard.persist.Id;

/**
 * An entity that refers to its own work context.
 */
public interface WorkContextAware
{
  /**
   * The id of the work_ctx row this entity refers to.
   */
  public Id getWorkContextId();

  public void setWorkContextId(Id workContextId);
}
