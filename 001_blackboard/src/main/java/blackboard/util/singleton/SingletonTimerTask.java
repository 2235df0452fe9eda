package blackboard.util.singleton;

import blackboard.platform.impl.services.task.BbTimerTask;
import blackboard.platform.impl.services.task.TaskDescriptor;

/**
 * This class represents a TimerTask that will only be run once in a distributed 
 * environment. The lock id is specified in the ctor and the interval is taken from
 * the task descriptor, both to be used by the SingletonManager.
 * 
 * See the SingletonManager for more details.
 * 
 * @see SingletonManager
 */
public abstract class SingletonTimerTask extends BbTimerTask implements SingletonOperation
{

  private final String _lockId;

  private int _delayInterval;

  /**
   * Constructor
   * 
   * @param lockId
   *          the lock id for this Singleton
   */
  public SingletonTimerTask(String lockId)
  {
    _lockId = lockId;
  }

  @Override
  public void init(TaskDescriptor td)
  {
    // The interval is the task period, so one cluster-wide run happens per period.
    _delayInterval = td.getPeriod().intValue();
  }

  /**
   * Wrapper for TimerTask's run that involves the SingletonManager.
   */
  @Override
  public final void run()
  {
    SingletonManager.execute(this);
  }

  @Override
  public final String getLockId()
  {
    return _lockId;
  }

  @Override
  public int getInterval()
  {
    return _delayInterval;
  }
}
