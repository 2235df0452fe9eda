package blackboard.db;

/**
 * SQL rewritten to return at most a given number of rows, and whether the bound row limit goes
 * before the query's own parameters.
 */
public class MaxResultLimitedSql
{
  private final String _limitedSql;
  private final boolean _bindFirst;

  public MaxResultLimitedSql(String limitedSql, boolean bindFirst)
  {
    _limitedSql = limitedSql;
    _bindFirst = bindFirst;
  }

  public String getLimitedSql()
  {
    return _limitedSql;
  }

  /**
   * When true, the limit is bound as parameter 1 and the query's own parameters start at 2.
   */
  public boolean shouldBindFirst()
  {
    return _bindFirst;
  }
}
