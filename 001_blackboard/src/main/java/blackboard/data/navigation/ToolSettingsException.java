/*
 * Checked exception for tool-settings failures that pairs an ErrorKey with the usual message and
 * cause. Each constructor stores a key: the one passed in, or Generic when none is given. The key
 * can later be replaced through setErrorKey.
 */
package blackboard.data.navigation;

import blackboard.platform.api.PublicAPI;
import blackboard.platform.api.Visibility;
import blackboard.platform.api.Volatility;

@PublicAPI(visibility = Visibility.Undocumented, volatility = Volatility.Evolving, 
    rationale = "This API is still under development, but will be available in a future release")
public class ToolSettingsException extends Exception
{
  public enum ErrorKey
  {
    UnsupportedTypeForTool, // Type isn't supported for the tool
    CannotOverrideLockedSetting,
    HierarchyUnavailable, // When the hierarchy is needed and not found

    Generic // No other error key available
  };

  /**
   * Every constructor assigns this field, so the Generic initializer is overwritten. A key passed
   * in as null is stored as null, and getErrorKey then returns null.
   */
  private ErrorKey _errorKey = ErrorKey.Generic;
  
  /**
   * Generated SUID
   */
  private static final long serialVersionUID = -6890352448351055952L;

  /**
   * With only a key, the exception has neither a detail message nor a cause.
   */
  public ToolSettingsException(ErrorKey errorKey)
  {
    _errorKey = errorKey;    
  }
  
  public ToolSettingsException(Throwable cause)
  {
    super(cause);
    _errorKey = ErrorKey.Generic;    
  }

  public ToolSettingsException(String description)
  {
    super(description);
    _errorKey = ErrorKey.Generic;    
  }
  
  public ToolSettingsException(ErrorKey errorKey, Throwable cause)
  {
    super(cause);
    _errorKey = errorKey;    
  }
  
  public ToolSettingsException(ErrorKey errorKey, String description)
  {
    super(description);
    _errorKey = errorKey;
  }

  public ToolSettingsException(String description, Throwable cause)
  {
    super(description, cause);
    _errorKey = ErrorKey.Generic;
  }

  public ToolSettingsException(ErrorKey errorKey, String description, Throwable cause)
  {
    super(description, cause);
    _errorKey = errorKey;
  }
  
  public ErrorKey getErrorKey()
  {
    return _errorKey;
  }
  
  /**
   * Replacing the key leaves the message and cause unchanged.
   */
  public void setErrorKey(ErrorKey errorKey)
  {
    _errorKey = errorKey;
  }
}
