package blackboard.admin.persist.integration.impl;

import blackboard.admin.data.IAdminObject;
import blackboard.admin.data.course.AdminCourse;
import blackboard.admin.data.course.CourseSite;
import blackboard.admin.integration.PackageDetector;
import blackboard.admin.integration.PackageDetectorFactory;
import blackboard.admin.integration.SourcedId;
import blackboard.admin.persist.course.CourseSiteLoader;
import blackboard.admin.persist.course.CourseSitePersister;
import blackboard.admin.snapshot.authority.Authority;
import blackboard.admin.snapshot.config.MsgConstants;
import blackboard.admin.snapshot.persist.Results;
import blackboard.admin.snapshot.persist.SnapshotPersister;
import blackboard.admin.snapshot.util.AdminTextUtil;
import blackboard.data.ValidationException;
import blackboard.data.course.Course;
import blackboard.data.registry.CourseRegistryEntry;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.course.CourseDbLoader;
import blackboard.persist.navigation.CourseNavigationApplicationDbPersister;
import blackboard.persist.registry.CourseRegistryEntryDbLoader;
import blackboard.persist.registry.CourseRegistryEntryDbPersister;
import blackboard.platform.LicenseComponent;
import blackboard.platform.LicenseManagerFactory;
import blackboard.platform.cx.ContentXUtil;
import blackboard.platform.datasource.DataSourceManager;
import blackboard.platform.datasource.DataSourceManagerFactory;
import blackboard.platform.integration.CourseLmsIntegration;
import blackboard.platform.integration.LmsIntegration;
import blackboard.platform.integration.exchange.CourseContentPackageXO;
import blackboard.platform.integration.provider.MigrationProvider;
import blackboard.platform.integration.service.CourseIntegrationManager;
import blackboard.platform.integration.service.CourseIntegrationManagerEx;
import blackboard.platform.integration.service.CourseIntegrationManagerExFactory;
import blackboard.platform.integration.service.CourseIntegrationManagerFactory;
import blackboard.platform.integration.service.LmsProviderFactory;
import blackboard.platform.integration.service.impl.CourseConversionWrapper;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.persistence.PersistenceServiceFactory;
import blackboard.util.ContextCachingLoader;
import blackboard.util.ExceptionUtil;
import blackboard.util.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * CourseLmsIntegrationPersister
 * 
 * Delegates course persistence to a CourseSitePersister and registers course integrations.
 * 
 */
public class CourseLmsIntegrationPersister extends LmsIntegrationPersister implements SnapshotPersister<CourseSite>
{

  private final CourseSitePersister _internalPersister;
  private final Authority _authority;
  private final CourseLmsIntegrationTransformer _transformer;
  private static final int MAX_RAND_COURSE_ID = 100000000;
  private final Random _rand = new Random();

  private static final String BATCHUID_CONSTRAINT = "course_main_ak1";
  private static final String COURSEID_CONSTRAINT = "course_main_ak2";
  private static final String IMMUTABLE_COURSE_ID = "Course id is immutable";
  private static final String CONTENT_IN_LMS = "Clone content from integrated LMS";
  private static final String COURSE_CREATED = "course_lms_creation";

  private static final String CACHED_REPLACEMENT_BATCHUID = "_cached.replacement.batchuid";

  /**
   * CourseLmsIntegrationPersister Constructor.
   * 
   * @param integration The LmsIntegration that can be used throughout the persister implementation.
   * @param internalPersister The CourseSitePersister that is delegated to for actual persistence.
   */
  public CourseLmsIntegrationPersister(LmsIntegration integration, CourseSitePersister internalPersister, Authority authority)
  {
    super(integration);
    _internalPersister = internalPersister;
    _authority = authority;
    _transformer = new CourseLmsIntegrationTransformer();
  }

  /* (non-Javadoc)
   * @see blackboard.admin.snapshot.persist.SnapshotPersister#getDelegatePersister()
   */
  public SnapshotPersister<?> getDelegatePersister()
  {
    return _internalPersister;
  }

