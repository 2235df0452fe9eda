package blackboard.platform.context;

import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.platform.api.PublicAPI;

/**
 * The user part of a context.
 */
@PublicAPI
public interface UserContext
{
  public User getUser();

  /**
   * ContextImpl returns Id.UNSET_ID, never null, when there is no user.
   */
  public Id getUserId();

  /** @return the locale string of the context user (the system default for a user without one) */
  public String getLocale();
}
