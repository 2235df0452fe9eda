package blackboard.platform.servlet.processing.impl;

import blackboard.platform.SingletonService;
import blackboard.platform.config.ConfigurationService;
import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.log.Log;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.monitor.task.LongRunningTaskEvent;
import blackboard.platform.monitor.task.TaskMonitorServiceFactory;
import blackboard.platform.monitor.task.impl.TaskMonitorImpl;
import blackboard.platform.servlet.processing.LongRunningTaskThreadPoolService;
import blackboard.util.ThreadPoolFactory;
import blackboard.util.ThreadUtil;
import blackboard.xml.XmlUtil;

import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.PrivilegedExceptionAction;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * This is a singleton service
 *  
 */
public class LongRunningTaskThreadPoolServiceImpl implements LongRunningTaskThreadPoolService, SingletonService
{

    /**
     * keeps a record of all of the LongRunningTasks submitted
     */
    private static LongRunningTaskCache _taskCache = null;

    /**
     * the number of threads available
     */
    private int _threadCount;

    /**
     * the number of seconds for the process to wait for all threads to complete
     */
    private int _secondsToWait;

    /**
     * wraps the executors thread pool
     */
    private ExecutorService _threadPool = null;

    private final Log _log = LogServiceFactory.getInstance().getDefaultLog();

    /**
     * A Callable wrapper that sets the name of the thread in which it is executed
     */
    private static class ThreadNameCallable implements Callable<Object>
    {
        private Callable<?> realCallable;
        private String threadName;

        public ThreadNameCallable(Callable<?> target, String name)
        {
            realCallable = target;
            threadName = name;
        }

        @Override
        public Object call() throws Exception
        {
            // The pool reuses threads. The original name is put back in the finally block so a
            // later task does not inherit this one's name.
            Thread thisThread = Thread.currentThread();
            String originalName = thisThread.getName();

            try
            {
                try
                {
                    // If the rename is refused, the task still runs under the pool's own thread
                    // name.
                    thisThread.setName(threadName);
                }
                catch (SecurityException se)
                {
                    // Deliberately not logged; we don't want spurious log messages,
                    // and the SecurityManager log should be sufficient, if required.
                }
                return realCallable.call();
            }
            finally
            {
                try
                {
                    thisThread.setName(originalName);
                }
                catch (SecurityException se)
                {
                    // Deliberately not logged; we don't want spurious log messages,
                    // and the SecurityManager log should be sufficient, if required.
                }
            }
        }
    }

    /**
     * Execute a task.<br/>
     * By default the task is stored in a cache and accessible through the use of the isFutureDone and getFutureByKey
     * methods.
     * 
     * @param aWorker
     *            a Callable task to be executed
     * @return the Future handle which can be used to get the result of the task, query the task status, or cancel the
     *         task.
     */
    public Future<?> executeTask(Callable<?> aWorker)
    {
        // Stores the task in the cache, so it can later be found through isFutureDone and
        // getFutureByKey under the key made from the future's hash code.
        return executeTask(aWorker, true);
    }

    /**
     * Execute a task.<br/>
     * By default the task is stored in a cache and accessible through the use of the isFutureDone and getFutureByKey
     * methods.
     * 
     * @param aWorker
     *            a Callable task to be executed
     * @param storeTask
     *            whether or not to store the task in the cache.
     * @return the Future handle which can be used to get the result of the task, query the task status, or cancel the
     *         task.
     */
    public Future<?> executeTask(Callable<?> aWorker, boolean storeTask)
    {
        return submitTaskToPool(aWorker, storeTask);
    }

    /**
     * Execute a task under the specified thread name.<br/>
     * By default the task is stored in a cache and accessible through the use of the isFutureDone and getFutureByKey
     * methods.
     * 
     * @param aWorker
     *            a Callable task to be executed
     * @param storeTask
     *            whether or not to store the task in the cache.
     * @param threadName
     *            the name of the thread on which the callable will execute
     * @return the Future handle which can be used to get the result of the task, query the task status, or cancel the
     *         task.
     */
    public Future<?> executeTask(Callable<?> aWorker, boolean storeTask, String threadName)
    {
        // The name wrapper sits inside the context or monitoring wrapper, so the name is set on
        // the pool thread. The cache still gets the unwrapped aWorker, so getCallableByKey returns
        // the caller's own callable.
        return submitTaskToPool(new ThreadNameCallable(aWorker, threadName), storeTask);
    }