  public void closeSession(String strSessionId) throws PersistenceException, KeyNotFoundException
  {
    _internalPersister.closeSession(strSessionId);
  }

  public void createSession(String dataSourceBatchUid, String sessionId) throws PersistenceException
  {
    _internalPersister.createSession(dataSourceBatchUid, sessionId);
  }

  public String createSession(String dataSourceBatchUid) throws PersistenceException
  {
    return _internalPersister.createSession(dataSourceBatchUid);
  }

  public Results remove(List<CourseSite> courseSites) throws PersistenceException
  {
    return _internalPersister.remove(courseSites);
  }

  public void save(IAdminObject adminObject, String sessionId) throws PersistenceException, KeyNotFoundException, ValidationException
  {
    List<CourseSite> courseSites = new ArrayList<CourseSite>();
    courseSites.add((CourseSite) adminObject);

    Results results = save(courseSites, sessionId);
    if (results.getErrorCount() > 0)
    {
      throw new PersistenceException("Save failed.", results.getError(0).getException());
    }
  }

  /**
   * checks if a course can be edited. 1. checks if a course package exists for offline imports 2. checks if
   * the integration may edit the course 3. checks if the license allows editing an existing course
   * 
   * @param courseSite
   * @return true if the course can be edited; false if not
   */
  private boolean canEditCourse(CourseSite courseSite) throws PersistenceException
  {
    // if offline import and the package location is not the integration - derive the actual package name
    if (_ctx.getIntegration() != null && _ctx.getIsOfflineImport() && !_ctx.getExcludeCourseContent() && _ctx.getCoursePackageDirectory() != null)
    {
      File dir = _ctx.getCoursePackageDirectory();
      PackageDetector detector = PackageDetectorFactory.getDetector(_ctx.getLMSType(), dir.getAbsolutePath());
      File contentPackage = detector.getCoursePackage(courseSite.getBatchUid(), courseSite.getSourcedidSource());
      if (null == contentPackage)
      {
        String msg = "Content for " + courseSite.getBatchUid() + " not found in \"" + courseSite.getTitle() + "\"";
        _authority.getLogger().logWarning(msg);
        _ctx.addCourseBypassed(courseSite.getBatchUid());

        return false;
      }
    }

    CourseIntegrationManagerEx mgr = CourseIntegrationManagerExFactory.getInstance();
    Course course = mgr.getCourseBySourcedid(_integration.getId(), courseSite.getSourcedidSource(), courseSite.getBatchUid());

    if (!LmsIntegrationPersisterHelper.canIntegrationEditCourse(_integration, course))
    {
      String msg = "Integration \"%s\" is not the authoritative integration for course %s.  This course will not be updated.";

      _authority.getLogger().logWarning(String.format(msg, _integration.getShortName(), courseSite.getBatchUid()));
      return false;
    }

    if (!LicenseManagerFactory.getInstance().isLicensed(LicenseComponent.ENTERPRISE_PLATFORM))
    {
      if (null != course)
      {
        String msg = "Current license does not allow edit of course %s.  This course will not be updated.";

        _authority.getLogger().logWarning(String.format(msg, courseSite.getBatchUid()));
        return false;
      }
    }
    return true;
  }

