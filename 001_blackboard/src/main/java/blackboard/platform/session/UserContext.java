package blackboard.platform.session;

import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;

/**
 * The user of a session's request context.
 *
 * @deprecated use blackboard.platform.context.Context
 */
@Deprecated
public interface UserContext
{
  public Id getUserId();

  /**
   * Callers of this deprecated view must handle both exceptions when the user cannot be loaded.
   */
  public User getUser() throws KeyNotFoundException, PersistenceException;
}
