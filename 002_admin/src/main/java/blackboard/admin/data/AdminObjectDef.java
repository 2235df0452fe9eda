package blackboard.admin.data;

/**
 * Attribute names shared by all admin objects.
 */
public interface AdminObjectDef
{
  /**
   * Same keys as the literal attribute names used by IAdminObject's default methods.
   */
  public static final String DATA_SOURCE_BATCH_UID = "DataSourceBatchUid";
  public static final String DATA_SOURCE_ID = "DataSourceId";
  public static final String REC_STATUS = "RecStatus";
}
