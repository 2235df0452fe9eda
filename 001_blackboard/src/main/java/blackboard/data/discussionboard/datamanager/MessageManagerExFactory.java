package blackboard.data.discussionboard.datamanager;

import blackboard.data.discussionboard.datamanager.impl.MessageManagerImpl;

/**
 * Factory class to retrieve an instance of a {@link MessageManagerEx}.
 *
 */
public class MessageManagerExFactory
{
    /**
     * Get an instance of {@link MessageManagerEx}.
     *
     * @return an instance of {@link MessageManagerEx}
     */
    public static MessageManagerEx getInstance()
    {
        // Each call builds a new MessageManagerImpl, which must implement MessageManagerEx; no
        // instance is cached.
        return new MessageManagerImpl();
    }

}
