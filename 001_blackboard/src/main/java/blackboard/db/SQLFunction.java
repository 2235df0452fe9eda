package blackboard.db;

/**
 * A database function which renders itself as the SQL text for the current database type.
 */
public interface SQLFunction
{
  /**
   * render returns SQL text with the arguments written into it; nothing is bound as a parameter.
   */
  String getName();

  /**
   * Renders the function call with the given arguments (SQL fragments).
   *
   * @throws IllegalArgumentException if the arguments do not fit the function.
   */
  String render(Object... args) throws IllegalArgumentException;
}
