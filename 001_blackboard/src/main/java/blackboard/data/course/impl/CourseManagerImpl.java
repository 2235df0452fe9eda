/*
 * Manages course records and the state around them. Deleting a course loads it, queues a deletion
 * notice to each available proxy tool, deletes the row, then moves its files into the recycle area
 * and purges its content-system resources. Other methods copy settings from one course to another,
 * apply a default design template, and keep welcome-page preferences in the system and course
 * registries behind entitlement checks. Help text and alerts are gathered from extension
 * providers. The class has no instance fields, so nothing is shared between calls except the
 * constants.
 */
package blackboard.data.course.impl;

import blackboard.base.FormattedText;
import blackboard.data.ValidationException;
import blackboard.data.course.Course;
import blackboard.data.course.CourseManagerEx;
import blackboard.data.course.CourseSettingCXHelper;
import blackboard.data.navigation.DesignTemplate;
import blackboard.data.registry.CourseRegistryUtil;
import blackboard.data.registry.SystemRegistryEntry;
import blackboard.data.registry.SystemRegistryUtil;
import blackboard.persist.CourseTypes;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PkId;
import blackboard.persist.course.CourseDbLoader;
import blackboard.persist.course.CourseDbPersister;
import blackboard.persist.navigation.DesignTemplateDbLoader;
import blackboard.platform.contentsystem.manager.PrivateDocumentManager;
import blackboard.platform.contentsystem.service.ContentSystemServiceExFactory;
import blackboard.platform.course.CourseAlertProvider;
import blackboard.platform.course.CourseWelcomePageHelp;
import blackboard.platform.extension.service.ExtensionRegistryFactory;
import blackboard.platform.filesystem.FileSystemException;
import blackboard.platform.filesystem.FileSystemService;
import blackboard.platform.filesystem.FileSystemServiceFactory;
import blackboard.platform.filesystem.manager.CourseFileManager;
import blackboard.platform.integration.service.CourseIntegrationManager;
import blackboard.platform.integration.service.CourseIntegrationManagerFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.proxytool.ProxyToolManagerFactory;
import blackboard.platform.proxytool.ProxyToolUtil;
import blackboard.platform.proxytool.dao.ProxyTool;
import blackboard.platform.registry.SystemRegistryEntryManagerFactory;
import blackboard.platform.security.Entitlement;
import blackboard.platform.security.SecurityUtil;
import blackboard.platform.servlet.processing.LongRunningTaskThreadPoolService;
import blackboard.platform.servlet.processing.LongRunningTaskThreadPoolServiceFactory;
import blackboard.platform.term.Term;
import blackboard.platform.term.TermManager;
import blackboard.platform.term.TermManagerFactory;
import blackboard.util.FileUtil;
import blackboard.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

public class CourseManagerImpl implements CourseManagerEx
{
  /**
   * Per-course registry key for the welcome-page flag, written by setWelcomePageCoursePreference
   * and read by isWelcomePageCourseDisabled.
   */
  public static final String WP_SETTING_KEY = "courseSplashDonotshow";

  /**
   * One shared empty HTML text, returned by getWelcomePageCustomHelp whenever no custom text is
   * stored.
   */
  private static final FormattedText WP_DEFAULT_TEXT = new FormattedText("",FormattedText.Type.HTML);
  /**
   * The system keys come in org/crs pairs: a COMMUNITY service level selects the org key and any
   * other level, including null, selects the crs key.
   */
  private static final String WP_CRS_SETTING_KEY = "welcome_page.crs.hide_help";
  private static final String WP_ORG_SETTING_KEY = "welcome_page.org.hide_help";
  private static final String WP_CRS_CUSTOM_TEXT = "welcome_page.crs.custom_help.text";
  private static final String WP_ORG_CUSTOM_TEXT = "welcome_page.org.custom_help.text";
  /**
   * Viewing and setting a course's own flag need only this entitlement, while system-wide changes
   * need one of the two MODIFY entitlements below.
   */
  private static final String WP_VIEW_ENTITLEMENT = "course.assistance.VIEW";
  private static final String WP_CRS_MODIFY_ENTITLEMENT = "system.course.settings.MODIFY";
  private static final String WP_ORG_MODIFY_ENTITLEMENT = "system.org.generic.MODIFY";

