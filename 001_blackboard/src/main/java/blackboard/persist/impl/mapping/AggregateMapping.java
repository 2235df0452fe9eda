package blackboard.persist.impl.mapping;

/**
 * A mapping of aggregate expressions (such as COUNT(*)): {@link #getColumns()} holds the SQL
 * expressions and {@link #getAliases()} the column aliases they are selected and read under.
 */
public interface AggregateMapping extends Mapping
{
  /**
   * Values are read back by these aliases, not by the expression text.
   */
  String[] getAliases();
}
