package blackboard.platform.authentication;

import blackboard.base.IFactory;
import blackboard.base.SingletonFactory;
import blackboard.platform.authentication.impl.SessionManagerImpl;
import blackboard.platform.security.PluginPermission;
import blackboard.platform.session.BbSession;

/**
 * Adds guest-session support to SessionManager, with a plugin permission check.
 */
public interface SessionManagerEx extends SessionManager
{
  /**
   * One shared instance of SessionManagerImpl is created when this interface is initialized and
   * served by this factory.
   */
  public static final IFactory<SessionManagerEx> Factory =
      SingletonFactory.getFactory(SessionManagerImpl.getInstance());

  /**
   * Attaches a session to a login/user that is used as guest. The guest login
   * and user should have already been loaded up.
   * 
   * @param bbSession
   *                a session instance
   */
  // Permission needed to enable 'set' of guest session
  @PluginPermission(type = "attribute", name = "sessionmanager", actions = "set")
  public void attachGuestToSession(BbSession bbSession);
}
