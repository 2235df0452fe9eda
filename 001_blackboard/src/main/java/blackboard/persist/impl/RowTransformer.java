package blackboard.persist.impl;

import java.util.List;

/**
 * Transforms results in a row of data when running a SQL query.
 */
public interface RowTransformer
{
  /**
   * Create an Object given the results of a single row of a query.
   * @param values the values from one row of a query's result, ordered by
   * result columns
   * @return an object whose properties are the given values
   */
  public Object transformRow(List<Object> values);
}
