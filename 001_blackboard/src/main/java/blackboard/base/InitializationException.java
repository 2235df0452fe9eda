package blackboard.base;

import blackboard.platform.api.PublicAPI;

/**
 * Class InitializationException
 * <p>
 * The InitializationException is meant to be used to indicate that an application
 * component could not be initialized. No other capabilities are implied.
 *
 *
 *
 *
 */
@PublicAPI
public class InitializationException
  extends NestedException
{
  /**
   * Fixed so serialized forms stay compatible across builds.
   */
  private static final long serialVersionUID = 2175529283807283915L;

  /**
   * InitializationException Constructor.
   *
   * @param msg Message describing what is wrong.
   */
  public InitializationException(String msg)
  {
    super(msg);
  }

  /**
   * InitializationException Constructor.
   *
   * @param nestedException Exception that caused this error.
   */
  public InitializationException(Throwable nestedException)
  {
    // The three constructors let callers pass a message, a cause, or both to NestedException.
    super(nestedException);
  }

  /**
   * InitializationException Constructor.
   *
   * @param msg Message describing what is wrong.
   * @param nestedException Exception that caused this error.
   */
  public InitializationException(String msg, Throwable nestedException)
  {
    super(msg, nestedException);
  }
}
