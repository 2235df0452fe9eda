/*
 * Writes admin course sites to the database and clones them. Single-object insert, save, update
 * and remove build stored-procedure queries from the course db maps and run them directly. The
 * session-based calls and the list save hand the work to the snapshot base class. Before saving or
 * updating, the batch uid is filled in from the course id when the caller did not set it, and the
 * cache is flushed by id after a successful write. Removal first moves the course's file directory
 * into the recycle area. Cloning either runs at once inside a privileged action or is queued as a
 * task, and buildCloneConfig turns the data-integration copy flags into a CloneConfig.
 */
package blackboard.admin.persist.course.impl;

import blackboard.admin.data.IAdminObject;
import blackboard.admin.data.course.AdminCourse;
import blackboard.admin.data.course.CourseSite;
import blackboard.admin.persist.course.CloneConfig;
import blackboard.admin.persist.course.CourseSiteLoader;
import blackboard.admin.persist.course.CourseSitePersister;
import blackboard.admin.persist.course.impl.clone.AdminCourseCloneOperator;
import blackboard.admin.persist.course.impl.clone.DataIntegrationCloneOperation;
import blackboard.admin.persist.course.impl.mapping.AdminCourseDeleteDbMap;
import blackboard.admin.persist.course.impl.mapping.AdminCourseInsertDbMap;
import blackboard.admin.persist.course.impl.mapping.AdminCoursePersisterDbMap;
import blackboard.admin.persist.impl.AdminInsertProcedureQuery;
import blackboard.admin.persist.impl.AdminRemoveProcedureQuery;
import blackboard.admin.persist.impl.AdminSaveProcedureQuery;
import blackboard.admin.persist.impl.AdminUpdateProcedureQuery;
import blackboard.admin.snapshot.persist.Results;
import blackboard.admin.snapshot.persist.impl.RemoteResults;
import blackboard.admin.snapshot.persist.impl.SnapshotDbPersister;
import blackboard.admin.snapshot.util.ConversionUtility;
import blackboard.data.ImmutableException;
import blackboard.data.ValidationException;
import blackboard.data.course.Course;
import blackboard.data.course.CourseSettingCXHelper;
import blackboard.db.ConstraintViolationException;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.course.CourseDbLoader;
import blackboard.platform.contentsystem.manager.DocumentManagerEx;
import blackboard.platform.contentsystem.service.ContentSystemServiceExFactory;
import blackboard.platform.dataintegration.DataIntegration;
import blackboard.platform.dataintegration.DataIntegrationLogFactory;
import blackboard.platform.dataintegration.DataIntegrationManagerFactory;
import blackboard.platform.dataintegration.mapping.CourseCloneConfig;
import blackboard.platform.dataintegration.mapping.CourseCloneExecutor;
import blackboard.platform.filesystem.FileSystemException;
import blackboard.platform.filesystem.FileSystemService;
import blackboard.platform.filesystem.FileSystemServiceFactory;
import blackboard.platform.filesystem.manager.CourseFileManager;
import blackboard.platform.log.Log;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.queue.QueuedTaskManagerFactory;
import blackboard.platform.queue.data.QueueTask;
import blackboard.util.ExceptionUtil;
import blackboard.util.FileUtil;
import blackboard.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * Database errors are mapped in two ways: a message holding the IMMUTABLE token becomes
 * ImmutableException, and the CONSTRAINTS names are handed to the base constraint-violation check.
 */
public class CourseSiteDbPersister extends SnapshotDbPersister<CourseSite> implements CourseSitePersister, CourseCloneExecutor
{
	// database constraint names checked when a persistence error occurs
	String [] CONSTRAINTS = { "COURSE_MAIN_PK", "COURSE_MAIN_AK1", "COURSE_MAIN_AK2", "COURSE_MAIN_AK3" };

	/** Token in database error messages indicating some data field is immutable. */
	String [] IMMUTABLE = { "immutable" };

	@Override
    public String createSession(String dataSourceBatchUid) throws PersistenceException
	{
	    // The licensing check comes before any session work, so an unlicensed caller gets no
	    // session row; the session is tagged with the "course" entity type.
	    super.checkApiLicensing();
		return(super._createSession(dataSourceBatchUid, "course"));
	}

