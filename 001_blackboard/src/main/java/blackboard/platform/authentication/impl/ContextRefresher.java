package blackboard.platform.authentication.impl;

import blackboard.base.IFactory;
import blackboard.base.SingletonFactory;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManager;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.context.impl.ContextManagerServerImpl;

/**
 * Rebuilds the current request's context after the session user changed (login, guest login),
 * so the rest of the request sees the new user.
 */
public class ContextRefresher
{
  public static final IFactory<ContextRefresher> Factory = SingletonFactory.getFactory(new ContextRefresher());

  public void refreshContext()
  {
    ContextManager cm = ContextManagerFactory.getInstance();
    // With no context set, or with no request in the context, this does nothing.
    if (!cm.isContextSet())
    {
      return;
    }
    Context ctx = cm.getContext();
    // Only the server context manager can rebuild the context from a request. Other
    // implementations are left as they are.
    if (ctx.hasRequestContext() && cm instanceof ContextManagerServerImpl)
    {
      ((ContextManagerServerImpl) cm).refreshContext(ctx.getRequest());
    }
  }
}
