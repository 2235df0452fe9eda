/*
 * Copies one course into another. clone first checks the pair: the target may not be a child
 * course, share the source's batch uid, or be owned by an integration, and an unconverted
 * integrated source must support conversion. It then runs a fixed list of per-area operators
 * through init, database translation, content-directory translation and embedded-id translation,
 * loading the id maps between the first two. Course directories are copied on a separate thread,
 * which starts before database translation and is joined before content-directory translation, so
 * file copying overlaps the database work. Operators share the session id and the id maps filled
 * from tmp_key_maps, whose rows are deleted at the end. An operator that throws is marked not in a
 * good state and skipped in later phases while the rest go on.
 */
package blackboard.admin.persist.course.impl.clone;

import blackboard.admin.cxutil.CSResource;
import blackboard.admin.cxutil.CSResourceStatusMap;
import blackboard.admin.manager.impl.TemporarySnapshotSessionManagerFactory;
import blackboard.admin.persist.course.CloneCallback;
import blackboard.admin.persist.course.CloneConfig;
import blackboard.admin.persist.course.CourseCopyLoggerFactory;
import blackboard.admin.persist.course.impl.clone.operator.AnnouncementCloneOperator;
import blackboard.admin.persist.course.impl.clone.operator.AvailabilityRuleCloneOperator;
import blackboard.admin.persist.course.impl.clone.operator.BlogCloneOperator;
import blackboard.admin.persist.course.impl.clone.operator.CalendarCloneOperator;
import blackboard.admin.persist.course.impl.clone.operator.CategoryMembershipCloneOperator;
import blackboard.admin.persist.course.impl.clone.operator.ChatArchiveCloneOperator;
import blackboard.admin.persist.course.impl.clone.operator.ChatSessionCloneOperator;
import blackboard.admin.persist.course.impl.clone.operator.ContentCloneOperator;
import blackboard.admin.persist.course.impl.clone.operator.ContentTocCloneOperator;
import blackboard.admin.persist.course.impl.clone.operator.CourseCorrectionCloneOperator;
import blackboard.admin.persist.course.impl.clone.operator.CourseFilesCloneOperator;
import blackboard.admin.persist.course.impl.clone.operator.CourseModulePageCloneOperator;
import blackboard.admin.persist.course.impl.clone.operator.CourseStatisticsCloneOperator;
import blackboard.admin.persist.course.impl.clone.operator.CourseTocCloneOperator;
import blackboard.admin.persist.course.impl.clone.operator.CourseTocOrderingOperator;
import blackboard.admin.persist.course.impl.clone.operator.DropBoxCloneOperator;
import blackboard.admin.persist.course.impl.clone.operator.FileManagerCloneOperator;
import blackboard.admin.persist.course.impl.clone.operator.GlossaryCloneOperator;
import blackboard.admin.persist.course.impl.clone.operator.GradebookCloneOperator;
import blackboard.admin.persist.course.impl.clone.operator.GroupCloneOperator;
import blackboard.admin.persist.course.impl.clone.operator.JournalCloneOperator;
import blackboard.admin.persist.course.impl.clone.operator.LinkCloneOperator;
import blackboard.admin.persist.course.impl.clone.operator.MembershipCloneOperator;
import blackboard.admin.persist.course.impl.clone.operator.PageBannerCloneOperator;
import blackboard.admin.persist.course.impl.clone.operator.PostGradebookCloneOperator;
import blackboard.admin.persist.course.impl.clone.operator.ReconciliationCloneOperator;
import blackboard.admin.persist.course.impl.clone.operator.ScormCloneOperator;
import blackboard.admin.persist.course.impl.clone.operator.SettingCloneOperator;
import blackboard.admin.persist.course.impl.clone.operator.StaffInformationCloneOperator;
import blackboard.admin.persist.course.impl.clone.operator.SyncGroupAppsCloneOperator;
import blackboard.admin.persist.course.impl.clone.operator.TaskCloneOperator;
import blackboard.admin.persist.course.impl.clone.operator.extension.ExtensionPointCloneOperator;
import blackboard.admin.snapshot.config.ConfigurationManager;
import blackboard.base.AppVersion;
import blackboard.data.ValidationException;
import blackboard.data.course.Course;
import blackboard.data.course.CourseCourse;
import blackboard.data.navigation.CourseToc;
import blackboard.db.ConnectionManager;
import blackboard.db.DatabaseTransaction;
import blackboard.db.DbUtil;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.course.CourseCourseDbLoader;
import blackboard.persist.impl.Bb5Util;
import blackboard.persist.navigation.CourseTocDbLoader;
import blackboard.platform.contentsystem.manager.DocumentManagerEx;
import blackboard.platform.contentsystem.manager.PrivateDocumentManager;
import blackboard.platform.contentsystem.service.ContentSystemServiceExFactory;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManager;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.coursemap.CourseMapManagerFactory;
import blackboard.platform.extension.service.ExtensionRegistryFactory;
import blackboard.platform.filesystem.FileSystemService;
import blackboard.platform.filesystem.FileSystemServiceFactory;
import blackboard.platform.filesystem.manager.CourseFileManager;
import blackboard.platform.integration.CourseLmsIntegration;
import blackboard.platform.integration.provider.SupportProvider;
import blackboard.platform.integration.service.CourseIntegrationManagerEx;
import blackboard.platform.integration.service.CourseIntegrationManagerExFactory;
import blackboard.platform.integration.service.LmsProviderFactory;
import blackboard.platform.log.Log;
import blackboard.platform.log.LogService;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.vxi.data.VirtualHost;
import blackboard.platform.vxi.service.VirtualInstallationManager;
import blackboard.platform.vxi.service.VirtualInstallationManagerFactory;
import blackboard.util.ExceptionUtil;
import blackboard.util.FileUtil;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Copies a source course into a target course by running a chain of
 * clone operators over the database records and the course files.
 *
 */
