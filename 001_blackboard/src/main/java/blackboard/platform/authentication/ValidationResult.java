/*
 * Holds the outcome of one validation against an authentication provider. The provider is fixed at
 * construction, while status, message, user key and throwable are set afterwards and stay null
 * until then. Extra information lines accumulate in a list, and toString renders everything as a
 * multi-line report.
 */
package blackboard.platform.authentication;

import blackboard.platform.api.PublicAPI;
import blackboard.platform.authentication.impl.AuthenticationProviderDisplayUtils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

@PublicAPI
public class ValidationResult
{

  private final AuthenticationProvider _authenticationProvider;
  /**
   * Only ever grows: the class offers add methods but no way to remove entries.
   */
  private final List<String> _additionalInfo = new ArrayList<String>();
  private String _userKey;
  private String _message;
  private ValidationStatus _status;
  private Throwable _throwable;


  public ValidationResult(AuthenticationProvider authenticationProvider) {
      _authenticationProvider = authenticationProvider;
  }
  
  public AuthenticationProvider getAuthenticationProvider() {
      return _authenticationProvider;
  }
  
  public String getUserKey() {
      return _userKey;
  }

  public void setUserKey(String userKey) {
      _userKey = userKey;
  }

  public String getMessage() {
      return _message;
  }

  public void setMessage(String message) {
      _message = message;
  }

  public ValidationStatus getStatus() {
      return _status;
  }

  public void setStatus(ValidationStatus status) {
      _status = status;
  }

  public Throwable getException() {
      return _throwable;
  }

  public void setException(Throwable throwable) {
      _throwable = throwable;
  }

  /**
   * @return A readonly copy of additional information list
   */
  public List<String> getAdditionalInfo() {
      // Returns a live read-only view rather than a snapshot, so entries added later show through
      // it, and mutating it throws UnsupportedOperationException.
      return Collections.unmodifiableList(_additionalInfo);
  }

  public void addAdditionalInfo(String additionalInfo) {
      _additionalInfo.add(additionalInfo);
  }

  public void addAdditionalInfo(Collection<String> additionalInfo) {
      // Passing a null collection makes ArrayList.addAll throw NullPointerException.
      _additionalInfo.addAll(additionalInfo);
  }

  @Override
  public String toString()
  {
      StringWriter result = new StringWriter();
      PrintWriter pw = new PrintWriter(result);

      pw.println("Validation Result:");
      pw.println(String.format(" Status: %s", _status));
      pw.println(String.format(" Message: %s", _message));
      pw.println(String.format(" User Key: %s", _userKey));
      // A null provider prints as "null" instead of calling the display utility.
      pw.println(String.format(" Authentication Provider: %s", _authenticationProvider != null ? AuthenticationProviderDisplayUtils.getAuthProviderDisplayName(_authenticationProvider) : null));

      if (_throwable != null) {
          pw.print(" Exception: ");
          // The stack trace starts on the same line as the " Exception: " label.
          _throwable.printStackTrace(pw);
      }

      // The whole section, header included, is omitted when no additional info was added.
      if (!_additionalInfo.isEmpty()) {
          pw.println(" Additional Information: ");
          for (String info : _additionalInfo) {
              pw.println(String.format("    %s", info));
          }
      }

      return result.toString();
  }

}
