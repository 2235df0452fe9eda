package blackboard.platform.query;

/**
 * A value that is another column of the query (a join condition) rather than a bound value.
 */
public class Reference
{
  private final String _alias;
  private final String _property;

  /** A property under the query's default alias. */
  public Reference(String property)
  {
    // A null alias is resolved to the default alias when the SQL is written.
    this(null, property);
  }

  public Reference(String alias, String property)
  {
    _alias = alias;
    _property = property;
  }

  public String getAlias()
  {
    return _alias;
  }

  public String getProperty()
  {
    return _property;
  }
}
