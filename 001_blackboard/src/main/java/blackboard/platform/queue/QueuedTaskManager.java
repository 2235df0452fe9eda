package blackboard.platform.queue;

import blackboard.data.ValidationException;
import blackboard.data.course.Course;
import blackboard.data.user.User;
import blackboard.db.ConnectionManager;
import blackboard.db.DbUtil;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.Bb5Util;
import blackboard.persist.impl.StoredProcedureQuery;
import blackboard.persist.user.UserDbLoader;
import blackboard.platform.BbServiceException;
import blackboard.platform.CorePlatformService;
import blackboard.platform.SingletonService;
import blackboard.platform.config.ConfigurationService;
import blackboard.platform.context.ContextManager;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.context.impl.ContextImpl;
import blackboard.platform.email.BbMail;
import blackboard.platform.email.BbMailManagerFactory;
import blackboard.platform.extension.service.ExtensionRegistry;
import blackboard.platform.extension.service.ExtensionRegistryFactory;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.intl.LocaleManagerFactory;
import blackboard.platform.intl.LocalizationUtil;
import blackboard.platform.log.LogService;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.queue.data.QueueTask;
import blackboard.platform.queue.persist.QueueTaskDbLoader;
import blackboard.platform.queue.persist.QueueTaskDbPersister;
import blackboard.platform.vxi.data.VirtualInstallation;
import blackboard.platform.vxi.service.VirtualInstallationManager;
import blackboard.platform.vxi.service.VirtualInstallationManagerFactory;
import blackboard.util.ExceptionUtil;
import blackboard.util.StringUtil;
import blackboard.util.UrlUtil;

