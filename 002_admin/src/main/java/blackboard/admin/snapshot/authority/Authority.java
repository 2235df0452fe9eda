/*
 * Drives one snapshot run: construction loads the data sources named in the settings, starts a
 * snapshot session and attaches the settings to the current thread. execute then hands this object
 * and the reader to the parser, whose objects are meant to arrive through queue and commit. commit
 * groups the queued objects by EntityType and sends each group to the persister for that type,
 * which is wrapped for an active LMS integration; it then saves, removes or saves-and-clones
 * according to the Operation. For SNAPSHOT runs, a persister session is opened once per entity
 * type, and releaseResources closes these sessions before ending the snapshot session. The static
 * clone helpers read their settings from the thread context, so they rely on a constructor having
 * attached them on the same thread.
 */
package blackboard.admin.snapshot.authority;

import blackboard.admin.data.IAdminObject;
import blackboard.admin.data.category.CourseCategory;
import blackboard.admin.data.category.CourseCategoryMembership;
import blackboard.admin.data.category.OrganizationCategory;
import blackboard.admin.data.category.OrganizationCategoryMembership;
import blackboard.admin.data.course.AdminCourse;
import blackboard.admin.data.course.AdminCourseCourse;
import blackboard.admin.data.course.CourseSite;
import blackboard.admin.data.course.CourseStandardSubDocument;
import blackboard.admin.data.course.Enrollment;
import blackboard.admin.data.course.Membership;
import blackboard.admin.data.course.Organization;
import blackboard.admin.data.course.OrganizationMembership;
import blackboard.admin.data.course.StaffAssignment;
import blackboard.admin.data.datasource.DataSource;
import blackboard.admin.data.role.PortalRoleMembership;
import blackboard.admin.data.user.ObserverAssociation;
import blackboard.admin.data.user.Person;
import blackboard.admin.integration.IntegrationImportContext;
import blackboard.admin.persist.course.CloneConfig;
import blackboard.admin.persist.course.CourseSiteLoader;
import blackboard.admin.persist.course.CourseSitePersister;
import blackboard.admin.persist.course.EnrollmentPersister;
import blackboard.admin.persist.course.OrganizationMembershipPersister;
import blackboard.admin.persist.course.OrganizationPersister;
import blackboard.admin.persist.course.StaffAssignmentPersister;
import blackboard.admin.persist.course.impl.AdminCourseCourseDbPersister;
import blackboard.admin.persist.course.impl.EnrollmentDbPersister;
import blackboard.admin.persist.course.impl.StaffAssignmentDbPersister;
import blackboard.admin.persist.datasource.DataSourceLoader;
import blackboard.admin.persist.datasource.DataSourcePersister;
import blackboard.admin.persist.integration.impl.CourseCourseLmsIntegrationPersister;
import blackboard.admin.persist.integration.impl.CourseLmsIntegrationPersister;
import blackboard.admin.persist.integration.impl.MembershipLmsIntegrationPersister;
import blackboard.admin.persist.integration.impl.PersonLmsIntegrationPersister;
import blackboard.admin.persist.user.PersonPersister;
import blackboard.admin.snapshot.SnapshotException;
import blackboard.admin.snapshot.config.ConfigurationManager;
import blackboard.admin.snapshot.config.OverriddenSnapshotSettingsHelper;
import blackboard.admin.snapshot.persist.Results;
import blackboard.admin.snapshot.persist.SnapshotPersister;
import blackboard.admin.snapshot.persist.impl.RemoteResults;
import blackboard.admin.snapshot.serialize.IParser;
import blackboard.admin.snapshot.util.ConversionUtility;
import blackboard.base.BbEnum;
import blackboard.base.InitializationException;
import blackboard.data.IBbObject;
import blackboard.data.ValidationException;
import blackboard.db.BbDatabase;
import blackboard.db.ConstraintViolationException;
import blackboard.db.DbTypeFactory;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.platform.StatusCode;
import blackboard.platform.contentsystem.manager.DocumentManagerEx;
import blackboard.platform.contentsystem.service.ContentSystemServiceExFactory;
import blackboard.platform.integration.LmsIntegration;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.persistence.PersistenceServiceFactory;
import blackboard.util.CollectionUtils;
import blackboard.util.StringUtil;
import blackboard.util.ThreadContextManager;

import com.google.common.base.Preconditions;

import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