  /**
   * Attempts to persists all CourseSite objects in a List.
   */
  public Results save(List<CourseSite> courseSites, String sessionId) throws PersistenceException
  {
    Results results = new Results();
    // Attempt to save each CourseSite in the given list.
    for (CourseSite courseSite : courseSites)
    {
      //set start time of import
      long currentTime = System.currentTimeMillis();

      if (!canEditCourse(courseSite))
      {
        // bypassing this course...
        continue;
      }

      // Transform the CourseSite object, apply LMS-specific business logic.
      // will return 'true' if this is a new course and 'false' if already existing
      boolean isNewCourse = prepareCourseSiteInfo(courseSite);

      Results.Error error = saveCourse(Arrays.asList(courseSite), sessionId, isNewCourse);
      if (error != null) // error in updating or creating the course
      {
        results.addError(error);
        continue;
      }

      if (courseSite.getRecStatus().equals(IAdminObject.RecStatus.DELETE))
      {
        continue;
      }

      // Remove the default TOCs and navigation applications from a new Course
      if (isNewCourse)
      {
        try
        {
          removeDefaultCourseTocAndApps(courseSite.getId());
        }
        catch (PersistenceException e)
        {
          String msg = "Default course Menu and Applications where not deleted properly for Course ID \"%s\" .";
          _authority.getLogger().logWarning(String.format(msg, courseSite.getCourseId()));
        }
      }

      // try to create the CourseIntegration object to associate the
      // AdminCourse with the LmsIntegration in the db.

      // Retrieve the CourseIntegration, if it exists.
      CourseLmsIntegration courseIntegration = CourseIntegrationManagerFactory.getInstance().getCourseIntegration(courseSite.getId());

      try
      {
        if (courseIntegration == null)
        {
          addCourseIntegration(results, courseSite);
        }
        else
        {
          updateCourseIntegration(courseSite, courseIntegration);
        }
      }
      catch (PersistenceException e)
      {
        throw e;
      }
      finally
      {
        // Clear the cache to ensure that the CourseIntegration is not stale.
        ContextCachingLoader.saveCourseLmsIntegration(courseSite.getId(), null);
      }

      try
      {
        // Attempt to import a course package if one is defined by the AdminCourse.
        packageImport(courseSite);
      }
      catch (PersistenceException e)
      {
        results.addError(courseSite, e);
      }

      // Attempt to import a course package from the integration.
      performIntegrationPackageImport(courseSite);

      // Check to see if this is already a converted course or a proxy course.
      if (isAlreadyConverted(courseIntegration))
      {
        // No need to copy any content.
        courseSite.setTemplateBatchUid(null);
      }
      else if (isProxyCourse(courseSite))
      {
        try
        {
          // Attempt to copy the content from the legacy tools, if any exists.
          performIntegrationContentClone(courseSite);
        }
        catch (Exception e)
        {
          results.addError(courseSite, e);
        }
      }

      String msg = _authority.getConfigurationManager().getMessage("course.elapsed.time");
      long elapsed = System.currentTimeMillis() - currentTime;
      String interval = AdminTextUtil.getInterval(elapsed);

      _authority.getLogger().stdOutWriteMessage(MessageFormat.format(msg, MsgConstants.MSG_CRLF, courseSite.getTitle(), interval));
    }

    return results;
  }

  private Results.Error saveCourse(List<CourseSite> courseSites, String sessionId, boolean isNewCourse) throws PersistenceException
  {
    Results result = _internalPersister.save(courseSites, sessionId);
    return handleUniqueIdErrors(result, sessionId, isNewCourse);
  }

  private void updateChangedCourseId(CourseSite course, Results results, String sessionId)
  {
    String originalCourseId = course.getCourseId();
    try
    {
      CourseSiteLoader loader = CourseSiteLoader.Default.getInstance();

      CourseSite loadedCourse = loader.load(course.getBatchUid());

      if (!course.getCourseId().equals(loadedCourse.getCourseId()))
      {
        course.setCourseId(loadedCourse.getCourseId());
        _internalPersister.save(course, sessionId);

        String msg = "Course ID conflict for course with id \"%s\" and batchUid \"%s\". Changed id to \"%s\".";
        _authority.getLogger().logWarning(String.format(msg, originalCourseId, course.getBatchUid(), course.getCourseId()));
      }
    }
    catch (ValidationException e)
    {
      results.addError(course, new PersistenceException(e));
    }
    catch (PersistenceException e)
    {
      results.addError(course, e);
    }
  }

