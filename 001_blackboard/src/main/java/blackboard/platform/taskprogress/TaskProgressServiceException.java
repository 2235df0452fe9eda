/*
 * Checked exception for the task progress service, carrying a message and, optionally, a cause.
 */
package blackboard.platform.taskprogress;

public class TaskProgressServiceException extends Exception
{
	private static final long serialVersionUID = 6173869405819921092L;

	/**
	 * Protected, so only subclasses or code in this package can create one without a message.
	 */
	protected TaskProgressServiceException()
	{
	}

	public TaskProgressServiceException(String s, Throwable throwable)
	{
		super(s, throwable);
	}

	public TaskProgressServiceException(String s)
	{
		super(s);
	}

}
