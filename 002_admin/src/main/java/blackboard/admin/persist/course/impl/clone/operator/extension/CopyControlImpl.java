/*
 * Adapts a CloneOperator to the CopyControl interface that copy components receive. The
 * constructor captures the operator's config, source and target courses and session id, and
 * creates a new logger. Inclusion checks read config areas, and VTBE text is parsed through the
 * operator, which also records the link status. lookupIdMapping maps an old id to its copied id by
 * running the get_new_key stored procedure through the nested GetNewKeyQuery, which turns the id's
 * data type into a table name.
 */
package blackboard.admin.persist.course.impl.clone.operator.extension;

import blackboard.admin.cxutil.CSResultSet;
import blackboard.admin.persist.course.CloneConfig;
import blackboard.admin.persist.course.impl.clone.CloneOperator;
import blackboard.data.calendar.CalendarEntry;
import blackboard.data.content.Content;
import blackboard.data.course.Course;
import blackboard.data.course.Group;
import blackboard.data.gradebook.impl.Attempt;
import blackboard.data.gradebook.impl.OutcomeDefinition;
import blackboard.data.qti.asi.AsiObject;
import blackboard.db.DbUtil;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.datatypeext.DataTypeExtensionFactory;
import blackboard.persist.impl.Bb5Util;
import blackboard.persist.impl.StoredProcedureQuery;
import blackboard.platform.cx.component.CopyControl;
import blackboard.platform.cx.component.CxComponentLogger;
import blackboard.platform.gradebook2.AttemptDetail;
import blackboard.platform.gradebook2.GradableItem;
import blackboard.platform.gradebook2.GroupAttempt;

import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.HashMap;

/**
 * Real implementation of {@link CopyControl}.
 */
public class CopyControlImpl implements CopyControl
{
  private final CloneOperator _operator;
  private final CloneConfig _cloneConfig;
  private final String _sessionId;
  private final Course _srcCourse;
  private final Course _destCourse;
  private final CopyComponentLogger _logger;

  /**
   * All values are read from the operator once, here; the getters below return these captured
   * references.
   */
  public CopyControlImpl(CloneOperator operator)
  {
    _operator = operator;
    _cloneConfig = operator.getCloneConfig();
    _srcCourse = operator.getSourceCourse();
    _destCourse = operator.getTargetCourse();
    _sessionId = operator.getSessionId();
    _logger = new CopyComponentLogger();
  }

  public Id getDestinationCourseId()
  {
    return _destCourse.getId();
  }

  public CxComponentLogger getLogger()
  {
    return _logger;
  }

  public Id getSourceCourseId()
  {
    return _srcCourse.getId();
  }

  /**
   * Exactness here depends only on whether the ALL area is included.
   */
  public boolean isExact()
  {
    return _cloneConfig.isAreaIncluded(CloneConfig.Area.ALL);
  }

  /**
   * If parsing throws, the error is logged and the original text is returned unchanged. The link
   * status is added to the operator in both cases.
   */
  public String copyVTBEText(String originalText, Id parentId, String parentTitle)
  {
    CSResultSet resultSet = new CSResultSet(_destCourse.getId(), parentId, parentTitle, null);

    // Parse the VTBE text, copying any embedded cs files
    String result = originalText;

    try
    {
      result = _operator.parseVTBEText(originalText, resultSet);
    }
    catch (Exception e)
    {
      _logger.logError("Failed to update Course Files link to item " + parentId.toExternalString(), e);
    }

    _operator.addCsLinkStatus(resultSet);
    return result;
  }

  public CloneConfig getConfiguration()
  {
    return _cloneConfig;
  }

  /**
   * Returns Id.UNSET_ID when the procedure yields a null key. A PersistenceException is rethrown
   * as a RuntimeException, and an unsupported data type fails with a RuntimeException.
   */
  public Id lookupIdMapping(Id oldId)
  {
    GetNewKeyQuery qry = new GetNewKeyQuery(_sessionId, oldId);

    try
    {
      qry.run();
      return qry.getNewId();
    }
    catch (PersistenceException e)
    {
      throw new RuntimeException(e);
    }
  }

