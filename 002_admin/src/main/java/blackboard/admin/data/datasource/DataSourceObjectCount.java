package blackboard.admin.data.datasource;

import blackboard.platform.api.PublicAPI;

/**
 * Number of objects of one table that belong to a data source.
 */
@PublicAPI
public class DataSourceObjectCount
{
  private long _objectCount;
  /**
   * The table the count was taken from. There is no constructor, so the table is null and the
   * count is 0 until they are set.
   */
  private String _objectDataTable;

  public long getObjectCount()
  {
    return _objectCount;
  }

  public void setObjectCount(long objectCount)
  {
    _objectCount = objectCount;
  }

  public String getObjectDataTable()
  {
    return _objectDataTable;
  }

  public void setObjectDataTable(String objectDataTable)
  {
    _objectDataTable = objectDataTable;
  }
}