public class AdminCourseCloneOperator extends CloneOperator
{
  /**
   * Holds the operators in the order every phase visits them, because each phase walks this list
   * from front to back. 38 is only the initial capacity; the real size depends on how many
   * extension operators are added.
   */
  private final ArrayList<CloneOperator> _operatorList = new ArrayList<CloneOperator>(38);

  /**
   * Copy thread created and started in clone and joined in doContentDirectoryTranslation. It stays
   * null until clone runs, so doContentDirectoryTranslation depends on clone having set it first.
   */
  private AsynchronousDirectoryClone _thread;
  /**
   * Constructor
   *
   * @param pm PersistenceManager
   * @param version AppVersion
   */
  public AdminCourseCloneOperator(BbPersistenceManager pm, AppVersion version)
  {
    // Each instance gets its own new HashMap and CSResourceStatusMap, so separate copy operators
    // do not share these objects.
    super(pm, version, new HashMap(), new CSResourceStatusMap());
    _operatorList.add(new CourseFilesCloneOperator(this));
    _operatorList.add(new CategoryMembershipCloneOperator(this));
    _operatorList.add(new MembershipCloneOperator(this));
    _operatorList.add(new CourseModulePageCloneOperator(this));
    _operatorList.add(new GroupCloneOperator(this));
    _operatorList.add(new AnnouncementCloneOperator(this));
    _operatorList.add(new CalendarCloneOperator(this));
    // The position of this call fixes where rubric operators supplied by extensions sit in every
    // phase: after calendar and before content. Depending on the registered factories, zero, one
    // or several operators may be added here.
    addCoreCloneOperator(CoreCloneOperatorFactory.CoreCloneOperationType.Rubric);
    _operatorList.add(new ContentCloneOperator(this));
    _operatorList.add(new ReconciliationCloneOperator(this));
    _operatorList.add(new StaffInformationCloneOperator(this));
    _operatorList.add(new CourseTocCloneOperator(this));
    _operatorList.add(new ContentTocCloneOperator(this));
    addCoreCloneOperator(CoreCloneOperatorFactory.CoreCloneOperationType.Assessment);
    _operatorList.add(new GradebookCloneOperator(this));
    addCoreCloneOperator(CoreCloneOperatorFactory.CoreCloneOperationType.DiscussionBoard);
    _operatorList.add(new BlogCloneOperator(this));
    _operatorList.add(new JournalCloneOperator(this));
    _operatorList.add(new SettingCloneOperator(this));
    _operatorList.add(new DropBoxCloneOperator(this));
    _operatorList.add(new FileManagerCloneOperator(this));
    _operatorList.add(new TaskCloneOperator(this));
    _operatorList.add(new ChatSessionCloneOperator(this));
    _operatorList.add(new ChatArchiveCloneOperator(this));
    _operatorList.add(new CourseStatisticsCloneOperator(this));
    _operatorList.add(new LinkCloneOperator(this));
    _operatorList.add(new GlossaryCloneOperator(this));
    _operatorList.add(new CourseTocOrderingOperator(this));
    _operatorList.add(new AvailabilityRuleCloneOperator(this));
    _operatorList.add(new PageBannerCloneOperator(this));
    addCoreCloneOperator(CoreCloneOperatorFactory.CoreCloneOperationType.GoalSubDocumentAssociation);
    addCoreCloneOperator(CoreCloneOperatorFactory.CoreCloneOperationType.GoalAlignment);
    _operatorList.add(new CourseCorrectionCloneOperator(this));
    _operatorList.add(new ExtensionPointCloneOperator(this));
    _operatorList.add(new SyncGroupAppsCloneOperator(this));
    _operatorList.add(new PostGradebookCloneOperator(this));
    _operatorList.add(new ScormCloneOperator(this));

  }

  /**
   * This method processes the Core Clone Operators with supplied type.
   *
   * @param opType CoreCloneOperationType
   */
  private void addCoreCloneOperator(CoreCloneOperatorFactory.CoreCloneOperationType opType)
  {
    // The registry is queried again on each call, so the constructor looks up this extension point
    // five times, once per core type.
    Collection<CoreCloneOperatorFactory> coreOps = ExtensionRegistryFactory.getInstance()
        .getExtensions("blackboard.cmsadmin.coreCloneOperatorFactory");
    for(CoreCloneOperatorFactory op : coreOps)
      if(op.supports(opType))
      {
        // Every factory that supports the type is asked for an operator, and they are added in the
        // registry's iteration order. A factory that supports the type but returns null adds
        // nothing.
        CloneOperator operator = op.getCloneOperator(this, opType);
        if(operator != null)
          _operatorList.add(operator);
      }
  }