	@Override
	public void createSession(String dataSourceBatchUid, String sessionId) throws PersistenceException
	{
	    // Same as the other overload, except the session is registered under the id the caller
	    // supplies instead of a generated one.
	    super.checkApiLicensing();
		super._createSession(dataSourceBatchUid, "course", sessionId);
	}

	@Override
    public void closeSession(String strSessionId) throws PersistenceException, KeyNotFoundException
	{
	    super.checkApiLicensing();
		super.closeSession(strSessionId, "course");
	}

	@Override
    public void save(IAdminObject obj, String strSessionId) throws PersistenceException, KeyNotFoundException, ValidationException
	{
		// The cast throws ClassCastException for anything that is not a CourseSite; the call then
		// goes to save(CourseSite, String) because the static type is now CourseSite.
		save((CourseSite)obj, strSessionId);
	}

	/**
	 * Saves the list of courses within the given session.
	 * A course that does not exist yet is skipped and reported as an error
	 * if its Course Files folder already has content.
	 */
	@Override
	public Results save(List<CourseSite> objList, String strSessionId) throws PersistenceException
	{
		//force look up of course batch uid for courses we have an id for
		resolveBatchUid(objList);

		// Collects only the folder-check errors; it is merged into res at the end so the caller
		// gets one result set.
		Results  csFolderCheckResults = new RemoteResults(objList.size());
        // A ListIterator is used so rejected courses can be removed from objList itself, which the
        // base save then processes; the list passed in must therefore allow removal and is changed
        // by this call.
        ListIterator<CourseSite> it = objList.listIterator();
        //save down results as we process each item so we may return them together
        Results res = new RemoteResults();
		//check to see the course files folder is empty.  If it is, then its safe to proceed with save
        while(it.hasNext())
        {
        	CourseSite cst = it.next();
        	String courseId = null;
        	try
        	{
	        	courseId = cst.getCourseId();
				CourseDbLoader courseLoader = CourseDbLoader.Default.getInstance();
	        	// Only a new course with a non-empty id is checked; an existing course or a course
	        	// without an id goes straight to the base save.
	        	if(StringUtil.notEmpty(courseId) && !courseLoader.doesCourseIdExist(courseId))
	        	{
	        		if(courseFilesFolderHasContent(cst))
	        		{
	        			String msg = "Error saving " + courseId + ". An existing Course Files folder exists and has file content.  Either delete the folder or empty it's file content";
	        			LogServiceFactory.getInstance().logError(msg);
	        			csFolderCheckResults.addError(cst, new PersistenceException(msg));
	        			// Dropping the item keeps it out of the save. For example, with three
	        			// courses where one is new and its folder has files, two are saved and the
	        			// merged result holds one error plus the results for the two.
	        			it.remove();
	        		}
	        	}
        	}
        	catch(Exception e)
        	{
        		String message = null == courseId ? e.getMessage() : "Error saving " + courseId + ". " + e.getMessage();
        		LogServiceFactory.getInstance().logError(message);
        		res.addError(cst, e);
        		throw new PersistenceException(message);
        	}
        }
    	// Only the courses that passed the folder check reach the integration map save.
    	Results moreResults =  super.save(AdminCoursePersisterDbMap.PROCESS_INTEGRATION_MAP , objList, strSessionId);
        res.addAllResults(moreResults);
		// The cache is flushed for the remaining courses only, because the rejected ones were
		// removed from objList.
		flushCacheById(objList);
		//merge the results into one result set and return
		ConversionUtility.mergeResults(csFolderCheckResults, res);
        return res;
	}

	private boolean courseFilesFolderHasContent(CourseSite cst) throws PersistenceException
	{
	    // Counts the immediate children of the course home directory and treats any count above
	    // zero as content.
	    return (ContentSystemServiceExFactory.getInstance().getDocumentManagerEx()
	        		.getCourseHomeDirImmediateChildNum(cst.getCourseId(), true) > 0) ;
	}


	/**
	* Remove the passed in list without removing course content
	*
	* @param objList
	* @throws PersistenceException
	*/
    @Override
    public Results remove(List<CourseSite> objList) throws PersistenceException {
        // Delegates with removeContent false, so course content documents are kept and only
        // archival and row deletion happen.
        return remove( objList, false);
    }

