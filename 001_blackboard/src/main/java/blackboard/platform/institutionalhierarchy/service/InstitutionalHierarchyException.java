/*
 * Checked exception for institutional hierarchy operations that carries an ErrorKey alongside the
 * usual message and cause, readable through getErrorKey.
 */
package blackboard.platform.institutionalhierarchy.service;

import blackboard.platform.api.PublicAPI;
import blackboard.platform.api.Visibility;
import blackboard.platform.api.Volatility;

@PublicAPI(visibility=Visibility.Documented, volatility = Volatility.Stable)
public class InstitutionalHierarchyException extends Exception
{
  private static final long serialVersionUID = 8479268136865530089L;
  /**
   * Defaults to Generic. Constructors without a key parameter keep Generic, while those with one
   * store it as given, null included.
   */
  private ErrorKey _errorKey = ErrorKey.Generic;

  public static enum ErrorKey {
    NodeNameIsRequiredForSave, 
    ValidParentIdIsRequiredForSave, 
    BatchUidIsNotUniqueForSave, 
    NodeDoesNotExist, 
    InvalidUseOfRootNode, 
    InvalidObjectProperty, 
    InvalidDestinationNodeForMove, 
    NotAllowedToOverrideLockedAffiliate, 
    HierarchyUnavailable, 
    Generic;
  }

  /**
   * Builds an exception with no message and no cause, only the key.
   */
  public InstitutionalHierarchyException(ErrorKey errorKey)
  {
    this._errorKey = errorKey;
  }

  public InstitutionalHierarchyException(Throwable cause, ErrorKey errorKey)
  {
    super(cause);
    this._errorKey = errorKey;
  }

  public InstitutionalHierarchyException(String description, Throwable cause)
  {
    super(description, cause);
    this._errorKey = ErrorKey.Generic;
  }

  public InstitutionalHierarchyException(String description, Throwable cause, ErrorKey errorKey)
  {
    super(description, cause);
    this._errorKey = errorKey;
  }

  public InstitutionalHierarchyException(String description)
  {
    super(description);
    this._errorKey = ErrorKey.Generic;
  }

  public InstitutionalHierarchyException(String description, ErrorKey errorKey)
  {
    super(description);
    this._errorKey = errorKey;
  }

  public ErrorKey getErrorKey()
  {
    return this._errorKey;
  }

  /**
   * The key is mutable after construction, so a catcher sees whichever key was set last.
   */
  public void setErrorKey(ErrorKey errorKey)
  {
    this._errorKey = errorKey;
  }
}
