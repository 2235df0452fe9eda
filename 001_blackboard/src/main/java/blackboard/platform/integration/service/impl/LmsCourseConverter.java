package blackboard.platform.integration.service.impl;

import blackboard.data.ValidationException;
import blackboard.data.course.Course;
import blackboard.data.course.CourseCourse;
import blackboard.data.course.CourseCourseManager;
import blackboard.data.course.CourseCourseManagerFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.course.CourseCourseDbLoader;
import blackboard.persist.course.CourseDbLoader;
import blackboard.persist.course.CourseDbLoaderEx;
import blackboard.persist.course.CourseDbPersister;
import blackboard.persist.course.impl.CourseDbLoaderImpl;
import blackboard.platform.datasource.DataSourceManagerFactory;
import blackboard.platform.integration.CourseLmsIntegration;
import blackboard.platform.integration.LmsIntegration;
import blackboard.platform.integration.exchange.CourseContentPackageXO;
import blackboard.platform.integration.provider.MigrationProvider;
import blackboard.platform.integration.service.CourseIntegrationManager;
import blackboard.platform.integration.service.CourseIntegrationManagerEx;
import blackboard.platform.integration.service.CourseIntegrationManagerFactory;
import blackboard.platform.integration.service.LmsIntegrationManager;
import blackboard.platform.integration.service.LmsIntegrationManagerFactory;
import blackboard.platform.integration.service.LmsProviderFactory;
import blackboard.platform.log.Log;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.security.Domain;
import blackboard.platform.security.DomainManager;
import blackboard.platform.security.DomainManagerFactory;
import blackboard.util.ExceptionUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Converts an LMS course to a Bb course/content.
 */
public class LmsCourseConverter
{
  protected Id _courseId;

  private Course _course;
  private Log _auditLog;
  private CourseLmsIntegration _courseLmsInt;
  private CourseIntegrationManager _ciMgr;
  private MigrationProvider _migrationProvider;
  private CourseCourseManager _ccMgr;
  private CourseIntegrationManagerEx.CourseConversionOption[] _options;
  private boolean _handleEpack;
  private boolean _handleXlist;
  private boolean _changeDataSource = true;  //always move crs to the integrated datasrc
  private boolean _skipContent;
  private boolean _alreadyMarkedInConversion = false;
  private List<CourseCourse> _childCourses;

  /**
   * Loads the integration state for one course. It returns false only when the course is already
   * converted, so execute does nothing. It throws KeyNotFoundException when there is no
   * CourseLmsIntegration record, or when another run has the course in conversion.
   */
  private boolean init(Id courseId, Log auditLog, CourseIntegrationManagerEx.CourseConversionOption... options) throws PersistenceException
  {
    _courseId = courseId;
    _auditLog = auditLog;
    _options = options;

    _ciMgr = CourseIntegrationManagerFactory.getInstance();
    _courseLmsInt = _ciMgr.getCourseIntegration(courseId);
    if (_courseLmsInt == null)
    {
      throw new KeyNotFoundException("Could not find CourseLmsIntegration for [" + _courseId.toExternalString() + "].");
    }
    if (_courseLmsInt.isConverted())
    {
      _auditLog.logAudit("Course [" + _courseId.toExternalString() + "] has already been converted.");
      return false;
    }

    // Options must be parsed before the in-conversion check, because AlreadyMarkedInConversion
    // decides whether an existing inConversion flag belongs to this caller.
    parseOptions();
    if (!_alreadyMarkedInConversion && _courseLmsInt.isInConversion())
    {
      throw new KeyNotFoundException("Course [" + _courseId.toExternalString() + "] is being converted by another thread.");
    }

    _migrationProvider = LmsProviderFactory.getMigrationProvider(_courseLmsInt.getLmsIntegrationId());
    _ccMgr = CourseCourseManagerFactory.getInstance();
    _course = CourseDbLoaderEx.Default_2.getInstance().loadByIdIgnoreRowStatus(_courseId);
    // The cross-listed child list is read once here. Flag updates and the later RowStatus change
    // both use this same snapshot.
    _childCourses = getChildCourseList();

    return true;
  }

  /**
   * Execute the course conversion.
   *
   * @param courseId      The crs pk id to convert
   * @param auditLog      The audit log to receive results
   * @param options       Any additional options controlling the conversion process
   */
  public void execute(Id courseId, Log auditLog, CourseIntegrationManagerEx.CourseConversionOption... options) throws Exception
  {
    // False means the course was already converted, so nothing is marked and nothing is rolled
    // back.
    if (!init(courseId, auditLog, options))
    {
      return;
    }

    // Marked before the try, so the finally block always clears inConversion, even when validation
    // rejects the request.
    markCourseConversionInProgress();

    // Stays false unless both the import and the data source step finish, so any failure records
    // converted=false.
    boolean conversionSucceeded = false;
    try
    {
      if (!validateConversion())
      {
        throw new PersistenceException("Course conversion request failed.  Invalid options provided for operation.");
      }

      performCourseImport();
      prepareIntegratedDataSource();
      conversionSucceeded = true;
    }
    catch (Exception e)
    {
      _auditLog.logError("Unexpected exception encountered, rolling back conversion", e);
      // Rollback runs before the rethrow. undoConversion catches its own errors, so the original
      // exception is what propagates.
      undoConversion();
      throw e;
    }
    finally
    {
      // Runs on success and on failure, which always clears inConversion for the parent and its
      // children.
      markCourseConversionFinished(conversionSucceeded);
    }
  }