    /**
	 * Remove the passed in list
	 *
	 * @param objList
	 * @param removeContent
	 * @throws PersistenceException
	 **/
	public Results remove(List<CourseSite> objList, boolean removeContent) throws PersistenceException {

	    super.checkApiLicensing();

		// Archival errors are logged as a warning and do not stop the delete. A course whose
		// archival fails still has its rows removed.
		try {
			archiveCourseContent(objList);
		} catch (Exception exc) {
			LogServiceFactory.getInstance().logWarning("Failure occurred during course archival", exc);
		}

		// Content is removed before the delete map runs, so a failure here throws and leaves every
		// course row in place.
		if(removeContent) {
		    DocumentManagerEx docMgrEx = ContentSystemServiceExFactory.getInstance().getDocumentManagerEx();

			try {
			    // Batch uids are gathered in list order so all content is removed in one call.
			    String[] batchUids = new String[objList.size()];

			    int i = 0;
			    for(CourseSite courseSite : objList)
			        batchUids[i++] =  courseSite.getBatchUid();

				docMgrEx.removeCourseContent(batchUids);
			} catch (Exception e) {
				throw new PersistenceException("Problem removing course content", e);
			}
		}

		// execute delete map
        Results res = super.remove(AdminCourseDeleteDbMap.MAP, objList);

		// flush
		flushCacheById(objList);

		// The delete results are returned after the cache flush, so readers no longer see the
		// deleted courses.
		return res;
	}

	/**
	 * Save the passed in course
	 *
	 * @param objToSave
	 * @throws PersistenceException
	 * @throws ConstraintViolationException
	 * @throws ValidationException
	 */
	public void save(CourseSite objToSave) throws PersistenceException, ConstraintViolationException, ValidationException
	{
	    super.checkApiLicensing();

		// resolve batch uid, then validate object
		resolveBatchUid(objToSave);
		// Attribute tokens are handled before validate, so validation checks the processed values.
		handleAttributeTokens(objToSave);
		// Validation failures throw ValidationException before any query runs.
		objToSave.validate();

		// create query object
		AdminSaveProcedureQuery query = new AdminSaveProcedureQuery(AdminCoursePersisterDbMap.MAP, objToSave);

		try
		{
			// The batch uid is only replaced and the cache only flushed after the query succeeds,
			// so a failed save leaves the object's batch uid unchanged.
			super.runQuery(query, null);
			resolveReplacementBatchUid(objToSave);
			flushCacheById(objToSave);
		}
		catch (PersistenceException pe)
		{
			// A message containing the immutable token becomes ImmutableException. Any other error
			// goes to the constraint check against CONSTRAINTS.
			if (ExceptionUtil.isSqlConstraintViolation(pe, IMMUTABLE))
			{
				throw new ImmutableException("Course id cannot be modified.");
			}

			// Was this caused by a unique constraint?
			_checkForConstraintViolation(pe, CONSTRAINTS);
		}

	}

	/**
	 * Save the passed in course within the given session
	 */
	@Override
    public void save(CourseSite objToSave, String strSessionId) throws PersistenceException, ValidationException
	{
	    super.checkApiLicensing();

		// resolve actual batch uid
		resolveBatchUid(objToSave);

		try
		{
			// Unlike the session-less save, this path does not validate or apply a replacement
			// batch uid itself. It passes everything to the base save with the integration map.
			super.save(AdminCoursePersisterDbMap.PROCESS_INTEGRATION_MAP , objToSave, strSessionId);
			flushCacheById(objToSave);
		}
		catch (PersistenceException pe)
		{
			if (ExceptionUtil.isSqlConstraintViolation(pe, IMMUTABLE))
			{
				throw new ImmutableException("Course id cannot be modified.");
			}
			// Errors other than an immutable field are rethrown unchanged; no constraint-name
			// check is done here.
			throw pe;
		}
	}

