/*
 * Fans assignment events out to the AssignmentEventHandler instances returned by getHandlers,
 * inherited from BaseEventManager, while getExtensionName supplies the extension point name. One
 * shared instance is reached through Factory. Each method loops over the handlers in the order
 * given and forwards its arguments. An exception from one handler ends the loop, so later handlers
 * are skipped.
 */
package blackboard.platform.coursecontent.impl;

import blackboard.base.IFactory;
import blackboard.base.SingletonFactory;
import blackboard.data.content.Content;
import blackboard.data.course.CourseMembership;
import blackboard.platform.events.BaseEventManager;
import blackboard.platform.gradebook2.AttemptDetail;
import blackboard.platform.gradebook2.GradableItem;
import blackboard.platform.gradebook2.GroupAttempt;

import java.util.Calendar;

public class AssignmentEventManager extends BaseEventManager<AssignmentEventHandler>
{
	/**
	 * SingletonFactory wraps this one instance, which AssignmentAttemptManagerImpl reaches through
	 * Factory.getInstance().
	 */
	public static final IFactory<AssignmentEventManager> Factory = 
			SingletonFactory.getFactory(new AssignmentEventManager());
	
	public AssignmentEventManager()
	{
		
	}

	/**
	 * Invokes all the event handlers for an assignment operation. Does nothing if there is no gradable item.
	 * 
	 * @param notificationOperation
	 * @param content
	 * @param gradableItem
	 * @param oldContent
	 * @param oldGradableItem
	 * @param isGroupAssignment
	 * @param groupIdsChanged
	 */
	public void handleAssignmentOperation(AssignmentEventHandler.Operation notificationOperation, Content content, GradableItem gradableItem, Content oldContent, GradableItem oldGradableItem, boolean isGroupAssignment, boolean groupIdsChanged)
	{
		// Computed before the null check; with no old item the handlers receive a null old due
		// date.
		Calendar oldDueDate = (oldGradableItem == null) ? null : oldGradableItem.getDueDate();
		
		// No gradable item means no handler runs, since the handlers need its id and due date.
		if(gradableItem==null)
		{
			return;
		}
		
		for(AssignmentEventHandler handler : getHandlers())
		{
			handler.handleAssignmentOperation(notificationOperation, 
											   content, 
											   oldContent,
											   isGroupAssignment,
											   groupIdsChanged,
											   gradableItem.getId(),
											   oldDueDate,
											   gradableItem.getDueDate());
		}
	}
	
	/**
	 * Group assignment submission notification
	 */
	public void handleGroupAssignmentAttemptSubmission(GroupAttempt groupAttempt, CourseMembership sendingUser, Content content)
	{
		for(AssignmentEventHandler handler : getHandlers())
		{
			// Argument order differs from this method's: handlers take the content first, then the
			// group attempt and the sending user.
			handler.handleGroupAssignmentAttemptSubmission(content,groupAttempt, sendingUser);
		}
	}
	
	public void handleAssignmentAttemptSubmission(Content content, GradableItem gradableItem, AttemptDetail attempt)
	{
		for(AssignmentEventHandler handler : getHandlers())
		{
			handler.handleAssignmentAttemptSubmission(content,gradableItem,attempt);
		}
	}
	
	@Override
	protected String getExtensionName()
	{
		return AssignmentEventHandler.EXTENSION_POINT;
	}

}