  /**
   * @see blackboard.data.course.CourseManager#remove(blackboard.persist.Id)
   */
  @Override
  public void remove(Id id)
    throws PersistenceException, IOException, FileSystemException
  {
    // Neither remove method checks entitlement or integration ownership for a single id; that
    // happens only in the list overload.
    CourseDbLoader courseLoader = CourseDbLoader.Default.getInstance();
    CourseDbPersister persister = CourseDbPersister.Default.getInstance();

    // The course is loaded before the delete because recycle needs its course id string, which
    // cannot be read once the row is gone.
    Course course = courseLoader.loadById(id);

    // before deleting give proxy tools a chance to react.
    notifyProxyTools(course);

    // The row is deleted before the files are moved, so if recycle throws, the row stays deleted
    // and the exception reaches the caller.
    persister.deleteById(id);

    recycle(course.getCourseId());
  }

  /**
   * @see blackboard.data.course.CourseManager#remove(java.util.List, java.lang.String)
   */
  @Override
  public List<Course> remove(List<Id> ids, String courseType)
    throws PersistenceException, IOException, FileSystemException
  {
    // Collects the courses that were found but not deleted; ids that fail to load are only logged
    // and appear in neither outcome.
    List<Course> unremovedCourses = new ArrayList<Course>();
    String entitlementUid;

    CourseDbLoader courseLoader = CourseDbLoader.Default.getInstance();
    // Any courseType other than the COURSES name, organizations included, needs the org delete
    // entitlement; courseType must not be null because equals is called on it.
    if (courseType.equals(CourseTypes.COURSES.name()))
    {
      entitlementUid = "system.course.DELETE";
    }
    else
    {
      entitlementUid = "system.org.DELETE";
    }
    CourseDbPersister persister = CourseDbPersister.Default.getInstance();
    // Integration ownership is tested before the entitlement, so a course owned by an integration
    // is kept even for a user allowed to delete it.
    CourseIntegrationManager mgr = CourseIntegrationManagerFactory.getInstance();

    for (Id id : ids)
    {
      Course course;
      try
      {
        // Only KeyNotFoundException is caught here, so any other PersistenceException ends the
        // loop and leaves the courses already deleted deleted.
        course = courseLoader.loadById(id);
      }
      catch (KeyNotFoundException e)
      {
        LogServiceFactory.getInstance().logError("Unable to load course " + id.toExternalString(),e);
        continue;
      }
      if (mgr.isCourseOwnedByIntegration(id))
      {
        unremovedCourses.add(course);
      }
      else if (SecurityUtil.userHasEntitlement(new Entitlement(entitlementUid), course))
      {
        // before deleting give proxy tools a chance to react.
        notifyProxyTools(course);
        // Same order as the single-id remove: notify the proxy tools, delete the row, then recycle
        // the files using the course id string.
        persister.deleteById(id);
        recycle(course.getCourseId());
      }
      else
      {
        unremovedCourses.add(course);
      }
    }

    return unremovedCourses;
  }

  /**
   * Task that sends one proxy tool the deleted course's external primary-key string; it returns
   * null, so callers get nothing back from it.
   */
  private static class ProxyToolNotifierThread implements Callable<Object>
  {
    private final ProxyTool _proxyTool;
    private final String _courseId;

    public ProxyToolNotifierThread(ProxyTool proxyTool, String courseId)
    {
      _proxyTool = proxyTool;
      _courseId = courseId;
    }

    @Override
    public Object call() throws Exception
    {
      ProxyToolUtil.getInstance().sendCourseDeleted(_proxyTool, _courseId);
      return null;
    }
  }

  /**
   * A null tool list is skipped. Each tool that ProxyToolUtil reports as available gets its own
   * task in the long-running thread pool rather than a direct call, and unavailable tools are
   * passed over.
   */
  private void notifyProxyTools(Course course)
  {
    List<ProxyTool> allTools = ProxyToolManagerFactory.getInstance().getAllRawTools();
    if (null != allTools)
    {
      LongRunningTaskThreadPoolService threadPool = LongRunningTaskThreadPoolServiceFactory.getInstance();
      for (ProxyTool pt : allTools)
      {
        if (ProxyToolUtil.getInstance().proxyToolAvailable(pt))
        {
          // This is the external form of the primary key, not the course id string that recycle
          // uses. It is the same for every tool in the loop.
          String courseId = course.getId().toExternalString();
          // The thread name carries the course key, the tool's base URL and the tool's id, so each
          // notification can be traced to its target.
          String threadName = "ProxyToolNotifierThread: Deleting " + courseId +
                                          " on " + pt.getBaseurl() + "(" + pt.getId().toExternalString() + ")";
          threadPool.executeTask(new ProxyToolNotifierThread(pt, courseId), false, threadName);
        }
      }
    }
  }

