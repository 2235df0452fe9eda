package blackboard.platform.datasource;

import blackboard.db.TransactionInterfaceFactory;
import blackboard.platform.datasource.impl.DataSourceManagerImpl;

/**
 * Factory to retrieve a DataSourceManager instance.
 */
public final class DataSourceManagerFactory
{
  /**
   * Built once at class load from the implementation through TransactionInterfaceFactory; every
   * caller gets this same instance.
   */
  private static final DataSourceManager INSTANCE =
      TransactionInterfaceFactory.getInstance( DataSourceManager.class, new DataSourceManagerImpl() );

  private DataSourceManagerFactory()
  {
  }

  public static DataSourceManager getInstance()
  {
    return INSTANCE;
  }
}
