package blackboard.data.discussionboard.datamanager;

import blackboard.data.discussionboard.Forum;
import blackboard.data.discussionboard.Message;
import blackboard.data.gradebook.impl.OutcomeDefinition;
import blackboard.db.Transaction;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.platform.gradebook2.ActivityCountColumnDef;
import blackboard.platform.gradebook2.GradableItem;
import blackboard.util.lang.Prerelease;

import java.util.List;

@Prerelease
public interface DiscussionBoardGradeManagerEx extends DiscussionBoardGradeManager
{
    /**
     *  Load outcome definition by forum id
     *  @deprecated
     *
     * @param forumId the forum id
     * @return the outcome definition
     * @throws PersistenceException PersistenceException
     */
	@Deprecated
    public OutcomeDefinition loadOutcomeDefinitionByForumId(Id forumId) throws PersistenceException;

    /**
     *  Load outcome definition by thread id
     *  @deprecated
     *
     * @param threadId the thread id
     * @return the outcome definition
     * @throws PersistenceException PersistenceException
     */
	@Deprecated
    public OutcomeDefinition loadOutcomeDefinitionByThreadId(Id threadId) throws PersistenceException;

    /**
     *  Load gradable item by forum id
     *
     * @param forumId the forum id
     * @return the gradable item
     * @throws PersistenceException PersistenceException
     */
    public GradableItem loadGradableItemByForumId(Id forumId) throws PersistenceException;

    /**
     *  Load gradable item by thread id
     *
     * @param threadId the thread id
     * @return the gradable item
     * @throws PersistenceException PersistenceException
     */
    public GradableItem loadGradableItemByThreadId(Id threadId) throws PersistenceException;

    /**
     *  Load gradable item by forum ID and course ID
     *
     * @param forumId the forum id
     * @param courseId the course id
     * @return the gradable item
     * @throws PersistenceException PersistenceException
     */
    public GradableItem loadGradableItemByForumIdAndCourseId(Id forumId, Id courseId) throws PersistenceException;

    /**
     *  Get forum grade handle
     *
     * @param forumId the forum id
     * @return the external reference handle, null if forum is not gradable
     * @throws PersistenceException PersistenceException
     */
    public String getForumGradeHandle(Id forumId) throws PersistenceException;

    /**
     *  Get thread grade handle
     *
     * @param threadId the thread id
     * @return the external reference handle, null if thread is not gradable
     * @throws PersistenceException PersistenceException
     */
    public String getThreadGradeHandle(Id threadId) throws PersistenceException;

    /**
     *  Create a gradable item and attach it to a discussion board reference
     *
     * @param courseId the course id
     * @param title the title
     * @param externalHandle the external handle
     * @param referenceId the reference id
     * @param categoryId the category id
     * @return the id of the newly created outcome
     */
    @Transaction
    public Id createGradableItem( Id courseId, final String title, final String externalHandle, final double referenceId, final Id categoryId );

    /**
     *  Create a gradable item and attach it to a discussion board reference
     *
     * @param courseId the course id
     * @param title the title
     * @param externalHandle the external handle
     * @param referenceId the reference id
     * @param categoryId the category id
     * @param gbColumns the columns to add
     * @return the id of the newly created outcome
     */
    @Transaction
    public Id createGradableItem( Id courseId, String title, String externalHandle, double referenceId, Id categoryId, List<ActivityCountColumnDef> gbColumns);

    /**
     *  Delete a gradable item and attach it to a discussion board forum
     *
     * @param forumId the forum id
     * @throws PersistenceException PersistenceException
     */
    public void deleteGradableItemByForumId( Id forumId ) throws PersistenceException;

    /**
     *  Delete ALL gradable item external references to a discussion board forum
     *  Including the external reference from threads inside the specified forum
     *
     * @param forumId the forum id
     * @throws PersistenceException PersistenceException
     */
    public void deleteGradableItemExternalReferencesByForumId( Id forumId ) throws PersistenceException;

    /**
     *  Delete a gradable item and attach it to a discussion board thread
     *
     * @param threadId the thread id
     * @throws PersistenceException PersistenceException
     */
    public void deleteGradableItemByThreadId( Id threadId ) throws PersistenceException;

   /**
    *  Delete all gradable item and all associated items may include default User Activity gradable Items (Columns)
    *
    * @param courseId the course id
    * @throws PersistenceException PersistenceException
    */
   public void deleteAllGradableItems( Id courseId ) throws PersistenceException;

   /**
    *  Delete all outcome properties departing from the actual gradable item
    *
    * @param courseId the course id
    * @throws PersistenceException PersistenceException
    */
   @Transaction
   public void deleteAllOutcomes( Id courseId ) throws PersistenceException;

   /**
    *  Delete forum; also delete gradable item if specified
    *
    * @param forumId Id of forum
    * @param deleteOutcome true if corresponding gradable item should be deleted as well; else false
    * @throws PersistenceException PersistenceException
    */
   @Transaction
   public void deleteForum(final Id forumId, final boolean deleteOutcome) throws PersistenceException;

   /**
    * Returns a List of Message associated with the forum ID and the deleted flag.
    *
    * @param forumId forum id
    * @param deleted deleted status
    * @return the List of Message
    * @throws PersistenceException PersistenceException
    */
   public List<Message> loadMessagesByForumIdAndGradableItemDeletedStatus(Id forumId, boolean deleted)
           throws PersistenceException;

   /**
    * Load a list of gradable forums
    *
    * @param groupId the groupId
    * @param defaultThreadCourseId the default thread course ID
    * @return the List of Forum
    * @throws PersistenceException PersistenceException
    */
   public List<Forum> loadGradableForumsByGroupId(Id groupId, Id defaultThreadCourseId)
           throws PersistenceException;

   /**
    * Load a list of gradable threads
    *
    * @param groupId the group id
    * @param defaultThreadCourseId the default thread course id
    * @return the List of Forum
    * @throws PersistenceException PersistenceException
    */
   public List<Forum> loadGradableThreadsByGroupId(Id groupId, Id defaultThreadCourseId)
           throws PersistenceException;

   /**
    *	Check if forum is gradable.
    *
	* @param forumId the forum id
	* @return true if gradable; else false
    * @throws PersistenceException PersistenceException
	*/
   public boolean isForumGradable(Id forumId)
           throws PersistenceException;

   /**
    * Return the gradable forums
    *
    * @param courseId the course id
    * @param forumIds the Lists of forums to check
	* @return the list of gradable forums
    * @throws PersistenceException PersistenceException
    */
   public List<Forum> getGradableForums(Id courseId, Id forumIds[])
           throws PersistenceException;

   /**
    *	Check if a forum have threads which are gradable.
    *
    *	@param forumId forum id
	*	@return true if at least one thread is gradable in the given forum; else false
    * @throws PersistenceException PersistenceException
	*/
   public boolean doesForumHaveGradableThreads(Id forumId)
           throws PersistenceException;

   /**
    * Given a list of forums, return the forums which have gradable threads.
    *
    * @param forumIds forum ids
    * @return List of Forum
    * @throws PersistenceException PersistenceException
    */
   public List<Forum> getForumsWithGradableThreads(Id forumIds[])
           throws PersistenceException;

   /**
    * Given a List of threads, return the threads which are gradable.
    *
    * @param courseId course id
    * @param messageIds message ids
    * @return the list of gradable threads
    * @throws PersistenceException PersistenceException*/
   public List<Message> getGradableThreads(Id courseId, Id messageIds[])
           throws PersistenceException;
}