  private void resolveConflictsBeforeImport(CourseSite courseSite)
  {
    // don't resolve collisions if we are not doing a batch import (eg an LMS has sent an update based on batchUid, we don't want to change
    // anything).
    if (! _ctx.getIsOfflineImport())
    {
      return;
    }

    // check for an existing course from another data source with this course's batchUid
    boolean uidCollision = false;
    // check for an existing course from another data source with this course's courseId
    boolean courseIdCollision = false;

    try
    {
      CourseSite courseByBatchUid = CourseSiteLoader.Default.getInstance().load(courseSite.getBatchUid());
      uidCollision = !courseByBatchUid.getDataSourceId().equals(_ctx.getDataSource().getId());
    }
    catch (Exception e)
    {
      // batchuid was not found, no worries
      LogServiceFactory.getInstance().logDebug("Exception on load courseSite by BatchUid ... ", e);
    }
    try
    {
      CourseSite courseByCourseId = new CourseSite();
      courseByCourseId.setCourseId(courseSite.getCourseId());
      List<CourseSite> courseSites = CourseSiteLoader.Default.getInstance().load(courseByCourseId);
      if (null != courseSites && !courseSites.isEmpty())
      {
        courseByCourseId = courseSites.get(0);
        courseIdCollision = !courseByCourseId.getDataSourceId().equals(_ctx.getDataSource().getId());
      }
    }
    catch (Exception e)
    {
      // course id was not found, no worries
      LogServiceFactory.getInstance().logDebug("Exception on load courseSite ... ", e);
    }


    if (_ctx.getAlwaysUseResolutionFormatting() || uidCollision || courseIdCollision)
    {
      resolveIdentifier(courseSite, "BatchUid", "CourseId");
    }
  }

  private Results.Error handleUniqueIdErrors(Results results, String sessionId, boolean isNewCourse)
  {
    Results newResults = new Results();
    if (results.getErrorCount() > 0)
    {
      Results.Error error = results.getError(0);

      if (ExceptionUtil.isSqlConstraintViolation(error.getException(), COURSEID_CONSTRAINT)
          || ExceptionUtil.isSqlConstraintViolation(error.getException(), BATCHUID_CONSTRAINT))
      {
        LmsIntegration.ResolutionUseCase resolutionUseCase = _integration.getResolutionUseCase();
        switch (resolutionUseCase)
        {
        case Always:
        case Never:
          newResults.addError(error);
          break;
        case OnCollision:
          CourseSite course = (CourseSite) error.getObject();
          resolveConflictsAndResave(sessionId, newResults, course, isNewCourse);
          break;
        default:
          throw new RuntimeException("Invalid resolution use case encountered.");
        }
      }
      else if (ExceptionUtil.isSqlConstraintViolation(error.getException(), IMMUTABLE_COURSE_ID))
      {
        CourseSite course = (CourseSite) error.getObject();
        updateChangedCourseId(course, newResults, sessionId);
      }
      else
      {
        newResults.addError(error);
      }

      Results.Error finalError;
      try
      {
        finalError = newResults.getError(0);
      }
      catch (IndexOutOfBoundsException ioobe)
      {
        finalError = null;
      }

      return finalError;

    }

    return null;
  }

  private void resolveConflictsAndResave(String sessionId, Results results, CourseSite course, boolean isNewCourse)
  {
    String originalCourseId = course.getCourseId();
    String originalBatchUid = course.getBatchUid();

    try
    {
      _transformer.applyConflictResolution(course, isNewCourse);
      _internalPersister.save(course, sessionId);

      String msg = "Collision Detected: Changed course_id/batch_uid from %s/%s to %s/%s";
      String message = String.format(msg, originalCourseId, originalBatchUid, course.getCourseId(), course.getBatchUid());
      _authority.getLogger().logWarning(message);
    }
    catch (Exception e)
    {
      if (!(e instanceof PersistenceException))
      {
        e = new PersistenceException(e);
      }
      results.addError(course, (PersistenceException) e);

      String msg = "Failed to resolve course collision.  Attempted to change course_id/batch_uid from %s/%s to %s/%s";
      String message = String.format(msg, originalCourseId, originalBatchUid, course.getCourseId(), course.getBatchUid());
      _authority.getLogger().logWarning(message);
    }
  }

