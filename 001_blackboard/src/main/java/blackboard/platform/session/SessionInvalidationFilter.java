package blackboard.platform.session;

import java.util.List;

/**
 * Extension (point "blackboard.platform.sessionInvalidationFilter") that may keep expired sessions
 * alive: it gets the sessions about to be invalidated and returns those that should be.
 */
public interface SessionInvalidationFilter
{
  /**
   * Sessions left out of the returned list stay alive. Returning the input unchanged lets all of
   * them be invalidated.
   */
  public List<BbSession> filterInvalidSessions(List<BbSession> invalidSessions);
}
