package blackboard.admin.data;

import blackboard.base.BbEnum;
import blackboard.data.IBbObject;
import blackboard.data.ValidationException;
import blackboard.persist.Id;

/**
 * Common interface of the objects exchanged by the data integration (snapshot) layer.
 */
public interface IAdminObject extends IBbObject
{
  /**
   * Checks the fields before the object is saved.
   */
  public void validate() throws ValidationException;

  /*
   * The defaults below keep the admin fields in the object's attributes under the names the admin
   * database maps use; classes with their own storage override them.
   */
  public default RowStatus getRowStatus()
  {
    // The attribute must hold a RowStatus enum. AdminCategory replaces its inherited integer
    // attribute so that this cast holds.
    return (RowStatus) getBbAttributes().getBbEnum("RowStatus");
  }

  public default void setRowStatus(RowStatus eRowStatus)
  {
    getBbAttributes().setBbEnum("RowStatus", eRowStatus);
  }

  public default RecStatus getRecStatus()
  {
    return (RecStatus) getBbAttributes().getBbEnum("RecStatus");
  }

  public default void setRecStatus(RecStatus eRecStatus)
  {
    getBbAttributes().setBbEnum("RecStatus", eRecStatus);
  }

  public default String getDataSourceBatchUid()
  {
    return getBbAttributes().getSafeString("DataSourceBatchUid");
  }

  /**
   * The batch uid and the id name one data source; setting one leaves the other clean.
   */
  public default void setDataSourceBatchUid(String batchUid)
  {
    // Clearing the other key's dirty flag means only the key just set counts as changed, so a save
    // never sends both.
    getBbAttributes().setString("DataSourceBatchUid", batchUid);
    if (getBbAttributes().getBbAttribute("DataSourceId") != null)
    {
      getBbAttributes().getBbAttribute("DataSourceId").setIsDirty(false);
    }
  }

  public default Id getDataSourceId()
  {
    return getBbAttributes().getSafeId("DataSourceId");
  }

  public default void setDataSourceId(Id iDataSourceId)
  {
    // Mirrors setDataSourceBatchUid: the batch uid stops counting as changed.
    getBbAttributes().setId("DataSourceId", iDataSourceId);
    if (getBbAttributes().getBbAttribute("DataSourceBatchUid") != null)
    {
      getBbAttributes().getBbAttribute("DataSourceBatchUid").setIsDirty(false);
    }
  }

  /**
   * Row status of an object; stored in the row_status column through AdminObjectDbMap.
   */
  public static final class RowStatus extends BbEnum
  {
    private static final long serialVersionUID = 1L;

    private RowStatus(String enumFieldName)
    {
      super(enumFieldName);
    }

    public static final RowStatus ENABLED = new RowStatus("ENABLED");
    public static final RowStatus DISABLED = new RowStatus("DISABLED");
    public static final RowStatus DELETE_PENDING = new RowStatus("DELETE_PENDING");
    public static final RowStatus COPY_PENDING = new RowStatus("COPY_PENDING");
    /**
     * Objects start ENABLED unless a caller sets another status.
     */
    public static final RowStatus DEFAULT = (RowStatus) defineDefault(ENABLED);
  }

  /**
   * Record status of a feed record; field names are the IMS recstatus codes ("4" when absent).
   */
  public static final class RecStatus extends BbEnum
  {
    private static final long serialVersionUID = 1L;

    private RecStatus(String enumFieldName)
    {
      super(enumFieldName);
    }

    /**
     * The field names are the feed codes "1" to "4", so fromFieldName takes a code exactly as it
     * was read.
     */
    public static final RecStatus ADD = new RecStatus("1");
    public static final RecStatus UPDATE = new RecStatus("2");
    public static final RecStatus DELETE = new RecStatus("3");
    public static final RecStatus STORE = new RecStatus("4");
    /**
     * STORE ("4") stands for a record with no recstatus.
     */
    public static final RecStatus DEFAULT = (RecStatus) defineDefault(STORE);

    public static RecStatus fromFieldName(String fieldName, Class<?> enumClass)
    {
      return (RecStatus) BbEnum.fromFieldName(fieldName, enumClass);
    }
  }
}