	/**
	 * Insert the passed in course
	 *
	 * @param objToSave
	 * @throws PersistenceException
	 * @throws ConstraintViolationException
	 * @throws ValidationException
	 */
	public void insert(CourseSite objToSave) throws PersistenceException, ConstraintViolationException, ValidationException
	{
	    super.checkApiLicensing();

		// Insert neither resolves the batch uid nor applies a replacement batch uid; the object
		// must already carry the key it should be stored under.
		objToSave.validate();

		// create query object
		AdminInsertProcedureQuery query = new AdminInsertProcedureQuery(AdminCourseInsertDbMap.MAP, objToSave);

		try
		{
			// Errors from the insert map go only to the constraint check; the immutable check is
			// not applied here.
			super.runQuery(query, null);
		}
		catch (PersistenceException exc)
		{
			// Was this caused by a unique constraint?
			super._checkForConstraintViolation(exc, CONSTRAINTS);
		}
	}

	/**
	 * Update the passed in course
	 *
	 * @param objToSave
	 * @throws PersistenceException
	 * @throws ConstraintViolationException
	 * @throws KeyNotFoundException
	 * @throws ValidationException
	 */
	public void update(CourseSite objToSave) throws PersistenceException, ConstraintViolationException, KeyNotFoundException, ValidationException
	{
	    super.checkApiLicensing();

		// The batch uid must be resolved before validate, so an object identified only by id
		// passes validation and the update map can find the row.
		resolveBatchUid(objToSave);
		objToSave.validate();

		// create query object
		AdminUpdateProcedureQuery query = new AdminUpdateProcedureQuery(AdminCoursePersisterDbMap.MAP, objToSave);

		try
		{
			super.runQuery(query, null);
			// After a key change through changeKey, this makes the object carry the new batch uid.
			// For example, replacement "B2" on a course with batch uid "B1" leaves the object at
			// "B2" once the update succeeds.
			resolveReplacementBatchUid(objToSave);
			flushCacheById(objToSave);
		}
		// if we have a persistence problem, see if it is because of a constraint violation
		catch (PersistenceException e)
		{
			// Did we need to modify an immutable property?
			if (ExceptionUtil.isSqlConstraintViolation(e, IMMUTABLE))
			{
				throw new ImmutableException("Course id cannot be modified.");
			}
			_checkForConstraintViolation(e, CONSTRAINTS);
		}
	}

	/**
	 * Use the replacement batchuid as batchuid if it was set
	 *
	 * @param objToModify
	 */
	private void resolveReplacementBatchUid(CourseSite objToModify)
	{
	    // The dirty flag shows the replacement batch uid was set on this object; otherwise the
	    // batch uid is left alone.
	    if (objToModify.getBbAttributes().getBbAttribute("ReplacementBatchUid").getIsDirty())
        {
	    // if we expicitly setup replacement batch uid,
		// update batch uid so subsequent calls
		// to grab batch data still can be based on it
        objToModify.setBatchUid(objToModify.getReplacementBatchUid());
        }
	}

	/**
	 * Remove passed in course
	 *
	 * @param objToRemove
	 * @throws KeyNotFoundException
	 * @throws PersistenceException
	 */
	public void remove(CourseSite objToRemove) throws KeyNotFoundException, PersistenceException
	{
	    super.checkApiLicensing();

		try
		{
			// As with the list remove, an archival failure only logs a warning and the delete
			// still runs.
			archiveCourseContent(objToRemove);
		}
		catch (Exception exc)
		{
			LogServiceFactory.getInstance().logWarning("Failure occurred during course archival", exc);
		}

		AdminRemoveProcedureQuery query = new AdminRemoveProcedureQuery(AdminCourseDeleteDbMap.MAP, objToRemove);

		// This remove has no content-removal option; only the archive move and the delete map
		// apply.
		super.runQuery(query, null);
		flushCacheById(objToRemove);
	}

	/**
	 * changeKey for course
	 *
	 * @param objToSave
	 * @param newKey
	 * @throws PersistenceException
	 * @throws ValidationException
	 * @throws ConstraintViolationException
	 * @throws KeyNotFoundException
	 */
	public void changeKey(CourseSite objToSave, String newKey) throws PersistenceException, ValidationException, ConstraintViolationException, KeyNotFoundException
	{
	    super.checkApiLicensing();

		// The new key travels as the replacement batch uid, which update sends with the update map
		// and then copies into the batch uid.
		objToSave.setReplacementBatchUid(newKey);
		// Persistence errors that escape update go through the constraint check once more here.
		try { update(objToSave); }
		catch (PersistenceException e)
		{
			// See if this operation caused a constraint violation
			_checkForConstraintViolation(e, CONSTRAINTS);
		}
	}

