/*
 * Saves and deletes course membership rows. persist first decides whether the row is new and, for
 * an existing row, loads the stored copy to see whether the role changes. It then runs the write
 * in one transaction that also rewrites the batch UID row and calls the sync_master_course_user
 * procedure. Afterwards it updates notification recipients under privileged calls. persist and the
 * delete-by-id, by-course and by-course-and-user methods check a permission first. deleteById also
 * clears blog entries and attempt files before deleting, and both persist and deleteById refresh
 * the membership loader cache when they finish.
 */
package blackboard.persist.course.impl;

import blackboard.base.AppVersion;
import blackboard.data.ValidationException;
import blackboard.data.course.CourseCourseManagerFactory;
import blackboard.data.course.CourseMembership;
import blackboard.data.course.CourseMembershipUID;
import blackboard.data.gradebook.impl.Attempt;
import blackboard.data.gradebook.impl.Outcome;
import blackboard.db.ConnectionManager;
import blackboard.db.DatabaseTransaction;
import blackboard.db.DbUtil;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistPermission;
import blackboard.persist.PersistUtil;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.course.CourseMembershipDbLoaderEx;
import blackboard.persist.course.CourseMembershipDbPersister;
import blackboard.persist.gradebook.impl.OutcomeDbLoader;
import blackboard.persist.impl.Bb5Util;
import blackboard.persist.impl.DeleteProcedureQuery;
import blackboard.persist.impl.DeleteQuery;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.persist.impl.ModificationQuery;
import blackboard.persist.impl.NewBaseDbPersister;
import blackboard.persist.impl.SimpleJoinQuery;
import blackboard.persist.impl.mapping.annotation.AnnotationMappingFactory;
import blackboard.persist.impl.mapping.query.DbObjectMapSubquery;
import blackboard.platform.blog.BlogManagerFactory;
import blackboard.platform.coursecontent.AssignmentAttemptManager;
import blackboard.platform.coursecontent.AssignmentAttemptManagerFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.nautilus.service.internal.InternalNotificationStoreManagerFactory;
import blackboard.platform.query.Criteria;
import blackboard.platform.security.SecurityUtil;
import blackboard.util.StringUtil;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Calendar;
import java.util.List;

/**
 * Holds no per-call state beyond the two permissions and the UID DAO declared at the end, so one
 * instance serves every call.
 */
public class CourseMembershipDbPersisterImpl extends NewBaseDbPersister<CourseMembership> implements CourseMembershipDbPersister
{
  /**
   * Constructor.
   *
   */
  public CourseMembershipDbPersisterImpl()
  {
  }


  /**
   * @see blackboard.persist.Persister#init(BbPersistenceManager,AppVersion)
   */
  public void init(BbPersistenceManager pm, AppVersion appVersion)
  {
    super.init(pm, appVersion);
  }


  /**
   * @see blackboard.persist.course.CourseMembershipDbPersister#persist(CourseMembership)
   */
  public void persist(CourseMembership target) throws ValidationException, PersistenceException
  {
    // Passes a null connection, so the transaction and delete helpers receive no caller-supplied
    // connection.
    persist(target, null);
  }