  /**
   * @see blackboard.data.course.CourseManager#recycle(java.lang.String)
   */
  @Override
  public void recycle(String courseId)
    throws FileSystemException, IOException
  {
    // The course's live file directory is resolved through the course file manager, keyed by the
    // course id string.
    FileSystemService fss = FileSystemServiceFactory.getInstance();
    CourseFileManager fMgr = (CourseFileManager)fss.getFileManager(Course.DATA_TYPE);
    File courseDir = fMgr.getRootDirectory(courseId);

    // A temporary Course holding only the course id identifies the course to the content system,
    // since the real record may already be deleted.
    Course deleted = new Course();
    deleted.setCourseId(courseId);

    try
    {
      // The archive path is the recycle directory, then the folder "1", then the course id, e.g.
      // <recycle>/1/ENG101 for course id ENG101.
      File archiveDir = new File(fss.getRecycleDirectory(), "1");
      File absArchiveDir = new File(archiveDir, courseId);
      // Any earlier archive under the same course id is deleted first, so recycling an id a second
      // time replaces the older archive instead of colliding with it.
      if (absArchiveDir.exists())
      {
        FileUtil.delete(absArchiveDir);
      }
      // If the course has no directory, nothing is moved, but the content-system purge below still
      // runs with the archive path.
      if (courseDir.exists())
      {
        FileUtil.moveDirectory(courseDir, absArchiveDir);
      }

      // delete content system resources attached to this course
      PrivateDocumentManager mgr =
          ContentSystemServiceExFactory.getInstance().getPrivateDocumentManager();

      mgr.purgeCourseResources(deleted, absArchiveDir);
    }
    catch (PersistenceException pe)
    {
      // Content-system persistence failures are wrapped as FileSystemException; IOException and
      // FileSystemException from the file moves reach the caller unwrapped.
      throw new FileSystemException("ContentSystem processing failed.", pe);
    }
  }


  /**
   * @see blackboard.data.course.CourseManager#getCourse(blackboard.persist.Id)
   */
  @Override
  public Course getCourse(Id id)
    throws PersistenceException
  {
    return CourseDbLoader.Default.getInstance().loadById(id);
  }

  /**
   * @see blackboard.data.course.CourseManager#persist(blackboard.data.course.Course)
   */
  @Override
  public void persist(Course course)
    throws PersistenceException, ValidationException
  {
    CourseDbPersister.Default.getInstance().persist(course);
  }

  /**
   * @see blackboard.data.course.CourseManager#isSystemCourse(blackboard.data.course.Course)
   */
  @Override
  public boolean isSystemCourse(Course course)
  {
    // The match ignores case, so "system" and "System" both count; a null course returns false.
    return null != course && "SYSTEM".equalsIgnoreCase(course.getCourseId());
  }

  /**
   * @see blackboard.data.course.CourseManager#duplicateSettings(blackboard.data.course.Course, blackboard.data.course.Course)
   */
  @Override
  public void duplicateSettings(Course srcSite, Course tgtSite)
      throws PersistenceException, ValidationException
  {
    // Copies into a new course and persists it. No restriction set is given and the navigation,
    // banner and language extras are skipped.
    duplicateSettings(srcSite, tgtSite, true, true);
  }

  /**
   * @see blackboard.data.course.CourseManager#duplicateSettings(blackboard.data.course.Course, blackboard.data.course.Course, boolean)
   */
  @Override
  public void duplicateSettings(Course srcSite, Course tgtSite, boolean isCopyToNewCourse)
      throws PersistenceException, ValidationException
  {
    duplicateSettings(srcSite, tgtSite, isCopyToNewCourse, true);
  }

  /**
   * @see blackboard.data.course.CourseManagerEx#duplicateSettings(blackboard.data.course.Course,
   *        blackboard.data.course.Course, java.util.Set)
   */
  @Override
  public void duplicateSettings(Course srcSite, Course tgtSite, Set<String> settingRestrictions)
      throws PersistenceException, ValidationException
  {
    // The restriction-set overload always treats the target as an existing course, always
    // persists, and is the only path that copies the extras.
    duplicateSettings(srcSite, tgtSite, false, true, settingRestrictions, true);
  }

