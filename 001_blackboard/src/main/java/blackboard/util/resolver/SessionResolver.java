/*
 * Answers session_id, under either the session or request key, with the MD5 session id from the
 * current context. Other methods return null and leave the token.
 */
package blackboard.util.resolver;

import blackboard.platform.context.ContextManagerFactory;

public class SessionResolver implements ResolverComponent
{
  public SessionResolver()
  {
  }

  public String[] getKeys()
  {
    return new String[] { "session", "request" };
  }

  public String resolve(String method, String[] attributes)
  {
    if ("session_id".equalsIgnoreCase(method))
    {
      return ContextManagerFactory.getInstance().getContext().getSession().getBbSessionIdMd5();
    }

    return null;
  }
}
