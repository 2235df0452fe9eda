package blackboard.platform.servlet.processing.impl;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;

/**
 * Running long tasks by task id: the Future that tracks each and the Callable it runs.
 */
public class LongRunningTaskCache
{
  private static final LongRunningTaskCache INSTANCE = new LongRunningTaskCache();

  /**
   * Both maps are keyed by the same task id. Put and flush update them one after the other, not
   * atomically, so a concurrent reader may briefly find one entry without the other.
   */
  private final Map<String, Future<?>> _futures = new ConcurrentHashMap<String, Future<?>>();
  private final Map<String, Callable<?>> _callables = new ConcurrentHashMap<String, Callable<?>>();

  public static LongRunningTaskCache getInstance()
  {
    return INSTANCE;
  }

  public void putTaskInCache(String taskId, Callable<?> callable, Future<?> future)
  {
    _futures.put(taskId, future);
    _callables.put(taskId, callable);
  }

  public Future<?> getTaskById(String taskId)
  {
    // A null id gives null, because ConcurrentHashMap rejects null keys.
    return (taskId == null) ? null : _futures.get(taskId);
  }

  public Callable<?> getCallableById(String taskId)
  {
    return (taskId == null) ? null : _callables.get(taskId);
  }

  public void flushTaskByTaskId(String taskId)
  {
    // Same guard: removing a null key from a ConcurrentHashMap would throw NullPointerException.
    if (taskId != null)
    {
      _futures.remove(taskId);
      _callables.remove(taskId);
    }
  }
}
