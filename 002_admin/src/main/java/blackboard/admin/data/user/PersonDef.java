package blackboard.admin.data.user;

import blackboard.admin.data.AdminObjectDef;
import blackboard.data.user.UserDef;

/**
 * <p>
 * This is the blackboard definition of a Person.
 * </p>
 */
public interface PersonDef extends AdminObjectDef, UserDef
{

  // mapping of names used in indexer and bb objects
  public static final String RAW_USER_NAME = "RawUserName";
  /**
   * Attribute names here must match the keys Person reads and writes, such as RawUserName,
   * ReplacementBatchUid and RowStatus.
   */
  public static final String LMS_INTEGRATION_ROLE = "LmsIntegrationRole";
  public static final String REPLACEMENT_BATCH_UID = "ReplacementBatchUid";
  /**
   * Replacement counterpart of the sourcedid source key.
   */
  public static final String REPLACEMENT_SOURCEDID_SOURCE = "ReplacementSource";
  public static final String ROW_STATUS = "RowStatus";

  // mapping of names used in indexer and xml objects
  public static final String SZ_PORTAL_ROLE = "StringPortalRole";

}