	/**
	 * Clone an existing CourseSite
	 */
	public void clone(final String srcCrsBatchUid, final String tgtCrsBatchUid, final CloneConfig cfg) throws PersistenceException, KeyNotFoundException, ValidationException, ConstraintViolationException
	{
		try {
			// Both courses are loaded and cloned inside doPrivileged, so the loads and file work
			// run with this code's own permissions and not the caller's.
			AccessController.doPrivileged(new PrivilegedExceptionAction<Object>() {

				public Object run() throws Exception {
					AdminCourseCloneOperator op = new AdminCourseCloneOperator( _pm, _appVersion);
					CourseDbLoader loader = (CourseDbLoader) _pm.getLoader("CourseDbLoader");

					// The source and target are looked up by batch uid; a missing course fails
					// inside run and comes back through the PrivilegedActionException handling
					// below.
					Course src = loader.loadByBatchUid(srcCrsBatchUid);
					Course tgt = loader.loadByBatchUid(tgtCrsBatchUid);

					op.clone(cfg, src, tgt);
					return null;
				}
			});
		}
		catch (PrivilegedActionException pae)
		{
			// unwrap persistence exceptions
			Throwable rootCause = pae.getCause();

			// The cause is unwrapped. A validation or constraint-violation cause is rethrown as
			// is, and any other cause that is not a PersistenceException is wrapped.
			// KeyNotFoundException is rethrown, and other persistence errors are wrapped and
			// passed to the constraint check.
			if (!(rootCause instanceof PersistenceException))
			{
				if (rootCause instanceof ValidationException)
				{
					throw (ValidationException)rootCause;
				}
				else if (rootCause instanceof ConstraintViolationException)
				{
					throw (ConstraintViolationException)rootCause;
				}
				else
				{
					throw new PersistenceException(rootCause);
				}
			}
			else if (rootCause instanceof KeyNotFoundException)
			{
				throw (KeyNotFoundException) rootCause;
			}
			else
			{
				// Was this caused by a unique constraint?
				super._checkForConstraintViolation( new PersistenceException(rootCause), CONSTRAINTS);
			}
		}
	}

	/**
	 * Archive course content
	 *
	 * @param list
	 * @throws PersistenceException
	 * @throws IOException
	 * @throws FileSystemException
	 */
	protected static void archiveCourseContent(List list) throws PersistenceException, IOException, FileSystemException
	{
		// The raw list must hold AdminCourse objects. The first failure propagates, so later
		// courses are not archived, and the list remove logs it and goes on.
		for (Iterator<AdminCourse> iter = list.iterator(); iter.hasNext(); )
		{
			archiveCourseContent(iter.next());
		}
	}

	/**
	 * Archive course content
	 *
	 * @param crs
	 * @throws PersistenceException
	 * @throws IOException
	 * @throws FileSystemException
	 */
	protected static void archiveCourseContent(AdminCourse crs) throws PersistenceException, IOException, FileSystemException
	{
		FileSystemService service = FileSystemServiceFactory.getInstance();
		CourseSiteLoader cLoader = CourseSiteLoader.Default.getInstance();
		// The course is reloaded by batch uid so its current course id is used for the directory
		// paths, whatever id the passed object holds.
		AdminCourse vCrs = cLoader.load(crs.getBatchUid());

		CourseFileManager fMgr = (CourseFileManager) FileSystemServiceFactory.getInstance().getFileManager(Course.DATA_TYPE);
		File fCourseDir = fMgr.getRootDirectory(vCrs.getCourseId());

		// The archive path is the "1" folder under the recycle directory, then the course id.
		File archiveDir = new File(service.getRecycleDirectory(),"1");
		File absArchiveDir = new File(archiveDir,vCrs.getCourseId());

		// An older archive under the same course id is deleted first, so the directory holds only
		// the latest copy.
		if (absArchiveDir.exists())
		{
			FileUtil.delete(absArchiveDir);
		}

		// The directory is moved only if the course has one. The resource purge after this runs
		// either way, with the archive path as its target.
		if (fCourseDir.exists())
		{
			FileUtil.moveDirectory(fCourseDir, absArchiveDir);
		}

		// Purge the course's resources
		ContentSystemServiceExFactory.getInstance().getPrivateDocumentManager().purgeCourseResources(vCrs,absArchiveDir);
	}

