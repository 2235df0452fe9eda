package blackboard.data.discussionboard.datamanager;

import blackboard.data.discussionboard.datamanager.impl.ForumManagerImpl;

/**
 * Factory class to retrieve an instance of a {@link ForumManager}.
 *
 */
public class ForumManagerFactory
{
  /**
   * Get an instance of {@link ForumManager}.
   *
   * @return an instance of {@link ForumManager}
   */
  public static ForumManager getInstance()
  {
    // Same implementation class as ForumManagerExFactory, but exposed only through the narrower
    // ForumManager type.
    return new ForumManagerImpl();
  }

}