  /**
   * @see blackboard.data.course.CourseManager#duplicateSettings(blackboard.data.course.Course, blackboard.data.course.Course, boolean, boolean)
   */
  @Override
  public void duplicateSettings(Course srcSite, Course tgtSite, boolean isCopyToNewCourse, boolean canPersist)
          throws PersistenceException, ValidationException
  {
    // The restriction set is null here, so whether each group is copied is left to how
    // CourseSettingCXHelper.isSettingIncluded handles null.
    duplicateSettings(srcSite, tgtSite, isCopyToNewCourse, canPersist, null, false);
  }

  /**
   * An internal method to duplicate settings.
   */
  private void duplicateSettings(Course srcSite,
                                 Course tgtSite,
                                 boolean isCopyToNewCourse,
                                 boolean canPersist,
                                 Set<String> settingRestrictions,
                                 boolean includeExtras)
          throws PersistenceException, ValidationException
  {
    // For a new course, the batch uid is taken from the target's own course id, not the source's,
    // so the copy keeps a distinct key while title and description follow the source.
    if (isCopyToNewCourse)
    {
      tgtSite.setBatchUid(tgtSite.getCourseId());
      tgtSite.setDescription(srcSite.getDescription());
      tgtSite.setServiceLevelType(srcSite.getServiceLevelType());
      tgtSite.setTitle(srcSite.getTitle());
      tgtSite.setAssessmentUpgradeVersion(srcSite.getAssessmentUpgradeVersion());
    }

    // The classification, description-page flag, institution name and the three size limits are
    // copied on every path, whatever the restrictions say.
    tgtSite.setClassificationId(srcSite.getClassificationId());
    tgtSite.setHasDescriptionPage(srcSite.getHasDescriptionPage());
    tgtSite.setInstitutionName(srcSite.getInstitutionName());
    tgtSite.setAbsoluteLimit(srcSite.getAbsoluteLimit());
    tgtSite.setSoftLimit(srcSite.getSoftLimit());
    tgtSite.setUploadLimit(srcSite.getUploadLimit());

    if (CourseSettingCXHelper.isSettingIncluded(settingRestrictions, CourseSettingCXHelper.ALLOW_GUESTS))
    {
      tgtSite.setAllowGuests(srcSite.getAllowGuests());
    }

    if (CourseSettingCXHelper.isSettingIncluded(settingRestrictions, CourseSettingCXHelper.ALLOW_OBSERVERS))
    {
      tgtSite.setAllowObservers(srcSite.getAllowObservers());
    }

    if (CourseSettingCXHelper.isSettingIncluded(settingRestrictions, CourseSettingCXHelper.ENROLLMENT))
    {
      tgtSite.setEnrollmentAccessCode(srcSite.getEnrollmentAccessCode());
      tgtSite.setEnrollmentEndDate(srcSite.getEnrollmentEndDate());
      tgtSite.setEnrollmentStartDate(srcSite.getEnrollmentStartDate());
      tgtSite.setEnrollmentType(srcSite.getEnrollmentType());
      tgtSite.setFee(srcSite.getFee());
    }

    if (CourseSettingCXHelper.isSettingIncluded(settingRestrictions, CourseSettingCXHelper.DURATION))
    {
      tgtSite.setNumDaysOfUse(srcSite.getNumDaysOfUse(false));
      tgtSite.setPaceType(srcSite.getPaceType());
      tgtSite.setStartDate(srcSite.getStartDate(false));
      tgtSite.setDurationType(srcSite.getDurationType(false));
      tgtSite.setEndDate(srcSite.getEndDate(false));      
    }

    if (CourseSettingCXHelper.isSettingIncluded(settingRestrictions, CourseSettingCXHelper.AVAILABILITY))
    {
      tgtSite.setIsAvailable(srcSite.getIsAvailable(false));
      tgtSite.setIsLockedOut(srcSite.getIsLockedOut());
      tgtSite.setHonorTermAvailability(srcSite.getHonorTermAvailability());
    }

    // Check if course has a term, if not then let's add the source course term (if it has one) to it
    if (CourseSettingCXHelper.isSettingIncluded(settingRestrictions, CourseSettingCXHelper.DURATION) ||
        CourseSettingCXHelper.isSettingIncluded(settingRestrictions, CourseSettingCXHelper.AVAILABILITY))
    {
      TermManager termManager = TermManagerFactory.getInstance();
      // Nothing changes if the target already has a term.
      Term tgtTerm = termManager.loadTermByCourseId(tgtSite.getId());
      if (null == tgtTerm)
      {
        Term srcTerm = termManager.loadTermByCourseId(srcSite.getId());
        Id tgtSiteId = tgtSite.getId();
        // The source term is attached only when the target's id is a PkId and the source has a
        // term. Otherwise honor-term-availability is forced to false, overriding any value copied
        // above. Example: source in a term with the flag true, target id not a PkId, so the target
        // ends with false.
        if (null != srcTerm && tgtSiteId instanceof PkId)
        {
          // The term link is written through the term manager right away, even when canPersist is
          // false.
          termManager.addCourseToTerm(tgtSiteId, srcTerm.getId());
        }
        else
        {
          tgtSite.setHonorTermAvailability(false);
        }
      }
    }

    // includeExtras is true only on the restriction-set path, so the two- to four-argument
    // overloads never copy navigation style, theme, banner or locale.
    if (includeExtras)
    {
      if (CourseSettingCXHelper.isSettingIncluded(settingRestrictions, CourseSettingCXHelper.NAV_SETTINGS))
      {
        tgtSite.setButtonStyleId(srcSite.getButtonStyleId());
        tgtSite.setNavStyle(srcSite.getNavStyle());
        tgtSite.setNavColorFg(srcSite.getNavColorFg());
        tgtSite.setNavColorBg(srcSite.getNavColorBg());
        tgtSite.setIsNavCollapsible(srcSite.getIsNavCollapsible());
        tgtSite.setCourseThemeId(srcSite.getCourseThemeId());
        tgtSite.setDefaultViewContent(srcSite.getDefaultViewContent());
      }

      if (CourseSettingCXHelper.isSettingIncluded(settingRestrictions, CourseSettingCXHelper.BANNER_IMAGE))
      {
        tgtSite.setBannerImageFile(srcSite.getBannerImageFile());
      }

      if (CourseSettingCXHelper.isSettingIncluded(settingRestrictions, CourseSettingCXHelper.LANGUAGE_PACK))
      {
        tgtSite.setIsLocaleEnforced(srcSite.getIsLocaleEnforced());
        tgtSite.setLocale(srcSite.getLocale());
      }
    }

    // When canPersist is false, only the in-memory target object is changed, apart from any term
    // link added above; the caller must persist it.
    if (canPersist)
    {
      CourseDbPersister.Default.getInstance().persist(tgtSite);
    }
  }

