package blackboard.db;

/**
 * Access to the supported database types.
 */
public final class DbTypeFactory
{
  private DbTypeFactory()
  {
  }

  /** @return all supported database types. */
  public static DbType[] values()
  {
    return DbTypes.values();
  }

  /** @return the type with the type name (oracle, mssql, pgsql). */
  public static DbType getInstanceByTypeName(String typeName)
  {
    // The lookup is left to DbTypes, including what an unknown name gives.
    return DbTypes.valueOfFromTypeName(typeName);
  }
}