  /**
   * DAO that can fetch the new id based on the old id after sp has been run
   */
  private static class GetNewKeyQuery extends StoredProcedureQuery
  {
    /**
     * Maps id data types to clone table names; some tables serve two types, such as Attempt and
     * AttemptDetail both mapping to ATTEMPT.
     */
    private static final HashMap<DataType, String> DATA_TYPE_MAP = new HashMap<DataType, String>();
    private String _sessionId;
    private Id _oldId;
    /**
     * Stays UNSET_ID unless processResults reads a non-null key.
     */
    private Id _newId = Id.UNSET_ID;

    static 
    {
      DATA_TYPE_MAP.put(Attempt.DATA_TYPE, "ATTEMPT");
      DATA_TYPE_MAP.put(AttemptDetail.DATA_TYPE, "ATTEMPT");
      DATA_TYPE_MAP.put(CalendarEntry.DATA_TYPE, "CALENDAR");
      DATA_TYPE_MAP.put(Content.DATA_TYPE, "COURSE_CONTENTS");
      DATA_TYPE_MAP.put(GradableItem.DATA_TYPE, "GRADEBOOK_MAIN");
      DATA_TYPE_MAP.put(OutcomeDefinition.DATA_TYPE, "GRADEBOOK_MAIN");
      DATA_TYPE_MAP.put(Group.DATA_TYPE, "GROUPS");
      DATA_TYPE_MAP.put(GroupAttempt.DATA_TYPE, "GROUP_ATTEMPT");
      DATA_TYPE_MAP.put(AsiObject.DATA_TYPE, "QTI_ASI_DATA");
      // The rubric data type is looked up by extension key once, when the class is initialised.
      DATA_TYPE_MAP.put(DataTypeExtensionFactory.getDataTypeExtensionByKey("rubric").getDataType(), "RUBRIC");
    }
    
    public GetNewKeyQuery(String sessionId, Id oldId)
    {
      // Parameters are registered by name so that getColumnPosition can resolve their positions in
      // marshallParams and processResults.
      super("get_new_key");
      _sessionId = sessionId;
      _oldId = oldId;
      addInputParameter("p_table_name");
      addInputParameter("p_old_pk1");
      addInputParameter("p_session_id");
      addOutputParameter("p_new_pk1");
    }

    protected void marshallParams(CallableStatement stmt) throws SQLException
    {
      // Example: a Content id sends "COURSE_CONTENTS" as the table name together with its own key
      // and the session id.
      DbUtil.setString(stmt, getColumnPosition("p_table_name"), tableNameFromDataType(_oldId.getDataType()));
      Bb5Util.setId(stmt, getColumnPosition("p_old_pk1"), _oldId);
      DbUtil.setString(stmt, getColumnPosition("p_session_id"), _sessionId);
      stmt.registerOutParameter(getColumnPosition("p_new_pk1"), Types.BIGINT);
    }

    public void processResults(CallableStatement stmt) throws SQLException
    {
      long newPk1 = stmt.getLong(getColumnPosition("p_new_pk1"));
      // wasNull must be checked after getLong because a SQL null reads as 0; on null, _newId keeps
      // UNSET_ID.
      if (!stmt.wasNull())
      {
        try
        {
          _newId = Id.generateId(_oldId.getDataType(), newPk1);
        }
        catch (PersistenceException e)
        {
          throw new RuntimeException(e);
        }
      }
    }

    /**
     * The result-set path is never used, because getUseResultSet returns false and results come
     * only from the output parameter.
     */
    public void processResults(ResultSet rst) throws SQLException
    {
      throw new RuntimeException("This method should never be called.");
    }

    public Id getNewId()
    {
      return _newId;
    }

    protected String tableNameFromDataType(DataType dataType)
    {
      String tableName = DATA_TYPE_MAP.get(dataType);
      if (tableName == null)
        throw new RuntimeException("Datatype " + dataType + " not supported.");

      return tableName;
    }
    
    @Override
    public boolean getUseResultSet()
    {
      return false;
    }
  }

  public String getSessionId()
  {
    return _sessionId;
  }

  public boolean isCourseMembershipIncluded()
  {
    return _cloneConfig.isAreaIncluded(CloneConfig.Area.MEMBERSHIP);
  }

  public boolean isCourseGradebookIncluded()
  {
    return _cloneConfig.isAreaIncluded(CloneConfig.Area.GRADEBOOK);
  }
}
