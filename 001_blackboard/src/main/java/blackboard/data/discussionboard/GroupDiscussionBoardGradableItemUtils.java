/*
 * Static helpers that check whether a group has gradable discussion items and delete those items.
 * hasGradableItem asks the grade manager first for gradable forums and only then for gradable
 * threads. deleteGradableItems goes from the group to its conference, then to that conference's
 * forums, then to each forum's properties, and deletes either the thread-level or the forum-level
 * gradable items. The private loaders wrap any exception in a RuntimeException, so a failed lookup
 * stops the deletion partway. A failed delete of a single thread item is logged and skipped.
 */
package blackboard.data.discussionboard;

import blackboard.data.discussionboard.datamanager.DiscussionBoardGradeManagerEx;
import blackboard.data.discussionboard.datamanager.DiscussionBoardGradeManagerExFactory;
import blackboard.data.discussionboard.datamanager.ForumManagerExFactory;
import blackboard.data.discussionboard.datamanager.MessageManagerFactory;
import blackboard.data.discussionboard.datamanager.impl.ConferenceManagerImpl;
import blackboard.data.discussionboard.datamanager.impl.ForumManagerImpl;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.CollectionUtils;

import java.util.List;

public class GroupDiscussionBoardGradableItemUtils {

    /**
     * Returns true if the specified group contains any gradable discussion board items.
     *
     * @param courseId
     *            Unique, persistent identifier for the course that owns the group included in the search.
     * @param groupId
     *            Unique, persistent identifier of for the group to search.
     * @return true if the group contains one or more gradable discussion board items, false otherwise.
     * @throws PersistenceException
     */
    public static boolean hasGradableItem(Id courseId, Id groupId) throws PersistenceException {
        // Stays false when both queries return null or an empty list.
        boolean hasGradableItems = false;
        DiscussionBoardGradeManagerEx mgr = DiscussionBoardGradeManagerExFactory.getInstance();


        List<Forum> gradableForums = null;

        // The manager takes groupId before courseId, the reverse of this method's parameter order.
        gradableForums = mgr.loadGradableForumsByGroupId(groupId,courseId);
        if (!CollectionUtils.isEmpty(gradableForums)) {
            hasGradableItems = true;
        } else {

            // Runs only when no gradable forum was found, and reuses the same list variable for
            // the threads.
            gradableForums = mgr.loadGradableThreadsByGroupId(groupId,courseId);
            if(!CollectionUtils.isEmpty(gradableForums)) {
                hasGradableItems = true;
            }
        }
        return hasGradableItems;
    }

    /**
     * Wraps any failure in an unchecked exception, so deleteGradableItems stops at that forum and
     * leaves the remaining forums untouched.
     */
    private static ForumProperties getForumPropertiesByForumId(Forum forum) {
        try {
            ForumProperties fp = ForumManagerExFactory.getInstance().loadPropertiesById(forum.getId());

            return fp;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static List<Forum> getGroupForumsByGroupId(Id groupId) {
        try {
            // Resolves the group to the conference that holds its forums.
            Id confId = new ConferenceManagerImpl().getConferenceIdFromGroupId(groupId);

            Context ctx = ContextManagerFactory.getInstance().getContext();
            // Loads forums with status for the user of the current context.
            List<Forum> forums = new ForumManagerImpl().loadWithStatusByConferenceId(confId, ctx.getUserId());

            return forums;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Deletes the thread gradable items, or else the forum gradable item, for each
     * forum of the specified group, depending on the forum's grading settings.
     */
    public static void deleteGradableItems(Id groupId) throws Exception {
        List<Forum> forums = getGroupForumsByGroupId(groupId);

        if (CollectionUtils.notEmpty(forums)) {
            for (Forum forum : forums) {
                ForumProperties fp = getForumPropertiesByForumId(forum);

                // Thread grading is checked first, so a forum with both flags set loses only its
                // thread items and keeps its forum item.
                if (fp.getAllowThreadGrading()) {
                    deleteThreadGradableItems(forum.getId());
                } else if (fp.getAllowForumGrading()) {
                    DiscussionBoardGradeManagerExFactory.getInstance().deleteGradableItemByForumId(forum.getId());
                }
            }
        }
    }

    /**
     * Each message's item is deleted on its own. A PersistenceException is logged and the loop
     * moves on, while a failure to load the messages is thrown as a RuntimeException.
     */
    public static void deleteThreadGradableItems(Id forumId) {
        List<Message> threads = getThreadsByForum(forumId);

        if (CollectionUtils.notEmpty(threads)) {
            for (Message thread : threads) {
                try {
                    DiscussionBoardGradeManagerExFactory.getInstance().deleteGradableItemByThreadId(thread.getId());
                } catch (PersistenceException e) {
                    LogServiceFactory.getInstance().logError("Failed to delete thread with id of " + thread.getId(), e);
                }

            }
        }
    }

    private static List<Message> getThreadsByForum(Id forumId) {
        try {
            // Every message returned for the forum is passed to deleteGradableItemByThreadId.
            List<Message> threads = MessageManagerFactory.getMessageManagerInstance().loadAllByForum(forumId);

            return threads;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

}