/**
 * Subclasses supply the parser and reader; the expected order is construct, execute, then
 * releaseResources, which execute already calls in its finally block.
 */
public abstract class Authority
{
  public static final String DEFAULT_ENCODING = "US-ASCII";

  /**
   * Holds the settings per thread; the logging constructor attaches them, and getSettings plus the
   * static clone code read them back.
   */
  private final static ThreadContextManager _threadContext = new ThreadContextManager(true);

  /**
   * Protected so that subclasses can swap in their own logger after construction.
   */
  protected AuthorityLogger _logger;

   /**
    * Opened ahead of parsing by execute, and only for SNAPSHOT; it may be null, in which case
    * every session is opened lazily.
    */
   protected SnapshotPersister<?> _activePersister;

  /**
   * Buffer filled by queue and drained by commit, which clears it whenever its finally block
   * completes.
   */
  protected List<IAdminObject> _adminObjects;

  protected Reader         _reader;

  /**
   * Wall-clock start in milliseconds, taken when the base constructor runs.
   */
  protected long           _start;
  protected IParser        _parser;

  /**
   * Returned by beginSnapshotSession; it stays null when the constructor without a logger is used.
   */
  protected String         _sessionId;
  /**
   * Entity types whose persister has already had createSession for this session; it prevents a
   * second createSession and tells releaseResources which sessions to close.
   */
  private final Set<EntityType> _initializedPersisters = new HashSet<>();

  private final ConfigurationManager _config;
  private final Operation  _operation; 
  private DataSource _dataSource;
  /**
   * Loaded from membership.datasource.key and passed to the clone step, which fills in its own
   * value when this one is null.
   */
  private DataSource _membershipDataSource;
  /**
   * Moves from INITIALIZING to OPERATING to EXITED, or to ABORTING when construction fails.
   */
  private StatusCode _statusCode;
  
  /**
   * Collects the course ids of every saved batch whose persister handles enrollments, organization
   * memberships or staff assignments.
   */
  private Set<String> _enrollmentCourseIds = new HashSet<String>();
  
  /**
   * Full constructor: after the shared setup, it loads the data sources, begins the snapshot
   * session and attaches the settings to the thread, in that order.
   */
  protected Authority(Properties settings,
                      SnapshotPersister<?> activePersister,
                      IParser parser,
                      Reader reader,
                      Writer logger,
                      Operation operation)
    throws InitializationException
  {
    // The six-argument constructor takes the logger last; it does the database check, merges the
    // system properties and creates the configuration.
    this(settings, activePersister, parser, reader, operation, logger);
    String dataSourceKey = null;
    
    try
    {
      DataSourceLoader loader = DataSourceLoader.Default.getInstance();
      // An absent or empty key leaves _dataSource null, yet SNAPSHOT runs need it because
      // initPersistence reads its batch uid.
      dataSourceKey = _config.getSetting("data.source.key");
      if (dataSourceKey != null && dataSourceKey.length() > 0)
      {
        _dataSource = loader.loadByBatchUid(dataSourceKey);
      }
      
      // get the default membership data source, it will be set to "" if this setting is
      // not present.
      dataSourceKey = _config.getSetting("membership.datasource.key", "");
      if (dataSourceKey != null && dataSourceKey.length() > 0)
      {
        _membershipDataSource = loader.loadByBatchUid(dataSourceKey);
      }
    }
    catch (KeyNotFoundException e)
    {
      // dataSourceKey holds whichever key was being looked up when loading failed, so the message
      // names the missing one. For example, if the main key loads but the membership key is
      // unknown, the membership key is reported.
      _statusCode = StatusCode.ABORTING;
      throw new InitializationException(_config.getMessage("nonexistent.datasource.msg",
                                                           dataSourceKey),
                                        e);
    }
    catch (Exception e)
    {
      // For CLONE only, any other failure falls back to the SYSTEM data source; this replaces
      // _dataSource even when the main key had loaded and only the membership lookup failed.
      if (operation != Operation.CLONE)
      {
        _statusCode = StatusCode.ABORTING;
        throw new InitializationException(_config.getMessage("controller.init.failure"), e);
      }
      else
      {
        try
        {
          DataSourceLoader loader = DataSourceLoader.Default.getInstance();
              // Fall back to System Data Source
              _dataSource = loader.loadByBatchUid("SYSTEM");

        }
        catch (Exception nest)
        {
          _statusCode = StatusCode.ABORTING;
          throw new InitializationException(_config.getMessage("controller.init.failure"), nest);
        }

      }
    }
    finally 
    {
      // This runs even while an exception propagates; every throwing catch path sets ABORTING
      // first, so a session is begun only after a successful load or the CLONE fallback.
      if (_statusCode != StatusCode.ABORTING)
      {
        try
        {
          DataSourcePersister dataSourcePersister = DataSourcePersister.Default.getInstance();
          // This id ties together the persister createSession, save and closeSession calls and the
          // final endSnapshotSession.
          _sessionId = dataSourcePersister.beginSnapshotSession();
        }
        catch (PersistenceException e)
        {
          _statusCode = StatusCode.ABORTING;
          throw new InitializationException(_config.getMessage("controller.init.failure"), e);
        }
      }
    }
    
    // These are the caller's own Properties, with the system properties already merged in by the
    // shared constructor; a null argument is attached as null, which getSettings turns into an
    // empty set.
    _threadContext.attachThreadContext(settings);
  }
  
