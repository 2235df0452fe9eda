package blackboard.data.discussionboard.datamanager;

import blackboard.data.ValidationException;
import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.data.discussionboard.Conference;
import blackboard.data.discussionboard.ConferenceOwner;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.platform.api.PublicAPI;
import blackboard.util.lang.Prerelease;

import java.util.List;

/**
 * An entity Manager. This wraps the Entity Persister. The manager is responsible to control data caching of an entity.
 */
@PublicAPI
@Prerelease
public interface ConferenceManager
{
    /**
     * Delete a Conference by its Identifier
     *
     * @param id id of the conference object
     * @throws PersistenceException
     */
    public void deleteById(Id id)
    throws PersistenceException;

    /**
     * Save a Conference to persistence
     */
    public void save(Conference conference)
    throws PersistenceException, ValidationException;

    /**
     * Load a Conference from persistence by its Identifier
     *
     * @param id Id of the conference object
     * @return Conference
     * @throws PersistenceException
     */
    public Conference loadById(Id id)
    throws PersistenceException;

    /**
     * Return a list of students enrolled in the specified course who are also participants in the forum
     *
     * @param courseId Id of the course
     * @return A List of CourseMembership objects
     * @throws PersistenceException
     */
    public List<CourseMembership> loadUsersByCourseId(Id courseId)
    throws PersistenceException;

    /**
     * Return a list of students assigned to the specified group who are also participants in the forum
     *
     * @param id Id of the group
     * @return List of CourseMembership objects
     * @throws PersistenceException
     */
    public List<CourseMembership> loadUsersByGroupId(Id id)
    throws PersistenceException;

    /**
     * Reset the position of the specified conference
     *
     * @param id        id of the conference object
     * @param position  the position to set
     * @throws PersistenceException
     */
    public void reposition(Id id, int position)
    throws PersistenceException;

    /**
     * Return a list of conferences defined for the specified course and any conferences that are defined for the system
     *
     * @param id id of the course/organization container
     * @return List of Conference objects
     */
    public List<Conference> loadByCourseId(Id id)
    throws PersistenceException;

    /**
     * Unlike loadByCourseId, this takes a CourseMembership rather than a course Id, so both the
     * course and the user the result is filtered for come from that one object. A caller that
     * holds only a course id has to load the membership first; passing another user's membership
     * gives that user's view.
     */
    public List<Conference> loadFilteredForUserByCourseId(CourseMembership courseMembership)
    throws PersistenceException;

    /**
     * Takes the same course id as loadByCourseId and nothing else: there is no user or membership
     * argument. Any status attached to the returned conferences therefore cannot come from these
     * parameters, so a caller needing status for one particular member should not assume this
     * signature supplies it.
     */
    public List<Conference> loadWithStatusByCourseId(Id id)
    throws PersistenceException;

    /**
     * Return a list of available system conferences
     *
     * @param bTSAmIT Flag to indicate 'Team/Staff Are Members' setting.
     * @param wrapper DbObjectMap
     * @return List of conference objects
     * @throws KeyNotFoundException, PersistenceException
     */
    public List<Conference> loadSystemConferences(boolean bTSAmIT, DbObjectMap wrapper)
    throws KeyNotFoundException, PersistenceException;

    /**
     * Get the ConferenceOwner-Type of a Conference
     *
     * @deprecated Use {@link #getConferenceType(Conference)} instead
     */
    @Deprecated
    public ConferenceOwner.OwnerType getConferenceOwnerType(Conference conference)
    throws PersistenceException;

    /**
     * Get the Type of a Conference
     */
    public Conference.Type getConferenceType(Conference conference)
    throws PersistenceException;

    /**
     * Get the course that encloses the Conference
     */
    public Course getEnclosingCourse(Conference conference)
    throws PersistenceException;

    /**
     * Return a list of available system conferences
     * @return list of available system conferences
     * @throws KeyNotFoundException KeyNotFoundException
     * @throws PersistenceException PersistenceException
     */
    public List<Conference> loadSystemConferences()
    throws KeyNotFoundException, PersistenceException;

}
