package blackboard.data.discussionboard.datamanager;

import blackboard.data.discussionboard.datamanager.impl.DiscussionBoardGradeManagerExImpl;
import blackboard.db.TransactionInterfaceFactory;

/**
 * Factory class to retrieve an instance of a {@link DiscussionBoardGradeManagerEx}.
 */
public class DiscussionBoardGradeManagerExFactory
{
    /**
     * Get an instance of {@link DiscussionBoardGradeManagerEx}; methods marked @Transaction run
     * inside a transaction.
     *
     * @return an instance of {@link DiscussionBoardGradeManagerEx}
     */
    public static DiscussionBoardGradeManagerEx getInstance()
    {
        // Each call wraps a new implementation, so no state is shared between the managers it
        // returns.
        return TransactionInterfaceFactory.getInstance(
            DiscussionBoardGradeManagerEx.class, new DiscussionBoardGradeManagerExImpl());
    }
}