  /**
   * Builds a CourseLmsIntegration object to associate a AdminCourse to the LmsIntegration.
   * 
   * @param results The Results container.
   * @param course The AdminCourse.
   */
  private void addCourseIntegration(Results results, CourseSite course)
  {
    try
    {
      CourseLmsIntegration courseIntegration = buildCourseIntegrationObject(_integration, course);

      CourseIntegrationManagerFactory.getInstance().saveCourseIntegration(courseIntegration);

    }
    catch (Exception e)
    {
      String msg = "Could not create an integration between course " + course.getId() + " and integration " + _integration.getId();
      results.addError(course, new PersistenceException(msg, e));
    }
  }

  /**
   * Updates a CourseLmsIntegration object to associate a AdminCourse to the LmsIntegration.
   * 
   * @param course The course to update.
   * @param courseIntegration The CourseLmsIntegration to be updated.
   */
  private void updateCourseIntegration(CourseSite course, CourseLmsIntegration courseIntegration) throws PersistenceException
  {
    String incomingSourcedidSource = course.getBbAttributes().getSafeString("ReplacementSource");
    String incomingSourcedidId = getCachedReplacementBatchUid(course);

    // If either is different from the existing one, reset both to be consistent.
    if ((!StringUtil.isEmpty(incomingSourcedidSource) && !incomingSourcedidSource.equals(courseIntegration.getSourcedidSource()))
        || (!StringUtil.isEmpty(incomingSourcedidId) && !incomingSourcedidId.equals(courseIntegration.getSourcedidId())))
    {
      try
      {
        CourseIntegrationManagerExFactory.getInstance().setLmsCourseAttributes(courseIntegration, incomingSourcedidSource, incomingSourcedidId);
      }
      catch (ValidationException e)
      {
        throw new PersistenceException(e);
      }
    }
  }

  /**
   * Prepares the CourseSite object to be applied to the AdminCourse.
   * 
   * @param course The CourseSite object to be applied.
   * @return newCourse A flag for whether the course is a new course or update
   * @throws PersistenceException
   */
  private boolean prepareCourseSiteInfo(CourseSite course) throws PersistenceException
  {
    boolean isNewCourse = _transformer.transform(course);
    cacheIncomingAttributes(course);

    // Some of our courses are proxy courses.
    boolean isProxyCourse = isProxyCourse(course);

    if (isProxyCourse && _ctx.getIntegration() == null)
    {
      // Proxy courses need the data source that is sent with them;
      // load it, or create it if necessary.
      try
      {
        DataSourceManager dsm = DataSourceManagerFactory.getInstance();
        Id dataSrcId = dsm.loadOrCreateDataSourceForBatchUid(course.getSourcedidSource());
        course.setDataSourceId(dataSrcId);
      }
      catch (ValidationException e)
      {
        throw new PersistenceException(e);
      }
    }

    if (isNewCourse)
    {
      resolveConflictsBeforeImport(course);
    }

    return isNewCourse;
  }

  /**
   * Determines if the admin course is a proxy course.
   * 
   * @param courseSite The CourseSite Object.
   * @return true if the CourseSite is a proxy; otherwise false.
   * @throws PersistenceException
   */
  private boolean isProxyCourse(CourseSite courseSite) throws PersistenceException
  {
    if (courseSite.getBbAttributes().hasAttribute("XProxy") && courseSite.getBbAttributes().getBoolean("XProxy"))
    {
      return true;
    }

    if (courseSite.getRecStatus().equals(IAdminObject.RecStatus.DELETE))
    {
      CourseIntegrationManagerEx courseIntMgr = CourseIntegrationManagerExFactory.getInstance();

      Course course = courseIntMgr.getCourseBySourcedid(_integration.getId(), courseSite.getSourcedidSource(), getImsSourcedidId(courseSite));
      
      //The proxy course does not exist, thus not mark it as a proxy
      if (null == course)
      {
        return false;
      }

      CourseLmsIntegration courseIntegration = courseIntMgr.getCourseIntegration(course.getId());
      return courseIntegration.isConverted();
    }

    return false;
  }