  /**
   * init
   *
   * @param src Course
   * @param tgt Course
   * @param sessionId String
   * @param cfg CloneConfig
   */
  @Override
  public void init(Course src, Course tgt, String sessionId, CloneConfig cfg)
  {
    // The base init runs first. Operators then receive the _sessionId field rather than the
    // sessionId argument; when called from clone, both hold the id that createSession returned.
    super.init(src, tgt, sessionId, cfg);
    for(CloneOperator operator : _operatorList)
    {
      try
      {
        // Throwable is caught so that one operator failing to initialize, even with an Error, does
        // not stop the others. Marking it not in a good state makes every later phase skip it.
        operator.init(src, tgt, _sessionId, cfg);
      }
      catch(Throwable t)
      {
        operator.setInGoodState(false);
        ExceptionUtil.checkForThreadDeath(t);
        LogServiceFactory.getInstance().logError(
            "Caught Exception while initiating the Clone Operator: " + operator, t);
      }
    }
  }

  /**
   * Clones the source Course to the target Course.
   *
   * @param cfg CloneConfig
   * @param srcCourse Course
   * @param tgtCourse Course
   * @throws PersistenceException
   */
  public void clone(CloneConfig cfg, Course srcCourse, Course tgtCourse) throws PersistenceException
  {
    try
    {
      //start course copy logger as early as possible
      startCourseCloneLogger(cfg, srcCourse, tgtCourse);

      LogService logger = LogServiceFactory.getInstance();
      // don't allow cloning to a child course or to the same course
      if(tgtCourse.isChild())
      {
        String msg = ConfigurationManager.getGlobalLocaleExceptionMessage("clone.invalidtarget.ischild");
        logger.logFatal(msg);
        throw new PersistenceException(msg);
      }
      // Same-course detection compares batch uids, not Ids. A target with the same batch uid as
      // the source is rejected before any session or file work begins.
      if(srcCourse.getBatchUid().equals(tgtCourse.getBatchUid()))
      {
        String msg = ConfigurationManager.getGlobalLocaleExceptionMessage("clone.invalidtarget");
        logger.logFatal(msg);
        throw new PersistenceException(msg);
      }

      CourseIntegrationManagerEx crsIntMgr = CourseIntegrationManagerExFactory.getInstance();
      CourseLmsIntegration srcCrsLmsInt = null;

      /* May throw PersistenceRuntimeException */
      try
      {
        // The integration lookup can throw the unchecked PersistenceRuntimeException, which is
        // caught here and passed to convertToCheckedPE.
        srcCrsLmsInt = crsIntMgr.getCourseIntegration(srcCourse.getId());
      }
      catch(PersistenceRuntimeException pre)
      {
        pre.convertToCheckedPE();
      }

      // A source that is integrated and not yet converted can only be copied when its
      // integration's support provider offers ConvertCourse; otherwise the copy stops here. When
      // the copy is allowed, the flag set on the config later makes clone call the integration
      // manager's cloneCourse.
      if(null != srcCrsLmsInt && !srcCrsLmsInt.isConverted())
      {
        SupportProvider supportProvider = LmsProviderFactory.getSupportProvider(srcCrsLmsInt.getLmsIntegrationId());
        if(!supportProvider.isFeatureSupported(SupportProvider.Feature.ConvertCourse))
        {
          String msg = ConfigurationManager.getGlobalLocaleExceptionMessage("clone.integrated.source");
          logger.logFatal(msg);
          throw new PersistenceException(msg);
        }

        cfg.setIsSrcIntegrated(true);
      }

      // don't allow cloning to an integration-owned course
      if(crsIntMgr.isCourseOwnedByIntegration(tgtCourse.getId()))
      {
        String msg = ConfigurationManager.getGlobalLocaleExceptionMessage("clone.integrated.target");
        logger.logFatal(msg);
        throw new PersistenceException(msg);
      }

      // The debug callback is installed only when _bDebug is set and the caller supplied no
      // callback, so a callback supplied by the caller is never replaced.
      if(_bDebug && cfg.getCallback() == null)
      {
        cfg.setCallback(new DebugCloneCallback());
      }

      // oStart is taken before the session is created. The TERMINUS duration therefore covers the
      // whole copy, including the cleanup in the finally block below.
      long oStart = System.currentTimeMillis();
      try
      {
        // cache original target course navigation
        CourseTocDbLoader loader = CourseTocDbLoader.Default.getInstance();
        // The target's navigation entries are read before any operator writes to the target, so
        // the config keeps the list the target had before the copy.
        ArrayList<CourseToc> list = loader.loadByCourseId(tgtCourse.getId());
        cfg.setOriginalTargetCourseTocList(list);

        // The session id must exist before init, because operators are given it there.
        // releaseResources keys its cleanup on it and does nothing while it is null.
        _sessionId = createSession();
        init(srcCourse, tgtCourse, _sessionId, cfg);
        // Set the quota on the target.
        setQuota(cfg);
        // Create a directory for the target if one doesn't exist.
        ContentSystemServiceExFactory.getInstance().getPrivateDocumentManager()
            .createFolder(_tgtSite, "");
        // The caller thread's context is captured so that the copy thread can set up an equivalent
        // context from it.
        Context ctx = ContextManagerFactory.getInstance().getContext();
        _thread = new AsynchronousDirectoryClone(cfg, _srcSite, _tgtSite, ctx);
        // Starting the file copy before doDatabaseTranslation lets the directory copy run while
        // the operators work on the database. The thread is only waited on inside
        // doContentDirectoryTranslation.
        _thread.start();
        doDatabaseTranslation();
        ContentSystemServiceExFactory.getInstance().getSecurityManagerEx().rebuildBridelinContext();

        long lStart = System.currentTimeMillis();
        // Reads the tmp_key_maps rows for this session, so it has to come after the operators'
        // database phase and before the later translation phases.
        loadMapping();
        String msg = ConfigurationManager.getGlobalLocaleExceptionMessage("clone.map.load");
        // Each segment reports its stage, a localized message and the elapsed milliseconds
        // measured from lStart.
        doCallbackSegment(CloneCallback.Stage.LOAD_ID_MAP, msg,
                          System.currentTimeMillis() - lStart);

        lStart = System.currentTimeMillis();
        // This first blocks until the copy thread finishes. FILE_COPY therefore reports only the
        // remaining wait plus the operators' directory phase; copying that happened during
        // database translation is not counted. Example: the thread starts at t=0, the database
        // phase ends at t=40s and the copy ends at t=55s, so roughly 15s plus the operators' time
        // is reported.
        doContentDirectoryTranslation();
        msg = ConfigurationManager.getGlobalLocaleExceptionMessage("clone.file");
        doCallbackSegment(CloneCallback.Stage.FILE_COPY, msg,
                          System.currentTimeMillis() - lStart);
        // Embedded-id translation is the last operator phase, so it runs once the id maps are
        // loaded and the directory copy has finished.
        doEmbeddedDatabaseIdTranslation();
        if(cfg.isSrcIntegrated())
        {
          // we need the top parent course to call cloneCourse()
          Id srcCourseId = null;

          try
          {
            // For a source that is a child course, its parent's id is passed to cloneCourse. When
            // no parent row exists, KeyNotFoundException is thrown and the source's own id is used
            // instead. Example: source C with parent P leads to cloneCourse(P, target).
            CourseCourse ccObj = CourseCourseDbLoader.Default.getInstance().loadParent(srcCourse.getId());
            srcCourseId = ccObj.getParentCourseId();
          }
          catch(KeyNotFoundException knf)
          {
            srcCourseId = srcCourse.getId();
          }

          crsIntMgr.cloneCourse(srcCourseId, tgtCourse.getId(), cfg);
        }
        // doPostEvent catches and logs its own exceptions, so a failed post never turns a finished
        // copy into a failure.
        doPostEvent();
        logger.logInfo("Copy completed");
      }
      catch(Exception e)
      {
        // Operator failures are already absorbed by the phase loops. This catch is reached by
        // failures in the steps this method runs itself, such as session creation, quota, folder
        // creation, the copy thread, mapping load or the integration clone. The error is rethrown
        // wrapped, with a localized message.
        String msg = ConfigurationManager.getGlobalLocaleExceptionMessage(
            "clone.general.failure");
          logger.logFatal(msg, e);
        logger.logInfo("Copy completed with Errors");
        throw new PersistenceException(msg,e);
      }
      finally
      {
        // Runs on success and on failure once the inner try has been entered. The validation
        // failures above throw before it, so they skip this cache invalidation and key cleanup.
        CourseMapManagerFactory.getInstance().invalidateCache(tgtCourse.getId());
        releaseResources();
      }
      // TERMINUS is reported only when the copy succeeded, because the catch above rethrows.
      String msg = ConfigurationManager.getGlobalLocaleExceptionMessage("clone.exit");
      doCallbackSegment(CloneCallback.Stage.TERMINUS, msg,
                        System.currentTimeMillis() - oStart);
    }
    finally
    {
      //end course copy logger
      endCourseCloneLogger();
    }
  }