  public AuthorityLogger getLogger()
  {
    return _logger;
  }
  
  /**
   * Returns a properties object that contains the settings provided during for this controller.
   * 
   * @return a properties object that contains the settings provided during for this controller.
   */
  public static Properties getSettings()
  {
    // Per-thread lookup; when nothing was attached, a new empty Properties is returned, so callers
    // never get null, but anything stored in it is not kept.
    Properties props = (Properties)_threadContext.getThreadContext();
    if (props == null)
    {
      return new Properties();
    }
    else
    {
      return props;
    }
  }
  
  /**
   * Loads no data source, begins no snapshot session and attaches nothing to the thread context,
   * so the session id and both data sources remain null.
   */
  protected Authority(Properties settings,
      SnapshotPersister<?> activePersister,
      IParser parser,
      Reader reader,
      Operation operation)
  {
    this(settings, activePersister, parser, reader, operation, null);
  }
  
  protected Authority(Properties settings,
                      SnapshotPersister<?> activePersister,
                      IParser parser,
                      Reader reader,
                      Operation operation,
                      Writer logger)
  {
    // Preconditions.checkState throws IllegalStateException when the default database is
    // PostgreSQL; the check is skipped when there is no default database.
    if((null != BbDatabase.getDefaultInstance()))
    {
      Preconditions.checkState(
          DbTypeFactory.getInstanceByTypeName("pgsql") != BbDatabase.getDefaultInstance().getType(),
          "Snapshot is not supported on PostgreSQL.");
    }
    
    if (settings == null)
    {
      settings = new Properties();
    }
    // System properties overwrite settings with the same key, and a non-null caller object is
    // changed in place.
    settings.putAll(System.getProperties());

    _statusCode = StatusCode.INITIALIZING;
    _reader = reader;
    _config = ConfigurationManager.getInstance(settings);
    _start = System.currentTimeMillis();
    _activePersister = activePersister;
    _parser = parser;
    _adminObjects = new ArrayList<IAdminObject>();
    _operation = operation;
    // The writer may be null, as it is when called from the constructor without a logger.
    _logger = new AuthorityLogger(_config, logger);
  }

  public ConfigurationManager getConfigurationManager()
  {
    return _config;
  }
  
  public Operation getOperation()
  {
    return _operation;
  }
  
  /**
   * Drives the snapshot controller.  The parser walks the stream and sends
   * found objects back to the controller.  Resources are released once the
   * parser has finished.
   */
  public void execute() throws SnapshotException, PersistenceException
  {
    _statusCode = StatusCode.OPERATING;
    try
    {
      // Other persisters get their sessions lazily in getActivePersister; only the active one is
      // opened before parsing starts.
      if (_activePersister != null && getOperation() == Operation.SNAPSHOT)
      {
        _logger.stdOutWriteMessage(_config.getMessage("snapshot.session.initialization.start"));
        initPersistence(_activePersister);
        _logger.stdOutWriteMessage(_config.getMessage("snapshot.session.initialization.end"));
      }
      
      _parser.init(this, _reader);
      
      _parser.execute();
    }
    finally
    {
      // Resources are released even when the parser throws; EXITED is set only on normal
      // completion.
      releaseResources();
    }
    
    _statusCode = StatusCode.EXITED;
  }
  
  
  public void setStatus(StatusCode statusCode)
  {
    this._statusCode = statusCode;
  }

