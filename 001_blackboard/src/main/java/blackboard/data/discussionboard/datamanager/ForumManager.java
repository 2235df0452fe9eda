package blackboard.data.discussionboard.datamanager;

import blackboard.data.ValidationException;
import blackboard.data.discussionboard.Forum;
import blackboard.data.discussionboard.ForumProperties;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.platform.api.PublicAPI;
import blackboard.util.lang.Prerelease;

import java.util.List;

/**
 * Defines operations against persisted {@link Forum Forum} objects.
 */
@PublicAPI
@Prerelease
public interface ForumManager
{
    /**
     * Persist a given {@link Forum Forum} object.
     *
     * @param forum the unsaved form of the {@link Forum Forum} object
     * @throws PersistenceException an operation-level exception
     * @throws ValidationException a validation-level exception
     */
    public void save(Forum forum)
    throws PersistenceException, ValidationException;

    /**
     * Permanently remove a given {@link Forum Forum} object from persistence.
     *
     * @param forum a persisted form of the {@link Forum Forum} object
     * @throws PersistenceException an operation-level exception
     */
    public void delete(Forum forum)
    throws PersistenceException;

    /**
     * Get a reference to a list of available {@link Forum Forum}s for a given
     * conferenceId
     *
     * @param conferenceId a given container conferenceId value
     * @return a {@link List} of {@link Forum Forum} object references
     * @throws PersistenceException an operation-level exception
     * @throws KeyNotFoundException a Key-Not-Found exception
     */
    public List<Forum> loadByConferenceId(Id conferenceId)
    throws PersistenceException, KeyNotFoundException;

    /**
     * Get a reference to a list of available {@link Forum}s for a given course identifier.
     *
     * @param id id of the course associated to the forum
     * @return A List of forum objects
     */
    public List<Forum> loadByCourseId(Id id)
    throws PersistenceException, KeyNotFoundException;

    /**
     * Get a reference to a list of available {@link Forum}s for a given group identifier.
     *
     * @param id id of the group associated to the forum
     * @return A List of forum objects
     */
    public List<Forum> loadByGroupId(Id id)
    throws PersistenceException, KeyNotFoundException;

    /**
     * Get a reference to a persisted {@link Forum Forum} object.
     *
     * @param forumId the unique forumId ('PK') associated to the {@link Forum Forum} object
     * @return a persisted {@link Forum Forum} object reference
     * @throws PersistenceException an operation-level exception
     * @throws KeyNotFoundException a Key-Not-Found exception
     */
    public Forum loadById(Id forumId)
    throws PersistenceException, KeyNotFoundException;

    /**
     * Returns a reference that represents the properties of a persisted {@link Forum Forum} object. These
     * properties may be extended by Building Blocks to handle settings not otherwise exposed. The properties are
     * saved separately but within the same database transaction as the object.
     *
     * @param forumId the unique forumId ('PK') associated to the {@link Forum Forum} object
     * @return the properties of the persisted {@link Forum Forum} object.
     * @throws PersistenceException an operation-level exception
     * @throws KeyNotFoundException a Key-Not-Found exception
     */
    public ForumProperties loadPropertiesById(Id forumId)
    throws PersistenceException, KeyNotFoundException;

    /**
     * Persists a {@link Forum#getProperties() forum's properties}.
     * {@link #save(Forum)} should be used when saving in other use cases.
     *
     * @param forumProperties the properties to save
     * @throws PersistenceException    an operation-level exception
     * @throws ValidationException a validation-level exception
     */
    public void saveProperties(ForumProperties forumProperties)
    throws PersistenceException, ValidationException;

		/**
		 * Sets the value of a custom property. The property will be created if it does not exist.
		 *
		 * @param name the name of the custom property
		 * @param forumId the forum id
		 * @param value the value of the custom property
		 * @throws PersistenceException    an operation-level exception
		 * @throws ValidationException a validation-level exception
		 */
		public void setForumProperty(final String name, final String value, final Id forumId)
		throws PersistenceException, ValidationException;


		/**
		 * Gets the value of a custom property.
		 *
		 * @param name value name of the custom property
		 * @param forumId the forum id
		 * @return the value of the custom property
		 * @throws PersistenceException    an operation-level exception
		 */
		public String getForumProperty(final String name, final Id forumId)
		throws PersistenceException;

	    /**
	     * Gets the value of a custom property, cast as a boolean.
	     *
	     * @param name value name of the custom property
	     * @param forumId the forum id
	     * @return the value of the custom boolean property
	     * @throws PersistenceException    an operation-level exception
	     */
	    public Boolean getForumPropertyBoolean(final String name, final Id forumId)
	    throws PersistenceException;

}
