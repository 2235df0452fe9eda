package blackboard.platform.script;

import java.util.Map;

/**
 * Entry point for evaluating scripts; callers get the shared instance from ScriptManagerFactory.
 */
public interface ScriptManager
{
  /**
   * Evaluate a script within a context and bindings and return the result.
   *
   * @param script The script to execute.
   * @param context The initial context to be used to reference variables.
   *
   * @return The result of the script.
   */
  Object evalScript(String script, Map<String, Object> context);
}