  public StatusCode getStatus()
  {
    return _statusCode;
  }
  
  public String getSessionId()
  {
    return _sessionId;
  }
  
  public DataSource getDataSource()
  {
    return _dataSource;
  }
  
  public void setDataSource(DataSource dataSource)
  {
    _dataSource = dataSource;
  }
  
  public void releaseResources()
  {
    // Non-SNAPSHOT runs never open persister sessions, so only the snapshot session is ended.
    if (getOperation() != Operation.SNAPSHOT)
    {
      endSnapshotSession();
      return;
    }
    
    _logger.stdOutWriteMessage(_config.getMessage("snapshot.session.finalization.start"));
    
    boolean completedNormally = true;
    for (EntityType entityType : _initializedPersisters)
    {
      // The non-short-circuit &= tries every session even after a failure; one failure keeps the
      // snapshot session open.
      completedNormally &= closeSession(entityType);
    }
    
    if (completedNormally)
    {
      endSnapshotSession();
    }
    
    _logger.stdOutWriteMessage(_config.getMessage("snapshot.session.finalization.end"));
  }
  
  /**
   * Returns false only when looking up the persister throws, because the overload below logs and
   * swallows its own errors.
   */
  private boolean closeSession(EntityType entityType)
  {
    boolean completedNormally = true;
    try
    {
      closeSession(getPersister(entityType));
    }
    catch(Exception e)
    {
      completedNormally = false;
      String msg = getConfigurationManager().getMessage("snapshot.persister.stop");
      _logger.logWarning(MessageFormat.format(msg, getSessionId()), e);
    }
    return completedNormally;
  }
  
  private void closeSession(SnapshotPersister<?> persister)
  {
    try
    {
      persister.closeSession(getSessionId());
    }
    catch(Exception e)
    {
      String msg = getConfigurationManager().getMessage("snapshot.persister.stop");
      _logger.logWarning(MessageFormat.format(msg, getSessionId()), e);
    }
  }
  
  /**
   * A failure to end the session is logged as a warning and not rethrown, so cleanup never fails
   * the run.
   */
  private void endSnapshotSession()
  {
    try
    {
      DataSourcePersister.Default.getInstance().endSnapshotSession(_sessionId);
    }
    catch (PersistenceException e)
    {
      _logger.logWarning(_config.getMessage("snapshot.session.finalization.end"), e);
    }
  }
  
  /**
   * Chooses the persister from the type of the first object in the list, which commit ensures is a
   * single-type group. Course-type persisters save through the clone-aware path, and the other
   * persisters call save directly.
   */
  protected Results delegatePersistence(List<? extends IAdminObject> list)
  throws PersistenceException
  {
    SnapshotPersister persister = getActivePersister(list);
    Results          results = null;
    
    if (_operation == Operation.SNAPSHOT ||
        _operation == Operation.MANUAL ||
        _operation == Operation.CLONE)
    {
      if (isActiveCoursePersister(persister))
      {
        results = delegateAdminCoursePersistence(list, persister, getSessionId(), _membershipDataSource, true);
      }
      else
      {
        results = persister.save(list, getSessionId());
      }
    }
    else if (_operation == Operation.REMOVE)
    {
      // Course content is removed before the course records are removed, when
      // course.delete.content is set; a failure here is only logged, so the removal still runs.
      if (isActiveCoursePersister(persister) && shouldRemoveAllCourseFiles())
      {
        deleteCourseFiles(list);
      }

      results = persister.remove(list);
    }

    return results;
  }

  private void deleteCourseFiles(List<? extends IAdminObject> list)
  {
    DocumentManagerEx docMgrEx = ContentSystemServiceExFactory.getInstance().getDocumentManagerEx();
    String[] batchUids = toBatchUids(list);

    try
    {
      docMgrEx.removeCourseContent(batchUids);
    }
    catch (Exception e)
    {
      _logger.logWarning(_config.getMessage("snapshot.delete.coursefiles.failed"), e);
    }
  }

  /**
   * Only AdminCourse entries add a batch uid; a null or empty list gives an empty array.
   */
  private String[] toBatchUids(List<? extends IAdminObject> list)
  {
    List<String> results = new ArrayList<String>();
    
    if ((list != null) && (list.size() > 0))
    {
      for (Object adminObject : list)
      {
        if (adminObject instanceof AdminCourse)
        {
          results.add(((AdminCourse) adminObject).getBatchUid());
        }
      }
    }

    return results.toArray(new String[results.size()]);
  }

