/*
 * Supplies GroupAssignmentManager instances, either a shared one produced by
 * TransactionInterfaceFactory or a plain GroupAssignmentManagerImpl.
 */
package blackboard.platform.coursecontent;

import blackboard.db.TransactionInterfaceFactory;
import blackboard.platform.coursecontent.impl.GroupAssignmentManagerImpl;

public class GroupAssignmentManagerFactory
{
	/**
	 * Built once when the class loads, so every getInstance call returns this same object.
	 */
	private static final GroupAssignmentManager _manager = TransactionInterfaceFactory.getInstance(GroupAssignmentManager.class, new GroupAssignmentManagerImpl());
	
	public static GroupAssignmentManager getInstance()
	{
		return _manager;
	}
	
	public static GroupAssignmentManager getInstanceNoTransaction()
	{
		return new GroupAssignmentManagerImpl();
	}
}
