package blackboard.platform.ui.strategy;

import blackboard.platform.context.Context;
import blackboard.platform.security.authentication.BbSecurityException;

import javax.servlet.http.HttpServletRequest;

/**
 * The lifecycle is init once with the request and operation, then checkEntitled, startPage,
 * rendering and endPage. Implementations hold per-request state.
 */
public interface UiStrategy
{
  /**
   * These four values are the only operations a strategy can be initialised with. A null passed to
   * init is stored as is.
   */
  public enum Operation { View, Create, Edit, Delete };
 
  /**
   * Used to initialize the strategy object.  Subclasses should complete
   * initialization in this method.
   * 
   * @param request The request object.
   * @param operation The operation, create, view, edit, delete.
   */
  public void init(HttpServletRequest request, Operation operation);
  
  /**
   * Subclasses are responsible for implementing this method to return true 
   * when the current user is entitled to perform some type of operation (checked via the
   * {@link #getOperation()}) on the specified URL or type of content.
   * 
   * @return True if entitled, false otherwise.
   */
  public boolean isEntitled();
  
  /**
   * Subclasses are responsible for implementing the check in this method
   * if the user has the required entitlement to execute some type of operation 
   * (checked via the {@link #getOperation()}) on the relevant URL or content.
   * 
   * @throws BbSecurityException if the user does not have access to the relevant strategy.
   */
  public void checkEntitled() throws BbSecurityException;
  
  /**
   * Strategies that wish to publish events should do so in this method.
   */
  public void startPage();
  
  /**
   * Strategies that wish to publish events should do so in this method.
   */
  public void endPage();
  
  /**
   * Returns the identifier of the base navigation anchor that 
   * should be used for breadcrumb and navigation rendering.
   * 
   * @return The key for a navigation item (ex: "collab", "blogs", etc...)
   */
  public String getBaseNavigationItem();
  
  /**
   * Returns the identifier of the parent navigation item that 
   * should be used for breadcrumb and navigation rendering.
   *    
   * @return The key for a navigation item (ex: "collab", "blogs", etc...)
   */
  public String getParentNavigationItem();
  
  /**
   * Gets the request.
   * 
   * @return This strategy's request object.
   */
  public HttpServletRequest getRequest();
  
  /**
   * Get the operation. 
   * 
   * @return The operation (will be one of view, edit, create, delete).
   */
  public Operation getOperation();
  
  /**
   * Gets the current Context
   * 
   * @return The current Context
   */
  public Context getContext();
}
