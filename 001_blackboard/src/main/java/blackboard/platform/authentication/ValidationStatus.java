package blackboard.platform.authentication;

/**
 * Outcome of one username/password validator: Success and UserDenied are final, Continue lets the
 * next validator try, Error means the validator failed.
 */
public enum ValidationStatus
{
  /**
   * AuthenticationManager stops at the first status that is not Continue.
   */
  Success, UserDenied, Continue, Error
}