	private void resolveBatchUid(CourseSite objInput) throws PersistenceException
    {
        // if we do not explicitly set batch id,
		// load item by id, and then set batch uid
		// based on sought item
		if (!objInput.getBbAttributes().getBbAttribute("BatchUid").getIsDirty() && _pm.isValidId(objInput.getId()))
		{
			//find it
			CourseSiteDbLoader loader = (CourseSiteDbLoader)_pm.getLoader("CourseSiteLoader");
			// A template with only the id set makes the loader match on id alone.
			CourseSite obj = new CourseSite();
            obj.setId(objInput.getId());
            List<CourseSite> list = loader.load(obj);
			//update the course object input so save continues properly
			CourseSite existing = getSingleItem(list, obj);
			objInput.setBatchUid(existing.getBatchUid());
		}
    }

    /**
	 * @param list
	 * @throws PersistenceException
	 */
	private void resolveBatchUid(List<CourseSite> list) throws PersistenceException
	{
		// Resolves each course one at a time; a lookup failure stops the loop and the save.
		for (CourseSite o : list)
		{
			resolveBatchUid(o);
		}
	}


	public void queuedClone(final String srcCrsBatchUid, final String tgtCrsBatchUid, CourseCloneConfig cfg)
    {
        // The config is built before the privileged block because the anonymous class can only use
        // final locals.
        final CloneConfig cc = buildCloneConfig(cfg);

        DataIntegration di = null;
        try
        {
            // A failed DataIntegration lookup is only logged. The clone is still queued, with a
            // null integration id.
            di = cfg.getDataIntegrationId() == null ? null :
                DataIntegrationManagerFactory.getInstance().loadById(cfg.getDataIntegrationId());
        }
        catch (Exception e)
        {
            DataIntegrationLogFactory.getSystemInstance().logError("Error loading DataIntegration while attempting a Course Content Population action.", e);
        }

        // When no DataIntegration was loaded, the task is created with a null integration id; the
        // data set uid is passed on as given.
        final Id dataIntegrationId = null == di ? null : di.getId();
        final String dataSetUid = cfg.getDataSetUid();

        try
        {
            AccessController.doPrivileged(new PrivilegedExceptionAction<Object>()
            {
                public Object run() throws Exception
                {
                    CourseDbLoader courseLoader = CourseDbLoader.Default.getInstance();

                    Course srcSite = courseLoader.loadByBatchUid(srcCrsBatchUid);
                    Course tgtSite = courseLoader.loadByBatchUid(tgtCrsBatchUid);

                    // The task holds both courses, the built config and the integration
                    // identifiers, and it is only enqueued here, not run.
                    QueueTask task = DataIntegrationCloneOperation.createTask(
                            srcSite, tgtSite, cc, true, dataIntegrationId, dataSetUid);

                    QueuedTaskManagerFactory.getInstance().addTask(task);

                    return null;
                }
            });
        }
        catch (Exception e)
        {
            // Failures are logged and not thrown, so the caller cannot tell whether the task was
            // queued. The log is the integration's own log when one was loaded, and the system log
            // otherwise.
            Log log = di == null ? DataIntegrationLogFactory.getSystemInstance() :
                    DataIntegrationLogFactory.getInstanceByDataIntegration(di);
            log.logError("An error occurred while executing Data Integration Content Population", e);
        }
    }