    /**
     * checks the WorkerExecutor thread cache to see if the task has completed.
     * 
     * @param taskId
     *            the task key value
     * @return true if the task has completed, false if the task is still running.
     */
    public boolean isFutureDone(String taskId)
    {
        Future<?> f = null;
        boolean val = false;
        try
        {
            // Any failure in the lookup, including a call made before serviceInit or after
            // shutdown has nulled the cache, is logged at debug and treated as "not done".
            f = _taskCache.getTaskById(taskId);
        }
        catch (Exception e)
        {
            _log.logDebug(e.getMessage(), e);
        }
        // if the future already completed, we're done.
        if (f != null && f.isDone())
        {
            val = true;
        }
        return val;
    }

    /**
     * Retrieves the thread used to process the passed in key.
     * 
     * @param taskId
     *            - The key for the task (that was returned when the submitTaskToPool method was called).
     * @return The Future object (the Future allows you to monitor and control the background thread) that was
     *         processing the data for the key.
     */
    public Future<?> getFutureByKey(String taskId)
    {
        Future<?> f = null;
        try
        {
            f = _taskCache.getTaskById(taskId);
        }
        catch (Exception e)
        {
            _log.logDebug(e.getMessage(), e);
        }
        // if the task has finished or was cancelled, flush it from the cache
        if (f != null && (f.isDone() || f.isCancelled()))
        {
            // A finished or cancelled future is returned once and removed from the cache. A second
            // call with the same key returns null, so callers must keep the Future they were
            // given.
            _taskCache.flushTaskByTaskId(taskId);
        }
        return f;
    }

    /**
     * Returns the callable executed by the task
     * 
     * @param taskId
     *            the task key
     * @return the callable or null if the callable can not be found
     */
    public Callable<?> getCallableByKey(String taskId)
    {
        // Unlike the lookups above, this is not guarded, so it throws if the cache is null (before
        // init or after shutdown).
        return _taskCache.getCallableById(taskId);
    }

    /**
     * Shuts down the thread pool, waiting up to the configured number of seconds for running tasks.
     */
    public void serviceShutdown()
    {
        try
        {
            // shutdown() stops new submissions and lets queued tasks run. Only when the configured
            // wait runs out, or this thread is interrupted, are running tasks interrupted through
            // shutdownNow().
            _threadPool.shutdown();
            if (!_threadPool.awaitTermination(_secondsToWait, TimeUnit.SECONDS))
            {
                _threadPool.shutdownNow();
            }
        }
        catch (InterruptedException ie)
        {
            _threadPool.shutdownNow();
            // Restores the interrupt flag that awaitTermination cleared, so callers further up can
            // still see it.
            Thread.currentThread().interrupt();
        }
        // Flush the task cache
        setTaskCache(null);
    }

    /**
     * serviceInit() parses the configuration information and initializes the underlying pool implementation.
     */
    public void serviceInit(ConfigurationService config)
    {
        // Sets up the static cache before the pool exists, so a task submitted once the pool is up
        // always finds a cache to go into.
        setTaskCache(LongRunningTaskCache.getInstance());
        ConfigurationService configService = ConfigurationServiceFactory.getInstance();
        String threadCountString = configService.getBbProperty("bbconfig.pleasewait.threadpool.size");
        String secondsString = configService.getBbProperty("bbconfig.pleasewait.seconds_to_wait");
        // Both values come from XmlUtil.parseInteger, so a missing or malformed property gives
        // whatever that method returns. That result then becomes the wait time and the pool size.
        _secondsToWait = XmlUtil.parseInteger(secondsString);
        _threadCount = XmlUtil.parseInteger(threadCountString);
        _threadPool = ThreadPoolFactory.getThreadPool("LongRunningTaskThreadPoolServiceImpl", _threadCount);
    }

    protected int getThreadCount()
    {
        return _threadCount;
    }

    private static void setTaskCache(LongRunningTaskCache taskCache)
    {
        _taskCache = taskCache;
    }

    private static Callable<?> unwrapCallable(Callable<?> c)
    {
        return c instanceof ThreadNameCallable ? ((ThreadNameCallable) c).realCallable : c;
    }

