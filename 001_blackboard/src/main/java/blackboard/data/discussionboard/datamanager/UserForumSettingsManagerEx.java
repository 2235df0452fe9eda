package blackboard.data.discussionboard.datamanager;

import blackboard.data.ValidationException;
import blackboard.data.discussionboard.UserForumSettings;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.mapping.EnumValueMapping;
import blackboard.util.lang.Prerelease;

import java.util.Collection;

/**
 * The UserForumSettingsManagerEx interface allows you to do all functions
 * that you can use UI pages to do with forum settings.
 * The goal here is to provide a stable api to do the same tasks
 * */

@Prerelease
public interface UserForumSettingsManagerEx extends UserForumSettingsManager
{
    /**
     * Insert/update the settings object
     *
     * This update method is used to compact a sequence of interactions.  Depending on the state of the
     * UserForumSettings object the system may try to either insert or update its value.
     *
     * @param forumId id of the forum
     * @param userId user id
     * @param role user role
     * @return Update status
     * @throws PersistenceException, ValidationException
     */
    public Status update(Id forumId, Id userId, UserForumSettings.ForumRole role)
    throws PersistenceException, ValidationException;

    /**
     * Load the forums a user is blocked from
     * @param userId  userId
     * @return collection of Ids
     */
    public Collection<Id> getBlockedForums(Id userId);

    /**
     * Possible update results
     *
     */
    @EnumValueMapping( values = {"UPDATE", "INSERT", "NONE"})
    public enum Status {
        // The strings in EnumValueMapping pair with these constants by their order: UPDATE with
        // Update, INSERT with Insert, NONE with None. Adding, removing or reordering a constant
        // needs the same change in the values list. update reports which of the three happened.
        Update,
        Insert,
        None
    }

}