  /**
   * Does anything only when the thread's default log is a CourseCopyLogger. It is therefore a
   * no-op when startCourseCloneLogger returned early or failed before setting one. It also cleans
   * up a copy log that a caller installed for a de-cross-list copy.
   */
  private void endCourseCloneLogger()
  {
    Log logger = LogServiceFactory.getInstance().getDefaultLog();
    if(logger instanceof CourseCopyLogger)
    {
      CourseCopyLogger courseCopyLogger = (CourseCopyLogger) logger;
      courseCopyLogger.cleanup();
      // set course copy logger to null.
      LogServiceFactory.getInstance().setDefaultThreadLog(null);
    }
  }
  /**
   * Create the course copy log and set the default logger to the course copy log.
   * @param cfg
   * @param srcCourse
   * @param tgtCourse
   */
  private void startCourseCloneLogger(CloneConfig cfg, Course srcCourse, Course tgtCourse)
  {
    // Any failure here is logged and swallowed, so a copy never fails just because its dedicated
    // log could not be created; the existing default log stays in use.
    try
    {
      // When the config disallows a course copy log, the thread keeps its current default log for
      // the whole copy.
      if(!cfg.canUseCourseCopyLog())
        return;

      //If isCloneForDecrossList, the cloneWorker has already created the course copy log.
      if(cfg.isCloneForDecrossList())
        return;

      //create Course Copy logger
      CourseCopyLogger cloneLogger = CourseCopyLoggerFactory.getInstance().createLog(cfg, tgtCourse);
      //set course copy logger as the default logger for the thread
      LogServiceFactory.getInstance().setDefaultThreadLog(cloneLogger);
      //Add Course Copy Log Header
      cloneLogger.logHeader(cfg, srcCourse, tgtCourse);
    }
    catch(Exception e)
    {
      // Logs through the service's instance, because the dedicated log may not exist at this
      // point.
      LogServiceFactory.getInstance().logError(
          "Failed to create Course Copy logs.  Using default log instead.", e);
    }
  }

