package blackboard.platform.integration.service.impl;

import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.user.UserDbLoader;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.integration.LmsIntegration;
import blackboard.platform.integration.service.IntegrationUtils;
import blackboard.platform.integration.service.UserIntegrationManagerExFactory;
import blackboard.platform.integration.service.UserLmsIntegrationDbLoader;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.intl.LocalizationUtil;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.queue.BaseQueuedOperation;
import blackboard.platform.queue.data.QueueTask;
import blackboard.util.BundleUtil;
import blackboard.util.ExceptionUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Operation for the queued conversion of a single or all users.
 */
public class QueuedUserConversionOperation extends BaseQueuedOperation
{
  private static final String MODE_SOME_USERS = "mode.some.users";

  private static final String MODE_ALL_USERS = "mode.all.users";

  /**
   * Type code
   */
  private static final String TYPE_CODE = "U";

  /**
   * Constructs an user conversion operation.
   */
  public QueuedUserConversionOperation()
  {
    // Intentionally left blank.
  }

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
    return BundleUtil.getMessage("integration", "queued.user.task.type");
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String execute()
  {
    StringBuilder results = new StringBuilder();
    try
    {
      BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("integration");

      String args = _task.getArguments();
      // Duplicate user names are collapsed, because the names are collected into a Set.
      Set<String> userNameList = getUsersForConversion(args);

      // Convert the users and get the result.
      Set<LmsUserConversionResult> lmsResults = UserIntegrationManagerExFactory.getInstance()
          .convertUsers(userNameList, IntegrationUtils.getIntegrationLog(), true);

      List<LmsUserConversionResult> successfulConversions = new ArrayList<LmsUserConversionResult>();
      List<LmsUserConversionResult> failedConversions = new ArrayList<LmsUserConversionResult>();

      for (LmsUserConversionResult result : lmsResults)
      {
        // Results are split into two lists so that all successes are reported before all failures.
        // The order within each list follows the Set's iteration order.
        if(result.isConverted())
        {
          successfulConversions.add(result);
        }
        else
        {
          failedConversions.add(result);
        }
      }

      // report successful conversions
      if(successfulConversions.size() > 0)
      {
        results.append(bundle.getString("action.conversion.success.msg"));
        results.append("\r\n");

        for (LmsUserConversionResult result : successfulConversions)
        {
          results.append("- ");
          results.append(bundle.getString("action.success.msg", result.getUserName()));
          results.append("\r\n");
        }
      }

      // report failures
      if(failedConversions.size() > 0)
      {
        // add blank line between success and failures
        if(results.length() > 0)
        {
          results.append("\r\n");
        }

        results.append(bundle.getString("action.conversion.failure.msg"));
        results.append("\r\n");

        for (LmsUserConversionResult result : failedConversions)
        {
          results.append("- ");
          results.append(bundle.getString("action.failure.msg", result.getUserName(),
              result.getLogMessage()));
          results.append("\r\n");
        }
      }

      _status = QueueTask.Status.COMPLETE;
    }
    catch(Throwable e)
    {
      ExceptionUtil.checkForThreadDeath(e);
      LogServiceFactory.getInstance().logError("An error occurred during event processing " + _task);
      this._status = QueueTask.Status.COMPLETE_ERRORS;
      // Any earlier partial report is discarded. The result becomes "bundle|key|" plus the
      // exception message.
      results = new StringBuilder("integration|action.conversion.operation.failure.msg|");
      results.append(e.getMessage());
    }
    return results.toString();
  }

  /**
   * Creates a queued task for converting a single user or all existing users.
   * <p>
   * The format of the arguments is the following:
   * <ul>
   * <li>mode which will be either all or individual</li>
   * <li>individual list of user names OR primary key id of integration</li>
   * </ul>
   *
   * @param allUsers
   *          true if all users are to be converted for passed in integration otherwise selected users
   * @param userNames
   *          list of user names to convert if allUsers is false, otherwise null
   * @param integrationId
   *          primary key of integration that owns the users chosen for conversion, otherwise null
   * @return the task that handles the conversion.
   */
  public static QueueTask createTask(boolean allUsers, String[] userNames, String integrationId)
  {
    QueueTask task = new QueueTask();
    task.setType(TYPE_CODE);

    StringBuilder sb = new StringBuilder();

    // Argument format is either "mode.all.users <integrationId>" or "mode.some.users name1 name2
    // ...". User names must not contain spaces, or they will be split into separate names on
    // decode.
    if(allUsers)
    {
      sb.append(MODE_ALL_USERS);
      sb.append(" ");
      sb.append(integrationId);
    }
    else
    {
      sb.append(MODE_SOME_USERS);
      // Only this mode reads userNames, and it must be non-null here. integrationId is ignored in
      // this mode.
      for (String userName : userNames)
      {
        sb.append(" ");
        sb.append(userName);
      }
    }

    task.setArguments(sb.toString());
    task.setTitle("integration|conversion.notification.email.subject");
    task.setInitiatorUserId(ContextManagerFactory.getInstance().getContext().getUserId());
    return task;
  }

  /**
   * Get the list of users to be converted.
   *
   * @param args String of user names to be converted or {@link #MODE_ALL_USERS} to load all of the users from a particular lms integration source.
   * @return set of user names found to be converted.
   * @throws PersistenceException
   * @throws KeyNotFoundException
   */
  private Set<String> getUsersForConversion(String args) throws PersistenceException, KeyNotFoundException
  {
    // Empty tokens from repeated spaces are skipped. An empty argument string throws
    // NoSuchElementException on the first nextToken.
    StringTokenizer tkn = new StringTokenizer(args, " ", false);

    Set<String> userNameList = new HashSet<String>();
    String mode = tkn.nextToken(); // get token

    // The mode check is case-insensitive. Any token other than the all-users mode is treated as
    // the some-users mode.
    if(mode.equalsIgnoreCase(MODE_ALL_USERS))
    {
      // read primary key id from token
      String pkId = tkn.nextToken();
      // Requires a second token holding the integration's external id. A missing token throws
      // NoSuchElementException.
      Id lmsId = Id.generateId(LmsIntegration.DATA_TYPE, pkId);

      List<Id> usrIdList = UserLmsIntegrationDbLoader.Default.getInstance()
          .getAllUsersOwnedByIntegration(lmsId);

      for (Id usrId : usrIdList)
      {
        // Each owned user is loaded one at a time to get its name. If any id no longer resolves,
        // the exception aborts the whole task.
        userNameList.add(UserDbLoader.Default.getInstance().loadById(usrId).getUserName());
      }
    }
    else
    {
      // get the list of users
      while (tkn.hasMoreTokens())
      {
        userNameList.add(tkn.nextToken());
      }
    }
    return userNameList;
  }
  /**
   * {@inheritDoc}
   */
  @Override
  public String getStatusDetail(String locale)
  {
    return LocalizationUtil.getBundleString("integration", "conversion.notification.email.details", locale);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getStatusSummary(String locale)
  {
    return LocalizationUtil.getBundleString("integration", "conversion.notification.email.subject", locale);
  }

}
