package blackboard.platform.course;

import blackboard.data.course.Group;
import blackboard.data.course.GroupUpdate;
import blackboard.data.course.GroupsMismatchException;
import blackboard.data.course.RandomEnrollmentOption;
import blackboard.db.Transaction;
import blackboard.persist.Id;

import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 *
 * This interface has some functionality
 * - set up and manage Course Groups scope
 * - delete a group and its references.
 * - delete a group set and its events.
 *
 * @api.instantiate no
 *
 */
public interface CourseGroupManager
{
  /**
   * Max number of groups that can be created in a self enrollment group set.
   */
  public static final int MAX_GROUPS_IN_SELF_ENROLL_SET = 500;
  
  /**
   * Max number of groups that can be created in a manual enrollment group set.
   */
  public static final int MAX_GROUPS_IN_MANUAL_ENROLL_SET = 99;
  
  /**
   * Max number of groups that can be created taking into random enrollment.
   */
  public static final int MAX_GROUPS_IN_RANDOM_ENROLL_SET = 500;

  /**
   *
   * Persist the newly created group in database
   *
   * @param group
   */
  @Transaction
  public void persistGroup(Group group);

  /**
   * If group is to be stored locked in a group set then add the group to group set which accordingly updates
   * groupset.groupids
   * @param groupId
   */
  @Transaction
  public void addGroupToSet(Id groupId);

  /**
   * Persist group data and then enroll users
   * During enrollment, any informed users will be notified about group in which they will be added
   *
   * @param group: Group object to be persisted
   * @param userIds: Ids of users enrolled in the course
   */
  @Transaction
  public void persistGroupAndEnroll(Group group, final Set<Id> userIds);

  /**
   *
   * Create a group set and all the specified number of empty groups
   * The group set will not have any course enrollments on it
   *
   * @param group: The object to be persisted
   * @param numGroups: Number of groups to create in the group set
   * @return A List of persisted group objects
   */
  @Transaction
  public Collection<Group> createGroupSet(Group group, int numGroups);

  /**
   * Create a special group set that has all the automatic properties of groupset
   * The group set will enroll users based on RandomEnrollmentOption
   * During enrollment, any informed users will be notified about group in which they will be added
   *
   * @param group : the group set to be persisted
   * @param enrollOption: The designated enrollment option that contains user set to be part of group set
   * @return A List of persisted group objects
   */
  @Transaction
  public Collection<Group> createGroupSetWithRandomEnrollment(Group group, RandomEnrollmentOption enrollOption);

  /**
   *  Delete a single group under a course
   *
   *  It deletes group references in tools(specified by toolhandles)
   *
   * @param groupId: ID of the group to be deleted
   * @param toolHandles: a list of tool handles e.g MyTool.handle
   */
  @Transaction
  public void deleteGroup(Id groupId, List<String>toolHandles);

  /**
   *
   * Deletes a single group from a course
   * This method will notify all the listeners who subscribe to events related to group deletion.
   *
   * @param groupId: ID of the group to be removed
   */
  @Transaction
  public void deleteGroup(Id groupId);

  /**
   *
   * Delete a group set and its children groups.
   * @param groupSetId: The ID of the group set to be deleted
   */
  @Transaction
  public void deleteGroupSet(Id groupSetId);

  /**
   * Updates a group set and its children groups
   * This will notify all listeners who subscribe to events from group update.
   *
   * @param groupSetId : The id of the existing group set.
   * @param groupIdsToKeep : the collection of group ids which the users select keep as their group set
   * @param groupsToUpdate : a collection of {@link GroupUpdate} which represents groups that have been modified by the users
   */
  @Transaction
  public boolean updateGroupSet(Id groupSetId, Collection<Id>groupIdsToKeep,Collection<GroupUpdate> groupsToUpdate) throws GroupsMismatchException;

  /**
   *
   * Return a list of group set as per the input userId.
   *
   * @param courseId
   * @param userId
   */
  public List<Group> getAvailableGroupSetList(Id courseId, Id userId);

  /**
   * It is used to persist the group availability attributes
   *
   * @param group
   */
  public void persistGroupAvailabilityAttributes(Group group);

  /**
   *
   * It is used to save Allow StudentCreate Group details for the course
   *
   * @param courseId
   * @param flag
   */
  public void setCourseAllowStudentCreateGroup(Id courseId, boolean flag);

  /**
   * It is used to save Allow StudentModify Group details for the course
   *
   * @param courseId
   * @param flag
   */
  public void setCourseAllowStudentModifyGroup(Id courseId, boolean flag);

  /**
   * Get the value of CourseFeature.ALLOW_STUDENT_CREATE_GROUP for the course
   *
   * @param courseId
   */
  public boolean getCourseAllowStudentCreateGroup(Id courseId);

 /**
   * Get the value of CourseFeature.ALLOW_STUDENT_MODIFY_GROUP for the course
   * @param courseId
   */
  public boolean getCourseAllowStudentModifyGroup(Id courseId);

  /**
   * A user may have extensions which are interested in the groups of a course. When animporter
   * import a file and if the file contains group information, such as: memberships and allowed tools,
   * you may need this cached information for further processes.
   * This method provides such cached information.
   *
   * @return    <code>List</code> of module names (tool handles)
   */
  List<String> getGroupToolsAvailable(Id courseId);

  /**
   * This method should be called to invoke the listeners who listen for the events
   * generated when a group is either created or updated along with the updation of a group set
   * This method should be called from the event handlers.
   *
   * @param group
   */
  public void sendGroupCreatedByCXNotifications(Group group);

}