  /**
   * @see blackboard.persist.course.CourseMembershipDbPersister#persist(CourseMembership,Connection)
   */
  public void persist(final CourseMembership target, Connection con) throws ValidationException, PersistenceException
  {
    // Check for access...
    SecurityUtil.checkPermission(_persistPermission);

    // Worked out before the write so the notification step below still knows whether this call is
    // creating the row.
    boolean inserted = PersistUtil.willRequireInsert(_pm.getContainer(), target, CourseMembershipDbMap.MAP);
    boolean roleChanged = false;

    // for an existing membership, find out whether the role is being changed
    if (!inserted)
    {
      try
      {
        // Loads while ignoring row status, so a disabled membership still yields its stored role;
        // if no row is found the exception is swallowed and roleChanged stays false.
        final CourseMembership old = CourseMembershipDbLoaderEx.Default_2.getInstance().loadByIdIgnoreRowStatus(target.getId());
        roleChanged = (old.getRole().equals(target.getRole())) ? false : true;
      }
      catch (KeyNotFoundException knfe)
      {}
    }

    // persist...
    ConnectionManager.getDefaultInstance().performTransaction(new CourseMembershipPersistTransaction(target), con);

    // A new enrollment adds notification recipients; an existing one updates them only when the
    // role differs, and otherwise leaves notifications alone.
    if(inserted) {
      // Runs the notification call with this class's own permissions rather than the caller's.
      AccessController.doPrivileged(new PrivilegedAction<Object>(){
        public Object run() {
          InternalNotificationStoreManagerFactory.getInstance().addRecipientsForNewEnrollment(target);
          return null;
        }
      });
    }
    else  {
      if(roleChanged) {
        AccessController.doPrivileged(new PrivilegedAction<Object>(){
          public Object run() {
            InternalNotificationStoreManagerFactory.getInstance().updateRecipientsForModifiedEnrollment(target);
            return null;
          }
        });
      }
    }

    // The loader cache is refreshed only after the transaction and the notification calls have
    // both finished.
    notifyCache();
  }


  /**
   * Executes the stored procedure sync_master_course_user for the given course membership.
   *
   * @param con
   * @param courseMembershipId
   * @throws PersistenceRuntimeException
   */
  private void syncAndCheckMasterRecord(Connection con, Id courseMembershipId) throws PersistenceRuntimeException
  {
    // Uses JDBC call escape syntax with three placeholders; only the first gets the membership id.
    JdbcQueryHelper syncSP = new JdbcQueryHelper(con, "{call sync_master_course_user(?,?,?)}", true);
    syncSP.setId(1, courseMembershipId);
    // The second and third procedure arguments are always bound as null from this method.
    syncSP.setId(2, null);
    syncSP.setId(3, null);
    syncSP.execute();
  }


  /**
   * The query for updating last access time
   */
  private static final class UpdateLastAccessTimeQuery extends ModificationQuery
  {
    /**
     * The id bound to pk1 is the membership id that persistLastAccess passes in, even though the
     * field is named _userId.
     */
    private static final String SQL_UPDATE = "update course_users set last_access_date = ? where pk1 = ?";
    private Id _userId = null;
    private Calendar _date = null;


    UpdateLastAccessTimeQuery(Id userId, Calendar date)
    {
      _userId = userId;
      _date = date;
    }


    /*
     * @see ModificationQuery#prepareStatement(Connection)
     */
    protected Statement prepareStatement(Connection con) throws SQLException
    {
      String sql = SQL_UPDATE;
      PreparedStatement stmt = con.prepareStatement(sql);
      // Binding order must match the SQL: the date goes to placeholder 1 and the id to placeholder
      // 2.
      DbUtil.setCalendar(stmt, 1, _date);
      Bb5Util.setId(stmt, 2, _userId);
      return stmt;
    }
  }


  /**
   * @see blackboard.persist.course.CourseMembershipDbPersister#persistLastAccess(blackboard.data.course.CourseMembership)
   */
  public void persistLastAccess(CourseMembership target) throws ValidationException, PersistenceException
  {
    // Writes only last_access_date for this membership and leaves every other column as it is.
    UpdateLastAccessTimeQuery q = new UpdateLastAccessTimeQuery(target.getId(), target.getLastAccessDate());
    _pm.runDbQuery(q);
  }


  /**
   * @see blackboard.persist.course.CourseMembershipDbPersister#deleteById(Id)
   */
  @Override
  public void deleteById(Id id) throws KeyNotFoundException, PersistenceException
  {
    deleteById(id, null);
  }


