package blackboard.platform.context.impl;

import blackboard.base.InitializationException;
import blackboard.data.course.Course;
import blackboard.data.course.Group;
import blackboard.data.content.Content;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.platform.BbServiceException;
import blackboard.platform.config.ConfigurationService;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManager;
import blackboard.platform.context.UnsetContextException;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.session.BbSession;
import blackboard.platform.session.BbSessionManagerServiceFactory;
import blackboard.platform.vxi.data.VirtualHost;
import blackboard.platform.vxi.data.VirtualInstallation;
import blackboard.platform.vxi.persist.VirtualHostDbLoader;
import blackboard.platform.vxi.service.VirtualInstallationManager;
import blackboard.platform.vxi.service.VirtualInstallationManagerFactory;
import blackboard.platform.vxi.service.VirtualSystemException;
import blackboard.platform.workctx.service.WorkContextInfoDbLoader;

import java.util.ArrayDeque;
import java.util.Deque;

import javax.servlet.http.HttpServletRequest;

/**
 * Server-side ContextManager: each thread holds a stack of contexts; a thread it starts begins
 * with a context of the installation of the starting thread's current context.
 */
public class ContextManagerServerImpl implements ContextManager
{
  private static final String COURSE_PARAM = "course_id";
  private static final String GROUP_PARAM = "group_id";
  private static final String CONTENT_PARAM = "content_id";

  /**
   * InheritableThreadLocal, so that childValue runs for every thread created by this one. Each
   * thread has its own deque, so a push or pop in one thread never changes another thread's stack.
   */
  private final ThreadLocal<Deque<ContextImpl>> _stack = new InheritableThreadLocal<Deque<ContextImpl>>()
  {
    @Override
    protected Deque<ContextImpl> initialValue()
    {
      // A thread that inherited nothing starts with an empty stack, so isContextSet() is false
      // until something is pushed.
      return new ArrayDeque<ContextImpl>();
    }

    /**
     * A thread started while a context is set (a service's timer or broker thread) works in its own
     * context of the same installation.
     */
    @Override
    protected Deque<ContextImpl> childValue(Deque<ContextImpl> parent)
    {
      Deque<ContextImpl> child = new ArrayDeque<ContextImpl>();
      if (!parent.isEmpty())
      {
        // Only the installation of the parent's top context is carried over. Course, user, group,
        // content, request and session start unset in the child.
        child.push(new ContextImpl(parent.peek().getVirtualInstallation()));
      }
      return child;
    }
  };

  public Class<?> getServiceInterface()
  {
    return ContextManager.class;
  }

  public void serviceInit(ConfigurationService config) throws InitializationException, BbServiceException
  {
  }

  public void serviceStartup() throws BbServiceException
  {
  }

  public void serviceShutdown() throws BbServiceException
  {
  }

  public Context getContext()
  {
    // peek() gives null on an empty deque. That case becomes UnsetContextException, so callers
    // never receive a null context.
    ContextImpl ctx = _stack.get().peek();
    if (ctx == null)
    {
      throw new UnsetContextException("No context is set for this thread");
    }
    return ctx;
  }

  public boolean isContextSet()
  {
    return !_stack.get().isEmpty();
  }

  /**
   * Contexts nest. Each setContext pushes, and releaseContext pops back to the context that was
   * current before.
   */
  private Context push(ContextImpl ctx)
  {
    _stack.get().push(ctx);
    return ctx;
  }

  public Context setContext(VirtualInstallation vi)
  {
    return push(new ContextImpl(vi));
  }

  public Context setContext(HttpServletRequest request)
  {
    return push(buildContext(request));
  }

  public Context setContext(Id virtualHostId, Id courseId, Id userId, Id groupId, Id contentId)
  {
    VirtualInstallation vi = findInstallation(virtualHostId);
    ContextImpl ctx = new ContextImpl(vi);
    ctx.setCourseId(courseId);
    ctx.setUserId(userId);
    ctx.setGroupId(groupId);
    ctx.setContentId(contentId);
    return push(ctx);
  }

  /** The installation whose id, or whose host's id, is the given id; the only one if there is one. */
  private VirtualInstallation findInstallation(Id id)
  {
    // Returns an installation whose own id matches, or one whose virtual host id matches.
    // Otherwise it falls back: with exactly one installation, that one (even for a null id); with
    // several, the current context's installation. With several and no context set, it throws.
    VirtualInstallationManager vim = VirtualInstallationManagerFactory.getInstance();
    Id hostInstallationId = hostInstallationId(id);
    VirtualInstallation only = null;
    int count = 0;
    for (VirtualInstallation vi : vim.getAllVirtualInstallations())
    {
      if (vi.getId().equals(id) || vi.getId().equals(hostInstallationId))
      {
        return vi;
      }
      only = vi;
      count++;
    }
    try
    {
      // With several installations and no way to choose among them, guessing one would put the
      // thread in the wrong installation.
      if (count > 1 && !isContextSet())
      {
        throw new UnsetContextException("No installation matches " + id);
      }
      return (count == 1) ? only : (isContextSet() ? getContext().getVirtualInstallation() : only);
    }
    catch (VirtualSystemException e)
    {
      throw new PersistenceRuntimeException(e);
    }
  }

