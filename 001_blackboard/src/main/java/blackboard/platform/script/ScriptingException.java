/*
 * Wraps a checked exception, such as a script failure, as unchecked.
 */
package blackboard.platform.script;

public class ScriptingException extends RuntimeException
{
  private static final long serialVersionUID = 1L;

  public ScriptingException(Exception e)
  {
    super(e);
  }
}
