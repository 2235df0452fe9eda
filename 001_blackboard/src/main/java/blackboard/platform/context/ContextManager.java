package blackboard.platform.context;

import blackboard.persist.Id;
import blackboard.platform.CorePlatformService;
import blackboard.platform.SingletonService;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.vxi.data.VirtualInstallation;

import javax.servlet.http.HttpServletRequest;

/**
 * Keeps the {@link Context} of the current thread. Contexts nest: each setContext must be paired
 * with a releaseContext, which restores the one set before it.
 */
@PublicAPI
public interface ContextManager extends CorePlatformService, SingletonService
{
  /**
   * @return the current thread's context
   * @throws UnsetContextException if no context is set
   */
  public Context getContext();

  /**
   * Check this before getContext, which throws UnsetContextException instead of returning null
   * when no context is set.
   */
  public boolean isContextSet();

  /** Sets a context for the request: installation from the host, user from the session, and
   * course, group and content from the request parameters. */
  public Context setContext(HttpServletRequest request);

  /** Sets a context with only the given virtual installation (no user, course or request). */
  public Context setContext(VirtualInstallation vi);

  /** Sets a context for the given ids; any id may be null. */
  public Context setContext(Id virtualHostId, Id courseId, Id userId, Id groupId, Id contentId);

  /** Re-creates the current context relative to the given work context (institutional node). */
  public Context refreshContext(Id workContextId);

  /** Removes the current context, restoring the previous one. */
  public void releaseContext();

  /** Removes all contexts of the current thread. */
  public void purgeContext();
}