import com.newrelic.api.agent.NewRelic;
import com.newrelic.api.agent.Trace;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class QueuedTaskManager implements CorePlatformService, SingletonService
{
  private static final Map<String, Boolean> IS_OPERATION_VISIBLE = Collections.synchronizedMap(new HashMap<String, Boolean>());
  private static final Map<String, String> OPERATION_LABEL = Collections.synchronizedMap(new HashMap<String, String>());

  // Concurrency Variables (configuration parameters)

  /**
   * The number of concurrent tasks these worker threads should process at any given time. The default number of
   * concurrent tasks allowed clusterwide.
   */
  private int _nCopies = 1;




  /**
   * The number of concurrent tasks this specific node should process at any given time.
   */
  private int _nTasks = 1;

  /**
   * The minimum amount of time, in milliseconds, to sleep before checking for new items in the task queue. By default,
   * this is 30 seconds.
   */
  private int _nSleepInterval = DEFAULT_THREAD_SLEEP_INTERVAL;

  /**
   * The maximum amount of time, in milliseconds, that can be added to the sleep time. This value is used to
   * dynamically grow the sleep interval. By default, this is an additional 60 seconds.
   */
  private int _nSleepVariation = DEFAULT_THREAD_SLEEP_VARIATION;

  /**
   * The machine name of the current appserver. If in a clustered environment, this variable should be non-null.
   */
  private String _strMachineName = null;

  /**
   * The list of WorkerThread objects.
   */
  private ArrayList<WorkerThread> _listThreads = null;

  /**
   * Cache of all VirtualInstallation objects.
   */
  private List<VirtualInstallation> _listVIs = null;

  /**
   * Reference to the ContextManager service.
   */
  private ContextManager _ctxMgr = null;

  /**
   * Reference to the LogService
   */
  private LogService _logService = null;

  private static final String NUM_CONCURRENT_TASKS = "blackboard.service.queuedtaskmanager.param.num-concurrent-tasks";

  private static final int DEFAULT_NUM_CONCURRENT_TASKS = 1;

  private static final String NUM_CONCURRENT_COPIES = "blackboard.service.queuedtaskmanager.param.num-concurrent-copies";

  private static final int DEFAULT_NUM_CONCURRENT_COPIES = 1;

  private static final String THREAD_SLEEP_INTERVAL = "blackboard.service.queuedtaskmanager.param.thread-sleep-interval";

  private static final int DEFAULT_THREAD_SLEEP_INTERVAL = 30000;

  private static final String THREAD_SLEEP_VARIATION = "blackboard.service.queuedtaskmanager.param.thread-sleep-variation";

  private static final int DEFAULT_THREAD_SLEEP_VARIATION = 60000;

  ////////////////////////////////////////////////////////////////////////////////////////////////////////
  //
  // CORE PLATFORM SERVICE METHODS
  //
  ////////////////////////////////////////////////////////////////////////////////////////////////////////

  @Override
  public void serviceInit(ConfigurationService config)
  {
    // maximum number of concurrent tasks for this node
    try
    {
      // Math.abs turns a negative setting into a positive one. A non-numeric value keeps the
      // field's current value. The defaults here match the field initialisers.
      _nTasks = Math.abs(Integer.parseInt(config.getBbProperty(NUM_CONCURRENT_TASKS,
                                                               Integer.toString(DEFAULT_NUM_CONCURRENT_TASKS)).trim()));
    }
    catch (NumberFormatException e)
    {
      // keep default value
    }

    // maximum number of concurrent tasks for the cluster
    try
    {
      _nCopies = Math.abs(Integer.parseInt(config.getBbProperty(NUM_CONCURRENT_COPIES,
                                                                Integer.toString(DEFAULT_NUM_CONCURRENT_COPIES)).trim()));
    }
    catch (NumberFormatException e)
    {
      // keep default value
    }

    // check for thread sleep intervale
    try
    {
      _nSleepInterval = Math.abs(Integer.parseInt(config.getBbProperty(THREAD_SLEEP_INTERVAL,
                                                                       Integer.toString(DEFAULT_THREAD_SLEEP_INTERVAL)).trim()));
    }
    catch (NumberFormatException e)
    {
      // keep default value
    }

    // check for thread sleep interval randomization
    try
    {
      _nSleepVariation = Math.abs(Integer.parseInt(config.getBbProperty(THREAD_SLEEP_VARIATION,
                                                                        Integer.toString(DEFAULT_THREAD_SLEEP_VARIATION)).trim()));
    }
    catch (NumberFormatException e)
    {
      // keep default value
    }

    // get the machine name of the current appserver
    _strMachineName = config.getBbProperty("bbconfig.appserver.machinename", null);
  }

  @Override
  public Class<?> getServiceInterface()
  {
    return QueuedTaskManager.class;
  }

  @Override
  public void serviceShutdown()
  {
    // disable and notify all the worker threads
    if (_listThreads != null)
    {
      for (int i = 0; i < _listThreads.size(); i++)
      {
        // Interrupting the workers is the only shutdown step. It wakes sleeping threads, and a
        // running task exits after its current task completes or reacts to the interrupt.
        // Single-task threads are not in this list.
        _listThreads.get(i).interrupt();
      }
    }
  }

  @Override
  public void serviceStartup() throws BbServiceException
  {
    // get a reference to the context manager
    _ctxMgr = ContextManagerFactory.getInstance();

    _logService = LogServiceFactory.getInstance();

    // get a cache of virtual installations
    VirtualInstallationManager viMgr = VirtualInstallationManagerFactory.getInstance();
    _listVIs = viMgr.getAllVirtualInstallations();

    // maximum number of concurrent tasks processed
    // 0: no tasks running in this node
    // > 0: number of concurrent tasks for this node
    if (_nTasks > 0)

    {
      // initialize the tasks that were not able to complete cleanly so they
      // can be flagged as incomplete or restarted
      dealwithRecover();


    }
    // create the worker threads
    _listThreads = new ArrayList<WorkerThread>(_nTasks);
    // With _nTasks of 0 no worker threads are created, yet runTaskImmediately can still start
    // one-off workers.
    for (int i = 0; i < _nTasks; i++)
    {
      WorkerThread worker = new WorkerThread(i + 1);
      _listThreads.add(worker);
      worker.start();
    }

  }





  ////////////////////////////////////////////////////////////////////////////////////////////////////////
  //
  // PUBLIC METHODS
  //
  ////////////////////////////////////////////////////////////////////////////////////////////////////////

  /**
   * Adds a task to the queue. This method will NOT call a notify to instantly start the task. This method will simply
   * set the entry node and status, and save the task to the database.
   *
   * @param task The queue task to add.
   * @throws PersistenceException
   */
  public void addTask(QueueTask task) throws PersistenceException, ValidationException
  {
    task.setStatus(QueueTask.Status.WAITING);
    task.setEntryNode(_strMachineName);

    QueueTaskDbPersister persister = QueueTaskDbPersister.Default.getInstance();
    persister.persist(task);
  }

  public Thread runTaskImmediately(final Id taskId)
  {
    // This thread is separate from the pool, so it runs even when this node is set to 0 concurrent
    // tasks, and shutdown does not interrupt it. The caller may join the returned Thread.
    final WorkerThread worker = new WorkerThread(taskId);
    worker.start();
    return worker;
  }

  ////////////////////////////////////////////////////////////////////////////////////////////////////////
  //
  // PRIVATE METHODS
  //
  ////////////////////////////////////////////////////////////////////////////////////////////////////////

  /**
   * This method will go through each virtual installation and attempt to find any tasks that are attached to the
   * current node and flagged as "assigned" or "running". For each task found, it is assumed that the task did not
   * complete properly and needs to be recovered.
   */
  private void dealwithRecover()
  {
    QueuedOperation qo = null;
    BbPersistenceManager bbPm = null;
    QueueTaskDbLoader loader = null;

    for (VirtualInstallation vInst : _listVIs)
    {
      try
      {
        bbPm = BbPersistenceManager.getInstance(vInst);
        loader = (QueueTaskDbLoader)bbPm.getLoader("QueueTaskDbLoader");
        // The list returned by the loader is appended to directly. The two statuses together cover
        // tasks left behind on this node by a stop that was not clean.
        List<QueueTask> list = loader.loadByProcessingNodeAndStatus(_strMachineName, QueueTask.Status.ASSIGNED);
        list.addAll(loader.loadByProcessingNodeAndStatus(_strMachineName, QueueTask.Status.RUNNING));

        // iterate through each task found
        for (QueueTask task : list)
        {
          // find the queued operation rule associated with the task
          qo = getQueuedOperation(task);

          // call the recoverDuringStartup function
          try
          {
            // A failure on one task is swallowed so the rest of the list is still recovered. The
            // outer catch does the same per installation.
            qo.recoverDuringStartup(new InternalQueueTask(vInst, task));
          }
          catch (Exception e)
          {
            // hide any exception, this is merely a call to allow the task to be cleaned up
            // if an error occurs, it must be ignored to allow other tasks that need recovering to be found
            _logService.logError("Unable to recover the task: " + task.getTitle(), e);
          }
        }
      }
      catch (Exception e)
      {
        _logService.logError("Unable to recover the task", e);
      }
    }
  }

  /**
   * Retrieve the next waiting task in the queue.
   *
   * @return A task, or <code>null</code> if there are no more waiting tasks in the queue.
   */
  protected InternalQueueTask getNextTask(Id singleTaskId)
  {
    BbPersistenceManager bbPm = null;
    // Installations are scanned in cache order, and the first one that yields a task wins. Any
    // other failure is logged and the scan continues, so one bad installation does not stop the
    // others.
    for (VirtualInstallation vInst : _listVIs)
    {
      try
      {
        bbPm = BbPersistenceManager.getInstance(vInst);
        // A new query per installation, since it carries the output id. A null singleTaskId asks
        // for any waiting task, while a set one asks only for that task.
        GetNextTaskQuery query = new GetNextTaskQuery(singleTaskId);
        bbPm.runDbQuery(query, null, true);
        // An unset id means the procedure found nothing claimable in this installation, for
        // example because the cluster-wide copy limit is reached.
        if (query.getTaskId() == null || !query.getTaskId().isSet())
        {
          // No next task id. Keep on going
          continue;
        }

        // Load the task
        QueueTaskDbLoader loader = (QueueTaskDbLoader)bbPm.getLoader("QueueTaskDbLoader");
        return new InternalQueueTask(vInst, loader.loadById(query.getTaskId()));
      }
      // Handle the create failure if lock is already taken.
      catch (Exception e)
      {
        // A duplicate on locks_pk means another thread or node claimed the same lock first. That
        // is expected contention, so it is not logged and the search moves to the next
        // installation.
        if (ExceptionUtil.isSqlConstraintViolation(e, "locks_pk"))
        {
          continue;
        }
        _logService.logError("Failure occurred trying to retrieve next queued task.", e);
      }
    }
    return null;
  }

  /**
   * Process the task.
   *
   * @param intTask
   * @throws InterruptedException
   */
  @Trace(dispatcher = true)
  private void processTask(InternalQueueTask intTask)
    throws InterruptedException
  {
    // Name the transaction using the task type (or operation name). This will allow us to understand what
    // types of queued operations we are running and how well they are performing.
    NewRelic.setTransactionName("Job", "QueuedTask: " + intTask.getQueueTask().getType());

    QueueTaskDbPersister persister;
    try
    {
      // set the context for the task's virtual installation and initiating user
      ContextImpl ctx = (ContextImpl)_ctxMgr.setContext(intTask._vInst);
      ctx.setUserId(intTask._task.getInitiatorUserId());

      persister = QueueTaskDbPersister.Default.getInstance();
    }
    catch (Exception e)
    {
      _logService.logError("Failure occurred trying to process a queued task.", e);
      return;
    }

    QueueTask task = intTask._task;
    QueuedOperation op = null;

    // try-finally block controls the lifecycle of the context
    try
    {
      // RUNNING is persisted before execution, so a crash during execute leaves a row that
      // recovery finds on the next startup.
      task.setStatus(QueueTask.Status.RUNNING);
      task.setStartDate(Calendar.getInstance());
      persister.persist(task);

      // execute the rule
      op = getQueuedOperation(task);

      String strResults = op.execute();

      QueueTask.Status status;
      // A task flagged for immediate deletion has its row removed, and no result or email is
      // recorded.
      if (op.isDeleteTaskImmediately())
      {
        persister.deleteById(task.getId());
      }
      else
      {
        status = op.getStatus();

        task.setStatus(status);
        task.setEndDate(Calendar.getInstance());
        task.setResults(strResults);
        persister.persist(task);

        // send out an email to notify the user that a task has completed processing
        // NOTE: the notification mechanism should NOT cause a failure
        if (op.isEmailEnabled())
        {
          notifyUser(intTask, op);
        }
      }
    }
    catch (InterruptedException e)
    {
      // InterruptedException is rethrown before the Throwable catch, so the task is not marked
      // COMPLETE_ERRORS. The worker relies on it to restore the interrupt flag.
      throw e;
    }
    // keep this to catch OutOfMemory and StackOverflow errors
    // any exception should be logged
    catch (Throwable e)
    {
      // Need to rethrow ThreadDeath exceptions.
      ThreadDeath rethrow = null;
      // ThreadDeath is held back until the failure status is stored and the user is notified, then
      // thrown again.
      if (e instanceof ThreadDeath)
      {
        rethrow = (ThreadDeath)e;
      }

      StringWriter sw = new StringWriter();
      PrintWriter pw = new PrintWriter(sw);
      pw.println("An error occurred during process execution.");
      e.printStackTrace(pw);

      // if an error occurs then the task is considered a failure
      QueueTask.Status status;

      status = QueueTask.Status.COMPLETE_ERRORS;

      task.setStatus(status);
      task.setEndDate(Calendar.getInstance());
      task.setResults(sw.toString());

      // NOTE: no exceptions should be thrown by the method
      try
      {
        persister.persist(task);
      }
      catch (Exception e1)
      {
        _logService.logWarning("Unable to update queued task to reflect failed status.", e1);
        // If the failure status cannot be saved, no email is sent, but a held ThreadDeath is still
        // thrown.
        if (rethrow != null)
        {
          throw rethrow;
        }
        else
        {
          return;
        }
      }

      // send out a final notification to notify the user that the task has finished
      // NOTE: notifyUser must hide any exceptions caused by sending the email
      if (op != null)
      {
        notifyUser(intTask, op);
      }

      if (rethrow != null)
      {
        throw rethrow;
      }
    }
    finally
    {
      // release the context
      _ctxMgr.releaseContext();
    }
  }

  /**
   * Instantiate an operation for the task
   *
   * @param task
   * @return
   */
  private QueuedOperation getQueuedOperation(QueueTask task)
  {
    QueuedOperation op = getQueuedOperation(task.getType());
    op.init(task);
    return op;
  }

  /**
   * Utility function that loads a localized string from the requested bundle.
   *
   * @param locale
   * @param bundle
   * @param key
   * @return
   */
  protected static String buildString(String locale, String bundle, String key)
  {
    return BundleManagerFactory.getInstance().getBundle(bundle, locale).getString(key);
  }

  /**
   * Utility function that loads a localized string from the requested bundle. Formatting parameters may be added
   * to the string.
   *
   * @param locale
   * @param bundle
   * @param key
   * @return
   */
  protected static String buildString(String locale, String bundle, String key, Object[] args)
  {
    return BundleManagerFactory.getInstance().getBundle(bundle, locale).getString(key, args);
  }

  /**
   * Notify the user that the task has completed.
   *
   * @param intTask
   * @param op
   */
  public void notifyUser(InternalQueueTask intTask, QueuedOperation op)
  {
    User user = null;
    User admin = null;
    String strEmail = null;
    QueueTask task = null;
    String szTitle = null;

    // get user email address
    try
    {
      BbPersistenceManager bbPm = BbPersistenceManager.getInstance(intTask._vInst);
      UserDbLoader loader = (UserDbLoader)bbPm.getLoader("UserDbLoader");

      task = intTask._task;
      szTitle = task.getTitle();
      // A task with no initiating user gets no email. The same happens when the user has no
      // address or the subject comes back empty.
      if (!task.getInitiatorUserId().isSet())
      {
        _logService.logInfo("Skipping notification: no user associated with task: " + szTitle);
        return;
      }
      user = loader.loadById(task.getInitiatorUserId());
      // The sender is the account named "administrator" in the task's installation. If it is
      // missing, the load throws and no email is sent.
      admin = loader.loadByUserName("administrator");

      strEmail = user.getEmailAddress();
      _logService.logInfo("Getting email address to send notification to userx: " + szTitle + " address: " + strEmail);
      if (strEmail == null || strEmail.length() == 0)
      {
        return;
      }
    }
    catch (Exception e)
    {
      // hide all exceptions
      _logService.logWarning("Failed to retrieve user email address for notification.", e);
      return;
    }

    // send email notification to the user
    try
    {
      String locale = user.getLocale();

      String subject = op.getStatusSummary(locale);
      String body = op.getStatusDetail(locale);

      if (StringUtil.isEmpty(subject))
      {
        _logService.logInfo("Skipping notification: No email subject. For task: " + szTitle);
        return;
      }

      // Example: a subject "Copy finished" on host h becomes "Copy finished [h]".
      subject = String.format("%s [%s]", subject, UrlUtil.getHostName(null));

      BbMail bbmail = BbMailManagerFactory.getInstance().createMessage();
      bbmail.setFrom(admin);
      bbmail.addTo(strEmail);
      bbmail.setSubject(subject);

      StringWriter buffer = new StringWriter();
      PrintWriter messageBody = new PrintWriter(buffer);

      if (StringUtil.notEmpty(body))
      {
        messageBody.println(body);
      }
      messageBody.println();
      messageBody.println(buildString(locale, "platform", "platform.queuetask.notify.results"));
      messageBody.println();
      messageBody.println(LocalizationUtil.getEmbeddedBundleString(task.getPersistentResults(), locale));
      bbmail.setBody(buffer.toString());
      bbmail.doNotBccSender();
      bbmail.send();
    }
    catch (Exception ioe)
    {
      _logService.logWarning("Unable to send email notification to user.", ioe);
    }
  }

  protected QueuedOperation getQueuedOperation(final String type)
  {
    final ExtensionRegistry extSvc = ExtensionRegistryFactory.getInstance();
    final Collection<QueuedOperation> extensions = extSvc.getExtensions("blackboard.platform.queuedOperation");
    for (final QueuedOperation extension : extensions)
    {
      if (extension.getTypeCode().equals(type))
      {
        return extension;
      }
    }
    // An unknown type never yields null. It gives a NullQueuedOperation, so callers can call init
    // and execute without a null check.
    LogServiceFactory.getInstance().logError("Cannot find queued operation for type " + type);
    return new NullQueuedOperation();
  }

  public boolean isOperationVisible(final String type)
  {
    // These caches are static, synchronized HashMaps with no eviction. A value is computed
    // once per type and kept for the life of the class.
    Boolean result = IS_OPERATION_VISIBLE.get(type);
    if (null == result)
    {
      result = getQueuedOperation(type).isVisible();
      IS_OPERATION_VISIBLE.put(type, result);
    }
    return result;
  }

  public String getOperationDisplayName(final String type)
  {
    // Labels are cached per type and current locale. Example: type "X" in locale en_US uses the
    // key "X-en_US".
    final String cacheKey = type + "-" + LocaleManagerFactory.getInstance().getLocale().getLocale();
    String result = OPERATION_LABEL.get(cacheKey);
    if (null == result)
    {
      result = getQueuedOperation(type).getDisplayName();
      OPERATION_LABEL.put(cacheKey, result);
    }
    return result;
  }


  private class GetNextTaskQuery extends StoredProcedureQuery
  {
    private static final String PK1_PARAM = "pk1";

    private static final String NODE_NAME_PARAM = "node_name";

    private static final String SINGLE_TASK_PK1_PARAM = "singleTaskPk1";

    private static final String NUM_CONCURRENT_COPIES_PARAM = "numConcurrentCopies";

    private Id _id = Id.UNSET_ID;

    private Id _singleTaskId = null;


    public GetNextTaskQuery(Id singleTaskId)
    {
      super("get_next_task");
      _singleTaskId = singleTaskId;
      addInputParameter(NODE_NAME_PARAM);
      addInputParameter(SINGLE_TASK_PK1_PARAM);
      addInputParameter(NUM_CONCURRENT_COPIES_PARAM);
      addOutputParameter(PK1_PARAM);
    }

    @Override
    protected void marshallParams(CallableStatement stmt) throws SQLException
    {
      // This node's name is stored as the processing node, which dealwithRecover later matches on.
      // _nCopies caps how many tasks run at once across the cluster.
      DbUtil.setString(stmt, getColumnPosition(NODE_NAME_PARAM), _strMachineName);
      Bb5Util.setId(stmt, getColumnPosition(SINGLE_TASK_PK1_PARAM), _singleTaskId);
      DbUtil.setInteger(stmt, getColumnPosition(NUM_CONCURRENT_COPIES_PARAM), _nCopies);
      // The output parameter is registered only when the call does not return a result set. The
      // matching processResults overload then reads the id.
      if (!getUseResultSet())
      {
        stmt.registerOutParameter(getColumnPosition(PK1_PARAM), Types.BIGINT);
      }
    }

    @Override
    public void processResults(CallableStatement stmt) throws SQLException
    {
      _id = Bb5Util.unmarshallId(stmt, getColumnPosition(PK1_PARAM), QueueTask.DATA_TYPE, getContainer());
    }

    @Override
    public void processResults(ResultSet rst) throws SQLException
    {
      _id = Bb5Util.unmarshallId(rst, PK1_PARAM, QueueTask.DATA_TYPE, getContainer());
    }

    public Id getTaskId()
    {
      return _id;
    }
  }


  ////////////////////////////////////////////////////////////////////////////////////////////////////////////
  //
  // WORKER THREAD CLASS
  //
  ////////////////////////////////////////////////////////////////////////////////////////////////////////////

  private class WorkerThread extends Thread
  {

    /**
     * A random object used to determine when this thread determine when to sleep.
     */
    private Random _random = null;

    /**
     * The id of the single task this thread runs, or null for a regular worker thread.
     */
    private Id _singleTaskId = null;

    /**
     * Constructor that initializes variables.
     *
     * @param nThreadNum
     */
    public WorkerThread(int nThreadNum)
    {
      super("QueuedTaskManager Worker Thread #" + nThreadNum);

      // Each seed is multiplied by the thread number, so threads started in the same millisecond
      // still get different sleep sequences.
      _random = new Random(System.currentTimeMillis() * nThreadNum);
    }

    /**
     * Constructor used for running a single, immediate task.
     *
     * @param taskId
     */
    public WorkerThread(Id taskId)
    {
      super("QueuedTaskManager Worker Thread for task " + taskId.toExternalString());

      _singleTaskId = taskId;
      _random = new Random(System.currentTimeMillis() * 1); // just use one as the multiplier
    }

    /*
     * Worker thread main method.
     *
     * @see java.lang.Thread#run()
     */
    @Override
    public void run()
    {
      // the thread will NOT be retired when it encounters an exception
      try
      {
        if (_singleTaskId != null)
        {
          // The task was just persisted, possibly on the caller's uncommitted connection. This
          // waits up to 30 for that commit so get_next_task can see the row, and it clears
          // thread-locals inherited from the starting thread.
          ConnectionManager.getDefaultInstance().waitForCommitAndClearInheritedThreadLocals(30);
        }

        while (!isInterrupted())
        {
          InternalQueueTask task = QueuedTaskManager.this.getNextTask(_singleTaskId);
          if (task == null)
          {
            // getNextTask returned null, yet the requested task may still be held by another node
            // or thread. The thread polls its status every 3000 ms and returns once it reaches
            // COMPLETE, COMPLETE_ERRORS or INCOMPLETE, or the row is gone.
            if (_singleTaskId != null)
            {
              // this is a single-task thread, which happens to be the nicest way to block for a while
              // while another task is running, so wait more, check the task status again in 3 seconds
              while (true)
              {
                try
                {
                  QueueTask runningTask = QueueTaskDbLoader.Default.getInstance().loadById(_singleTaskId);
                  QueueTask.Status status = runningTask.getStatus();
                  if (status == QueueTask.Status.COMPLETE || status == QueueTask.Status.COMPLETE_ERRORS
                      || status == QueueTask.Status.INCOMPLETE)
                  {
                    return;
                  }
                }
                catch (KeyNotFoundException e)
                {
                  // Task has already been deleted
                  return;
                }
                catch (PersistenceException e)
                {
                  // A load failure is logged and polling continues. Only a terminal status or a
                  // missing row ends this inner loop.
                  LogServiceFactory.getInstance().logError("Error loading task id " + _singleTaskId.toExternalString());
                }
                sleep(3000);
              }
            }
            else
            {
              // generate random sleep time
              // get sleep times (by default between 30 and 90 seconds)
              sleep(getSleepInterval());
              continue;
            }
          }
          try
          {
            try
            {
              QueuedOperation operation = QueuedTaskManager.this.getQueuedOperation(task.getQueueTask().getType());
              ConnectionManager.Priority priority = operation.getDatabasePriority();
              if (priority != null)
              {
                _logService.logInfo("Running task [" + task._task.getPersistentTitle() + "] at priority: " + priority);
                ConnectionManager.getDefaultInstance().setThreadPriority(priority);
              }
              try
              {
                // process the task
                QueuedTaskManager.this.processTask(task);
              }
              catch (InterruptedException e)
              {
                // Reset the interrupted status
                this.interrupt();
              }
              finally
              {
                // The database priority is only reset on a thread that keeps running. An
                // interrupted thread is about to exit, so its reset is skipped.
                if (!isInterrupted() && priority != null)
                {
                  _logService.logInfo("Resetting query priority for task [" + task._task.getPersistentTitle() + "]");
                  ConnectionManager.getDefaultInstance().clearDatabasePriority();
                }
              }
            }
            // NOTE: keep this to catch OutOfMemory and StackOverflow errors
            // any exception should be logged
            catch (Throwable t)
            {
              _logService.logError("Unexpected failure", t);
              // ThreadDeath must propagate so the thread can stop. Any other Throwable is logged
              // and swallowed, and the worker goes back for the next task.
              ExceptionUtil.checkForThreadDeath(t);
            }
          }
          finally
          {
            // A single-task thread always stops after its one attempt, whether that attempt worked
            // or failed. A pooled thread stops only when it has been interrupted.
            if (_singleTaskId != null || isInterrupted())
            {
              // if running just one task then finish now
              // if thread has been interrupted, then leave the loop
              break;
            }
          }
        }
      }

      // if the thread was interrupted while asleep then exit the thread
      catch (InterruptedException ie)
      {
        // this exception is caught so no exception is thrown
        // NOTE: this block will be entered when the thread is interrupted while it is shutting down
      }
    }

    private int getSleepInterval()
    {
      // a zero variation means no random extra sleep time
      return _nSleepInterval + (_nSleepVariation > 0 ? _random.nextInt(_nSleepVariation) : 0);
    }
  }


  ////////////////////////////////////////////////////////////////////////////////////////////////////////////
  //
  // Holds the vi and task objects
  //
  ////////////////////////////////////////////////////////////////////////////////////////////////////////////

  public static final class InternalQueueTask
  {

    /**
     * The virtual installation for the task.
     */
    private VirtualInstallation _vInst = null;

    /**
     * The task to be executed.
     */
    private QueueTask _task = null;

    public InternalQueueTask(VirtualInstallation vInst, QueueTask task)
    {
      _vInst = vInst;
      _task = task;
    }

    public QueueTask getQueueTask()
    {
      return _task;
    }

    public VirtualInstallation getVirtualInstallation()
    {
      return _vInst;
    }
  }

  /**
   * Return the latest Queued task for course import
   * @param course
   * @return
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  public static QueueTask getLatestTaskByCourse(Course course) throws KeyNotFoundException, PersistenceException
  {
    Id importTaskId = course.getImportTaskId();
    // An invalid or unset import id returns null instead of going to the loader.
    if(!Id.isValid(importTaskId)) return null;
    return QueueTaskDbLoader.Default.getInstance().loadById(importTaskId);
  }
}
