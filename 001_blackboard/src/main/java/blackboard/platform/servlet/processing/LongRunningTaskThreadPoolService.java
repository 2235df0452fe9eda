package blackboard.platform.servlet.processing;

import blackboard.platform.CorePlatformService;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

/**
 * This service allows clients to submit a task for execution.
 *
 * @see java.util.concurrent.Callable
 *
 */
public interface LongRunningTaskThreadPoolService extends CorePlatformService {
  /**
   * Queue the given {@link Callable} task on the executor.  The returned
   * {@link Future} object can be used to get the callable object's return value.
   *
   * @param callable
   * @return the future for the queued task
   */
  public Future<?> executeTask(Callable<?> callable);

  /**
   * Queue the given {@link Callable} task on the executor.  The returned
   * {@link Future} object can be used to get the callable object's return value.
   *
   * @param callable
   * @param generateKey - if true, generate a unique key and use it to store the task; if
   *                      false do not save the task.
   * @return the future for the queued task
   */
  public Future<?> executeTask(Callable<?> callable, boolean generateKey);

  /**
   * Queue the given {@link Callable} task on the executor.  The returned
   * {@link Future} object can be used to get the callable object's return value.
   *
   * @param callable
   * @param registerFuture - if true, register the future and returned to the caller;
   *                         if false do not register it.
   * @param key - the key to register under when registerFuture is true;
   *              if registerFuture is false this parameter has no effect.
   * @return the future for the queued task
   */
  public Future<?> executeTask(Callable<?> callable, boolean registerFuture, String key);

  /**
   * @param key - the registration key used when saving.
   * @return the {@link Future} object for that key.
   */
  public Future<?> getFutureByKey(String key);

  /**
   * @param key - the key currently known.
   * @return true if completed (not necessarily in a good or successful state) and false if not.
   */
  public boolean isFutureDone(String key);

  /**
   * This method is intended to be used in the limited case of getting the result of the callable.
   *
   * @param key - the key currently known.
   * @return the original callable associated with the key
   */
  public Callable<?> getCallableByKey(String key);
}
