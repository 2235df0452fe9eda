package blackboard.platform.workctx;

/**
 * An entity that owns a work context and gives it its title.
 */
public interface WorkContextOwned extends WorkContextAware
{
  /** @return the title shown for the work context this entity owns */
  public String getContextOwnerTitle();
}
