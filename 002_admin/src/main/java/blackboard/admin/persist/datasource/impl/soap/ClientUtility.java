package blackboard.admin.persist.datasource.impl.soap;

import blackboard.admin.data.IAdminObject;
import blackboard.admin.data.datasource.DataSource;
import blackboard.admin.data.datasource.DataSourceObjectCount;
import blackboard.admin.persist.impl.soap.IClientUtility;
import blackboard.admin.snapshot.util.ConversionUtility;
import blackboard.admin.snapshot.util.TimeFormat;
import blackboard.persist.DataType;
import blackboard.persist.Id;

import java.util.Calendar;
import java.util.Vector;

/**
 * The SOAP Client Utility builds the SOAP requests (method name and arguments)
 * for the DataSource server utility.
 * 
 * @see blackboard.admin.persist.datasource.DataSourcePersister
 */
public class ClientUtility implements IClientUtility
{

  // SOAP ObjectNameSpace
  private static final String SOAP_URN = "DataSourceServerUtility";

  // SOAP DataSourceService Methods
  private static final String CREATE = "create";
  private static final String MODIFY = "modify";
  private static final String DISABLE = "disable";
  private static final String DISABLE_ALL = "disableAll";
  private static final String REMOVE = "remove";
  private static final String PURGE = "purge";
  private static final String PURGE_ALL = "purgeAll";
  private static final String PURGE_SNAPSHOT = "purgeSnapshotSessions";
  /**
   * These strings must match the method names the DataSourceServerUtility service exposes.
   */
  private static final String BEGIN_SNAPSHOT = "beginSnapshotSession";
  private static final String END_SNAPSHOT = "endSnapshotSession";

  // SOAP DataSourceService Methods
  private static final String LOAD = "load";
  private static final String LOAD_COUNT = "loadCount";
  private static final String LOAD_ALL_COUNTS = "loadAllCounts";
  private static final String LOAD_ALL_COUNTS_FOR_DISABLE = "loadAllCountsForDisable";
  private static final String LOAD_ALL_COUNTS_FOR_PURGE = "loadAllCountsForPurge";

  // Current used SOAP Method
  private String _sMethod;

  // Value of SOAP Arguments
  private final Vector<String> _vArgs = new Vector<String>();

  /**
   * Constructs a ClientUtility.
   */
  public ClientUtility()
  {
    super();

  }

  /**
   * @see blackboard.admin.persist.impl.soap.IClientUtility#getObjectNameSpace()
   */
  public String getObjectNameSpace()
  {
    return SOAP_URN;
  }

  /**
   * @see blackboard.admin.persist.impl.soap.IClientUtility#getMethodName()
   */
  public String getMethodName()
  {
    return _sMethod;
  }

  /**
   * @see blackboard.admin.persist.impl.soap.IClientUtility#getArguments()
   */
  public Vector<String> getArguments()
  {
    // Returns the live vector, not a copy, so changes made by a caller go into the request.
    return _vArgs;
  }

  /**
   * @see blackboard.admin.persist.datasource.DataSourcePersister#create(blackboard.admin.data.datasource.DataSource)
   */
  public void create(DataSource dataSource)
  {
    _sMethod = CREATE;
    _vArgs.removeAllElements();
    // Position 0 gives keys such as "BatchUid0", the form used for a single object.
    _vArgs.add(convertToString(dataSource, 0));
  }

  /**
   * @see blackboard.admin.persist.datasource.DataSourcePersister#modify(blackboard.admin.data.datasource.DataSource)
   */
  public void modify(DataSource dataSource)
  {
    _sMethod = MODIFY;
    _vArgs.removeAllElements();
    _vArgs.add(convertToString(dataSource, 0));

  }

  /**
   * @see blackboard.admin.persist.datasource.DataSourcePersister#removeByBatchUid(java.lang.String)
   */
  public void remove(String dataSourceBatchUid)
  {
    _sMethod = REMOVE;
    _vArgs.removeAllElements();
    _vArgs.add(dataSourceBatchUid);
  }

  /**
   * @see blackboard.admin.persist.datasource.DataSourcePersister#disableAllAdminObjects(java.lang.String, java.util.Calendar)
   */
  public void disableAll(String dataSourceBatchUid, Calendar cal)
  {
    _sMethod = DISABLE_ALL;
    _vArgs.removeAllElements();
    _vArgs.add(dataSourceBatchUid);
    // The server tells the cutoff apart only by the number of arguments, so a null cal adds no
    // placeholder.
    if (cal != null) {
      _vArgs.add(TimeFormat.calendarToString(cal));
    }
  }

  /**
   * @see blackboard.admin.persist.datasource.DataSourcePersister#disableAdminObjectsByDataType(java.lang.String, blackboard.persist.DataType, java.util.Calendar)
   */
  public void disable(String dataSourceBatchUid, DataType dataType, Calendar cal)
  {
    _sMethod = DISABLE;
    _vArgs.removeAllElements();
    _vArgs.add(dataSourceBatchUid);
    // A null dataType throws here, as getName is called on it directly.
    _vArgs.add(dataType.getName());
    if (cal != null) {
      _vArgs.add(TimeFormat.calendarToString(cal));
    }
  }

  /**
   * @see blackboard.admin.persist.datasource.DataSourcePersister#purgeAllAdminObjects(java.lang.String, java.util.Calendar)
   */
  public void purgeAll(String dataSourceBatchUid, Calendar cal)
  {
    _sMethod = PURGE_ALL;
    _vArgs.removeAllElements();
    _vArgs.add(dataSourceBatchUid);
    if (cal != null) {
      _vArgs.add(TimeFormat.calendarToString(cal));
    }
  }

