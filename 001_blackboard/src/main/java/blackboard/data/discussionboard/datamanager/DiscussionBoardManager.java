package blackboard.data.discussionboard.datamanager;

/**
 * Entry point to the discussion board managers.
 */
public final class DiscussionBoardManager
{
  /**
   * Private so the class is used only through its static accessors.
   */
  private DiscussionBoardManager()
  {
  }

  /**
   * Each accessor passes straight to its factory; whether the instance is shared is up to that
   * factory.
   */
  public static ConferenceManager getConferenceManager()
  {
    return ConferenceManagerFactory.getInstance();
  }

  public static ForumManager getForumManager()
  {
    return ForumManagerFactory.getInstance();
  }

  public static MessageManager getMessageManager()
  {
    return MessageManagerFactory.getMessageManagerInstance();
  }
}