  /**
   * @see blackboard.data.course.CourseManagerEx#setDefaultSettings(blackboard.data.course.Course)
   */
  @Override
  public void setDefaultSettings(Course tgtSite)
    throws PersistenceException, ValidationException
  {
    // The template is chosen by isOrganization, either the course default or the organization
    // default. The course is only changed in memory here; nothing is persisted.
    DesignTemplateDbLoader designTemplateLoader = DesignTemplateDbLoader.Default.getInstance();
    DesignTemplate designTemplate;

    if (!tgtSite.isOrganization())
    {   
      designTemplate = designTemplateLoader.loadByTemplateUid(DesignTemplate.TemplateUid.COURSE_DEFAULT.toString());
    }
    else
    {
      designTemplate = designTemplateLoader.loadByTemplateUid(DesignTemplate.TemplateUid.ORGANIZATION_DEFAULT.toString());
    }

    tgtSite.setButtonStyleId(designTemplate.getButtonStyleId());

    DesignTemplate.NavStyle navStyle = designTemplate.getNavStyle();

    // Only a BUTTON template maps to button navigation; any other template style, including null,
    // gives text navigation.
    if (navStyle == DesignTemplate.NavStyle.BUTTON)
    {   
      tgtSite.setNavStyle(Course.NavStyle.BUTTON);
    }
    else
    {   
      tgtSite.setNavStyle(Course.NavStyle.TEXT);
    }

    tgtSite.setNavColorFg(designTemplate.getNavColorFg());
    tgtSite.setNavColorBg(designTemplate.getNavColorBg());
    tgtSite.setIsNavCollapsible(designTemplate.getIsNavCollapsible());
  }
  