  /**
   * Sets the quota on the content directory for the target course if one
   * needs to be set
   */
  private void setQuota(CloneConfig cfg) throws Exception
  {
    // A config quota of 0 means the quota is derived from the target and source sites through
    // getQuotaForCourseCopy.
    DocumentManagerEx docMgrEx = ContentSystemServiceExFactory.getInstance().getDocumentManagerEx();
    
    long quota = cfg.getQuota();
    if(0 == quota)
      quota = docMgrEx.getQuotaForCourseCopy(_tgtSite, _srcSite);
    // Only a positive value or exactly -1 is applied. Any other result, such as 0 after derivation
    // or -5 from the config, leaves the target directory's quota untouched. Example: config 0 and
    // derived 500 gives quota 500; config 200 gives 200 without derivation.
    if(0 < quota || -1 == quota)
      docMgrEx.setDirectoryQuota(_tgtSite, quota, true);
  }

  private void doPostEvent()
  {
    try
    {
      // If submitting the event throws, the two link registrations below are skipped as well, and
      // the error is only logged.
      PostCourseCloneMessageHandler.submit(_srcSite.getId(), _tgtSite.getId(), _cfg);
      // Links with Succeeded status are registered, and then those with InsufficientPermission;
      // links in any other status are not registered here.
      CSResourceStatusMap.registerLinks(getCsLinkStatusList(CSResource.CSStatus.Succeeded));
      CSResourceStatusMap.registerLinks(getCsLinkStatusList(CSResource.CSStatus.InsufficientPermission));
    }
    catch(Exception e)
    {
      LogServiceFactory.getInstance().logError("Could not post course copy event.", e);
    }
  }
  /**
   * Runs the database translation of every operator that is still in a good
   * state; an operator that fails is marked as not in a good state.
   */
  @Override
  public void doDatabaseTranslation()
  {
    // Fans the base phase out to the operators. Nothing in this class sets an operator back to a
    // good state, so one that fails here stays skipped in every later phase.
    for(CloneOperator operator : _operatorList)
      if(operator.isInGoodState())
        try
        {
          operator.doDatabaseTranslation();
        }
        catch(Throwable t)
        {
          operator.setInGoodState(false);
          ExceptionUtil.checkForThreadDeath(t);
          LogServiceFactory.getInstance().logError(
              "Caught Exception while processing the Clone Operator: " + operator, t);
        }
  }

  /**
   * doEmbeddedDatabaseIdTranslation
   */
  @Override
  public void doEmbeddedDatabaseIdTranslation()
  {
    // Same pattern as doDatabaseTranslation: operators already marked bad by init or an earlier
    // phase are skipped, and a new failure marks the operator without stopping the loop.
    for(CloneOperator operator : _operatorList)
      if(operator.isInGoodState())
        try
        {
          operator.doEmbeddedDatabaseIdTranslation();
        }
        catch(Throwable t)
        {
          operator.setInGoodState(false);
          ExceptionUtil.checkForThreadDeath(t);
          LogServiceFactory.getInstance().logError(
              "Caught Exception while processing the Clone Operator: " + operator, t);
        }
  }

