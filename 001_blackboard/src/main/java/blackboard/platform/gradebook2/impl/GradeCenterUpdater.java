/*
 * Decides for each course whether Grade Center data needs its upgrade and, if so, runs it on a
 * background thread pool. The course's stored upgrade version is cached in _versionPerCourse and
 * compared with the one version the enum defines. A mismatch submits the upgrade unless an attempt
 * for that course was made within the throttle window. After the task runs, the course's cache
 * entry is dropped, so the next check rereads the stored version.
 */
package blackboard.platform.gradebook2.impl;

import blackboard.persist.Id;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManager;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.ExceptionUtil;
import blackboard.util.NamedThreadFactory;
import blackboard.util.singleton.SingletonManager;
import blackboard.util.singleton.SingletonOperation;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

// Runs pending Grade Center data upgrades for a course in the background
public final class GradeCenterUpdater
{
  /**
   * Each constant pairs a version number with the singleton operation that performs it.
   */
  public static enum GradeCenterUpdateVersion
  {
    USE_ONLY_GRADED_FOR_GRADING 
    {
      @Override
      public int getUpgradeVersion()
      {
        return 1;
      }
      @Override
      public SingletonOperation getSingletonOperation(final Id courseId)
      {
        return new UseOnlyGradedForGradingUpgradeOperation(courseId, getUpgradeVersion());
      }
    };

    public abstract int getUpgradeVersion();
    public abstract SingletonOperation getSingletonOperation(final Id courseId);
    public void upgrade(final Id courseId)
    {
      try 
      {
        // Any throwable goes to ExceptionUtil.checkForThreadDeath and is then logged with the
        // version and course, not rethrown.
        SingletonManager.execute(getSingletonOperation(courseId));
      } 
      catch (final Throwable th) 
      {
        ExceptionUtil.checkForThreadDeath(th);
        LogServiceFactory.getInstance().logError(
            "Failed while executing Grade Center Upgrade " + getUpgradeVersion() + " on course " + courseId.toExternalString(), th);
      }
    }
  }

  private static ExecutorService EXECUTOR;
  private static GradeCenterUpdater INSTANCE = new GradeCenterUpdater();


  /**
   * Cached stored version for each course. An entry is removed after its upgrade task runs, so the
   * value is reloaded next time.
   */
  private Map<Id, Integer> _versionPerCourse = new HashMap<Id, Integer>();
  /**
   * Time in milliseconds of the last submitted upgrade for each course, used for throttling.
   */
  private Map<Id, Long> _lastUpgradePerCourse = new HashMap<Id, Long>();

  public static final GradeCenterUpdater get()
  {
    return INSTANCE;
  }

  private GradeCenterUpdater()
  {
    //singleton
  }

  public boolean checkAndStartUpdate()
  {
    final ContextManager ctxMgr = ContextManagerFactory.getInstance();
    final Context currentContext = ctxMgr.getContext();
    final Id courseId = currentContext.getCourseId();
    // If the current context has no valid course, nothing is attempted and false is returned.
    if(Id.isValid(courseId))
    {
      return checkAndStartUpdate(courseId);
    }
    else
    {
      return false;
    }
  }

  public boolean checkAndStartUpdate(final Id courseId)
  {
    // Returns true only when the course is already current. An out-of-date course returns false
    // whether or not a task was submitted.
    if(!isUpToDate(courseId))
    {
      if(isEnoughTimeBetweenUpgrade(courseId))
      {
        getExecutor().submit(new Runnable(){
          public void run()
          {
            GradeCenterUpdateVersion.USE_ONLY_GRADED_FOR_GRADING.upgrade(courseId);
            synchronized (GradeCenterUpdater.this)
            {
              // Dropping the entry under the instance lock makes the next isUpToDate read the
              // version from GradebookSettingsDAO again.
              _versionPerCourse.remove(courseId);
            }
          }
        });
      }
      return false;
    }
    return true;
  }

  //at most one upgrade attempt per course every 30 seconds
  private synchronized boolean isEnoughTimeBetweenUpgrade(final Id courseId)
  {
    final Long lastUpgradeTime = _lastUpgradePerCourse.get(courseId);
    final long now = Calendar.getInstance().getTimeInMillis();
    // For example, with a last attempt at 1000 ms and now at 25000, the gap of 24000 is inside the
    // window: false is returned and the stored time stays. At 32000 the gap is 31000, so the time
    // is replaced and true is returned.
    if(null != lastUpgradeTime && (now - lastUpgradeTime <= 30000))
    {
      return false;
    }
    else
    {
      _lastUpgradePerCourse.put(courseId, now);
      return true;
    }
  }

  public boolean isUpToDate(final Id courseId)
  {
    final int currentVersion = getCurrentVersion(courseId);
    return (currentVersion == GradeCenterUpdateVersion.USE_ONLY_GRADED_FOR_GRADING.getUpgradeVersion());
  }

  private int getCurrentVersion(final Id courseId)
  {
    Integer currentVersion = _versionPerCourse.get(courseId);
    if(null == currentVersion)
    {
      // On a cache miss, the version comes from the course's gradebook settings and is cached for
      // later checks.
      currentVersion = GradebookSettingsDAO.get().getUpgradeVersion(courseId);
      synchronized (this)
      {
        _versionPerCourse.put(courseId, currentVersion);
      }
    }
    return currentVersion;
  }

  private static ExecutorService getExecutor()
  {
    if(null == EXECUTOR) 
    {
      // The pool is created on first use and reused afterwards, and its threads carry the
      // UpgradeGradeCenterData name.
      EXECUTOR = Executors.newCachedThreadPool(new NamedThreadFactory("UpgradeGradeCenterData"));
    }
    return EXECUTOR;
  }
}
