package blackboard.persist.content.impl;

import blackboard.data.content.Content;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.content.ContentDbLoader;

/**
 * Decides, before content is stored, whether storing it makes it newly available, in which case a
 * notification is sent: new content that is available, or stored content that was unavailable
 * and is now available.
 */
public class ContentNotificationPolicy
{
  private final boolean _sendNotification;

  public ContentNotificationPolicy(Content content) throws PersistenceException
  {
    // This must be worked out before the content is stored. Afterwards the loaded row already
    // shows the new state and no notification would follow.
    _sendNotification = content.getIsAvailable() && !wasAvailable(content);
  }

  public boolean shouldSendNotification()
  {
    return _sendNotification;
  }

  private static boolean wasAvailable(Content content) throws PersistenceException
  {
    // Content with no id, or an id not yet set, counts as not available before.
    if (content.getId() == null || !content.getId().isSet())
    {
      return false;
    }
    try
    {
      return ContentDbLoader.Default.getInstance().loadById(content.getId()).getIsAvailable();
    }
    catch (KeyNotFoundException e)
    {
      // An item no longer found also counts as not available before.
      return false;
    }
  }
}