  /**
   * Loads up the mappings from the mapping table under the
   * current session, and adds the mapping of the source course to the
   * target course.
   */
  public void loadMapping() throws Exception
  {
    // Called from clone while the copy session is open. Each row becomes an old-to-new external id
    // entry in the map for its table.
    PreparedStatement stmt = null;
    Connection con = null;
    ResultSet rst = null;
    try
    {
      con = _bbDatabase.getConnectionManager().getConnection();
      // Only tables named in this list are loaded into the id maps; rows of other tables written
      // under the session are ignored. The descending table order only affects which map is filled
      // first.
      stmt = con.prepareStatement(
          "select * from tmp_key_maps where session_id = ? and table_name in ( "
          + "'ANNOUNCEMENTS', 'ATTEMPT', 'GROUP_ATTEMPT', 'ATTEMPT_STAGED_GRADING', 'GROUP_ATTEMPT_STAGED_GRADING', "
          + "'BLOGS', 'BLOG_ENTRY', 'CALENDAR','RUBRIC','RUBRIC_COLUMN','RUBRIC_ROW','RUBRIC_CELL', 'COURSE_CONTENTS', "
          + "'COURSE_TOC', 'COURSE_USERS', 'FILES', 'FORUM_MAIN', 'GRADEBOOK_MAIN', 'GROUPS', 'MSG_ATTACHMENT', "
          + "'MSG_MAIN', 'QTI_ASI_DATA', 'STAFFINFORMATION', 'TAB', 'TASKS', 'VC_ARCHIVE_EVENT', 'GRADEBOOK_GRADE' ) "
          + "order by table_name desc");

      DbUtil.setString(stmt, 1, _sessionId);
      rst = stmt.executeQuery();
      while(rst.next())
      {
        // Both ids are unmarshalled with Course.DATA_TYPE whatever table the row came from, and
        // only their external strings are kept.
        Id oldId = Bb5Util.unmarshallId(rst, "old_pk1", Course.DATA_TYPE,
                                        _pm.getContainer());
        Id newId = Bb5Util.unmarshallId(rst, "new_pk1", Course.DATA_TYPE,
                                        _pm.getContainer());
        String name = rst.getString("table_name");

        // Rows whose old or new key is null are skipped, so they produce no map entry.
        if(oldId == null || newId == null)
        {
          continue;
        }

        Map<String, String> tmp = getDbBasedIdMap(name);
        // A later row with the same old id for the same table overwrites the earlier mapping.
        tmp.put(oldId.toExternalString(), newId.toExternalString());
      }

      // The course-to-course mapping is added after the query, so COURSE_MAIN always maps the
      // source to the target, even when no rows matched the session.
      Map<String, String> tmp = getDbBasedIdMap("COURSE_MAIN");
      tmp.put(_srcSite.getId().toExternalString(), _tgtSite.getId().toExternalString());
    }
    finally
    {
      // Result set, statement and connection are released in the finally block, whether or not the
      // query or unmarshalling throws.
      DbUtil.close(rst);
      DbUtil.close(stmt);
      _bbDatabase.getConnectionManager().releaseConnection(con);
    }
  }

  /**
   * Waits for the asynchronous file copy to finish, then runs the content
   * directory translation of every operator that is still in a good state
   * and removes the navigation cache file of the source course.
   */
  @Override
  public void doContentDirectoryTranslation() throws Exception
  {
    // srcPath is resolved up front because it is needed after the operator loop, for deleting the
    // source's cache file.
    FileSystemService svc = FileSystemServiceFactory.getInstance();
    CourseFileManager fMgr = (CourseFileManager)svc.getFileManager(
        Course.DATA_TYPE);
    File srcPath = fMgr.getRootDirectory(_srcSite.getCourseId());
    // join blocks until every directory copy has ended. An exception recorded by the copy thread
    // is rethrown here, before any operator's directory phase runs, and clone then wraps it as a
    // general failure.
    _thread.join();
    if(_thread.getException() != null)
      throw _thread.getException();

    for(CloneOperator operator : _operatorList)
      if(operator.isInGoodState())
        try
        {
          operator.doContentDirectoryTranslation();
        }
        catch(Throwable t)
        {
          operator.setInGoodState(false);
          ExceptionUtil.checkForThreadDeath(t);
          LogServiceFactory.getInstance().logError(
              "Caught Exception while processing the Clone Operator: " + operator, t);
        }
    // The nav_item_courses.db file in the source's root directory is removed after the operators
    // finish. A failed delete is only logged as a warning and does not fail the copy.
    File cacheFile = new File(srcPath, "nav_item_courses.db");
    if(cacheFile.exists())
    {
      if(!cacheFile.delete())
      {
        LogServiceFactory.getInstance().logWarning("Could not delete cache file: "
                                                   + cacheFile.getAbsolutePath());
      }
    }
  }

  /**
   * Returns the directory unchanged.
   */
  @Override
  public String getDirectoryTranslation(String dir)
  {
    // Identity mapping for this operator; for example, "content" is returned as "content".
    return dir;
  }

  /**
   * Creates a session for keys map
   */
  private String createSession() throws Exception
  {
    // The snapshot session id it returns becomes _sessionId and scopes the tmp_key_maps rows read
    // by loadMapping and deleted by releaseResources.
    return TemporarySnapshotSessionManagerFactory.getInstance().createSnapshotSession();
  }

  /**
   * Removes keys from the tmp_key_maps
   */
  private void releaseResources()
  {
    // Everything runs in one transaction: the session's key rows are deleted and then its session
    // record. Failures are logged as warnings and never thrown, so cleanup in clone's finally
    // cannot replace the copy's own exception.
    if(_sessionId == null)
      return;
    try
    {
      ConnectionManager.getDefaultInstance().performTransaction(new DatabaseTransaction(
          "AdminCourseCloneOperator.releaseResources")
      {
        public void run(Connection connection) throws PersistenceException, ValidationException
        {
          PreparedStatement stmt = null;
          try
          {
            stmt = connection.prepareStatement("delete from tmp_key_maps where session_id = ?");

            // The session id is bound here with stmt.setString, while loadMapping binds it through
            // DbUtil.setString.
            stmt.setString(1, _sessionId);
            stmt.execute();
          }
          catch(SQLException e)
          {
            throw new PersistenceException(e);
          }
          finally
          {
            DbUtil.close(stmt);
          }
          // Called inside the same transaction callback, after the delete statement has been
          // closed.
          TemporarySnapshotSessionManagerFactory.getInstance().deleteBySessionId(_sessionId);
        }
      });
    }
    catch(Exception exc)
    {
      LogServiceFactory.getInstance().logWarning(exc.getLocalizedMessage(), exc);
    }
  }