  /**
   * Checks to see whether or not a AdminCourse has already been converted.
   * 
   * @param courseIntegration The CourseLmsIntegration.
   * @return true if the AdminCourse has been converted; otherwise false.
   */
  private boolean isAlreadyConverted(CourseLmsIntegration courseIntegration)
  {
    return null != courseIntegration && courseIntegration.isConverted();
  }

  /**
   * Builds a CourseLmsIntegration for a new Course record.
   * 
   * @param integration The LmsIntegration that handled the AdminCourse insertion.
   * @param courseSite The CourseSite that was imported.
   * @return The CourseLmsIntegration object that will be inserted to the db.
   */
  private CourseLmsIntegration buildCourseIntegrationObject(LmsIntegration integration, CourseSite courseSite)
  {
    CourseLmsIntegration courseIntegration = new CourseLmsIntegration();
    courseIntegration.setCourseId(courseSite.getId());
    courseIntegration.setLmsIntegrationId(integration.getId());

    // Set the sourcedidId and sourcedidSource
    courseIntegration.setSourcedidId(getImsSourcedidId(courseSite));
    courseIntegration.setSourcedidSource(courseSite.getSourcedidSource());

    // If we received the Proxy attribute, use it.
    if (courseSite.getBbAttributes().hasAttribute("XProxy"))
      courseIntegration.setConverted(courseSite.getBbAttributes().getBoolean("XProxy"));

    return courseIntegration;
  }

  /**
   * CourseLmsIntegrationTransformer
   * 
   * Applies the LmsIntegration business logic to the CourseSite objects.
   * 
   */
  private class CourseLmsIntegrationTransformer
  {
    public boolean transform(CourseSite courseSite)
    {
      Course course = getExistingIntegratedCourse(courseSite);
      if (null != course)
      {
        populateFromExistingCourse(courseSite, course);
        return false;
      }

      transformNewCourse(courseSite);
      return true;
    }

    /**
     * Populate the CourseSite from a Course.
     * 
     * @param courseSite The CourseSite being populated.
     * @param course The existing Course.
     */
    private void populateFromExistingCourse(CourseSite courseSite, Course course)
    {
      courseSite.setCourseId(course.getCourseId());
      courseSite.setBatchUid(course.getBatchUid());
      courseSite.setId(course.getId());
      courseSite.setDataSourceId(course.getDataSourceId());
    }

    /**
     * Applies conflict resolution to CourseSite.
     * 
     * @param courseSite
     */
    private void applyConflictResolution(CourseSite courseSite, boolean isNewCourse)
    {
      // Apply the formatting to course_id and batch_uid based on IDs
      if (isNewCourse)
      {
        courseSite.setCourseId(resolveCourseId(courseSite.getCourseId()));
      }

      if (isNewCourse)
      {
        courseSite.setBatchUid(resolveBatchUid(courseSite.getBatchUid()));
      }
      // for updates we only want to resolving a replacement batchUid
      // we don't actually want to change the batchUid on a relocated course!
      else if (StringUtil.notEmpty(courseSite.getReplacementBatchUid()))
      {
        courseSite.setReplacementBatchUid(resolveBatchUid(courseSite.getReplacementBatchUid()));
      }
    }

