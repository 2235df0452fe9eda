package blackboard.platform.coursecontent.impl;

import blackboard.data.content.Content;
import blackboard.data.course.CourseMembership;
import blackboard.persist.Id;
import blackboard.platform.events.EventHandler;
import blackboard.platform.gradebook2.AttemptDetail;
import blackboard.platform.gradebook2.GradableItem;
import blackboard.platform.gradebook2.GroupAttempt;

import java.util.Calendar;

/**
 * Handlers are found through the extension point named below and called by AssignmentEventManager.
 */
public interface AssignmentEventHandler extends EventHandler
{

	public static final String EXTENSION_POINT = "blackboard.platform.assignmentEventHandler";

	/**
	 * Tells handlers whether the assignment was added, modified or deleted.
	 */
	public enum Operation {ADD, MODIFY, DELETE} 
	
	/**
	 * Called by assignment action to allow handler to perform any custom actions
	 * needed based on the operation.
	 * 
	 * @param notificationOperation
	 * @param content
	 * @param oldContent
	 * @param isGroupAssignment
	 * @param groupIdsChanged
	 * @param gradableItemId
	 * @param oldDueDate
	 * @param newDueDate
	 */
	public void handleAssignmentOperation(Operation notificationOperation, Content content, Content oldContent, 
										   boolean isGroupAssignment, boolean groupIdsChanged, 
										   Id gradableItemId, Calendar oldDueDate, Calendar newDueDate);

	//	Assignment Submission notification 
	public void handleGroupAssignmentAttemptSubmission(Content content, GroupAttempt groupAttempt, CourseMembership sendingUser);
	
	/**
	 * Called for each handler when an individual attempt is submitted.
	 */
	public void handleAssignmentAttemptSubmission(Content content, GradableItem gradableItem, AttemptDetail attempt);	
	
}