  /**
   * Gather any option flags
   */
  private void parseOptions()
  {
    // Null entries are skipped. Options only set flags, so their order and any duplicates make no
    // difference.
    for (CourseIntegrationManagerEx.CourseConversionOption option : _options)
    {
      if (null != option)
      {
        switch (option)
        {
          case ConvertEpack:
            _handleEpack = true;
            break;
          case ConvertXlist:
            _handleXlist = true;
            break;
          case KeepDataSource:
            _changeDataSource = false;
            break;
          case SkipContent:
            _skipContent = true;
            break;
          case AlreadyMarkedInConversion:
            _alreadyMarkedInConversion = true;
            break;
        }
      }
    }
  }


  /**
   * Ensure that any options provided are valid for the conversion context.
   *
   * @return          true if valid, false otherwise
   */
  private boolean validateConversion() throws PersistenceException
  {
    // Only RowStatus 0 is accepted; any other value is treated as a disabled course.
    if (_course.getBbAttributes().getInteger("RowStatus").intValue() != 0)
    {
      _auditLog.logError("Conversion request for course with sourcedid " + _courseLmsInt.getSourcedidId() + " ignored because course is disabled.");
      return false;
    }

    // Publisher (ePack) and cross-listed courses are refused unless their option was passed
    // explicitly.
    if (!_handleEpack && getMigrationProvider().isPublisherCourse(_courseLmsInt))
    {
      _auditLog.logError("Conversion request for course with sourcedid " + _courseLmsInt.getSourcedidId() + " ignored because ePack conversion has not been enabled.");
      return false;
    }

    if (!_handleXlist && getCourseCourseManager().isCourseCrossListed( _courseId ))
    {
      _auditLog.logError("Conversion request for course with sourcedid " + _courseLmsInt.getSourcedidId() + " ignored because cross-listed conversion has not been enabled.");
      return false;
    }

    return true;
  }
  /**
   * Execute the conversion service to import the course content.
   */
  protected void performCourseImport() throws Exception
  {
    // SkipContent skips only the content import; the data source change and the flag updates still
    // happen.
    if (this._skipContent)
    {
      return;
    }

    // do the content conversion
    CourseContentPackageXO conversionStream = getMigrationProvider().convertCourse(_courseLmsInt);
    CourseConversionWrapper cWrapper = new CourseConversionWrapper();

    cWrapper.execute(_courseId, conversionStream, _auditLog);
  }

  /**
   * Flip the flags in the db to let others know we're converting
   */
  private void markCourseConversionInProgress()
  {
    setConversionFlagsForCourse( true, false );
  }


  /**
   * Flip the flags in the db to let others know we're done converting.
   * Set the converted flag based on whether or not the conversion was successful.
   */
  private void markCourseConversionFinished(boolean conversionSucceeded) throws PersistenceException, ValidationException
  {

    // Flags are saved first. On failure nothing else is written, and children are not disabled.
    setConversionFlagsForCourse( false, conversionSucceeded );

    if (!conversionSucceeded)
    {
      return;
    }

    CourseDbPersister coursePersister = CourseDbPersister.Default.getInstance();
    CourseDbLoaderImpl courseLoader = (CourseDbLoaderImpl)CourseDbLoader.Default.getInstance();
    Course crs = courseLoader.loadByIdIgnoreRowStatus( _courseLmsInt.getCourseId() );
    crs.getBbAttributes().setString("SourcedidSource", _courseLmsInt.getSourcedidSource() );
    coursePersister.persist( crs );

    // now that the parent course is converted, flip any child xlist courses RS=2
    // use the _childCourses list retrieved in the init() method
    for (CourseCourse cc : _childCourses)
    {
      CourseLmsIntegration courseLmsInt = _ciMgr.getCourseIntegration(cc.getChildCourseId());
      if (courseLmsInt == null)
      {
        _auditLog.logError("Could not locate CourseLmsIntegration record for " + cc.getChildCourseId());
        continue;
      }

      Course child = courseLoader.loadByIdIgnoreRowStatus( courseLmsInt.getCourseId() );

      child.getBbAttributes().setString("SourcedidSource", courseLmsInt.getSourcedidSource() );
      // Once the parent is converted, each cross-listed child gets RowStatus 2. A child without an
      // integration record is logged and skipped.
      child.getBbAttributes().setInteger("RowStatus", 2);
      coursePersister.persist( child );
    }
  }