  /**
   * @see blackboard.admin.persist.datasource.DataSourcePersister#purgeAdminObjectsByDataType(java.lang.String, blackboard.persist.DataType, java.util.Calendar)
   */
  public void purge(String dataSourceBatchUid, DataType dataType, Calendar cal)
  {
    _sMethod = PURGE;
    _vArgs.removeAllElements();
    _vArgs.add(dataSourceBatchUid);
    _vArgs.add(dataType.getName());
    if (cal != null) {
      _vArgs.add(TimeFormat.calendarToString(cal));
    }
  }

  /**
   * @see blackboard.admin.persist.datasource.DataSourcePersister#purgeSnapshotSessions()
   */
  public void purgeSnapshotSessions()
  {
    _sMethod = PURGE_SNAPSHOT;
    _vArgs.removeAllElements();
  }

  /**
   * @see blackboard.admin.persist.datasource.DataSourcePersister#beginSnapshotSession(java.lang.String)
   */
  public void beginSnapshotSession(String sessionId)
  {
    _sMethod = BEGIN_SNAPSHOT;
    _vArgs.removeAllElements();
    _vArgs.add(sessionId);
  }

  /**
   * @see blackboard.admin.persist.datasource.DataSourcePersister#endSnapshotSession(java.lang.String)
   */
  public void endSnapshotSession(String sessionId)
  {
    _sMethod = END_SNAPSHOT;
    _vArgs.removeAllElements();
    _vArgs.add(sessionId);
  }

  public void load(String dataSourceBatchUid)
  {
    _sMethod = LOAD;
    _vArgs.removeAllElements();
    _vArgs.add(dataSourceBatchUid);
  }

  /**
   * Sends the load method with no arguments, unlike the single batch uid load.
   */
  public void load()
  {
    _sMethod = LOAD;
    _vArgs.removeAllElements();
  }

  public void loadCount(String dataSourceBatchUid, DataType dataType, IAdminObject.RowStatus status)
  {
    _sMethod = LOAD_COUNT;
    _vArgs.removeAllElements();
    _vArgs.add(dataSourceBatchUid);
    _vArgs.add(dataType.getName());
    // A null status is left out, giving two arguments in place of three.
    if (status != null) {
      _vArgs.add(String.valueOf(ConversionUtility.rowStatusToInt(status)));
    }
  }
  
  public void loadAllCounts(String dataSourceBatchUid, IAdminObject.RowStatus status)
  {
    _sMethod = LOAD_ALL_COUNTS;
    _vArgs.removeAllElements();
    _vArgs.add(dataSourceBatchUid);
    if (status != null) {
      _vArgs.add(String.valueOf(ConversionUtility.rowStatusToInt(status)));
    }
  }
  
  public void loadAllCountsForDisable(String dataSourceBatchUid)
  {
    _sMethod = LOAD_ALL_COUNTS_FOR_DISABLE;
    _vArgs.removeAllElements();
    _vArgs.add(dataSourceBatchUid);
  }
  
  public void loadAllCountsForPurge(String dataSourceBatchUid)
  {
    _sMethod = LOAD_ALL_COUNTS_FOR_PURGE;
    _vArgs.removeAllElements();
    _vArgs.add(dataSourceBatchUid);
  }

  /**
   * Returns a String representation of the DataSource object as "key=value"
   * lines separated by CRLF.
   * 
   * @param obj -
   *          The DataSource to convert.
   * @param pos -
   *          An array position indicator appended to each key. Supports converting
   *          a group of objects into one string that can then be unpacked into a
   *          group of objects.
   * @return A string of properties associated with the DataSource.
   */
  protected static String convertToString(DataSource obj, int pos)
  {
    StringBuilder sb = new StringBuilder();
    // serialize the BatchUid property without checking for null
    sb.append("BatchUid" + pos);
    sb.append("=");
    // A null batch uid is written as the text "null".
    sb.append(obj.getBatchUid());
    // Optional fields are written only when set, and each starts with CRLF so no line break is
    // left at the end; e.g. "BatchUid0=x\r\nDescription0=y".
    if (obj.getReplacementBatchUid() != null) {
      sb.append("\r\n");
      sb.append("ReplacementBatchUid" + pos);
      sb.append("=");
      sb.append(obj.getReplacementBatchUid());
    }
    if (obj.getDescription() != null) {
      sb.append("\r\n");
      sb.append("Description" + pos);
      sb.append("=");
      sb.append(obj.getDescription());
    }
    // This compares references, so only the UNSET_ID instance itself is skipped and not an equal
    // copy.
    if (obj.getId() != null && obj.getId() != Id.UNSET_ID) {
      sb.append("\r\n");
      sb.append("id" + pos);
      sb.append("=");
      sb.append(obj.getId().toExternalString());
    }

    return sb.toString();
  }

  /**
   * Returns a String representation of the DataSourceObjectCount object as
   * "key=value" lines separated by CRLF.
   * 
   * @param obj -
   *          The DataSourceObjectCount to convert.
   * @param pos -
   *          An array position indicator appended to each key. Supports converting
   *          a group of objects into one string that can then be unpacked into a
   *          group of objects.
   * @return A string of properties associated with the DataSourceObjectCount.
   */
  protected static String convertToString(DataSourceObjectCount obj, int pos)
  {
    StringBuilder sb = new StringBuilder();
    sb.append("ObjDataTable" + pos);
    sb.append("=");
    sb.append(obj.getObjectDataTable());
    sb.append("\r\n");
    sb.append("ObjCount" + pos);
    sb.append("=");
    // Both fields are always written, with no null checks, unlike the DataSource form.
    sb.append(String.valueOf(obj.getObjectCount()));
    return sb.toString();
  }

}