    /* Converts the provided CourseCloneConfig into a CloneConfig */
    public CloneConfig buildCloneConfig(CourseCloneConfig cfg)
    {
        CloneConfig cc = new CloneConfig();

        // An exact copy includes every area, and none of the selective flags below are read.
        if (cfg.isExactCopy())
        {
            cc.setCopyType(CloneConfig.CopyType.COPY_EXACT_COURSE);
            cc.includeArea(CloneConfig.Area.ALL);
        }
        else
        {
            if (cfg.isCopyContentAreas())
            {
                cc.includeArea(CloneConfig.Area.CONTENT);

                // Adaptive release rules are added only together with content areas; the flag
                // alone adds nothing.
                if (cfg.isCopyAdaptiveReleaseRules())
                {
                    cc.includeArea(CloneConfig.Area.AVAILABILITY_RULE);
                }
            }

            if (cfg.isCopyAnnouncements())
            {
                cc.includeArea(CloneConfig.Area.ANNOUNCEMENT);
            }

            if (cfg.isCopyBlogs())
            {
                cc.includeArea(CloneConfig.Area.BLOG);
            }

            if (cfg.isCopyCalendar())
            {
                cc.includeArea(CloneConfig.Area.CALENDAR);
            }

            if (cfg.isCopyCollabSessions())
            {
                cc.includeArea(CloneConfig.Area.CHAT_SESSION);
            }

            if (cfg.isCopyContacts())
            {
                cc.includeArea(CloneConfig.Area.STAFF_INFORMATION);
            }

            if (cfg.isCopyContentAlignments())
            {
                cc.includeArea(CloneConfig.Area.STD_ALIGNMENT);
            }

            if (cfg.isCopyDiscussionBoard())
            {
                cc.includeArea(CloneConfig.Area.DISCUSSION_BOARD);
                // A null option list is allowed. Only the "excludeStarterPosts" option is passed
                // through, as an object under the discussion board area.
                if (cfg.getDiscussionBoardOptions() != null
                        && cfg.getDiscussionBoardOptions().contains("excludeStarterPosts"))
                {
                    cc.includeObject(CloneConfig.Area.DISCUSSION_BOARD, "excludeStarterPosts");
                }
            }

            if (cfg.isCopyEarlyWarningSysRules())
            {
                cc.includeArea(CloneConfig.Area.EARLY_WARNING_SYSTEM);
            }

            if (cfg.isCopyGlossary())
            {
                cc.includeArea(CloneConfig.Area.GLOSSARY);
            }

            if (cfg.isCopyGradeCenterColumnsAndSettings())
            {
                cc.includeArea(CloneConfig.Area.GRADEBOOK);
            }

            if (cfg.isCopyGroupSettings())
            {
                cc.includeArea(CloneConfig.Area.GROUP);
            }

            if (cfg.isCopyJournals())
            {
                cc.includeArea(CloneConfig.Area.JOURNAL);
            }

            if (cfg.isCopyRubrics())
            {
                cc.includeArea(CloneConfig.Area.RUBRIC);
            }

            if (cfg.isCopySettings())
            {
                cc.includeArea(CloneConfig.Area.SETTING);

                // With sub-areas present, LIMITED_SETTINGS is added first and then each named
                // sub-area. With no sub-areas, the whole settings area is included without
                // objects.
                if (cfg.getSubAreas() != null)
                {
                    cc.includeObject(CloneConfig.Area.SETTING,
                            CourseSettingCXHelper.LIMITED_SETTINGS);
                    for (String subArea : cfg.getSubAreas())
                    {
                        cc.includeObject(CloneConfig.Area.SETTING, subArea);
                    }
                }
            }

            if (cfg.isCopyTasks())
            {
                cc.includeArea(CloneConfig.Area.TASK);
            }

            if (cfg.isCopyTestSurveysAndPools())
            {
                cc.includeArea(CloneConfig.Area.ASSESSMENT);
            }

            if (cfg.isCopyEnrollments())
            {
                cc.includeArea(CloneConfig.Area.MEMBERSHIP);
            }

            // Custom areas are added as Cx components, not as CloneConfig areas, one per name.
            if (cfg.getCustomAreas() != null)
            {
                for (String customArea : cfg.getCustomAreas())
                {
                    cc.includeCxComponent(customArea);
                }
            }

            if (cfg.isProtectedCartridge())
            {
                cc.includeArea(CloneConfig.Area.COURSE_CARTRIDGE);
            }
        }

        // These settings apply to exact and selective copies alike. For example, update true gives
        // reconcile false and excludes GRADEBOOK_CLEAR, while update false gives reconcile true
        // and excludes nothing.
        cc.setCloneOptions(cfg.getCopyLinksToCourseFiles());
        cc.setReconcileFlag(!cfg.isUpdate());
        cc.setQuota(cfg.getQuota());

        if (cfg.isUpdate())
        {
            cc.excludeArea(CloneConfig.Area.GRADEBOOK_CLEAR);
        }

        return cc;
    }

}