  /**
   * @see blackboard.data.course.CourseManager#getCourseIdByCoursePkId(Id)
   */
  @Override
  public String getCourseIdByCoursePkId(Id coursePkId)
  {
    // An invalid id returns "" without a lookup. Callers get "" both for bad ids and for lookups
    // that fail, and cannot tell the two apart.
    if (Id.isValid(coursePkId))
    {
      return getCourseId(coursePkId);
    }
    else
    {
      return "";
    }
  }

  private String getCourseId(Id coursePkId)
  {
    try
    {
      // Every exception from loading, including a missing course, is logged and turned into "".
      return CourseDbLoader.Default.getInstance().loadById(coursePkId).getCourseId();
    }
    catch (Exception e)
    {
      LogServiceFactory.getInstance().logError("Failed to get course Id for "+  coursePkId.toExternalString(), e);
      return "";
    }
  }

  /**
   * @see blackboard.data.course.CourseManager#setWelcomePageSystemPreference(blackboard.data.course.Course.ServiceLevel, boolean)
   */
  @Override
  public void setWelcomePageSystemPreference(Course.ServiceLevel serviceLevel, boolean disable)
  {
    String entitlement;
    String settingKey;
    if (Course.ServiceLevel.COMMUNITY.equals(serviceLevel))
    {
      entitlement = WP_ORG_MODIFY_ENTITLEMENT;
      settingKey = WP_ORG_SETTING_KEY;
    }
    else
    {
      entitlement = WP_CRS_MODIFY_ENTITLEMENT;
      settingKey = WP_CRS_SETTING_KEY;
    }

    // Entitlement check
    SecurityUtil.checkEntitlement(entitlement);
    SystemRegistryUtil.setBoolean(settingKey, disable);
  }

  /**
   * @see blackboard.data.course.CourseManager#setWelcomePageCoursePreference(blackboard.data.course.Course ,boolean)
   */
  @Override
  public void setWelcomePageCoursePreference(Course course, boolean disable)
  {
    // Entitlement check
    SecurityUtil.checkEntitlement(WP_VIEW_ENTITLEMENT);
    // Per-course flag stored in the course registry under WP_SETTING_KEY; setting it needs only
    // the view entitlement, not a MODIFY one.
    CourseRegistryUtil.setBoolean(course.getId(), WP_SETTING_KEY, disable);
  }

  /**
   * @see blackboard.data.course.CourseManager#isWelcomePageCourseDisabled(blackboard.data.course.Course)
   */
  @Override
  public boolean isWelcomePageCourseDisabled(Course course)
  {
    // If you don't have entitlements then you cannot see the welcome page.
    if(SecurityUtil.userHasEntitlement(WP_VIEW_ENTITLEMENT))
    {
      return (isWelcomePageSystemDisabled(course.getServiceLevelType()) ||
              CourseRegistryUtil.getBoolean(course.getId(), WP_SETTING_KEY, false));
    }
    else
    {
      return true;
    }
  }

  /**
   * @see blackboard.data.course.CourseManager#isWelcomePageSystemDisabled(blackboard.data.course.Course.ServiceLevel)
   */
  @Override
  public boolean isWelcomePageSystemDisabled(Course.ServiceLevel serviceLevel)
  {
    // If you don't have entitlements then you cannot see the welcome page.
    if(SecurityUtil.userHasEntitlement(WP_VIEW_ENTITLEMENT))
    {
      // Example: COMMUNITY reads welcome_page.org.hide_help; any other level reads
      // welcome_page.crs.hide_help.
      String settingKey = Course.ServiceLevel.COMMUNITY.equals(serviceLevel) ?
                                                    WP_ORG_SETTING_KEY :
                                                    WP_CRS_SETTING_KEY;
      return SystemRegistryUtil.getBoolean(settingKey, false);
    }
    else
    {
      return true;
    }
  }

  /**
   * @see blackboard.data.course.CourseManager#setWelcomePageCustomHelp(blackboard.data.course.Course.ServiceLevel, blackboard.base.FormattedText)
   */
  @Override
  public void setWelcomePageCustomHelp(Course.ServiceLevel serviceLevel, FormattedText ft)
  {
    String entitlement;
    String textKey;
    if (Course.ServiceLevel.COMMUNITY.equals(serviceLevel))
    {
      entitlement = WP_ORG_MODIFY_ENTITLEMENT;
      textKey = WP_ORG_CUSTOM_TEXT;
    }
    else
    {
      entitlement = WP_CRS_MODIFY_ENTITLEMENT;
      textKey = WP_CRS_CUSTOM_TEXT;
    }

    // Entitlement check
    SecurityUtil.checkEntitlement(entitlement);

    // Set the data
    SystemRegistryEntry sre = new SystemRegistryEntry();
    // The entry is built with a null id and located only by its key. A null ft stores a null long
    // value rather than an empty string.
    sre.setId(null);
    sre.setKey(textKey);
    sre.setLongValue(null == ft ? null : ft.getText());
    SystemRegistryEntryManagerFactory.getInstance().update(sre);
  }