  /**
   * Reads course.delete.content, falling back to the DeleteContent default when the setting is
   * absent.
   */
  private boolean shouldRemoveAllCourseFiles()
  {
    // determine if configuration indicates that all course files should
    // be removed when a course is deleted
    boolean removeContent = ConversionUtility.getBoolean(getConfigurationManager().getSetting(
        "course.delete.content",
        ConfigurationManager.GeneralSetting.DeleteContent.getDefaultValue()));

    return removeContent;
  }

  /**
   * CourseLmsIntegrationPersister is the wrapper that decoratePersister puts around
   * CourseSitePersister, so course batches still match this check when an integration is active.
   */
  private boolean isActiveCoursePersister(SnapshotPersister<?> persister)
  {
    return (persister instanceof CourseSitePersister) || 
           (persister instanceof OrganizationPersister) ||
           (persister instanceof CourseLmsIntegrationPersister);
  }

  private boolean isEnrollmentPersister(SnapshotPersister<?> persister)
  {
    return (persister instanceof EnrollmentPersister) ||
           (persister instanceof OrganizationMembershipPersister) ||
           (persister instanceof StaffAssignmentPersister);
  }

  /**
   * Clone candidates are chosen before save, because save may create the course and a missing
   * course is one reason to clone. Cloning runs after save, so the target batch uid has been
   * persisted, and clone errors are merged into the save results.
   */
  public static Results delegateAdminCoursePersistence(List objects, SnapshotPersister<?> persist, String session, DataSource adminMembershipDataSource,
                                                       boolean doClone)
    throws PersistenceException
  {
    // save AdminCourses within the "objects" list and clone the items AFTER the save has completed
    List<AdminCourse> cloneList = null;

    if (doClone)
    {
        cloneList = cloneCheck(objects);
    }

    Results results = persist.save(objects, session);

    if (cloneList != null && !cloneList.isEmpty())
    {
      Results cloneResults = doClone(cloneList, adminMembershipDataSource);
      ConversionUtility.mergeResults(cloneResults, results);
    }

    return results;

  }
  
  /**
   * Removes duplicates by batch uid, keeping the first occurrence; the HashMap means the returned
   * list does not follow input order. A PersistenceException from the check escapes before
   * anything is saved.
   */
  private static List<AdminCourse> cloneCheck(List<AdminCourse> adminCourses) throws PersistenceException
  {
    Map<String, AdminCourse> coursesToClone = new HashMap<String, AdminCourse>();
    AdminCourse course;
    
    for (Iterator<AdminCourse> iter = adminCourses.iterator(); iter.hasNext();)
    {
      course = iter.next();

      if (coursesToClone.containsKey(course.getBatchUid()))
        continue;

      if (_cloneCheck(course))
      {
        coursesToClone.put(course.getBatchUid(), course);
      }
    }
    
    return new ArrayList<AdminCourse>(coursesToClone.values());
  }
  
  /**
   * Builds a clone configuration from the thread settings, then clones each course in turn. A
   * PersistenceException is recorded against that course and the loop continues; other exceptions
   * propagate.
   */
  private static Results doClone(List<AdminCourse> adminCourses, DataSource membershipDataSource)
    throws   PersistenceException
    {
    CloneConfig cfg = ConfigurationManager.getCloneConfiguration(getSettings());

      
    Properties properties = getSettings();
    String dataSourceKey = properties.getProperty("membership.datasource.key", "");

    // if a data source has not already been specified in the controller and
    // the corresponding setting has been set lets set cloned courses to use that.
    // onto the clone configuration.
    if (membershipDataSource == null &&
        dataSourceKey.length() > 0)
    {
      DataSourceLoader loader = DataSourceLoader.Default.getInstance();
      membershipDataSource = loader.loadByBatchUid(dataSourceKey);
    }
    
    if (membershipDataSource != null)
    {
      cfg.setMembershipDataSourceId(membershipDataSource.getId());
    }
    
    String hostName = properties.getProperty("host.name");
    
    cfg.setHostName(hostName);

    BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("snapshot");
    String sourceName = bundle.getString("snapshot.copy.into.title");
    cfg.setSourceName(sourceName);
    cfg.setIsCommandLineRequest(true);

    Results results = new RemoteResults();

    for (AdminCourse course : adminCourses)
    {
      try
      {
        _doClone(course, cfg);
      }
      catch (PersistenceException e)
      {
        results.addError(course, e);
      }
    }

    return results;
  }
  
