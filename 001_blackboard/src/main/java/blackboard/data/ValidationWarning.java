package blackboard.data;

import java.io.Serializable;

/**
 * One validation problem: a message describing what is wrong and, optionally, the constraint
 * that was broken.
 */
public class ValidationWarning implements Serializable
{
  private static final long serialVersionUID = 1L;

  private String _strMessage;

  private String _strConstraint;

  public ValidationWarning( String strMessage )
  {
    this( strMessage, null );
  }

  public ValidationWarning( String strMessage, String strConstraint )
  {
    _strMessage = strMessage;
    _strConstraint = strConstraint;
  }

  public String getMessage()
  {
    return _strMessage;
  }

  public String getConstraint()
  {
    return _strConstraint;
  }

  public String toString()
  {
    // A null or empty constraint prints the message alone. String.valueOf turns a null message
    // into "null", while the second form prints it the same way through concatenation.
    if ( _strConstraint == null || _strConstraint.length() == 0 )
    {
      return String.valueOf( _strMessage );
    }
    return _strMessage + ": " + _strConstraint;
  }
}
