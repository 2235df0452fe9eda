package blackboard.platform.coursecontent;

import blackboard.data.ValidationException;
import blackboard.data.content.Content;
import blackboard.data.course.CourseMembership;
import blackboard.data.course.Group;
import blackboard.db.Transaction;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.platform.coursecontent.impl.AssignmentEventHandler;
import blackboard.platform.filesystem.FileSystemException;
import blackboard.platform.gradebook2.GradableItem;

import java.util.List;

public interface GroupAssignmentManager
{
  /**
   * Checks if the attempt can be allowed for the specified parameters.
   * @param membershipId
   * @param courseId
   * @param crsMembership
   * @return this.isAllowedSubmission(membershipId, courseId, membership, true)
   * @throws Exception
   */
  public boolean validateGroupMembership(Id membershipId, Id courseId, CourseMembership crsMembership)
      throws Exception;
  
  /**
   * Validate whether the user can submit with respect to group permission, grader xls etc..
   * @param membershipId
   * @param courseId
   * @param membership
   * @param isAllowed
   * @return isAllowed
   * @throws Exception
   */
  public boolean isAllowedSubmission(Id membershipId, Id courseId, CourseMembership membership, boolean isAllowed)
      throws Exception;

  /**
   * Assigns the content item to the specified group. The content item can be individual-based or group-based.
   * If an assignment item(by content and group) already exists, it is updated, unless {@code assigned} is FALSE,
   * in which case the assignment item is removed.
   * This method does not re-assigns the content to group. The group-based assignment is not removed, but the individual-based
   * assignment item won't be created if it does not exist. It should be removed prior to invoking this method.
   * @param groupId
   *        the group Id
   * @param contentId
   *        the content Id to be (re)assigned
   * @param assigned
   *        TRUE to assign to group.
   * @return the assignment or null.
   */
  @Transaction
  public GroupAssignment assignToGroup(Id groupId, Id contentId, boolean assigned);
  
  /**
   * Unassigns the group from the content, given the group Id and content Id.
   * @param groupId
   *        the group Id
   * @param contentId
   *        the content Id
   * @param cleanupAttempts
   *        TRUE to clean up attempts---Legacy Gradebook compatible attempts
   */
  @Transaction
  public void unassignGroup(Id groupId, Id contentId, boolean cleanupAttempts);
  
  /**
   * Unassigns the content from all groups that are assigned to the content (i.e. it removes from it from all groups that are assigned to the content)
   * including the 'All Groups' group that makes it available to all users based on the content options availability rules.
   * 
   * This will NOT remove any GroupAssignment record whose group_ind is true.  This will be populated
   * to be individual GroupAsisnmentAttempts when the content becomes individual assignment.
   * 
   * @param grpId the group Id
   * @param cleanupAttempts TRUE to clean up attempts---Legacy Gradebook compatible attempts
   */
  @Transaction
  void unassignGroup(final Id grpId, boolean cleanupAttempts);
  
  /**
   * Load the groups that are assigned to the content.
   * If the content item is group-based, then the assigned groups are determined from the assignment records of the content.
   * Otherwise, the assigned groups are determined from GroupAttempt records.
   * @param contentId
   *        the content Id
   * @return the assignment list ( in gt sorted order)
   */
  public List<GroupAssignment> getGroupAssignmentsByContent(Id contentId);

  /**
   * Loads all group assignments by the given content Id, including the groups that are deleted from the course.
   * 
   * @param contentId
   *        the content Id
   * @return the assignment list (sorted in gt sorted order)
   */
  public List<GroupAssignment> getAllGroupAssignmentsByContent(Id contentId);
  