  /**
   * All courses share one CloneConfig, so per-course overrides are applied just for this clone and
   * restored in finally; otherwise the next course in doClone would inherit them.
   */
  private static void _doClone(AdminCourse course, CloneConfig config)
  throws PersistenceException
  {
    CourseSitePersister persister = CourseSitePersister.Default.getInstance();
    OverriddenSnapshotSettingsHelper overiddenSettingsHelper = new OverriddenSnapshotSettingsHelper(config);
    boolean hasOverriddenSettings = overiddenSettingsHelper.hasOverriddenConfiguration(course.getBbAttributes());
    
    try 
    {
      if (hasOverriddenSettings)
      {
        overiddenSettingsHelper.updateCloneConfigWithOverriddenSettings(course.getBbAttributes());
      }
      
      // Copies the course with the template batch uid into the course with this object's batch
      // uid.
      persister.clone(course.getTemplateBatchUid(),
                              course.getBatchUid(),
                              config);
    }
    catch (ValidationException e)
    {
      // Wrapping these as PersistenceException lets doClone record them per course rather than
      // stopping the loop.
      throw new PersistenceException(e);
    }
    catch (ConstraintViolationException e)
    {
      throw new PersistenceException(e);
    }
    finally
    {
      if (hasOverriddenSettings)
      {
        overiddenSettingsHelper.restoreOriginalSnapshotSettings();
      }
    }
  }

  /**
   * Decides whether a course needs cloning: no template means no clone; otherwise it clones when
   * the course does not exist yet or its TemplateBatchUid attribute is dirty.
   */
  private static boolean _cloneCheck(AdminCourse course)
    throws PersistenceException
  {
    String templateBatchUid = course.getTemplateBatchUid();

    // determine if there is a value in TemplateBatchUid
    if (StringUtil.isEmpty(templateBatchUid))
    {
      return false;
    }

    boolean exists = false;
    
    // does course exist?
    CourseSiteLoader loader = CourseSiteLoader.Default.getInstance();

    try
    {
      loader.load(course.getBatchUid());
      exists = true;
    }
    catch (PersistenceException e)
    {
      StringWriter writer = new StringWriter();
      e.printStackTrace(new PrintWriter(writer, true));
      String msg = writer.getBuffer().toString();
      // KeyNotFoundException is found by searching the printed stack trace text, so it is matched
      // anywhere in the cause chain.
      if (msg.indexOf("KeyNotFoundException") != -1)
      {
        // ignore this error since that probably means that no course was
        // found and hence we must create a new one!
      }
      else
      {
        // throw exception - this will cause the snapshot to stop
        // for this course, but continue with other courses
        throw e;
      }
    }

    // clone if the course doesn't exist yet or TemplateBatchUid is dirty
    return !exists || course.getBbAttributes().getBbAttribute("TemplateBatchUid").getIsDirty();
  }

  
  /**
   * Uses the first element only; an empty list makes list.get(0) throw IndexOutOfBoundsException,
   * and a mixed list is handled as the first object's type.
   */
  protected SnapshotPersister<?> getActivePersister(List<? extends IAdminObject> list)
  	throws PersistenceException
  {
    SnapshotPersister<?> persister;
    EntityType entityType = EntityType.fromAdminObject(list.get(0));
    persister = getPersister(entityType);
    
    initPersistence(persister, entityType);
    
    return persister;
  }
  
  /**
   * Each call fetches the persister by name and wraps it again, so repeated calls may return
   * different wrapper instances.
   */
  protected SnapshotPersister<?> getPersister(EntityType entityType) throws PersistenceException
  {
    return entityType.getPersister(this);
  }
  
  private EntityType getPersisterBit(SnapshotPersister<?> persister) throws PersistenceException
  {
    return EntityType.fromPersister(persister, this);
  }