    /**
     * Applies business logic to a brand new CourseSite object. If a course already exists, then it will not
     * go through this method.
     * 
     * @param courseSite
     */
    private void transformNewCourse(CourseSite courseSite)
    {
      // If FORCE_UNIQUE was used, search for a new course_id that will work
      if (_ctx.getForceUnique(courseSite.getCourseId()))
      {
        courseSite.setCourseId(resolveUniqueIdConflict());
      }

      // Clean up the input
      String courseId = AdminTextUtil.replaceIllegalChars(courseSite.getCourseId());
      courseSite.setCourseId(courseId);

      if (_integration.getResolutionUseCase() == LmsIntegration.ResolutionUseCase.Always)
      {
        applyConflictResolution(courseSite, true);
      }
    }

    /**
     * Searches the database for a unique 8-digit long integer course_id that can be
     * used for the course being inserted. Keeps trying until one is found.
     * 
     * @return The unique course_id.
     */
    private String resolveUniqueIdConflict()
    {
      String key = null;
      try
      {
        while (true)
        {
          long randId = _rand.nextInt() % MAX_RAND_COURSE_ID;
          // ABSOLUTE VALUE
          if (randId < 0)
            randId *= -1;
          key = String.format("%08d", randId);
          CourseDbLoader.Default.getInstance().loadByCourseId(key);
        }
      }
      catch (KeyNotFoundException e)
      {
        return key;
      }
      catch (PersistenceException e)
      {
        throw new RuntimeException(e);
      }
    }

    private String resolveCourseId(String courseId)
    {
      return resolveIdConflict(courseId, CourseSite.class, "getCourseId");
    }

    private String resolveBatchUid(String batchUid)
    {
      return resolveIdConflict(batchUid, CourseSite.class, "getBatchUid");
    }
  }

  private void performIntegrationPackageImport(AdminCourse adminCourse) throws PersistenceException
  {
    // only do this for offline imports
    if (_ctx.getIntegration() != null && !_ctx.getExcludeCourseContent() && _ctx.getIsOfflineImport())
    {
      // check if a cross-listed course
      SourcedId parent = _ctx.getXListParent(adminCourse.getBatchUid());

      if (parent != null && !_ctx.getExcludeXlistOption())
      {
        return;
      }
      else
      {
        try
        {
          // see if this course has already been created
          CourseRegistryEntryDbLoader.Default.getInstance().loadByKeyAndCourseId(COURSE_CREATED, adminCourse.getId());
          String msg = "The course \"" + adminCourse.getTitle() + "\" already exists, this course will not be imported.";
          _authority.getLogger().logWarning(msg);
        }
        catch (KeyNotFoundException e)
        {
          // not created, good to go

          // derive package...
          File dir = _ctx.getCoursePackageDirectory();
          PackageDetector detector = PackageDetectorFactory.getDetector(_ctx.getLMSType(), dir.getAbsolutePath());

          File contentPackage = null;

          if (parent == null)
          {
            // not a cross-list so import will use the value passed in with the
            // snapshot
            contentPackage = detector.getCoursePackage(adminCourse.getBatchUid(), adminCourse.getSourcedidSource());
          }
          else
          {
            // a cross-list so use the parent
            contentPackage = detector.getCoursePackage(parent.getId(), parent.getSource());
          }

          if (contentPackage != null)
          {
            adminCourse.getBbAttributes().setString("x_bb_content_package", contentPackage.getAbsolutePath());

            // import
            packageImport(adminCourse);

            // registry entry
            CourseRegistryEntry cre = new CourseRegistryEntry(COURSE_CREATED, COURSE_CREATED);
            cre.setCourseId(adminCourse.getId());
            try
            {
              CourseRegistryEntryDbPersister.Default.getInstance().persist(cre);
            }
            catch (ValidationException e1)
            {
              throw new PersistenceException(e1);
            }
          }
          else
          {
            _authority.getLogger().logWarning("Could not resolve a content package for \"" + adminCourse.getTitle() + "\", this course will not be imported.");
          }
        }

      }
    }
  }