  /**
   * An asynchronous file copies might be enabled to operate, it makes
   * sense to do this because of the lack of dependency between the copy and
   * the handling of the id/handle substitution.  This class focuses on
   * making the file copying functional in a separate thread while the rest
   * of the code operates
   */
  private static class AsynchronousDirectoryClone extends Thread
  {
    /**
     * Written by the copy thread in run and read by the caller after join. Thread.join gives the
     * needed happens-before ordering, so the field is not volatile.
     */
    private Exception _exc;
    private final File _srcPath;
    private final File _tgtPath;
    private final Course _srcSite;
    private final Course _tgtSite;
    private final CloneConfig _cfg;
    private final Context _ctx;

    /**
     * Both root directories are resolved on the caller's thread at construction, so a file-manager
     * failure is thrown from clone before the thread starts.
     */
    public AsynchronousDirectoryClone(CloneConfig cfg, Course srcSite,
                                      Course tgtSite, Context ctx) throws
        Exception
    {
      super("AdminCourseCloneOperator$AsynchronousDirectoryClone");
      FileSystemService svc = FileSystemServiceFactory.getInstance();
      CourseFileManager fMgr = (CourseFileManager)svc.getFileManager(
          Course.DATA_TYPE);
      _srcPath = fMgr.getRootDirectory(srcSite.getCourseId());
      _tgtPath = fMgr.getRootDirectory(tgtSite.getCourseId());
      _srcSite = srcSite;
      _tgtSite = tgtSite;
      _cfg = cfg;
      _ctx = ctx;
    }

