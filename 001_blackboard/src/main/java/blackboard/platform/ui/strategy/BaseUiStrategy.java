/*
 * Holds the request and operation handed to init and returns them from the getters, denies
 * entitlement unless a subclass overrides isEntitled, and turns a failed check into a localized
 * security exception. Call init first, or the getters and the exception's request are null.
 */
package blackboard.platform.ui.strategy;

import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.security.authentication.BbSecurityException;

import javax.servlet.http.HttpServletRequest;

public abstract class BaseUiStrategy implements UiStrategy, CourseUiStrategy
{
  private HttpServletRequest _request = null;
  private Operation _operation = null;

  /**
   * {@inheritDoc}
   */
  @Override
  public void init(HttpServletRequest request, Operation operation)
  {
    _request = request;
    _operation = operation;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isEntitled()
  {
    // Denies by default, so a subclass that keeps this makes checkEntitled always throw.
    return false;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void checkEntitled() throws BbSecurityException
  {
    if(!isEntitled())
    {
      BbResourceBundle res = BundleManagerFactory.getInstance().getBundle("tags");
      String accessError = res.getString("error.msg.access_denied");
      // The exception carries the request saved by init.
      throw new BbSecurityException(accessError, _request);
    }
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public void startPage()
  {
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void endPage()
  {
  }

  /**
   * Gets the request.
   */
  @Override
  public HttpServletRequest getRequest()
  {
    return _request;
  }

  /**
   * Gets the operation, which will be one of view, create, edit, delete.
   */
  @Override
  public Operation getOperation()
  {
    return _operation;
  }

  @Override
  public Context getContext()
  {
    // Read from the context manager on each call rather than stored at init.
    return ContextManagerFactory.getInstance().getContext();
  }
}
