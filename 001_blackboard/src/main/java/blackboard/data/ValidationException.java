package blackboard.data;

import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.validation.ConstraintViolation;

import java.util.ArrayList;
import java.util.List;

/**
 * Thrown when an object fails validation. It collects one ValidationWarning per problem found;
 * validate() methods add the warnings and throw when the list is not empty.
 */
public class ValidationException extends Exception
{
  private static final long serialVersionUID = 1L;

  private final List<ValidationWarning> _warnings = new ArrayList<ValidationWarning>();

  public ValidationException()
  {
    super();
  }

  public ValidationException( String strMessage )
  {
    super( strMessage );
  }

  public void addWarning( ValidationWarning warning )
  {
    _warnings.add( warning );
  }

  /**
   * Adds a warning with the given message and broken constraint.
   */
  public void addWarning( String message, String constraint )
  {
    addWarning( new ValidationWarning( message, constraint ) );
  }

  public List<ValidationWarning> getWarnings()
  {
    // Returns the live list, so warnings added through it become part of this exception.
    return _warnings;
  }

  /**
   * Adds one warning per constraint violation. The warning message is the bundle text for
   * strKey, and the constraint is the violation's own localized message.
   */
  public void addConstraintViolations( String strKey, ConstraintViolation[] violations, BbResourceBundle bundle )
  {
    // A null array adds nothing and does not throw.
    if ( violations == null )
    {
      return;
    }
    for ( ConstraintViolation violation : violations )
    {
      // The lookup gives the same text for every violation. With no bundle, the raw key itself
      // becomes the message.
      String strMessage = ( bundle == null ) ? strKey : bundle.getStringWithDefault( strKey );
      addWarning( new ValidationWarning( strMessage, violation.getLocalizedMessage() ) );
    }
  }

  /**
   * The message given at construction, or else the warnings, one per line.
   */
  public String getMessage()
  {
    String strMessage = super.getMessage();
    // A message given at construction hides any warnings. With no message and no warnings, null is
    // returned.
    if ( strMessage != null || _warnings.isEmpty() )
    {
      return strMessage;
    }
    StringBuilder sb = new StringBuilder();
    for ( ValidationWarning warning : _warnings )
    {
      if ( sb.length() > 0 )
      {
        sb.append( '\n' );
      }
      // Each line uses ValidationWarning.toString. For example, ("Title", "required") and ("Size",
      // null) give "Title: required", a newline, then "Size".
      sb.append( warning );
    }
    return sb.toString();
  }
}
