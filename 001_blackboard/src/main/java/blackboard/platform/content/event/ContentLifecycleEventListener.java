package blackboard.platform.content.event;

import blackboard.data.content.Content;
import blackboard.platform.events.EventHandler;

/**
 * This is the event handler which handles the content lifecycle events. It's implemented by classes that need
 * to do something on content creation, modification or deletion. The event handler is registered with the
 * {@link ContentLifecycleEventManager} with the extension point reference
 * "blackboard.platform.contentLifecycleEventListener".
 */
public interface ContentLifecycleEventListener extends EventHandler
{
  /**
   * The blackboard.platform.contentLifecycleEventListener extension point.
   */
  public static final String EXTENSION_POINT = "blackboard.platform.contentLifecycleEventListener";


  /**
   * Fired BEFORE the content is updated in the database.
   * 
   * @param content
   *          never null
   * @throws Exception
   */
  public void beforeUpdate(Content content) throws Exception;


  /**
   * Fired AFTER the content is created or updated in the database.
   * 
   * @param content
   *          never null
   * @throws Exception
   */
  public void afterPersist(Content content) throws Exception;


  /**
   * Fired BEFORE the content is removed from the database.
   * 
   * @param content
   *          never null
   * @throws Exception
   */
  public void beforeRemove(Content content) throws Exception;


  /**
   * Fired AFTER the content is removed from the database.
   * 
   * @param content
   *          never null
   * @throws Exception
   */
  public void afterRemove(Content content) throws Exception;
}
