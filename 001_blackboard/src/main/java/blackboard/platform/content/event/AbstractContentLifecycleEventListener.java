package blackboard.platform.content.event;

import blackboard.data.content.Content;

/**
 * Default, no-op implementation of {@link ContentLifecycleEventListener}. Can be used as a base class for
 * 3rd party content lifecycle event listeners, so that the listener can choose to override only those methods
 * they want.
 */
public abstract class AbstractContentLifecycleEventListener implements ContentLifecycleEventListener
{
  /**
   * Every hook here does nothing. Subclasses override only the events they need. An exception
   * thrown from an override is caught and logged by ContentLifecycleEventManager and never reaches
   * the caller that fired the event.
   */
  @Override
  public void beforeUpdate(Content content) throws Exception
  {
    // empty by default
  }


  /**
   * This runs after both the first create and later updates, so an override cannot tell the two
   * apart from this call alone.
   */
  @Override
  public void afterPersist(Content content) throws Exception
  {
    // empty by default
  }


  /**
   * Throwing here does not stop the removal, because the manager logs the failure and carries on.
   */
  @Override
  public void beforeRemove(Content content) throws Exception
  {
    // empty by default
  }


  @Override
  public void afterRemove(Content content) throws Exception
  {
    // empty by default
  }
}
