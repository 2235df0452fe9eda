package blackboard.data.discussionboard.datamanager;

import blackboard.data.discussionboard.datamanager.impl.ForumManagerImpl;

/**
 * Factory class to retrieve an instance of a {@link ForumManagerEx}.
 *
 */
public class ForumManagerExFactory
{
    /**
     * Get an instance of {@link ForumManagerEx}.
     *
     * @return an instance of {@link ForumManagerEx}
     */
    public static ForumManagerEx getInstance()
    {
        // Each call builds a new ForumManagerImpl, which must implement ForumManagerEx for this to
        // compile.
        return new ForumManagerImpl();
    }

}