  /**
   * Returns the persister unchanged when no integration is active in the import context, or when
   * its type has no LMS wrapper.
   */
  private SnapshotPersister<?> decoratePersister(SnapshotPersister<?> persister)
  {
    LmsIntegration integration = IntegrationImportContext.getInstance().getIntegration();
    
    if (integration == null)
    {
      return persister;
    }

    SnapshotPersister<?> decoratedPersister = persister;
    if (persister instanceof PersonPersister)
    {
      decoratedPersister = new PersonLmsIntegrationPersister(integration, (PersonPersister) persister, this);
    }
    else if (persister instanceof CourseSitePersister)
    {
      decoratedPersister = new CourseLmsIntegrationPersister(integration, (CourseSitePersister) persister, this);
    }
    else if ((persister instanceof EnrollmentDbPersister) ||
             (persister instanceof StaffAssignmentDbPersister))
    {
      decoratedPersister = new MembershipLmsIntegrationPersister(integration, persister, this);
    }
    else if (persister instanceof AdminCourseCourseDbPersister)
    {
      decoratedPersister = new CourseCourseLmsIntegrationPersister(integration, (AdminCourseCourseDbPersister) persister, this);
    }
    
    return decoratedPersister;
  }
  
  /**
   * TreeMap orders enum keys by declaration, so groups are committed in EntityType order, whatever
   * the queue order. For example, queuing Person, Enrollment, Course commits Course, then
   * Enrollment, then Person; within a group, queue order is kept.
   */
  private Collection<List<IAdminObject>> splitByType(List<? extends IAdminObject> adminObjects)
  {
    Map<EntityType, List<IAdminObject>> output = new TreeMap<EntityType, List<IAdminObject>>();
    for (IAdminObject adminObject : adminObjects)
    {
      EntityType t = EntityType.fromAdminObject(adminObject);
      List<IAdminObject> list = output.get(t);
      if (list == null)
      {
        list = new ArrayList<IAdminObject>();
        output.put(t, list);
      }
      
      list.add(adminObject);
    }
    
    return output.values();
  }
  
  /**
   * fromPersister may build a persister for every entity type before finding a match, so this path
   * costs more than the overload that takes a type.
   */
  private void initPersistence(SnapshotPersister<?> persister)
  throws PersistenceException
  {
    if (getOperation() != Operation.SNAPSHOT) { return; }
      
    initPersistence(persister, getPersisterBit(persister));
  }

  /**
   * Opens at most one session per entity type for each Authority, and only in SNAPSHOT runs; it
   * relies on _dataSource being set.
   */
  private void initPersistence(SnapshotPersister<?> persister, EntityType entityType)
  throws PersistenceException
  {
    if (getOperation() != Operation.SNAPSHOT) { return; }

    if (_initializedPersisters.contains(entityType))
    {
      return;
    }
    
    persister.createSession(_dataSource.getBatchUid(), _sessionId);
    _initializedPersisters.add(entityType);
  }
  
  /**
   * Flush out any {@link IAdminObject} stored during processing.
   * 
   * @see Authority#queue(IAdminObject)
   */
  public void commit() throws SnapshotException
  {
    if (_adminObjects.isEmpty())
      return;

    Results          results = null;
    Collection<List<IAdminObject>> adminObjectsList = null;
    
    try
    {
      adminObjectsList = splitByType(_adminObjects);
      for (List<IAdminObject> adminObjects : adminObjectsList)
      {
        // Errors from each group's results are logged per group; a group that fails does not roll
        // back the groups saved before it.
        results = delegatePersistence(adminObjects);

        // log errors reported in the commit results
        _logger.logErrorsFromCommit(adminObjects, results);
      }
    }
    catch (PersistenceException e)
    {
      // A PersistenceException is logged against every queued object, including those in groups
      // already saved. The return still lets the finally block run.
      for (IBbObject adminObject : _adminObjects)
      {
        _logger.logError(adminObject,
                        adminObject.getBbAttributes().getSafeString("embed"),
                        e);
      }
      return;
    }
    finally
    {
      try
      {
        // This looks up the persister for the whole unsplit queue, so course ids are gathered only
        // when the first queued object is an enrollment, organization membership or staff
        // assignment.
        SnapshotPersister<?> persister = getActivePersister(_adminObjects);
        
        if (    !CollectionUtils.isEmpty(_adminObjects)
            && (_operation == Operation.SNAPSHOT || _operation == Operation.MANUAL || _operation == Operation.CLONE ) )
        {
          if ( isEnrollmentPersister(persister) )
          {
            _enrollmentCourseIds.addAll(Membership.getCourseIdsSet(_adminObjects));
          }
          
        }
      }
      catch (Exception e)
      {
        // Throwing here replaces any exception already in flight and skips the clear below, so the
        // queue keeps its objects.
        throw new SnapshotException("Error adding course ids", e);
      }
      
      // Clearing means each queued object is committed at most once.
      _adminObjects.clear();
    }
  }

