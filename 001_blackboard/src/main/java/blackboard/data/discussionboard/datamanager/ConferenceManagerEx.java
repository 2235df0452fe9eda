package blackboard.data.discussionboard.datamanager;

import blackboard.data.ValidationException;
import blackboard.data.course.CourseMembership;
import blackboard.data.discussionboard.Conference;
import blackboard.data.discussionboard.Forum;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.util.lang.Prerelease;

import java.util.List;

/**
 * The ConferenceManagerEx interface allows you to do all functions
 * that you can use UI pages to do with forums.
 * The goal here is to provide a stable api to do the same tasks
 * */

@Prerelease
public interface ConferenceManagerEx extends ConferenceManager
{
    /**
     * Do a simple lookup to get the main conference id for the course
     * @param courseId course id
     * @return ID
     * @throws PersistenceException PersistenceException
     * @throws KeyNotFoundException KeyNotFoundException
     */
    public Id getConferenceIdFromCourseId(Id courseId)
    throws PersistenceException, KeyNotFoundException;

    /**
     * Do a simple lookup to get the conference id for the group
     * @param groupId group id
     * @return ID
     * @throws PersistenceException PersistenceException
     * @throws KeyNotFoundException KeyNotFoundException
     */
    public Id getConferenceIdFromGroupId(Id groupId)
    throws PersistenceException, KeyNotFoundException;

    /**
     * Reset the position of all forums in different conference objects
     *
     * @throws PersistenceException PersistenceException
     * @throws ValidationException  ValidationException
     */
    public void resetPosition()
    throws PersistenceException, ValidationException;

    /**
     * Load forum details (new post count) for the dashboard module
     *
     * @param userId ID
     * @param courseId ID
     * @param courseMembership CourseMembership
     * @return List of Forum
     * @throws PersistenceException
     */
    public List<Forum> loadDashboardDetails(Id userId, Id courseId, CourseMembership courseMembership)
    throws PersistenceException;

    /**
     * Returns true if there is a duplicate name in the specified container,
     * else false
     *
     * @param forumName name text to check for duplicates
     * @param containerId id of the container housing the forum
     * @return boolean
     */
    public boolean checkForumName(String forumName, Id containerId);

    /**
     * Return a list of available system conferences
     *
     * @param idList List of IDs to load
     * @return List of conference objects
     * @throws KeyNotFoundException, PersistenceException
     */
    public List<Conference> loadAvailableSystemConferencesById(List<Id> idList)
    throws KeyNotFoundException, PersistenceException;
}