  /**
   * @see blackboard.persist.course.CourseMembershipDbPersister#deleteById(Id,Connection)
   */
  @Override
  public void deleteById(Id id, Connection con) throws KeyNotFoundException, PersistenceException
  {
    try
    {
      // Check for access...
      SecurityUtil.checkPermission(_deletePermission1);

      // Cross-listed memberships are removed by the course manager; any other
      // membership is cleaned up and deleted here.
      if (!CourseCourseManagerFactory.getInstance().removeCrossListCourseMembership(id))
      {
        // Cleanup runs before the row is deleted, while outcomes can still be loaded by this
        // course user id.
        performDeleteCourseMembershipCleanup(id);

        // Delete...
        DeleteProcedureQuery query = new DeleteProcedureQuery(CourseMembershipDbMap.MAP);
        // The single "id" parameter makes the delete procedure target exactly one membership.
        query.addParameter("id", id);
        super.runQuery(query, con);
      }
      // Runs in both branches, so the cache is refreshed after a cross-list removal as well as
      // after a direct delete.
      notifyCache();
    }
    catch (PersistenceRuntimeException e)
    {
      // Runtime persistence failures from the steps above are handed to convertToCheckedPE instead
      // of escaping unchecked.
      e.convertToCheckedPE();
    }
  }


  /**
   * Runs privileged. A failure removing one attempt's files is logged and the loop carries on. Any
   * other exception reaches the caller as a PersistenceException wrapping the
   * PrivilegedActionException.
   */
  private void performDeleteCourseMembershipCleanup(final Id id) throws PersistenceException
  {
    try
    {
      AccessController.doPrivileged(new PrivilegedExceptionAction<Object>()
      {
        public Object run() throws Exception
        {
          // Clear the entries in the individual blogs.
          BlogManagerFactory.getInstanceNoTransaction().deleteIndividualBlogEntries(id);

          // Clean up files attached to assignment attempts.
          AssignmentAttemptManager attemptMgr = AssignmentAttemptManagerFactory.getInstance();
          // Every outcome for this course user is visited, and for each one every attempt's files
          // are removed.
          List<Outcome> outcomes = OutcomeDbLoader.Default.getInstance().loadByCourseUserId(id);
          for (Outcome outcome : outcomes)
          {
            for (Attempt attempt : outcome.getAttempts())
            {
              try
              {
                // The course id comes from each outcome's definition, so it is not passed in by
                // the caller.
                attemptMgr.removeAttemptFiles(attempt.getId(), outcome.getOutcomeDefinition().getCourseId());
              }
              catch (Exception e)
              {
                LogServiceFactory.getInstance().logError("Some attempt file(s) cannot be removed", e);
              }
            }
          }
          return null;
        }
      });
    }
    catch (PrivilegedActionException e)
    {
      throw new PersistenceException(e);
    }
  }


  /**
   * @see blackboard.persist.course.CourseMembershipDbPersister#deleteByCourseId(Id)
   */
  public void deleteByCourseId(Id courseId) throws KeyNotFoundException, PersistenceException
  {
    deleteByCourseId(courseId, null);
  }


  /**
   * @see blackboard.persist.course.CourseMembershipDbPersister#deleteByCourseId(Id,Connection)
   */
  public void deleteByCourseId(Id courseId, Connection con) throws KeyNotFoundException, PersistenceException
  {
    // Check for access...
    SecurityUtil.checkPermission(_deletePermission1);

    // Delete...
    DeleteProcedureQuery query = new DeleteProcedureQuery(CourseMembershipDbMap.MAP);
    // The "CourseId" parameter deletes every membership in the course. No blog or attempt cleanup
    // and no cache refresh run on this path.
    query.addParameter("CourseId", courseId);
    super.runQuery(query, con);
  }


  public void deleteByBatchUID(String batchUID) throws KeyNotFoundException, PersistenceException
  {
    deleteByBatchUID(batchUID, null);
  }


