package blackboard.platform.content.event;

import blackboard.base.IFactory;
import blackboard.base.SingletonFactory;
import blackboard.data.content.Content;
import blackboard.persist.Id;
import blackboard.platform.events.BaseEventManager;
import blackboard.platform.log.LogServiceFactory;

import java.util.Collection;

/**
 * This class passes content lifecycle events to every handler registered under
 * ContentLifecycleEventListener.EXTENSION_POINT, one handler at a time.
 */
public class ContentLifecycleEventManager extends BaseEventManager<ContentLifecycleEventListener>
{
  /**
   * Each constant selects one listener method in fireEvent. A new constant needs its own case
   * there, because the switch has no default and would silently call nothing.
   */
  private enum EventType
  {
    BeforeUpdate, AfterPersist, BeforeRemove, AfterRemove
  }

  /**
   * The single instance is built when the class is first loaded. The constructor is protected so
   * callers go through this factory.
   */
  public static final IFactory<ContentLifecycleEventManager> Factory = SingletonFactory
      .getFactory(new ContentLifecycleEventManager());


  protected ContentLifecycleEventManager()
  {
  }

  /**
   * Fire a 'before update' event.
   * 
   * @param content
   */
  public void fireBeforeUpdate(Content content)
  {
    fireEvent(content, EventType.BeforeUpdate);
  }


  /**
   * Fire an 'after initial create or update' event.
   * 
   * @param content
   */
  public void fireAfterPersist(Content content)
  {
    fireEvent(content, EventType.AfterPersist);
  }


  /**
   * Fire a 'before remove' event.
   * 
   * @param content
   */
  public void fireBeforeRemove(Content content)
  {
    fireEvent(content, EventType.BeforeRemove);
  }


  /**
   * Fire an 'after remove' event.
   * 
   * @param content
   */
  public void fireAfterRemove(Content content)
  {
    fireEvent(content, EventType.AfterRemove);
  }


  /**
   * Delegate the event command, to the registered event listeners.
   * 
   * @param content
   *          the event argument
   * @param eventType
   *          the type of event
   */
  private void fireEvent(Content content, EventType eventType)
  {
    // A null content fires nothing, so listeners can rely on the "never null" contract of their
    // parameter.
    if (null == content)
    {
      return;
    }
    Collection<ContentLifecycleEventListener> listeners = getHandlers();
    for (ContentLifecycleEventListener listener : listeners)
    {
      // Each listener gets its own try, so a failing listener is logged and the rest still receive
      // the event. Because of this, a before* listener can never veto the operation.
      try
      {
        switch (eventType)
        {
        case BeforeUpdate:
          listener.beforeUpdate(content);
          break;
        case AfterPersist:
          listener.afterPersist(content);
          break;
        case BeforeRemove:
          listener.beforeRemove(content);
          break;
        case AfterRemove:
          listener.afterRemove(content);
          break;
        }
      }
      catch (Exception e)
      {
        // A content with no course still gets logged, shown as the literal course text "null".
        Id courseId = content.getCourseId();
        String courseIdStr = null == courseId ? "null" : courseId.toExternalString();
        String msg = String.format("Listener failed for course %s, content %s", courseIdStr, content.getTitle());
        LogServiceFactory.getInstance().logError(msg, e);
      }
    }
  }


  /**
   * This ties handler lookup in the base manager to the listener extension point name.
   */
  @Override
  protected String getExtensionName()
  {
    return ContentLifecycleEventListener.EXTENSION_POINT;
  }
}
