package blackboard.data.discussionboard.datamanager;

import blackboard.data.discussionboard.datamanager.impl.ConferenceManagerImpl;

/**
 * Factory class to retrieve an instance of a {@link ConferenceManager}.
 *
 */
public class ConferenceManagerFactory
{
    /**
     * Get an instance of {@link ConferenceManager}.
     *
     * @return an instance of {@link ConferenceManager}
     */
    public static ConferenceManager getInstance()
    {
        // Each call builds a new ConferenceManagerImpl; nothing is cached here, so callers that
        // use it repeatedly can keep the returned reference.
        return new ConferenceManagerImpl();
    }

}
