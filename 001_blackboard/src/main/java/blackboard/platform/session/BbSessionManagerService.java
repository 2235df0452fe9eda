package blackboard.platform.session;

import blackboard.platform.CorePlatformService;
import blackboard.platform.SingletonService;
import blackboard.platform.api.PublicAPI;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Finds, creates and stores the platform session of a request.
 */
@PublicAPI
public interface BbSessionManagerService extends CorePlatformService, SingletonService
{
  /** @return the session of the request (a null session when the request has none) */
  public BbSession getSession(HttpServletRequest request);

  public void setSession(HttpServletRequest request, BbSession session);

  /** @return the session of the request, creating one (and its cookies) when it has none */
  public BbSession safeGetSession(HttpServletRequest request, HttpServletResponse response);

  /**
   * Takes the response because a new session's ids are sent to the client in cookies.
   */
  public BbSession createSession(HttpServletRequest request, HttpServletResponse response);

  public List<BbSession> getActiveSessionList();
}
