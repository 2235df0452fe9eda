package blackboard.platform.integration.service.impl;

import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.integration.IntegrationException;
import blackboard.platform.integration.LmsIntegration;
import blackboard.platform.integration.service.LmsIntegrationManagerEx;
import blackboard.platform.integration.service.LmsIntegrationManagerExFactory;
import blackboard.platform.integration.service.LmsIntegrationManagerFactory;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.intl.LocalizationUtil;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.queue.BaseQueuedOperation;
import blackboard.platform.queue.data.QueueTask;
import blackboard.util.BundleUtil;
import blackboard.util.ExceptionUtil;

/**
 * Operation for the queued removal of an LMS Integration.
 * <p>
 * Task Success will remove the integration.
 * Task Failure will reset the 'delete pending' flag so the removal can be retried.
 */
public class QueuedRemoveIntegrationOperation extends BaseQueuedOperation
{
  private static final String TYPE_CODE = "I";
  private TaskArgs _taskArgs;
  private LmsIntegration _lmsIntegration;

  /**
   * {@inheritDoc}
   */
  @Override
  public String getTypeCode()
  {
    return TYPE_CODE;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getDisplayName()
  {
    return BundleUtil.getMessage("integration", "queued.delete.integration.task.type");
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String execute()
  {
    try
    {
      // The stored arguments are three space-separated fields (external id, users option name,
      // courses option name), as written by getEncodedArgs. A malformed string throws here and is
      // reported by the catch below as a failed task.
      _taskArgs = TaskArgs.decodeArgs(_task.getArguments());
      _lmsIntegration = LmsIntegrationManagerFactory.getInstance().getIntegrationById(_taskArgs.getIntegrationId());

      // performOperation either returns COMPLETE or throws, so prepareResponse is only reached
      // after a successful removal.
      _status = performOperation();

      return prepareResponse();
    }
    catch(Throwable e)
    {
      // Thread death is rethrown rather than being turned into a task result. Everything else
      // becomes COMPLETE_ERRORS with the exception message as the result.
      ExceptionUtil.checkForThreadDeath(e);
      LogServiceFactory.getInstance().logError("An error occurred during event processing " + _task);
      _status = QueueTask.Status.COMPLETE_ERRORS;
      // This result is a pipe-separated string: bundle name, message key, then the raw exception
      // message. It is not yet localized text.
      StringBuilder results = new StringBuilder("integration|delete.operation.exception.msg|");
      results.append(e.getMessage());
      return results.toString();
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getStatusDetail(String locale)
  {
    return LocalizationUtil.getBundleString("integration", "delete.notification.email.details", locale);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getStatusSummary(String locale)
  {
    return LocalizationUtil.getBundleString("integration", "delete.notification.email.subject", locale);
  }

  /**
   * Creates the Queue Task
   *
   * @param integrationId Integration Id to Delete
   * @param usersOperation operation for users
   * @param coursesOperation operation for courses
   * @return Task containing details for delete operation
   */
  public static QueueTask createTask(Id integrationId,
      LmsIntegrationManagerEx.RemoveIntegrationUsers usersOperation,
      LmsIntegrationManagerEx.RemoveIntegrationCourses coursesOperation)
  {
    QueueTask task = new QueueTask();
    task.setType(TYPE_CODE);
    // The title is stored as a "bundle|key" reference rather than as localized text.
    task.setTitle("integration|delete.notification.email.subject");
    // Requires a current context with a user. The initiator is taken from whoever queues the task,
    // not from whoever runs it.
    task.setInitiatorUserId(ContextManagerFactory.getInstance().getContext().getUserId());
    TaskArgs args = new TaskArgs(integrationId, usersOperation, coursesOperation);
    // Arguments are stored as a string, so the enum options travel by name. Renaming an enum
    // constant breaks tasks that are already queued.
    task.setArguments(args.getEncodedArgs());
    return task;
  }

  /**
   * Wrapper for call to delete the integration
   *
   * @return Status (success/failure) of delete
   * @throws Exception
   */
  private QueueTask.Status performOperation()
    throws Exception
  {
    Id integrationId = _taskArgs.getIntegrationId();
    try
    {
      LmsIntegrationManagerEx lmsIntMgr = LmsIntegrationManagerExFactory.getInstance();
      // The integration id is read again from the task arguments here. It is the same value
      // captured above.
      lmsIntMgr.removeIntegration(_taskArgs.getIntegrationId(), _taskArgs.getUsersOption(),
          _taskArgs.getCoursesOption());
      return QueueTask.Status.COMPLETE;
    }
    catch(Throwable e)
    {
      LogServiceFactory.getInstance().logError("An error occurred during event processing " + _task, e);
      // The failure is logged before the thread-death check, so even a thread death gets logged.
      ExceptionUtil.checkForThreadDeath(e);
      // Clearing the flag lets the removal be requested again. If this call throws, that exception
      // replaces e, and the flag stays set.
      setDeletePendingFlag(integrationId, false); // reset flag to allow retry
      throw new IntegrationException(e);
    }
  }

  /**
   * Returns the operation result
   *
   * @return operation status as a string
   */
  private String prepareResponse()
  {
    StringBuilder results = new StringBuilder();
    BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("integration");

    if(QueueTask.Status.COMPLETE == _status)
    {

      // _lmsIntegration was loaded in execute before the removal ran, so its long name is still
      // available after deletion.
      results.append(bundle.getString("delete.operation.success.msg", _lmsIntegration.getLongName()));
      results.append("\r\n");

    }
    else
    {
      // The first branch is the only one reached in practice, because performOperation throws
      // instead of returning a non-COMPLETE status.
      results.append(bundle.getString("delete.operation.failure.msg", _lmsIntegration.getLongName()));
      results.append("\r\n");
    }

    return results.toString();
  }

  /**
   * Change delete pending flag on Integration object and persist it to database.
   *
   * @param integrationId id of integration to updated
   * @param deletePending boolean value of the delete pending field
   * @throws Exception
   */
  private void setDeletePendingFlag(Id integrationId, boolean deletePending)
    throws Exception
  {
    LmsIntegrationManagerEx integrationMgr = LmsIntegrationManagerExFactory.getInstance();
    // Reloads the integration and saves it whole, so only the delete pending field is changed
    // relative to the stored record.
    LmsIntegration integration = integrationMgr.getIntegrationById(integrationId);
    integration.setDeletePending(deletePending);
    integrationMgr.editIntegration(integration);
  }

  /**
   * Holds properties that will be saved and read from the queued tasks arguments.
   */
  public static class TaskArgs
  {
    private final Id _integrationId;
    private final LmsIntegrationManagerEx.RemoveIntegrationUsers _usersOption;
    private final LmsIntegrationManagerEx.RemoveIntegrationCourses _coursesOption;

    /**
     *
     * @param integrationId Id of Integration record to delete
     * @param usersOption operation for users
     * @param coursesOption operation for courses
     */
    public TaskArgs(Id integrationId, LmsIntegrationManagerEx.RemoveIntegrationUsers usersOption,
        LmsIntegrationManagerEx.RemoveIntegrationCourses coursesOption)
    {
      _integrationId = integrationId;
      _usersOption = usersOption;
      _coursesOption = coursesOption;
    }

    public Id getIntegrationId()
    {
      return _integrationId;
    }

    public LmsIntegrationManagerEx.RemoveIntegrationUsers getUsersOption()
    {
      return _usersOption;
    }

    public LmsIntegrationManagerEx.RemoveIntegrationCourses getCoursesOption()
    {
      return _coursesOption;
    }

    /**
     * Takes property values and encodes them to be saved as queued task arguments
     *
     * @return encoded string
     */
    public String getEncodedArgs()
    {
      StringBuilder result = new StringBuilder();
      // Fields are separated by single spaces. This depends on neither the external id nor the
      // enum names containing whitespace.
      result.append(_integrationId.toExternalString());
      result.append(' ');
      result.append(_usersOption.name());
      result.append(' ');
      result.append(_coursesOption.name());
      return result.toString();
    }

    /**
     * Extract values from encoded string for the queued task to use
     *
     * @param encodedArgs string of encoded values
     * @return Task Properties holding decoded values
     * @throws PersistenceException
     */
    static TaskArgs decodeArgs(String encodedArgs)
      throws PersistenceException
    {
      // Splitting on runs of whitespace tolerates extra spaces between fields. Fewer than three
      // fields throws ArrayIndexOutOfBoundsException, and an unknown option name throws
      // IllegalArgumentException from valueOf.
      String[] parts = encodedArgs.split("\\s+");
      Id integrationId = Id.generateId(LmsIntegration.DATA_TYPE, parts[0]);
      LmsIntegrationManagerEx.RemoveIntegrationUsers usersOption =
          LmsIntegrationManagerEx.RemoveIntegrationUsers.valueOf(parts[1]);
      LmsIntegrationManagerEx.RemoveIntegrationCourses coursesOption =
          LmsIntegrationManagerEx.RemoveIntegrationCourses.valueOf(parts[2]);
      return new TaskArgs(integrationId, usersOption, coursesOption);
    }
  }
}