  /**
   * No duplicate check; objects build up until the next commit.
   */
  public void queue(IAdminObject adminObject)
  {
    _adminObjects.add(adminObject);
  }

  
  /**
   * Type-safe enumeration of the four run modes: only SNAPSHOT opens per-type persister sessions;
   * MANUAL and CLONE save without them; REMOVE removes.
   */
  public static final class Operation
  extends BbEnum
  {

    public static final Operation SNAPSHOT = new Operation("SNAPSHOT");
    public static final Operation MANUAL   = new Operation("MANUAL");
    public static final Operation REMOVE   = new Operation("REMOVE");
    public static final Operation CLONE   = new Operation("CLONE");


    private Operation(String enumFieldName)
    {
      super(enumFieldName);
    }

    static final long serialVersionUID = 1L;
  }

  public boolean checkLicense()
  {
    // Always true unless a subclass overrides it.
    return Boolean.TRUE;
  }

  /**
   * Maps each admin object class to the persister name registered with the database persistence
   * manager. Declaration order sets the commit order in splitByType and decides which entry wins
   * in fromAdminObject.
   */
  public enum EntityType {
    Course(CourseSite.class, "CourseSitePersister")
    , CourseCategory(CourseCategory.class, "CourseCategoryPersister")
    , CourseCategoryMember(CourseCategoryMembership.class, "CourseCategoryMembershipPersister")
    , CourseCourse(AdminCourseCourse.class, "AdminCourseCoursePersister")
    , CourseStandardSubDoc(CourseStandardSubDocument.class, "CourseStandardSubDocumentPersister")
    , Enrollment(Enrollment.class, "EnrollmentPersister")
    , ObserverAssociation(ObserverAssociation.class, "ObserverAssociationPersister")
    , Organization(Organization.class, "OrganizationPersister")
    , OrganizationCategory(OrganizationCategory.class, "OrganizationCategoryPersister")
    , OrganizationCategoryMember(OrganizationCategoryMembership.class, "OrganizationCategoryMembershipPersister")
    , OrganizationMember(OrganizationMembership.class, "OrganizationMembershipPersister")
    , Person(Person.class, "PersonPersister")
    , PortalRoleMember(PortalRoleMembership.class, "PortalRoleMembershipPersister")
    , Staff(StaffAssignment.class, "StaffAssignmentPersister");
    
    private final Class<? extends IAdminObject> _entityClass;
    private final String _persisterType;
    
    private EntityType(Class<? extends IAdminObject> entityClazz, String persisterType)
    {
      _entityClass = entityClazz;
      _persisterType = persisterType;
    }
    
    /**
     * The persister is looked up by its registered name and then wrapped for any active LMS
     * integration.
     */
    public SnapshotPersister<?> getPersister(Authority authority)
    throws PersistenceException
    {
      SnapshotPersister<?> persister = (SnapshotPersister<?>) PersistenceServiceFactory
          .getInstance().getDbPersistenceManager().getPersister(_persisterType);
      
      return authority.decoratePersister(persister);
    }
  

    
    /**
     * The first constant whose class is the object's class or one of its supertypes wins, so
     * earlier entries take priority. An object matching no entry throws RuntimeException.
     */
    public static EntityType fromAdminObject(IAdminObject adminObject)
    {
      for (EntityType entityType : EntityType.values())
      {
        if (entityType._entityClass.isAssignableFrom(adminObject.getClass()))
        {
          return entityType;
        }
      }
      
      throw new RuntimeException("Unknown entity " + adminObject);
    }
    
    /**
     * Builds each constant's persister in turn and matches when that persister's class is the
     * given persister's class or a superclass of it; no match throws PersistenceException.
     */
    public static EntityType fromPersister(SnapshotPersister<?> persister, Authority authority)
    throws PersistenceException
    {
      for (EntityType entityType : EntityType.values())
      {
        SnapshotPersister<?> entityPersister = entityType.getPersister(authority);
        if (entityPersister.getClass().isAssignableFrom(persister.getClass()))
        {
          return entityType;
        }
      }
      
      throw new PersistenceException("Unknown persister " + persister.getClass());
     
    }
  }
}