    @Override
    public void run()
    {
      try
      {
        // Before any document manager call, the copy thread sets its own context from the
        // localhost virtual host and the captured course, user, group and content ids.
        VirtualInstallationManager vim = VirtualInstallationManagerFactory.getInstance();
        VirtualHost vhost = vim.getVirtualHost("localhost");

        ContextManager cMgr = ContextManagerFactory.getInstance();
        cMgr.setContext(vhost.getId(), _ctx.getCourseId(), _ctx.getUserId(),
                        _ctx.getGroupId(), _ctx.getContentId());

        PrivateDocumentManager docMgr = ContentSystemServiceExFactory.getInstance()
            .getPrivateDocumentManager();
        // the ppg directory is always copied
        File srcDir = new File(_srcPath, "ppg");
        File tgtDir = new File(_tgtPath, "ppg");
        FileUtil.copyDirectory(srcDir, tgtDir);
        docMgr.copyResources(_srcSite, _tgtSite, "ppg");

        // Assessment directories
        if(_cfg.isAreaIncluded(CloneConfig.Area.ASSESSMENT))
        {
          // Including ASSESSMENT copies two directories, assessment and assignment, each with its
          // document resources.
          srcDir = new File(_srcPath, "assessment");
          tgtDir = new File(_tgtPath, "assessment");
          FileUtil.copyDirectory(srcDir, tgtDir);
          docMgr.copyResources(_srcSite, _tgtSite, "assessment");

          srcDir = new File(_srcPath, "assignment");
          tgtDir = new File(_tgtPath, "assignment");
          FileUtil.copyDirectory(srcDir, tgtDir);
          docMgr.copyResources(_srcSite, _tgtSite, "assignment");
        }

        // chat archive
        if(_cfg.isAreaIncluded(CloneConfig.Area.CHAT_ARCHIVE))
        {
          // Chat archives copy files only; there is no copyResources call for them.
          srcDir = new File(_srcPath, "collab/archives");
          tgtDir = new File(_tgtPath, "collab/archives");
          FileUtil.copyDirectory(srcDir, tgtDir);
        }

        // content
        if(_cfg.isAreaIncluded(CloneConfig.Area.CONTENT))
        {
          srcDir = new File(_srcPath, "content");
          tgtDir = new File(_tgtPath, "content");
          FileUtil.copyDirectory(srcDir, tgtDir);
          docMgr.copyResources(_srcSite, _tgtSite, "content");
          // The messaging directory is copied only when both CONTENT and MEMBERSHIP are included,
          // and its resources are not copied.
          if(_cfg.isAreaIncluded(CloneConfig.Area.MEMBERSHIP))
          {
            srcDir = new File(_srcPath, "messaging");
            tgtDir = new File(_tgtPath, "messaging");
            FileUtil.copyDirectory(srcDir, tgtDir);
          }
        }

        if(_cfg.isAreaIncluded(CloneConfig.Area.DISCUSSION_BOARD) ||
           _cfg.isAreaIncluded(CloneConfig.Area.DISCUSSION_BOARD_ARCHIVE))
        {
          // The db directory is copied when either board area is included.
          srcDir = new File(_srcPath, "db");
          tgtDir = new File(_tgtPath, "db");
          FileUtil.copyDirectory(srcDir, tgtDir);
          Set<String> dbOpts =
              _cfg.getIncludedObjects(CloneConfig.Area.DISCUSSION_BOARD);
          // Document resources are copied only when the config returns null for DISCUSSION_BOARD's
          // included objects. Any non-null set, even an empty one, skips them.
          if(null == dbOpts)
          {
            docMgr.copyResources(_srcSite, _tgtSite, "db");
          }
        }

        // drop box
        if(_cfg.isAreaIncluded(CloneConfig.Area.DROP_BOX))
        {
          // Under DROP_BOX, the whole uploads directory needs MEMBERSHIP too, and the groups
          // directory with its resources needs GROUP.
          if(_cfg.isAreaIncluded(CloneConfig.Area.MEMBERSHIP))
          {
            srcDir = new File(_srcPath, "uploads");
            tgtDir = new File(_tgtPath, "uploads");
            FileUtil.copyDirectory(srcDir, tgtDir);
          }

          if(_cfg.isAreaIncluded(CloneConfig.Area.GROUP))
          {
            srcDir = new File(_srcPath, "groups");
            tgtDir = new File(_tgtPath, "groups");
            FileUtil.copyDirectory(srcDir, tgtDir);
            docMgr.copyResources(_srcSite, _tgtSite, "groups");
          }
        }

        // MEMBERSHIP_EXACT copies uploads/homepage if drop boxes are not copied
        if(_cfg.isAreaIncluded(CloneConfig.Area.MEMBERSHIP_EXACT) &&
           !_cfg.isAreaIncluded(CloneConfig.Area.DROP_BOX))
        {
          // Example: MEMBERSHIP_EXACT without DROP_BOX copies just uploads/homepage. With
          // MEMBERSHIP_EXACT and DROP_BOX but no MEMBERSHIP, nothing under uploads is copied.
          srcDir = new File(_srcPath, "uploads/homepage");
          tgtDir = new File(_tgtPath, "uploads/homepage");
          FileUtil.copyDirectory(srcDir, tgtDir);
        }

        // gradebook
        if(_cfg.isAreaIncluded(CloneConfig.Area.GRADEBOOK))
        {
          // The gradebook directory is copied whenever GRADEBOOK is included, without copying
          // document resources.
          srcDir = new File(_srcPath, "gradebook");
          tgtDir = new File(_tgtPath, "gradebook");
          FileUtil.copyDirectory(srcDir, tgtDir);

          // attempt files are copied only when both membership and grades are included
          if(_cfg.isAreaIncluded(CloneConfig.Area.MEMBERSHIP) && _cfg.isAreaIncluded(CloneConfig.Area.GRADES))
          {
            srcDir = new File(_srcPath, "attempt");
            tgtDir = new File(_tgtPath, "attempt");
            FileUtil.copyDirectory(srcDir, tgtDir);
            // Resources for attempt and for attempt/grp are copied as two separate calls.
            docMgr.copyResources(_srcSite, _tgtSite, "attempt");
            docMgr.copyResources(_srcSite, _tgtSite, "attempt/grp");
          }
        }

        // Glossary and settings
        if(_cfg.isAreaIncluded(CloneConfig.Area.SETTING)
           || _cfg.isAreaIncluded(CloneConfig.Area.GLOSSARY))
          CloneOperator.copyCourseGlossaryAndSettings(_srcPath, _tgtPath, _cfg);

        if(_cfg.isAreaIncluded(CloneConfig.Area.STAFF_INFORMATION))
        {
          srcDir = new File(_srcPath, "staffinformation");
          tgtDir = new File(_tgtPath, "staffinformation");
          FileUtil.copyDirectory(srcDir, tgtDir);
        }

        if(_cfg.isAreaIncluded(CloneConfig.Area.BLOG)
           || _cfg.isAreaIncluded(CloneConfig.Area.JOURNAL))
        {
          // BLOG and JOURNAL share the blog directory, so including either one copies it with its
          // resources.
          srcDir = new File(_srcPath, "blog");
          tgtDir = new File(_tgtPath, "blog");
          FileUtil.copyDirectory(srcDir, tgtDir);
          docMgr.copyResources(_srcSite, _tgtSite, "blog");
        }
        
        if(_cfg.isAreaIncluded(CloneConfig.Area.ALL)
           || _cfg.isAreaIncluded(CloneConfig.Area.JOURNAL))
        {
          srcDir = new File(_srcPath, "pagebanner");
          tgtDir = new File(_tgtPath, "pagebanner");
          FileUtil.copyDirectory(srcDir, tgtDir);
        }
      }
      catch(Exception exc)
      {
        // The first Exception stops the remaining copies, so areas after the failing step are not
        // copied. It is stored for getException and logged here.
        _exc = exc;
        LogServiceFactory.getInstance().logError(
            "Error in AsynchronousDirectoryClone", exc);
      }
    }

    public Exception getException()
    {
      // Meaningful only after the thread has been joined; before that it may still be null even if
      // a failure is about to happen.
      return _exc;
    }
  }
}
