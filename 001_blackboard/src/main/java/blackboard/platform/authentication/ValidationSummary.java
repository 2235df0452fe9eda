package blackboard.platform.authentication;

import blackboard.data.user.User;

import java.util.ArrayList;
import java.util.List;

/**
 * The outcome of validating a login against the providers in turn: the deciding result (if any),
 * the user it matched and every result collected on the way.
 */
public class ValidationSummary
{
  private final String _attemptedUsername;
  private final List<ValidationResult> _results = new ArrayList<ValidationResult>();
  /**
   * This is the last non-Continue result added. Null while every result so far is Continue.
   */
  private ValidationResult _decisive;
  private User _user;

  public ValidationSummary(String attemptedUsername)
  {
    _attemptedUsername = attemptedUsername;
  }

  public String getAttemptedUsername()
  {
    return _attemptedUsername;
  }

  public void addResult(ValidationResult result)
  {
    _results.add(result);
    ValidationStatus s = result.getStatus();
    // Continue never replaces an earlier deciding result, but a later deciding result does.
    if (s == ValidationStatus.Success || s == ValidationStatus.UserDenied || s == ValidationStatus.Error)
    {
      _decisive = result;
    }
  }

  public List<ValidationResult> getResults()
  {
    // Returns the live list, not a copy, so changes made by callers show up in the summary.
    return _results;
  }

  /** @return the deciding status; Continue when no provider decided */
  public ValidationStatus getStatus()
  {
    return (_decisive == null) ? ValidationStatus.Continue : _decisive.getStatus();
  }

  public AuthenticationProvider getMatchingAuthenticationProvider()
  {
    // Null when no provider decided, even if some providers returned Continue.
    return (_decisive == null) ? null : _decisive.getAuthenticationProvider();
  }

  public String getMessage()
  {
    return (_decisive == null) ? null : _decisive.getMessage();
  }

  public User getUser()
  {
    return _user;
  }

  public void setUser(User user)
  {
    _user = user;
  }

  @Override
  public String toString()
  {
    // Example: "Login attempt for u1: Success; A=Continue; B=Success". A result without a provider
    // is shown as "?".
    StringBuilder sb = new StringBuilder("Login attempt for ").append(_attemptedUsername).append(": ")
        .append(getStatus());
    for (ValidationResult r : _results)
    {
      AuthenticationProvider ap = r.getAuthenticationProvider();
      sb.append("; ").append(ap == null ? "?" : ap.getName()).append('=').append(r.getStatus());
      if (r.getMessage() != null)
      {
        sb.append(" (").append(r.getMessage()).append(')');
      }
    }
    return sb.toString();
  }
}
