/*
 * Resolves method names against registered Variable objects, under the keys given to the
 * constructor. addVariable files each variable under its getMethod() name. Lookup is an exact,
 * case-sensitive map match, so an unregistered name resolves to null.
 */
package blackboard.util.resolver;

import java.util.HashMap;
import java.util.Map;

public class VariableResolver implements ResolverComponent
{
  private final String[] _keys;

  private final Map<String, Variable> _variables = new HashMap<String, Variable>();

  public VariableResolver(String... keys)
  {
    _keys = keys;
  }

  public Variable addVariable(Variable variable)
  {
    // Registering a second variable with the same method replaces the first and returns it.
    return _variables.put(variable.getMethod(), variable);
  }

  @Override
  public String[] getKeys()
  {
    return _keys;
  }

  @Override
  public String resolve(String method, String[] attributes)
  {
    Variable variable = _variables.get(method);
    if (variable != null)
    {
      return variable.getValue(attributes);
    }
    return null;
  }

  public interface Variable
  {
    String getMethod();

    String getValue(String[] attributes);
  }

  public static class SimpleVariable implements Variable
  {
    private final String _method;

    private final String _value;

    public SimpleVariable(String method, String value)
    {
      _method = method;
      _value = value;
    }

    @Override
    public String getMethod()
    {
      return _method;
    }

    @Override
    public String getValue(String[] attributes)
    {
      // The value is a format pattern: "%s-%s" with attributes {"a","b"} gives "a-b".
      return String.format(_value, (Object[]) attributes);
    }
  }
}