    public void serviceStartup()
    {
    }

    /**
     * Wraps the task and hands it off to the internal thread pool for execution
     * 
     * @param aWorker
     *            the task to be executed
     * @param storeTask
     *            whether or not to store the task in the cache. the hashcode of the future in integer form will be used
     *            as the task key
     * @return the Future which represents the status of the task
     */
    private Future<?> submitTaskToPool(Callable<?> aWorker, boolean storeTask)
    {
        Callable<Object> task;
        // The monitoring check is made once, at submit time. MonitoringCallable checks again when
        // it runs, because monitoring may have been switched off in between.
        if (TaskMonitorServiceFactory.getInstance().getMonitor().isMonitoring())
        {
            task = new MonitoringCallable(aWorker);
        }
        else
        {
            task = new ContextPreservingCallable(aWorker);
        }

        // Submit first, because the cache key is the hash code of the returned future. A task can
        // therefore start, or even finish, before it is in the cache.
        Future<?> future = _threadPool.submit(task);

        if (storeTask)
        {
            // Hash codes are not unique, so two stored futures with equal hash codes share a key
            // and the later entry goes under the key already in use.
            _taskCache.putTaskInCache(Integer.toString(future.hashCode()), unwrapCallable(aWorker), future);
        }
        return future;
    }

    /**
     * Runs the delegate with the access control context and context class loader of the submitting thread rather than
     * those of the pool thread.
     */
    private class ContextPreservingCallable implements Callable<Object>
    {
        protected final Callable<?> _delegate;
        private final ClassLoader _classLoader;
        /**
         * Captured on the submitting thread at construction time, together with its context class
         * loader. Building this wrapper inside the pool thread would capture the pool's context
         * instead.
         */
        private final AccessControlContext _accessControl = AccessController.getContext();

        public ContextPreservingCallable(Callable<?> delegate)
        {
            _classLoader = Thread.currentThread().getContextClassLoader();
            _delegate = delegate;
        }

        @Override
        public Object call() throws Exception
        {
            return AccessController.doPrivileged(new PrivilegedExceptionAction<Object>()
            {
                @Override
                public Object run() throws Exception
                {
                    // Runs the delegate with the submitter's class loader as the context loader.
                    // The class loader of this anonymous class is also passed in.
                    return ThreadUtil.callWithContextClassLoader(_delegate, _classLoader, getClass().getClassLoader());
                }
            }, _accessControl);
        }

    }

    private class MonitoringCallable extends ContextPreservingCallable
    {
        public MonitoringCallable(Callable<?> delegate)
        {
            super(delegate);
        }

        @Override
        public Object call() throws Exception
        {
            TaskMonitorImpl monitor = (TaskMonitorImpl) TaskMonitorServiceFactory.getInstance().getMonitor();

            // Taken before the start event is fired, so the end event's start time also covers the
            // cost of firing that event.
            long startTime = System.currentTimeMillis();

            if (monitor.isMonitoring())
            {
                try
                {
                    LongRunningTaskEvent event = new LongRunningTaskEvent(monitor, unwrapCallable(_delegate));
                    // A failure while firing the start event is logged at debug only, so the task
                    // still runs.
                    monitor.getMonitorSupport().fireEvent(event);
                }
                catch (Exception err)
                {
                    _log.logDebug(err.getMessage(), err); // Don't
                    // prevent
                    // things
                    // from
                    // working
                }
            }

            try
            {
                // The end event is in a finally block, so it fires whether the task returns or
                // throws, as long as monitoring is on at that moment.
                return super.call();
            }
            finally
            {
                if (monitor.isMonitoring())
                {
                    try
                    {
                        LongRunningTaskEvent event = new LongRunningTaskEvent(monitor, unwrapCallable(_delegate), startTime, true);
                        monitor.getMonitorSupport().fireEvent(event);
                    }
                    catch (Exception err)
                    {
                        _log.logDebug(err.getMessage(), err); // Don't
                        // prevent
                        // things
                        // from
                        // working
                    }
                }
            }
        }
    }

    /**
     * @see blackboard.platform.SingletonService#getServiceInterface()
     */
    public Class<?> getServiceInterface()
    {
        return LongRunningTaskThreadPoolServiceImpl.class;
    }
}