  /**
   * Loads all valid group assignments for a course membership(in a group), which includes:<br>
   * <li>assignments of the groups to which the course membership belong.
   * Both individual-based and group-based assignments are included.
   * <li>the group assignments that are for All-Groups
   * <li>the individual assignments that are not for group
   * <li>if the member does not belong to any group, there should not be any assignment
   * To tell if an assignment is for a course membership or not, the group ID should be checked.
   *  
   * @param courseId
   *        the course Id
   * @param membershipId
   *        the member Id
   * @return the assignment list (sorted in gt sorted order)
   * @throws PersistenceException
   */
  public List<GroupAssignment> getByCourseMembership(Id courseId, Id membershipId)
      throws PersistenceException;
        

  /**
   * Retrieves a list of groups in the given course that are not assigned to the content.
   * If the content is for individual students, then no group is returned.
   * 
   * @param courseId
   *        the course Id
   * @param contentId
   *        the content Id
   * @return a list of groups, excluding the assigned groups
   * @throws PersistenceException
   */
  public List<Group> getUnassignedGroupsByCourseContent(Id courseId, Id contentId)
      throws PersistenceException;
  
  /**
   * Persist content and gradable item data.
   * 
   * @param content
   * @param gradableItem
   * @param addedGroupIds
   * @param removedGroupIds
   * @param operation
   * @throws PersistenceException
   * @throws ValidationException 
   */
  @Transaction
  void persistGroupAssignment(Content content, GradableItem gradableItem, List<Id> addedGroupIds, List<Id> removedGroupIds, AssignmentEventHandler.Operation operation)
      throws PersistenceException, ValidationException;
  
  /**
   * Unassigns any group-based assignment items for the group Id.
   * Removes any associate group attempts all-groups content items 
   * @param groupId
   */
  @Transaction
  void unassignGroupFromAllContent(final Id groupId);
  
  
  /**
   * Removes the group assignment item for the content and group(group_ind = 1).
   * 
   * This gets called when the assignment to group option changes from "any student" to "individual member"
   * 
   * @param groupId
   * @param contentId
   */
  @Transaction
  void revertToIndividualAssignment(final Id groupId, Id contentId);
    
  /**
   * Removes all group assignments and group attempt files and records from the file system for
   * the content and gradable item passed in.
   * This is called when the TLM object is deleted.  It does not delete files
   * in the attempt directory.
   * 
   * @param contentId
   * @throws PersistenceException
   * @throws FileSystemException
   */
  @Transaction
  void removeGroupAssignmentsAndGroupAttempts(Id contentId) throws PersistenceException, FileSystemException;
  
  
  /**
   * Loads a Lite version of the Content Objects by Group and User Id.
   * If the content items are not group assignments or if the group doesn't have attempts,
   * they are otherwise loaded via the doLoadByGroupId and doLoadByMembership methods.  
   * Otherwise, a database query is performed.
   *
   * The default sort order is content position: Contents are sorted by their positions among
   * the their siblings, then siblings are sorted by position among their siblings and so on.
   * 
   * @param groupId
   *        the group Id
   * @param userId
   *        the user Id
   * @return the Lite Grade List
   */
  public List<Content> getLiteContentByGroupAndUser(final Id groupId,  final Id userId);

  /**
   * For each student in the attempt, check to see if we need to flag the column 
   * and if so post changes.
   * 
   * The logic is as follows:
   * 
   * 1. If a member is removed from the group, make the attempt private option visible.  If there are no more
   *    attempts or if the grading visibility is set to 'After All grades are released' and grades for all
   *    students are not released, make the Show Attempts to Instructor column visible.  
   *    If there are more attempts and the grading visibility is set to 'As soon as grade is posted', and there 
   *    are ungraded attempts make the Show Attempts to Instructor column visible, otherwise make the Show Attempts to Instructor column
   *    non-visible.
   * 2. If a member is added to a group make the create attempt column visible if there are existing attempts
   *    that are posted.
   * 3. If a member is added to a group or made a leader, and there are not any posted attempts, then make the
   *    Create Attempt column in Grade Center non-visible.  
   * 
   * @param groupId
   */
  public void updateGradeCenterAttendanceOnGroupEnrollmentChange(Id groupId);   

}
