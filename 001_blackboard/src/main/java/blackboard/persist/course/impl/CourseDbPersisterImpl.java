package blackboard.persist.course.impl;

import blackboard.base.AppVersion;
import blackboard.data.ValidationException;
import blackboard.data.course.Course;
import blackboard.db.BbDatabase;
import blackboard.db.ConnectionManager;
import blackboard.db.ConnectionNotAvailableException;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.DatabaseContainer;
import blackboard.persist.DuplicateBatchUidException;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.course.CourseDbLoader;
import blackboard.persist.course.CourseDbLoaderEx;
import blackboard.persist.course.CourseDbPersister;
import blackboard.persist.course.CourseDbPersisterEx;
import blackboard.persist.course.CourseInsertProcedureQuery;
import blackboard.persist.impl.DeleteProcedureQuery;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.persist.impl.NewBaseDbPersister;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.ModifyingUserIdMapping;
import blackboard.platform.contentsystem.service.ContentSystemServiceExFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.security.SecurityUtil;
import blackboard.util.ExceptionUtil;
import blackboard.util.StringUtil;
import blackboard.util.UuidFactory;

import java.sql.Connection;

/**
 * Saves a course.
 */

public class CourseDbPersisterImpl extends NewBaseDbPersister<Course> implements CourseDbPersister,
		CourseDbPersisterEx
	{
	/**
	 * Database unique-key constraint names; a violation of any one of them on persist is rethrown
	 * as a DuplicateBatchUidException.
	 */
	private static final String BATCHUID_CONSTRAINT = "course_main_ak1";
	private static final String COURSEID_CONSTRAINT = "course_main_ak2";
	private static final String LOWER_COURSEID_CONSTRAINT = "course_main_ak3";

	/**
	 * Covers batch uid, course id and the lowercase course id, so two ids that differ only by case
	 * are also reported as duplicates.
	 */
	private static final String[] DUPLICATE_COURSE_CONSTRAINTS = { BATCHUID_CONSTRAINT, COURSEID_CONSTRAINT,
			LOWER_COURSEID_CONSTRAINT };

	/**
	 * Instance state set by each persist call and read later by doInsert, so one instance must not
	 * persist two courses at the same time.
	 */
	private Id _nodeId = null;

	/**
	 * Initializes this persister. Sets up the permissions.
	 * 
	 * @param pm
	 * @param appVersion
	 */
	public void init(BbPersistenceManager pm, AppVersion appVersion)
		{
		super.init(pm, appVersion);
		initPermissions("Course");
		}

	/**
	 * Persists a course
	 * 
	 * @param target A course
	 * @throws PersistenceException
	 * @throws ValidationException
	 */
	public void persist(Course target) throws PersistenceException, ValidationException
		{
		persist(target, null, null);
		}

	/**
	 * persist with given connection
	 */
	public void persist(Course target, Connection con) throws PersistenceException, ValidationException
		{
		persist(target, null, con);
		}

	/**
	 * Persists a course
	 * 
	 * @param target A course
	 * @param nodeId The nodeId of a Community Admin Node. If null, the default insert is used.
	 * @throws PersistenceException
	 * @throws ValidationException
	 */
	public void persist(Course target, Id nodeId) throws PersistenceException, ValidationException
		{
		persist(target, nodeId, null);
		}

	/**
	 * persist && nodeId with given connection
	 */
	public void persist(Course target, Id nodeId, Connection con) throws PersistenceException, ValidationException
		{
		// Stored before doPersist so the overridden doInsert can see it; a null here resets any
		// node id left by an earlier call.
		_nodeId = nodeId;

		Course oldCourse = null;

		//load the existing record to compare its row status afterwards
		try
			{
			// Any load failure leaves oldCourse null, and the rest of the method then treats the
			// save as a new course.
			oldCourse = ((CourseDbLoaderEx)CourseDbLoader.Default.getInstance()).loadByIdIgnoreRowStatus(target.getId(), null, true);
			}
		catch (Exception exp)
			{
			}
		try
			{

			//select map based on whether this is an insert or update
			DbObjectMap map = CourseDbMap.MAP;
			Id targetId = target.getId();

			// An id that is not yet a valid primary key means an insert, so only inserts get a
			// cloned map with the modifying-user mapping added; the shared static map is left
			// unchanged.
			if (!Id.isValidPkId(targetId))
				{
				map = (DbObjectMap)map.clone();
				ModifyingUserIdMapping am = new ModifyingUserIdMapping();
				map.addMapping(am);
				}

			// make sure we have a uuid
			if (StringUtil.isEmpty(target.getRawUuid()))
				{
				// An empty uuid is filled in before the write so that a new row always carries
				// one.
				target.setUuid(UuidFactory.createUuid());
				}

			//do the insert or update
			super.doPersist(map, target, con);
			}
		catch (PersistenceException e)
			{
			// Only constraint violations on course keys become DuplicateBatchUidException; every
			// other persistence failure is rethrown unchanged.
			if (ExceptionUtil.isSqlConstraintViolation(e, DUPLICATE_COURSE_CONSTRAINTS))
				{
				throw new DuplicateBatchUidException(e);
				}
			else
				{
				throw e;
				}
			}
		//fix batch uid
		if (StringUtil.isEmpty(target.getBatchUid()))
			{
			// This default is applied after the write, so it changes only the in-memory bean; the
			// saved row keeps its empty batch uid until the next persist.
			target.setBatchUid(target.getCourseId());
			}

		try
			{
			CourseCache courseCache = CourseCache.getInstance();
			// A failed flush is logged at debug level and does not undo or fail the save.
			courseCache.flushCourseById(target.getId().toExternalString());
			}
		catch (Exception exc)
			{
			LogServiceFactory.getInstance().logDebug("Course flush failed", exc);
			}

		// Send course available event.
		if ((oldCourse != null)
				&& (target.getBbAttributes().getInteger("RowStatus").intValue() == 0))
			{
			// The event fires for any update where the course ends up with row status 0, whatever
			// its status was before.
			CourseAvailableEventManager.Factory.getInstance().registerCourseAvailable(target, oldCourse);
			}

		//if this is a new disabled course or an enabled course being disabled ....
		if (((oldCourse == null) && (target.getBbAttributes().getInteger("RowStatus").intValue() != 0))
				|| ((oldCourse != null)
						&& (oldCourse.getBbAttributes().getInteger("RowStatus").intValue() == 0) && (target
						.getBbAttributes().getInteger("RowStatus").intValue() != 0)))
			{
			// Row status 0 means enabled. This branch runs for a new course saved as disabled, or
			// an existing course going from 0 to nonzero.
			cacheUsersForDisabled(target, con);
			}
		//else if a disabled course is being re-enabled ....
		else if ((oldCourse != null)
				&& (oldCourse.getBbAttributes().getInteger("RowStatus").intValue() != 0)
				&& (target.getBbAttributes().getInteger("RowStatus").intValue() == 0))
			{
			// Runs only when the status goes from nonzero to 0. A save that leaves the status
			// unchanged touches neither cache procedure.
			cacheUsersForEnabled(target, con);
			}
		}

	/**
	 * Do insert - over ride to call a stored procedure when a node id is given
	 */

	protected void doInsert(DbObjectMap map, Course target, Connection con) throws KeyNotFoundException,
			PersistenceException
		{
		if (_nodeId != null)
			{
			// The procedure insert is used only when persist was given a node id.
			runQuery(new CourseInsertProcedureQuery(map, target, _nodeId), con);
			}
		else
			{
			super.doInsert(map, target, con);
			}
		}

	/**
	 * Deletes a course.
	 * 
	 * @param id Id to delete
	 * @throws KeyNotFoundException
	 * @throws PersistenceException
	 */
	public void deleteById(Id id) throws KeyNotFoundException, PersistenceException
		{
		deleteById(id, null);
		}

	/**
	 * deleteById with given connection
	 */

	public void deleteById(Id id, Connection con) throws KeyNotFoundException, PersistenceException
		{
		// The permission is checked before any side effect, so a denied caller leaves resource
		// links and the row untouched.
		SecurityUtil.checkPermission(_deletePermission);

		// unregister the resource links of the course
		ContentSystemServiceExFactory.getInstance().getDocumentManagerEx().unregisterResourceLinks(id, Id.UNSET_ID);

		// We need to load the course before deleting it,
		// so that we can mark its content as orphaned afterwards
		Course course = CourseDbLoader.Default.getInstance().loadById(id, con);
		// The course id is read before the delete because the orphan marking below needs it once
		// the row is gone.
		String courseId = course.getCourseId();

		DeleteProcedureQuery query = new DeleteProcedureQuery(CourseDbMap.MAP);
		query.addParameter("id", id);
		super.runQuery(query, con);
		// Clean out cache
		CourseCache courseCache = CourseCache.getInstance();
		try
			{
			courseCache.flushCourseById(id.toExternalString());
			}
		catch (Exception e)
			{
			// Unlike persist, a failed flush here fails the delete, although the row has already
			// been removed.
			throw new PersistenceException("Error flushing course from cache.", e);
			}

		// Organizations and courses have their content marked as orphaned through different
		// document-manager calls.
		if (course.isOrganization())
			{
			ContentSystemServiceExFactory.getInstance().getDocumentManagerEx()
					.setOrphanedOrgByLocationProperty(courseId);
			}
		else
			{
			ContentSystemServiceExFactory.getInstance().getDocumentManagerEx().setOrphanedCourseByLocationProperty(
					courseId);
			}
		}

	public void persistAssessmentUpgradeInfo(Course course)
		{
		// Only the two upgrade columns are written, with no permission check and no constraint
		// mapping.
		JdbcQueryHelper jq = new JdbcQueryHelper("update course_main set asmt_upgrade_version=?, asmt_upgrade_flags=? where pk1=?");

		jq.setLong(1, course.getAssessmentUpgradeVersion());
		jq.setLong(2, course.getAssessmentUpgradeFlags());
		jq.setId(3, course.getId());

		jq.executeUpdate();
		
		try
			{
			CourseCache courseCache = CourseCache.getInstance();
			courseCache.flushCourseById(course.getId().toExternalString());
			}
		catch (Exception exc)
			{
			LogServiceFactory.getInstance().logDebug("Course flush failed", exc);
			}
		}

	/**
	 * @see blackboard.persist.course.CourseDbPersisterEx#generateAndPersistUuid(Course)
	 */
	public void generateAndPersistUuid(Course course)
		{
		try
			{
			Id id = course.getId();
			// An unsaved course has no row to update, so it is left without a uuid.
			if (!Id.isValidPkId(id))
				{
				// not a persisted object
				return;
				}

			// grab the uuid, make sure it's not set
			String uuid = course.getRawUuid();
			if (StringUtil.notEmpty(uuid))
				{
				// already has a uuid
				return;
				}

			// try to persist the new uuid if it's not already set - even though we already checked
			// in the object, use the connection and make sure
			Connection con = null;
			BbDatabase database = DatabaseContainer.getDefaultInstance().getBbDatabase();
			ConnectionManager connectionManager = database.getConnectionManager();
			try
				{
				// Uses a connection outside the current transaction, so the new uuid is committed
				// on its own.
				con = connectionManager.getConnectionOutsideTransaction();

				JdbcQueryHelper update = new JdbcQueryHelper(con,
						"update course_main set uuid=? where pk1=? and uuid is null");
				update.setString(1, UuidFactory.createUuid());
				update.setId(2, id);
				update.execute();

				// re-get the uuid and set it back into the bean
				JdbcQueryHelper confirm = new JdbcQueryHelper(con, "select uuid from course_main where pk1=?");
				confirm.setId(1, id);
				confirm.executeQuery();
				uuid = confirm.getFirstString(null);
				// No uuid after the update means the row is missing or was not written; this is
				// reported as a failure.
				if (StringUtil.isEmpty(uuid))
					{
					throw new PersistenceException("Failed to set/get uuid for " + id.toExternalString());
					}

				course.setUuid(uuid);
				}
			finally
				{
				if (con != null)
					{
					connectionManager.releaseConnectionOutsideTransaction(con);
					}
				}
			}
		catch (PersistenceException | ConnectionNotAvailableException e)
			{
			LogServiceFactory.getInstance().logError("Error trying to persist course uuid", e);
			// Checked failures are logged, then rethrown unchecked, so callers need no throws
			// clause.
			throw new PersistenceRuntimeException(e);
			}
		}

	/**
	 * update the status cache for course users
	 * 
	 * @param target
	 * @param con
	 */
	private void cacheUsersForDisabled(Course target, Connection con)
		{
		// Stored procedure that refreshes cached status columns on the course's enrollment rows;
		// it runs on the caller's connection.
		JdbcQueryHelper cacheSP = new JdbcQueryHelper(con, "{call course_users_crs_disabled(?)}", true);

		cacheSP.setId(1, target.getId());
		cacheSP.execute();
		}

	/**
	 * update the status cache for course users
	 * 
	 * @param target
	 * @param con
	 */
	private void cacheUsersForEnabled(Course target, Connection con)
		{
		JdbcQueryHelper cacheSP = new JdbcQueryHelper(con, "{call course_users_crs_enabled(?)}", true);

		cacheSP.setId(1, target.getId());
		cacheSP.execute();
		}
	}