  /**
   * Sets the inConversion and converted flags for the given course id and any cross-listed
   * child course ids.  The _childCourses collection is loaded in the init() method.
   */
  private void setConversionFlagsForCourse(boolean inConversion, boolean converted)
  {
    // The parent takes the inConversion value passed in, but children always get false, even while
    // the parent is marked in progress.
    _courseLmsInt.setInConversion(inConversion);
    _courseLmsInt.setConverted(converted);
    _ciMgr.saveCourseIntegration(_courseLmsInt);

    // now mark any child (xlist) courses we have loaded to set the inConversion=false and
    // converted flag based on whether or not the conversion succeeded
    for (CourseCourse cc : _childCourses)
    {
      CourseLmsIntegration courseLmsInt = _ciMgr.getCourseIntegration(cc.getChildCourseId());
      if (courseLmsInt == null)
      {
        _auditLog.logError("Could not locate CourseLmsIntegration record for " + cc.getChildCourseId());
        continue;
      }
      courseLmsInt.setInConversion(false);
      courseLmsInt.setConverted(converted);
      _ciMgr.saveCourseIntegration(courseLmsInt);
    }
  }

  /**
   * Get a list of CourseCourse (xlist) joins for the parent course.  May
   * return an empty list if there are none.
   */
  private List<CourseCourse> getChildCourseList() throws PersistenceException
  {
    try
    {
      // A KeyNotFoundException means there are no cross-listed children. The empty list turns the
      // child loops into no-ops.
      return CourseCourseDbLoader.Default.getInstance().loadByParentId( _courseLmsInt.getCourseId() );
    }
    catch (KeyNotFoundException knf)
    {
      return new ArrayList<CourseCourse>();
    }
  }

  /**
   * Called after course content is imported to set the course's datasource to
   * the new integrated LMS datasource.  Add the integrated course to the
   * integrated system.
   */
  private void prepareIntegratedDataSource() throws PersistenceException
  {
    // KeepDataSource leaves both the data source and the domain membership unchanged.
    if (!_changeDataSource)
    {
      return;
    }

    try
    {
      Id dataSrcId = getNewDataSource();
      Course course = updateCourseDataSource(dataSrcId);
      addCourseToDomain(course);
    }
    catch (ValidationException ve)
    {
      // Wrapped so that callers only need to handle PersistenceException.
      throw new PersistenceException(ve);
    }
  }

  private Id getNewDataSource() throws ValidationException, PersistenceException
  {
    // use the sourcedid source as the dataSourceBatchUid for the new course
    String dataSrcKey = _courseLmsInt.getSourcedidSource();
    Id dataSrcId = DataSourceManagerFactory.getInstance().loadOrCreateDataSourceForBatchUid(dataSrcKey);
    return dataSrcId;
  }

  private Course updateCourseDataSource( Id dataSrcId ) throws KeyNotFoundException, PersistenceException, ValidationException
  {
    Course course = CourseDbLoader.Default.getInstance().loadById(_courseId);
    course.setDataSourceId(dataSrcId);
    CourseDbPersister.Default.getInstance().persist(course);
    return course;
  }

  private void addCourseToDomain( Course course )
    throws PersistenceException, ValidationException
  {
    LmsIntegrationManager intMgr = LmsIntegrationManagerFactory.getInstance();
    LmsIntegration lmsInt = intMgr.getIntegrationById(_courseLmsInt.getLmsIntegrationId());

    DomainManager domainMgr = DomainManagerFactory.getInstance();
    Domain domain = domainMgr.getDomainByBatchUid(lmsInt.getInstitutionGlcid());
    // A missing domain is only logged as a warning; the conversion still counts as successful.
    if (null != domain)
    {
      domain.getCourseCollection().addCourse(course.getCourseId());
      domain.getCourseCollection().setCheckList(true);
      domainMgr.saveDomain(domain);
    }
    else
    {
      _auditLog.logWarning("Could not find domain with batch_uid " + lmsInt.getInstitutionGlcid());
    }
  }


  /**
   * Call to rollback a conversion after a failure.
   */
  private void undoConversion()
  {
    try
    {
      getMigrationProvider().undoCourseConversion(_courseLmsInt);
    }
    // catch errors from undoconversion, but don't swallow a ThreadDeath
    catch (Throwable t)
    {
      LogServiceFactory.getInstance().getDefaultLog().logError("undoconversion failed", t);
      // After logging, a ThreadDeath is rethrown; every other Throwable from the rollback is
      // swallowed.
      ExceptionUtil.checkForThreadDeath(t);
    }
  }

  protected MigrationProvider getMigrationProvider()
  {
    return _migrationProvider;
  }

  protected CourseCourseManager getCourseCourseManager()
  {
    return _ccMgr;
  }

}