  /** The installation id of the virtual host with the given id; null if the id names no host. */
  private static Id hostInstallationId(Id id)
  {
    // A null id, or an id that is not a virtual host id, gives null. Only the installation's own
    // id can then match.
    if (id == null || !id.matchesDataType(VirtualHost.DATA_TYPE))
    {
      return null;
    }
    try
    {
      return VirtualHostDbLoader.Default.getInstance().loadById(id).getVirtualInstallationId();
    }
    catch (KeyNotFoundException e)
    {
      // An unknown host id falls back the same way as an id that matches nothing.
      return null;
    }
    catch (PersistenceException e)
    {
      throw new PersistenceRuntimeException(e);
    }
  }

  /**
   * Builds the context of a request: the installation of the request host, the session user and
   * the course, group and content named by the request parameters.
   */
  private ContextImpl buildContext(HttpServletRequest request)
  {
    VirtualInstallationManager vim = VirtualInstallationManagerFactory.getInstance();
    VirtualInstallation vi = null;
    VirtualHost vhost = null;
    try
    {
      // Any failure here, including a server name with no virtual host, is only logged, and the
      // installation is then chosen by findInstallation(null).
      vhost = vim.getVirtualHost(request.getServerName());
      for (VirtualInstallation candidate : vim.getAllVirtualInstallations())
      {
        if (candidate.getId().equals(vhost.getVirtualInstallationId()))
        {
          vi = candidate;
        }
      }
    }
    catch (Exception e)
    {
      LogServiceFactory.getInstance().logWarning("No virtual host for " + request.getServerName(), e);
    }
    if (vi == null)
    {
      // Same fallback as findInstallation: the only installation, or the current one. Throws when
      // several exist and no context is set.
      vi = findInstallation(null);
    }
    ContextImpl ctx = new ContextImpl(vi);
    // vhost can be set while vi came from the fallback, when the host was found but its
    // installation was not.
    ctx.setVirtualHost(vhost);
    ctx.setRequest(request);
    BbSession session = BbSessionManagerServiceFactory.getInstance().getSession(request);
    ctx.setSession(session);
    // The user id is set only for an authenticated session. Otherwise it stays unset.
    if (session != null && session.isAuthenticated())
    {
      ctx.setUserId(session.getUserId());
    }
    // Each id is read on its own. A missing, blank or unparseable parameter leaves only that id
    // null.
    ctx.setCourseId(paramId(request, COURSE_PARAM, Course.DATA_TYPE));
    ctx.setGroupId(paramId(request, GROUP_PARAM, Group.DATA_TYPE));
    ctx.setContentId(paramId(request, CONTENT_PARAM, Content.DATA_TYPE));
    return ctx;
  }

  private static Id paramId(HttpServletRequest request, String name, blackboard.persist.DataType type)
  {
    String value = request.getParameter(name);
    // The value is trimmed first, so "  " counts as absent.
    if (value == null || value.trim().length() == 0)
    {
      return null;
    }
    try
    {
      return Id.generateId(type, value.trim());
    }
    catch (Exception e)
    {
      return null; // an unparseable id leaves that part of the context unset
    }
  }

  /**
   * Rebuilds the current context from the request (for instance after login changed the session
   * user), replacing it in place.
   */
  public Context refreshContext(HttpServletRequest request)
  {
    Deque<ContextImpl> stack = _stack.get();
    // Replaces the top context, keeping the stack depth the same. poll() does nothing on an empty
    // stack, so in that case the rebuilt context becomes the only one.
    stack.poll();
    return push(buildContext(request));
  }

  public Context refreshContext(Id workContextId)
  {
    // Throws UnsetContextException when no context is set. Changes the current context in place
    // rather than pushing a new one.
    ContextImpl ctx = (ContextImpl) getContext();
    try
    {
      ctx.setWorkContext(WorkContextInfoDbLoader.Default.getInstance().loadById(workContextId));
    }
    catch (Exception e)
    {
      // On a failed load the context keeps its previous work context.
      LogServiceFactory.getInstance().logWarning("Could not load work context " + workContextId, e);
    }
    return ctx;
  }

  public void releaseContext()
  {
    // poll() is a no-op on an empty stack, so an extra release does not throw.
    _stack.get().poll();
  }

  public void purgeContext()
  {
    _stack.get().clear();
    // Drops this thread's value, so the next get() on a reused thread starts again from
    // initialValue with an empty stack.
    _stack.remove();
  }
}