  /**
   * @see blackboard.data.course.CourseManager#getWelcomePageCustomCourseHelp(blackboard.data.course.Course)
   */
  @Override
  public List<FormattedText> getWelcomePageCustomCourseHelp(Course course)
  {
    // checkEntitlement runs before anything is read, so a user without view rights gets no list at
    // all.
    SecurityUtil.checkEntitlement(WP_VIEW_ENTITLEMENT);

    List<FormattedText> textList = new ArrayList<FormattedText>();

    String textKey = Course.ServiceLevel.COMMUNITY.equals(course.getServiceLevelType()) ?
                                                                        WP_ORG_CUSTOM_TEXT :
                                                                        WP_CRS_CUSTOM_TEXT;
    // The system custom text for the course's service level, when non-empty, comes first as HTML.
    // Extension help follows in the order the registry returns providers, skipping empty results.
    String text = getCustomHelp(textKey);
    if(StringUtil.notEmpty(text))
    {
      textList.add(new FormattedText(text, FormattedText.Type.HTML));
    }

    Id courseId = course.getId();
    Collection<CourseWelcomePageHelp> helpProviders =
        ExtensionRegistryFactory.getInstance().getExtensions("blackboard.platform.courseWelcomePageHelp");

    for(CourseWelcomePageHelp helpProvider : helpProviders)
    {
      FormattedText ft = helpProvider.getHelp(courseId);
      if(StringUtil.notEmpty(ft))
      {
        textList.add(ft);
      }
    }

    return textList;
  }

  /**
   * @see blackboard.data.course.CourseManager#getWelcomePageCustomHelp(blackboard.data.course.Course.ServiceLevel)
   */
  @Override
  public FormattedText getWelcomePageCustomHelp(Course.ServiceLevel serviceLevel)
  {
    // Unlike the course variant, this returns one text, never null: the stored custom text, or the
    // shared empty default.
    SecurityUtil.checkEntitlement(WP_VIEW_ENTITLEMENT);

    String textKey = Course.ServiceLevel.COMMUNITY.equals(serviceLevel) ?
                                                                        WP_ORG_CUSTOM_TEXT :
                                                                        WP_CRS_CUSTOM_TEXT;
    String text = getCustomHelp(textKey);
    if(StringUtil.notEmpty(text))
    {
      return new FormattedText(text, FormattedText.Type.HTML);
    }
    else
    {
      return WP_DEFAULT_TEXT;
    }
  }

  /**
   * Get custom help text.
   *
   * @param key the system registry key to use
   * @return the text, or null if none defined
   */
  private String getCustomHelp(String key)
  {
    try
    {
      // A missing entry, whether reported as null or as KeyNotFoundException, gives null, which
      // callers treat as no custom text.
      SystemRegistryEntry sre = SystemRegistryEntryManagerFactory.getInstance().getByKey(key);
      if(null == sre) return null;
      return sre.getLongValue();
    }
    catch (KeyNotFoundException e)
    {
      return null;
    }
  }

  /**
   * @see blackboard.data.course.CourseManagerEx#getCourseAlerts(blackboard.persist.Id, blackboard.persist.Id)
   */
  @Override
  public List<String> getCourseAlerts(Id courseId, Id userId)
  {
    Collection<CourseAlertProvider> providers =
          ExtensionRegistryFactory.getInstance().getExtensions("blackboard.platform.courseAlertProvider");
    // With no providers, the shared immutable empty list is returned. Otherwise a new list is
    // built, so callers must not rely on being able to modify the result.
    if(providers.isEmpty())
    {
      return Collections.emptyList();
    }

    List<String> messages = new ArrayList<String>();

    for(CourseAlertProvider provider : providers)
    {
      List<String> data = provider.getMessages(courseId, userId);
      // A provider returning null or an empty list adds nothing. Messages keep the provider order
      // and are not de-duplicated.
      if(null != data && !data.isEmpty())
      {
        messages.addAll(data);
      }
    }

    return messages;
  }
}
