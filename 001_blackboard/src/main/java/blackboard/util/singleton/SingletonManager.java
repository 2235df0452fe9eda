package blackboard.util.singleton;

import blackboard.data.user.User;
import blackboard.persist.user.UserDbLoader;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.context.impl.ContextImpl;
import blackboard.platform.log.LogServiceFactory;

import java.util.Calendar;

public class SingletonManager
{
  /**
   * Shared placeholder that was never opened, so isLockGranted is always false for it.
   */
  public static final Singleton UNLOCKED = new Singleton();

  /**
   * Factory method which returns an open Singleton object if the lock can be obtained, else
   * a closed lock.
   */
  public static Singleton getInstance(String lockFile)
  {
    Singleton lock = new Singleton(lockFile);
    if (!lock.open())
    {
      return UNLOCKED;
    }
    return lock;
  }

  public static void execute(SingletonOperation op)
  {
    try
    {
      executeChecked(op);
    }
    catch (Exception e)
    {
      LogServiceFactory.getInstance().logError("Error executing SingletonOperation: " + e.getMessage(), e);
    }
  }

  /**
   * This method encapsulates checking for the Singleton interval, updating the
   * Singleton timestamp, locking and unlocking the Singleton.
   *
   * @throws Exception
   */
  public static void executeChecked(SingletonOperation op) throws Exception
  {
    // A failed open returns UNLOCKED, which skips the work but is still safely closed.
    Singleton lock = getInstance(op.getLockId());

    // Here is the requirement to ensure we execute only once.
    if (lock.isLockGranted() && lock.isIntervalOk(op.getInterval()))
    {
      Context ctx = ContextManagerFactory.getInstance().getContext();
      User origUser = ctx.getUser();
      boolean completed = false;
      try
      {
        // The operation runs as the "administrator" user; the original user is restored afterwards
        // if there was one.
        User user = UserDbLoader.Default.getInstance().loadByUserName("administrator");
        ((ContextImpl) ctx).setUser(user);
        // The start time, not the end time, is stored, so the interval is measured between starts.
        Calendar startTime = Calendar.getInstance();
        op.execute();
        // Skipped if execute throws, so a failed run is retried on the next tick.
        lock.updateExecutionTime(startTime);
        completed = true;
      }
      finally
      {
        lock.close();
        if (op instanceof OneTimeSingletonOperation && !completed)
        {
          // One-time operations delete their lock file only when execute failed, so a completed run
          // keeps its timestamp.
          lock.removeLockFile();
        }
        if (ctx != null && origUser != null)
        {
          ((ContextImpl) ctx).setUser(origUser);
        }
      }
    }
    else
    {
      lock.close();
    }
  }
}
