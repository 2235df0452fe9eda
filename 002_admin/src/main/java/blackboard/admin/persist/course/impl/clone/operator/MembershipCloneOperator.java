package blackboard.admin.persist.course.impl.clone.operator;

import blackboard.admin.persist.course.CloneCallback;
import blackboard.admin.persist.course.CloneConfig;
import blackboard.admin.persist.course.impl.clone.AdminCourseCloneOperator;
import blackboard.admin.persist.course.impl.clone.CloneOperator;
import blackboard.admin.snapshot.config.ConfigurationManager;
import blackboard.data.course.Course;
import blackboard.db.ConnectionNotAvailableException;
import blackboard.db.DbUtil;
import blackboard.persist.Id;
import blackboard.persist.impl.Bb5Util;
import blackboard.platform.filesystem.FileSystemServiceFactory;
import blackboard.platform.filesystem.manager.CourseFileManager;

import java.io.File;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;

/**
 * <p>
 * Description: Membership Clone Operator clones the course_users table.
 * 
 * course_users_exact_cp ----> clone with the same role and availability; course_users_cp is used
 * otherwise. limited_grader_cp is run in both cases. With exact membership cloning the
 * "uploads/homepage" directory of the target course is translated as well.
 */

public class MembershipCloneOperator extends CloneOperator
{

  /**
   * Constructor to initialize Membership operator.
   * 
   * @param parentOperator : Parent CourseCloneOperator.
   */
  public MembershipCloneOperator(AdminCourseCloneOperator parentOperator)
  {
    super(parentOperator);
  }

  @Override
  public void doDatabaseTranslation() throws Exception
  {
    long lStart = System.currentTimeMillis();

    // Only do membership cloning if told to
    if (!_cfg.isAreaIncluded(CloneConfig.Area.MEMBERSHIP))
    {
      return;
    }

    // Exact cloning and the plain procedure are alternatives; only one of them runs.
    if (_cfg.isAreaIncluded(CloneConfig.Area.MEMBERSHIP_EXACT))
    {
      executeMembershipCloneProcedure("course_users_exact_cp",
          _cfg.getMembershipDataSourceId(), _cfg.getMaximumTransactionCount());
    }
    else
    {
      executeMembershipCloneProcedure("course_users_cp", _cfg.getMembershipDataSourceId(),
          _cfg.getMaximumTransactionCount());
    }

    // The limited grader procedure runs after either membership procedure, with the same data
    // source and commit frequency.
    executeMembershipCloneProcedure("limited_grader_cp",
        _cfg.getMembershipDataSourceId(), _cfg.getMaximumTransactionCount());

    doCallbackSegment(CloneCallback.Stage.MEMBERSHIP,
        ConfigurationManager.getGlobalLocaleExceptionMessage("clone.membership"), System.currentTimeMillis() -
                                                                                  lStart);
  }

  /**
   * The COURSE_USERS record for content will be translated.
   */
  @Override
  public String getDirectoryTranslation(String dir)
  {
    return getDirectoryTranslation(dir, "COURSE_USERS");
  }

  /**
   * Files in the "uploads/homepage" directory of the target course will also be translated when
   * CloneConfig.Area.MEMBERSHIP_EXACT is enabled.
   */
  @Override
  public void doContentDirectoryTranslation() throws Exception
  {
    // The homepage uploads are only translated with exact membership cloning, matching the
    // database procedure chosen above.
    if (!_cfg.isAreaIncluded(CloneConfig.Area.MEMBERSHIP_EXACT))
    {
      return;
    }

    CourseFileManager manager = (CourseFileManager) FileSystemServiceFactory.getInstance()
        .getFileManager(Course.DATA_TYPE);
    
    File tgtPath = manager.getRootDirectory(_tgtSite.getCourseId());
    // The path is built under the target course root, so the translation only touches the target
    // course's files.
    tgtPath = new File(tgtPath, "uploads" + File.separator + "homepage");
    
    doDirectoryPathTranslation(tgtPath.getAbsolutePath());
  }

  @Override
  public void doEmbeddedDatabaseIdTranslation() throws Exception
  {
    // No Translations required by this operator for this step.
  }

  /**
   * Triggers the stored procedure the performs the actual work of the membership clone operator.
   * 
   * @param procedureName the name of the procedure we are to call
   * @param membershipDataSourceId the data source on which these memberships were created
   * @param commitFrequency how often we are to commit
   * @throws SQLException
   * @throws ConnectionNotAvailableException
   */
  private void executeMembershipCloneProcedure(String procedureName, Id membershipDataSourceId,
      int commitFrequency) throws SQLException, ConnectionNotAvailableException
  {
    CallableStatement stmt = null;
    Connection con = null;
    try
    {
      con = _bbDatabase.getConnectionManager().getConnection();
      stmt = MembershipCloneQuery.getCloneQuery(procedureName, con);
      MembershipCloneQuery.marshallParams(_srcSite, _tgtSite, membershipDataSourceId,
          _sessionId, commitFrequency, stmt);
      stmt.execute();
    }
    finally
    {
      // The statement is closed and the connection released even when the procedure fails; the
      // exception still propagates.
      DbUtil.close(stmt);
      _bbDatabase.getConnectionManager().releaseConnection(con);
    }
  }

  /**
   * <p>
   * Description: Membership Clone Queries construct queries for membership clone operator.
   * 
   * 
   */
  static class MembershipCloneQuery
  {
    /**
     * Initializes call statement for given procedureName and its connection.
     * 
     * @param procedureName the name of the procedure we are to call
     * @param con current database connection
     * @return callableStatement
     * @throws SQLException
     */
    public static CallableStatement getCloneQuery(String procedureName, Connection con)
        throws SQLException
    {
      StringBuilder sqlStmt = new StringBuilder();
      sqlStmt.append("{ call " + procedureName);
      // The five placeholders must match the five parameters set in marshallParams, in the same
      // order.
      sqlStmt.append(" ( ?, ?, ?, ?, ? ) } ");
      return con.prepareCall(sqlStmt.toString());
    }

    /**
     * Populates all parameters to be passed to procedure.
     * 
     * @param srcCourse Source Course for which data is to be copied.
     * @param tgtCourse Target Course on which operation will be run.
     * @param membershipDataSourceId the data source on which these memberships were created
     * @param sessionId Session Identifier of the clone operation.
     * @param commitFrequency transaction count after which a commit will be made.
     * @param stmt CallableStatement in intended to populate.
     * @throws SQLException
     */
    public static void marshallParams(Course srcCourse, Course tgtCourse,
        Id membershipDataSourceId, String sessionId, int commitFrequency,
        CallableStatement stmt) throws SQLException
    {
      // The parameter order is fixed by the stored procedure: source, target, data source, commit
      // frequency, session id.
      Bb5Util.setId(stmt, 1, srcCourse.getId());
      Bb5Util.setId(stmt, 2, tgtCourse.getId());
      Bb5Util.setId(stmt, 3, membershipDataSourceId);
      stmt.setInt(4, commitFrequency);
      stmt.setString(5, sessionId);
    }
  }

}