  public static void packageImport(AdminCourse adminCourse) throws PersistenceException
  {
    if (!adminCourse.getBbAttributes().hasAttribute("x_bb_content_package"))
    {
      return;
    }

    String packageLocation = adminCourse.getBbAttributes().getSafeString("x_bb_content_package");
    if (StringUtil.isEmpty(packageLocation))
    {
      // Nothing to import.
      return;
    }

    CourseContentPackageXO conversionStream;

    if (CONTENT_IN_LMS.equalsIgnoreCase(packageLocation))
    {
      conversionStream = getConversionStreamFromLMS(adminCourse.getId());
    }
    else
    {
      conversionStream = getConversionStream(packageLocation);
    }

    if (conversionStream == null)
    {
      return;
    }

    try
    {
      CourseConversionWrapper wrapper = new CourseConversionWrapper();
      wrapper.execute(adminCourse.getId(), conversionStream, LogServiceFactory.getInstance().getDefaultLog());
    }
    catch (Exception e)
    {
      throw new PersistenceException("Package import failed.", e);
    }
  }

  /**
   * Attempt to clone the content from the LMS integration associated with
   * the course.
   * 
   * @param adminCourse
   */
  private void performIntegrationContentClone(AdminCourse adminCourse) throws PersistenceException
  {
    // If there is a templateBatchUid that differs from the received batchUid,
    // nothing is cloned; otherwise clone the content from the integrated LMS.
    String templateBatchUid = adminCourse.getTemplateBatchUid();
    if (StringUtil.notEmpty(templateBatchUid) && !templateBatchUid.equalsIgnoreCase(adminCourse.getBatchUid()))
    {
      return;
    }

    adminCourse.getBbAttributes().setString("x_bb_content_package", CONTENT_IN_LMS);
    packageImport(adminCourse);
  }

  private static CourseContentPackageXO getConversionStream(String packageLocation)
  {
    File contentPackage = new File(packageLocation);
    if (!contentPackage.exists())
    {
      return null;
    }

    FileInputStream fis = null;
    try
    {
      fis = new FileInputStream(contentPackage);
    }
    catch (FileNotFoundException e)
    {
      LogServiceFactory.getInstance().logWarning("Could not access content package", e);
    }

    return new CourseContentPackageXO(fis, contentPackage.getAbsolutePath());
  }

  private static CourseContentPackageXO getConversionStreamFromLMS(Id targetSourcedId)
  {
    CourseIntegrationManager mgr = CourseIntegrationManagerFactory.getInstance();
    // Get the associated CourseLmsIntegration for the targetSourcedId.
    CourseLmsIntegration integration = mgr.getCourseIntegration(targetSourcedId);
    // If no CourseLmsIntegration, then can't get to content from the LMS.
    if (integration == null)
    {
      return null;
    }

    // Get the MigrationProvider for the associated LmsIntegration.
    MigrationProvider migrationProvider = LmsProviderFactory.getMigrationProvider(integration.getLmsIntegrationId());
    if (migrationProvider == null)
    {
      return null;
    }

    // Execute.
    return migrationProvider.exportCourse(mgr.getCourseIntegration(targetSourcedId));
  }

  private void cacheIncomingAttributes(CourseSite course)
  {
    //The incoming attributes will be lost when updating the course integration.
    //So save the incoming attributes into the bbAttribute field and retrieve it when the course integration is updated.

    course.getBbAttributes().setString(CACHED_REPLACEMENT_BATCHUID, course.getReplacementBatchUid());
  }

  private String getCachedReplacementBatchUid(CourseSite course)
  {
    return course.getBbAttributes().getSafeString(CACHED_REPLACEMENT_BATCHUID);
  }

  @SuppressWarnings("static-access")
  private void removeDefaultCourseTocAndApps(Id courseId) throws PersistenceException
  {
    CourseNavigationApplicationDbPersister persister = CourseNavigationApplicationDbPersister.Default.getInstance();

    persister.deleteByCourseId(courseId);

    BbPersistenceManager mgr = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
    ContentXUtil.removeAllCourseTocs(mgr, null, courseId);

  }
}
