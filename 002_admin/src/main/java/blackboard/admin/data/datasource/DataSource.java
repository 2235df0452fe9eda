package blackboard.admin.data.datasource;

import blackboard.data.datasource.BbDataSource;
import blackboard.platform.api.PublicAPI;

/**
 * Admin representation of a data source: the batch uid that tags the objects of one feed, and its
 * description.
 */
@PublicAPI
public class DataSource extends BbDataSource
{
  private static final long serialVersionUID = 1L;

  public DataSource()
  {
    // Starts null, meaning no replacement batch uid. Unlike the admin object types, no reset
    // follows.
    _bbAttributes.setString("ReplacementBatchUid", null);
  }

  /**
   * The new batch uid given to the data source when it is modified, if set.
   */
  public String getReplacementBatchUid()
  {
    return _bbAttributes.getSafeString("ReplacementBatchUid");
  }

  public void setReplacementBatchUid(String batchUid)
  {
    _bbAttributes.setString("ReplacementBatchUid", batchUid);
  }
}
