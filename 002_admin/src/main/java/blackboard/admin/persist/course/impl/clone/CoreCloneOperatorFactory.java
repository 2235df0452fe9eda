package blackboard.admin.persist.course.impl.clone;

/**
 * Provides implementations for clone operation types that are implemented within the Core Product.
 * Implementations are registered through the {@link #EXTENSION_POINT} extension point.
 */
public interface CoreCloneOperatorFactory
{
	/**
	 * Factories are registered under this exact key, so changing it stops existing registrations
	 * from being found.
	 */
	String EXTENSION_POINT = "blackboard.cmsadmin.coreCloneOperatorFactory";
	
	/**
	 * Core Clone operation types that can be implemented by a factory.
	 */
	public static enum CoreCloneOperationType
	{
		DiscussionBoard,
		Assessment,
		Rubric,
        GoalSubDocumentAssociation,
        GoalAlignment
	}

	
	/**
	 * Provides a flag to announce if a core clone operation type implementation has been provided.
	 * @param operationType the core clone operation type to check
	 * @return true if supported, false otherwise.
	 */
	boolean supports(CoreCloneOperationType operationType);
	
	/**
	 * Provides an implementation of CloneOperator for the provided clone operation type.
	 * 
	 * @param parentOperator AdminCourseCloneOperator: the parent operator
	 * @param operationType CoreCloneOperationType: the operation type needing implementation
	 * @return CloneOperator for the operation type
	 */
	CloneOperator getCloneOperator(AdminCourseCloneOperator parentOperator, CoreCloneOperationType operationType);
	
}
