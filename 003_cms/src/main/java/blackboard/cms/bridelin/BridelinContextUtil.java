package blackboard.cms.bridelin;

import blackboard.cms.bridelin.impl.BridelinData;
import blackboard.cms.bridelin.module.ContentSystemWebAppModule;
import blackboard.cms.xythos.impl.BlackboardUser;
import blackboard.data.user.User;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.log.LogServiceFactory;

import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.ContextFactory;
import com.bridelin.security.api.UserBase;
import com.bridelin.storageServer.security.api.FileSystemAdminSecurityManager;
import com.bridelin.storageServer.api.webApplication.WebApplicationManager;
import com.bridelin.storageServer.api.webApplication.WebApplicationModuleBase;
import com.bridelin.storageServer.security.api.FileSystemSecurityManager6;

import java.util.Collections;
import java.util.Map;
import java.util.Properties;
import java.util.WeakHashMap;

/**
 * Gives platform code a document server context for a platform user, whose account is
 * initialised (home directory made) the first time. The context is cached
 * for the thread: getting it again for the same user returns the same context, and it is
 * committed when the last holder releases it. The security manager of a context can be swapped
 * for the admin one and restored afterwards.
 */
public class BridelinContextUtil
{
  /**
   * The context cached for the thread, the user it is for, and how many holders have not yet
   * released it.
   */
  private static final class CachedContext
  {
    final Context _context;
    final String _userName;
    /**
     * Starts at 0. Each getContext adds one and each releaseContext takes one.
     */
    int _holders;

    CachedContext(Context context, String userName)
    {
      _context = context;
      _userName = userName;
    }
  }

  /**
   * Per thread, so one thread's context never reaches another thread.
   */
  private static final ThreadLocal<CachedContext> THREAD_CONTEXT = new ThreadLocal<CachedContext>();

  /** The security manager each overridden context had before. */
  private static final Map<Context, FileSystemSecurityManager6> SAVED_MANAGERS = Collections
      .synchronizedMap(new WeakHashMap<Context, FileSystemSecurityManager6>());

  private BridelinContextUtil()
  {
  }

  /**
   * @return the context of the current Blackboard user (the guest when there is none)
   */
  public static Context getContext()
  {
    return getContext(ContextManagerFactory.getInstance().getContext().getUser());
  }

  /**
   * @return the context of the given user (the guest for null), cached for the thread
   */
  public static Context getContext(User user)
  {
    String userName = user == null ? null : user.getUserName();
    CachedContext cached = THREAD_CONTEXT.get();
    // String.valueOf lets a null name compare without a null check. A different user replaces the
    // cached context, which is then no longer tracked.
    if (cached == null || !String.valueOf(userName).equals(String.valueOf(cached._userName)))
    {
      try
      {
        UserBase bridelinUser = BlackboardUser.buildBlackboardUser(user);
        // Account set-up failures are only logged. Failures to build the user or the context
        // become unchecked.
        initializeAccount(user, bridelinUser);
        cached = new CachedContext(ContextFactory.create(bridelinUser, new Properties()), userName);
      }
      catch (BridelinException e)
      {
        throw new RuntimeException("Could not create a document server context for " + userName, e);
      }
      THREAD_CONTEXT.set(cached);
    }
    // Every getContext must be paired with one releaseContext, or the context is never committed.
    cached._holders++;
    return cached._context;
  }

  /**
   * Initialises the account of a platform user (not the guest) through the content system's web
   * application module, as the document server does when a user logs in through a web application
   * module: the first time, the user's recorded home directory is made, owned by the user. A
   * failure is logged; the user then works without a home directory.
   */
  private static void initializeAccount(User user, UserBase bridelinUser)
  {
    // The guest and a null user get no account.
    if (user == null || user.isGuest() || bridelinUser == null)
    {
      return;
    }
    try
    {
      WebApplicationModuleBase module = WebApplicationManager
          .findWebApplicationModuleByName(ContentSystemWebAppModule.WEB_APP_MODULE_NAME);
      // With no such module registered, nothing is done and nothing is logged.
      if (module == null)
      {
        return;
      }
      module.initializeUserAccount(bridelinUser, BridelinData.getVirtualServer(), true);
    }
    catch (BridelinException e)
    {
      LogServiceFactory.getInstance().logError("Could not initialise the account of " + user.getUserName(), e);
    }
  }

  /**
   * Makes the given context the thread's context for the user, so getContext returns it.
   */
  public static void cacheContext(Context context, User user)
  {
    // The holder count starts at 0, so releasing before any getContext commits at once.
    CachedContext cached = new CachedContext(context, user == null ? null : user.getUserName());
    THREAD_CONTEXT.set(cached);
  }

  /**
   * Releases a context got from getContext. When its last holder releases it, it leaves the
   * thread's cache and, unless its transaction was rolled back, is committed.
   */
  public static void releaseContext(Context context)
  {
    if (context == null)
    {
      return;
    }
    CachedContext cached = THREAD_CONTEXT.get();
    // Only the cached context is counted. A context not in this thread's cache is committed on its
    // first release.
    if (cached != null && cached._context == context && --cached._holders > 0)
    {
      return;
    }
    if (cached != null && cached._context == context)
    {
      THREAD_CONTEXT.remove();
    }
    // An aborted transaction is not committed; the cache is cleared all the same.
    if (!context.isTransactionAborted())
    {
      try
      {
        context.commitContext();
      }
      catch (BridelinException e)
      {
        // The cache entry is already gone when a commit fails.
        throw new RuntimeException("Could not commit the document server context", e);
      }
    }
  }

  /**
   * Rolls back the context's transaction; a failure to do so is logged.
   */
  public static void rollbackContext(Context context)
  {
    if (context == null)
    {
      return;
    }
    try
    {
      context.rollbackContext();
    }
    catch (BridelinException e)
    {
      LogServiceFactory.getInstance().logError("Could not roll back the document server context", e);
    }
  }

  /**
   * Gives the context the admin security manager, which allows every operation; the manager it
   * had is kept for restoreSecurityManager.
   */
  public static void overrideSecurityManager(Context context)
  {
    FileSystemSecurityManager6 current = context.getContextFileSystemSecurityManager6();
    // The admin manager is never saved, so a second override keeps the first saved manager for
    // restore.
    if (!(current instanceof FileSystemAdminSecurityManager))
    {
      SAVED_MANAGERS.put(context, current);
    }
    context.setFileSystemSecurityManager6(FileSystemAdminSecurityManager.getInstance());
  }

  /**
   * Gives the context back the security manager it had before overrideSecurityManager.
   */
  public static void restoreSecurityManager(Context context)
  {
    // Without a saved manager nothing changes: the context was never overridden, already restored,
    // or already had the admin manager.
    if (context != null && SAVED_MANAGERS.containsKey(context))
    {
      context.setFileSystemSecurityManager6(SAVED_MANAGERS.remove(context));
    }
  }

  /**
   * @return true when the context has the admin security manager
   */
  public static boolean isAdminSecurityManager(Context context)
  {
    // The context must not be null.
    return context.getContextFileSystemSecurityManager6() instanceof FileSystemAdminSecurityManager;
  }
}