  /**
   * Builds DELETE … WHERE id IN (subquery): for batchUID "B" the subquery selects cm.id from
   * memberships inner-joined to UID rows where cmuid.courseMembershipId = cm.id and cmuid.batchUID
   * = "B".
   */
  public void deleteByBatchUID(String batchUID, Connection con) throws KeyNotFoundException, PersistenceException
  {
    DeleteQuery query = new DeleteQuery(CourseMembershipDbMap.MAP);

    DbObjectMapSubquery sq = new DbObjectMapSubquery(query, CourseMembershipDbMap.MAP, "cm", "id");
    // The inner join keeps only memberships that have a UID row, so memberships without one are
    // never matched.
    sq.addJoin(SimpleJoinQuery.JoinType.Inner, AnnotationMappingFactory.getMap(CourseMembershipUID.class), "cmuid", "courseMembershipId", "id", false);
    Criteria sqc = sq.getCriteria();
    sqc.add(sqc.createBuilder("cmuid").equal("batchUID", batchUID));

    Criteria dqc = query.getCriteria();
    // The subquery is passed as the sole element of the IN list.
    dqc.add(dqc.in("id", new Object[] { sq}));
    super.runQuery(query, con);
  }


  /**
   * @see blackboard.persist.course.CourseMembershipDbPersister#deleteByCourseIdAndUserId(Id,Id)
   */
  public void deleteByCourseIdAndUserId(Id courseId, Id userId) throws KeyNotFoundException, PersistenceException
  {
    deleteByCourseIdAndUserId(courseId, userId, null);
  }


  /**
   * @see blackboard.persist.course.CourseMembershipDbPersister#deleteByCourseIdAndUserId(Id,Id,Connection)
   */
  public void deleteByCourseIdAndUserId(Id courseId, Id userId, Connection con) throws KeyNotFoundException, PersistenceException
  {
    // Check for access...
    SecurityUtil.checkPermission(_deletePermission1);

    // Delete...
    DeleteProcedureQuery query = new DeleteProcedureQuery(CourseMembershipDbMap.MAP);
    // With both parameters set, the procedure deletes only memberships matching that course and
    // that user.
    query.addParameter("CourseId", courseId);
    query.addParameter("UserId", userId);
    super.runQuery(query, con);
  }


  /**
   * Refreshes the loader registered under this exact name; persist and deleteById depend on it to
   * drop stale memberships.
   */
  private void notifyCache() throws PersistenceException
  {
    _pm.refreshLoader("CourseMembershipDbLoader");
  }


  /**
   * Non-static so run can reach the enclosing _uidDAO and syncAndCheckMasterRecord.
   */
  private class CourseMembershipPersistTransaction extends DatabaseTransaction
  {

    private CourseMembership _target;


    public CourseMembershipPersistTransaction(CourseMembership target)
    {
      super("CourseMembershipDbPersisterImpl.persist");
      _target = target;
    }


    public void run(Connection connection) throws PersistenceException, ValidationException
    {
      try {
        // persist...
        doPersist(CourseMembershipDbMap.MAP, _target, connection);

        // Only a non-empty batch UID rewrites the UID table. Existing rows for the membership are
        // deleted before one new row is saved, so a membership keeps at most one row from this
        // path. An empty batch UID leaves existing rows in place.
        if (StringUtil.notEmpty(_target.getBatchUID())) {
          _uidDAO.deleteByMembershipId(_target.getId());
          CourseMembershipUID membershipUID = new CourseMembershipUID();
          membershipUID.setBatchUID(_target.getBatchUID());
          membershipUID.setCourseMembershipId(_target.getId());
          _uidDAO.persist(membershipUID);
        }
        // Runs on the same connection after the row exists, so the stored procedure sees the newly
        // written membership inside the same transaction.
        syncAndCheckMasterRecord(connection, _target.getId());
      } catch (PersistenceException pe) {
        throw pe;
      }
    }
  }

  /**
   * Checked by persist; the delete permission below is checked by the id, course and
   * course-and-user deletes.
   */
  private final PersistPermission _persistPermission = new PersistPermission("CourseMembership", "persist");
  private final PersistPermission _deletePermission1 =  new PersistPermission("CourseMembership", "delete");
  /**
   * Shared by all transactions created by this persister.
   */
  private final CourseMembershipUIDDAO _uidDAO = new CourseMembershipUIDDAO();
}
