/*
 * Works out where the portal should send the browser for a course, user or course administration,
 * personal info, grades, portfolio or URL launch. The choice is either a native webapps page or a
 * URL built by the navigation provider of the LMS integration that owns the course or user. The
 * constructor picks one init method by Type, which fills _launchUrl and, for integrated targets,
 * _integrationId and _returnUrl (the absolute URL the LMS is given to come back to). Callers then
 * read these through the getters. The static handleCookieUpdates runs on its own, copying request
 * cookie values into each integration's stored cookies.
 */
package blackboard.platform.integration.launch;

import blackboard.data.user.User;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.gradebook.impl.GradebookUrlUtil;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.integration.CourseLmsIntegration;
import blackboard.platform.integration.IntegrationException;
import blackboard.platform.integration.LmsIntegration;
import blackboard.platform.integration.UserLmsIntegration;
import blackboard.platform.integration.exchange.CourseXO;
import blackboard.platform.integration.exchange.ExchangeObject;
import blackboard.platform.integration.provider.AuthenticationProvider;
import blackboard.platform.integration.provider.NavigationProvider;
import blackboard.platform.integration.provider.SupportProvider;
import blackboard.platform.integration.service.CourseIntegrationManagerFactory;
import blackboard.platform.integration.service.IntegrationUtils;
import blackboard.platform.integration.service.LmsIntegrationManager;
import blackboard.platform.integration.service.LmsIntegrationManagerFactory;
import blackboard.platform.integration.service.LmsProviderFactory;
import blackboard.platform.integration.service.UserIntegrationManagerEx;
import blackboard.platform.integration.service.UserIntegrationManagerExFactory;
import blackboard.platform.integration.service.UserIntegrationManagerFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.navigation.tab.TabManagerFactory;
import blackboard.portal.view.FramesetUtil;
import blackboard.util.StringUtil;
import blackboard.util.UrlUtil;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

/**
 * Handles redirects from portal code out to the appropriate LMS.
 */
public class LaunchHandler
{

  /**
   * Each constant carries the DataType of the id it is launched with: Course for course ids, User
   * for user ids, and LmsIntegration where the id is the integration itself (the two Add types,
   * Portfolio and Url).
   */
  public enum Type
  {
    Course(blackboard.data.course.Course.DATA_TYPE),
    UserAdminAdd(LmsIntegration.DATA_TYPE), UserAdminModify(User.DATA_TYPE), UserAdminPasswordChange(
        User.DATA_TYPE), UserAdminCourseEnrollment(blackboard.data.course.Course.DATA_TYPE), CourseAdminProperties(
        blackboard.data.course.Course.DATA_TYPE), CourseAdminAdd(LmsIntegration.DATA_TYPE), CourseAdminEnrollment(
        blackboard.data.course.Course.DATA_TYPE), PersonalInfo(User.DATA_TYPE), PersonalInfoPasswordChange(
        User.DATA_TYPE), StudentCoursesView(blackboard.data.course.Course.DATA_TYPE), Portfolio(
        LmsIntegration.DATA_TYPE), Url(LmsIntegration.DATA_TYPE);

    private Type(DataType dataType)
    {
      _dataType = dataType;
    }

    /**
     * The external form is just the constant name, so fromExternalString reverses it; Enum.valueOf
     * throws IllegalArgumentException for an unknown name and NullPointerException for null.
     */
    public String toExternalString()
    {
      return name();
    }

    public DataType getDataType()
    {
      return _dataType;
    }

    public static Type fromExternalString(String externalString)
    {
      return Type.valueOf(externalString);
    }

    /**
     * Only CourseXO maps to a type; any other exchange object, null included, raises
     * IntegrationException.
     */
    public static Type fromXO(ExchangeObject xo) throws IntegrationException
    {
      if (xo instanceof CourseXO)
      {
        return Course;
      }
      else
      {
        throw new IntegrationException("Unrecognized object");
      }
    }

    private DataType _dataType = null;
  }

  /**
   * @param type
   * @param id
   *          A course id if it's a course, a user id if it's a user.
   * @param defaultUrl
   *          (optional) The url to execute instead to the LMS in some cases
   * @throws IntegrationException
   */
  public LaunchHandler(HttpServletRequest request, Type type, Id id, String defaultUrl) throws IntegrationException
  {
    super();

    // Stored before dispatch because the init methods build absolute return URLs from _request
    // through UrlUtil.calculateFullUrl.
    _request = request;

    switch (type)
    {
    case Course:
      initForCourseType(id, defaultUrl);
      break;

    case UserAdminModify:
      initForUserAdminModifyType(id, defaultUrl);
      break;

    case UserAdminAdd:
      // For the Add types, Portfolio and Url the id is already the integration id, and it must be
      // assigned before the init call, which reads _integrationId; for the Add types a null id
      // selects the native page instead.
      _integrationId = id;
      initForUserAdminAddType();
      break;

    case UserAdminPasswordChange:
      initForAdminPasswordChangeType(id, defaultUrl);
      break;

    case UserAdminCourseEnrollment:
      initForUserAdminCourseEnrollmentType(id);
      break;

    case CourseAdminAdd:
      _integrationId = id;
      initForCourseAdminAddType();
      break;

    case CourseAdminProperties:
      initForCourseAdminPropertiesType(id);
      break;

    case CourseAdminEnrollment:
      initForCourseAdminEnrollmentType(id);
      break;

    case PersonalInfo:
      initForPersonalInfoType(id);
      break;

    case PersonalInfoPasswordChange:
      initForPersonalInfoPasswordChangeType(id);
      break;

    case StudentCoursesView:
      initForStudentCoursesViewType(id);
      break;

    case Portfolio:
      _integrationId = id;
      initForPortfolioType(defaultUrl);
      break;

    case Url:
      _integrationId = id;
      _launchUrl = initForPrexistingUrl(defaultUrl);
      break;

    // Reached only when a Type constant has no case above, so adding a constant without a case
    // fails at construction.
    default:
      String message = "This code should be updated to handle the new type [%s]";
      throw new IntegrationException(String.format(message, type.name()));
    }
  }

  /**
   * True only when an init path assigned a valid integration id; native launches leave
   * _integrationId null.
   */
  public boolean isIntegrated()
  {
    return Id.isValid(_integrationId);
  }

  public Id getIntegrationId()
  {
    return _integrationId;
  }

  public String getLaunchUrl()
  {
    return _launchUrl;
  }

  /**
   * Empty for native launches, which never set a return URL; otherwise encoded so it can be passed
   * as a parameter value inside the launch URL.
   */
  public String getReturnUrl()
  {
    if (_returnUrl == null)
    {
      return "";
    }
    return UrlUtil.encodeUrl(_returnUrl);
  }

  private boolean isUserOwnedByIntegration(Id userId)
  {
    return UserIntegrationManagerFactory.getInstance().isUserOwnedByIntegration(userId);
  }

  /**
   * Three outcomes: false when the current user has no integrations at all, true when this launch
   * targets no integration, and otherwise true only if the target id is among the user's
   * integration ids.
   */
  public boolean getUserHasAccess() throws PersistenceException
  {
    Context context = ContextManagerFactory.getInstance().getContext();
    if (!UserIntegrationManagerFactory.getInstance().doesUserHaveIntegrations(context.getUserId()))
    {
      // users without integrations don't have access
      return false;
    }

    // A null target means a native launch, so any user with integrations passes.
    if (_integrationId == null)
    {
      return true;
    }

    // at this point we know that the user is integrated. Now make sure the user
    // has a relationship with the target integration
    UserIntegrationManagerEx extService = UserIntegrationManagerExFactory.getInstance();
    List<Id> integrations = extService.getAllIntegrationIdsByUserId(context.getUserId(), false);
    Iterator<Id> i = integrations.iterator();

    while (i.hasNext())
    {
      Id integrationId = i.next();
      // Linear search with equals; the list is re-read on every call and not cached.
      if (integrationId.equals(_integrationId))
      {
        return true;
      }
    }
    return false;
  }

  public String getCookieString(HttpServletRequest request)
  {
    // Only an integrated launch has cookies to pass on; native launches get an empty string.
    if (Id.isValid(_integrationId))
    {
      Context context = ContextManagerFactory.getInstance().getContext();
      return IntegrationUtils.getCookieString(context.getUserId(), _integrationId, request);
    }
    return "";
  }

  /**
   * Updates the cookies stored by each of the current user's integrations with
   * the values of the request cookies that match them by name and domain.
   *
   * Nothing is done when the cookieUpdate request parameter is set to false.
   *
   * @param request
   */
  public static void handleCookieUpdates(HttpServletRequest request)
  {
    // Only the exact value "false" turns updates off; a missing parameter or any other value goes
    // ahead.
    String cookieUpdate = request.getParameter("cookieUpdate");
    if ("false".equals(cookieUpdate))
    {
      return;
    }

    Id userId = IntegrationUtils.getCurrentUserId();

    try
    {
      UserIntegrationManagerEx service = UserIntegrationManagerExFactory.getInstance();
      List<Id> integrationIdList = service.getAllIntegrationIdsByUserId(userId, true);
      // For each integration, the provider's cookies for the site root of this request are updated
      // from the request; a provider returning null cookies is left untouched.
      for (Id integrationId : integrationIdList)
      {
        AuthenticationProvider authProvider = LmsProviderFactory.getAuthenticationProvider(integrationId);
        Set<Cookie> currentProvidersCookies = authProvider.getCookies(userId, UrlUtil.calculateFullUrl(request, ""));
        if (currentProvidersCookies != null)
        {
          authProvider.setCookies(userId, getUpdatedCookies(currentProvidersCookies, request));
        }
      }
    }
    catch (KeyNotFoundException e)
    {
      LogServiceFactory.getInstance().logError("", e);
    }
    catch (PersistenceException e)
    {
      LogServiceFactory.getInstance().logError("", e);
    }
  }

  /**
   * Works on clones, so the Cookie objects the provider returned are not altered in place. A
   * stored cookie takes a request cookie's value only when both name and domain are equal; if
   * several request cookies match, the last one wins. Stored cookies with no match keep their old
   * value.
   */
  private static Set<Cookie> getUpdatedCookies(Set<Cookie> currentCookies, HttpServletRequest request)
  {
    Set<Cookie> updatedCookies = new HashSet<Cookie>();
    for (Cookie currCookie : currentCookies)
    {
      updatedCookies.add((Cookie) currCookie.clone());
    }
    Cookie[] requestCookies = request.getCookies();
    // The servlet API returns null when the request carries no cookies; the unchanged clones are
    // then returned.
    if (requestCookies == null)
    {
      return updatedCookies;
    }
    for (Cookie updatedCookie : updatedCookies)
    {
      for (Cookie requestCookie : requestCookies)
      {
        if (StringUtil.isEqual(requestCookie.getName(), updatedCookie.getName()) && StringUtil.isEqual(requestCookie.getDomain(), updatedCookie.getDomain()))
        {
          updatedCookie.setValue(requestCookie.getValue());
        }
      }
    }
    return updatedCookies;
  }

  /**
   * Three cases. An unmapped or converted course opens the native course page. A course still in
   * conversion sets the conversion flag and goes to the user manager with no integration id. A
   * mapped course gets the integration's tab URL as return URL and the provider's course home as
   * launch URL.
   */
  private void initForCourseType(Id id, String defaultUrl)
  {
    CourseLmsIntegration courseInt;

    LmsIntegrationManager mgr = LmsIntegrationManagerFactory.getInstance();
    courseInt = CourseIntegrationManagerFactory.getInstance().getCourseIntegration(id);

    if (courseInt == null || courseInt.isConverted())
    {
      // this is a non-mapped or converted course so the default url will be image factory
      _launchUrl = "/webapps/blackboard/execute/courseMain?course_id=" + id.toExternalString();
      if (defaultUrl != null)
      {
        // Example: id "_12_1" with defaultUrl "/x" gives
        // "/webapps/blackboard/execute/courseMain?course_id=_12_1&task=true&src=" followed by the
        // encoded "/x", so the course page opens that URL as its content.
        _launchUrl += "&task=true&src=" + UrlUtil.encodeUrl(defaultUrl);
      }
    }
    else if (courseInt.isInConversion())
    {
      set_inConversion(true);
      _launchUrl = "/webapps/blackboard/execute/userManager";
    }
    else
    {
      // the course is mapped to an LMS
      try
      {
        // Assigned before the lookups below, so after a logged failure isIntegrated stays true
        // while _launchUrl remains null.
        _integrationId = courseInt.getLmsIntegrationId();
        LmsIntegration lmsInt = mgr.getIntegrationById(_integrationId);
        String tabTabGrpStr = TabManagerFactory.getInstance().getTabTabGroupIdStr(null, lmsInt.getTabId());
        String url = FramesetUtil.getTabTabGroupIdUrl(tabTabGrpStr, null);

        _returnUrl = UrlUtil.calculateFullUrl(_request, url, false);
        NavigationProvider provider = LmsProviderFactory.getNavigationProvider(_integrationId);
        _launchUrl = provider.getCourseHome(courseInt, _returnUrl);
      }
      catch (KeyNotFoundException e)
      {
        LogServiceFactory.getInstance().logError("", e);
      }
      catch (PersistenceException e)
      {
        LogServiceFactory.getInstance().logError("", e);
      }
    }
  }

  /**
   * A user not owned by an integration gets the native edit page, in course or system context. An
   * owned user gets the LMS edit page of their highest-priority integration, returning to the
   * caller's url or the user manager. A null url makes url.equals throw NullPointerException,
   * which the catch below turns into a null launch URL.
   */
  private void initForUserAdminModifyType(Id id, String url)
  {
    try
    {
      if (!isUserOwnedByIntegration(id))
      {
        // return NATIVE SMAU
        if (ContextManagerFactory.getInstance().getContext().hasCourseContext())
        {
          _launchUrl = "/webapps/blackboard/execute/editUser?context=course_modify&user_id=" + id.toExternalString();
          // The course-context check above already passed, so this always appends the course id
          // here.
          _launchUrl = appendCourseIdQueryStringIfCourseInContext(_launchUrl);
        }
        else
        {
          _launchUrl = "/webapps/blackboard/execute/editUser?context=system_modify&user_id=" + id.toExternalString();
        }
      }
      else
      {

        if (!url.equals(""))
        {
          _returnUrl = UrlUtil.calculateFullUrl(_request, url, false);
        }
        else
        {
          _returnUrl = UrlUtil.calculateFullUrl(_request, "/webapps/blackboard/execute/userManager", false);
          _returnUrl = appendCourseIdQueryStringIfCourseInContext(_returnUrl);
        }

        // Edit page of LMS
        UserIntegrationManagerEx userIntMgr = UserIntegrationManagerExFactory.getInstance();
        // When the user belongs to several integrations, only the highest-priority one is used.
        _integrationId = userIntMgr.getUsersHighestPriorityLmsIntegrationId(id);

        UserLmsIntegration userInt = userIntMgr.getUserLmsIntegrationByUserId(_integrationId, id);
        if (null == userInt)
        {
          throw new IntegrationException("Could not find user");
        }

        SupportProvider supportProvider = LmsProviderFactory.getSupportProvider(_integrationId);
        // Integrations without the AdminEditUser feature are refused, and the catch clears the
        // launch URL instead of falling back to the native page.
        if (!supportProvider.isFeatureSupported(SupportProvider.Feature.AdminEditUser))
        {
          throw new IntegrationException("Integration " + _integrationId.toExternalString() + " does not support editing users");
        }

        NavigationProvider provider = LmsProviderFactory.getNavigationProvider(_integrationId);
        StringBuilder buffer = new StringBuilder();
        buffer.append(provider.getAdminUserEdit(userInt, _returnUrl));
        _launchUrl = buffer.toString();
      }
    }
    catch (Exception e)
    {
      // Any failure (user not found, unsupported feature, persistence error) leaves a null launch
      // URL, while _returnUrl and _integrationId may already be set.
      LogServiceFactory.getInstance().logError("", e);
      _launchUrl = null;
    }
  }

  /**
   * get the current course in context and return a new URL with the course id appended.
   *
   * @param originalUrl
   * @return the originalUrl with the course_id appended to it if there is a course in context, otherwise it just returns the 
   * originalUrl
   */
  private String appendCourseIdQueryStringIfCourseInContext(String originalUrl)
  {
    if (ContextManagerFactory.getInstance().getContext().hasCourseContext())
    {
      Id currentCourseInContext = ContextManagerFactory.getInstance().getContext().getCourseId();
      return UrlUtil.addParameterToUrl(originalUrl, "course_id", currentCourseInContext.toExternalString(), false);
    }
    return originalUrl;
  }

  private void initForUserAdminAddType()
  {
    // Null selects the native add-user page; otherwise the integration's add page returns to the
    // user manager.
    if (_integrationId == null)
    {
      _launchUrl = "/webapps/blackboard/execute/editUser?context=system_add";
    }
    else
    {
      _returnUrl = UrlUtil.calculateFullUrl(_request, "/webapps/blackboard/execute/userManager", false);

      NavigationProvider provider = LmsProviderFactory.getNavigationProvider(_integrationId);
      _launchUrl = provider.getAdminUserAdd(_returnUrl);
    }
  }

  /**
   * Same branching as the admin user edit: native change-password page for users not owned by an
   * integration, else the LMS page, with the return URL from the caller's url or the user manager.
   */
  private void initForAdminPasswordChangeType(Id userId, String url)
  {
    try
    {
      if (!isUserOwnedByIntegration(userId))
      {
        // execute SMAU
        _launchUrl = "/webapps/blackboard/execute/changePassword?user_id=" + userId.toExternalString();
        _launchUrl = appendCourseIdQueryStringIfCourseInContext(_launchUrl);
      }
      else // user is owned by a LMS
      {
        if (!url.equals(""))
        {
          _returnUrl = UrlUtil.calculateFullUrl(_request, url, false);
        }
        else
        {
          _returnUrl = UrlUtil.calculateFullUrl(_request, "/webapps/blackboard/execute/userManager", false);
          _returnUrl = appendCourseIdQueryStringIfCourseInContext(_returnUrl);
        }

        initForLmsPasswordChange(userId);
      }
    }
    catch (Exception e)
    {
      LogServiceFactory.getInstance().logError("", e);
      _launchUrl = null;
    }
  }

  /**
   * Needs _returnUrl set first, since it is handed to the provider. The feature check comes before
   * the user lookup, so an unsupported integration fails even when the user exists. Both checks
   * throw, and every caller catches and logs them.
   */
  private void initForLmsPasswordChange(Id userId) throws PersistenceException
  {
    UserIntegrationManagerEx userIntMgr = UserIntegrationManagerExFactory.getInstance();
    _integrationId = userIntMgr.getUsersHighestPriorityLmsIntegrationId(userId);
    SupportProvider supportProvider = LmsProviderFactory.getSupportProvider(_integrationId);
    if (!supportProvider.isFeatureSupported(SupportProvider.Feature.ChangeUserPassword))
    {
      throw new IntegrationException("Integration " + _integrationId.toExternalString() + " does not support changing passwords");
    }

    UserLmsIntegration userLmsInt = userIntMgr.getUserLmsIntegrationByUserId(_integrationId, userId);
    if (null == userLmsInt)
    {
      throw new IntegrationException("Could not find user");
    }

    NavigationProvider provider = LmsProviderFactory.getNavigationProvider(_integrationId);
    _launchUrl = provider.getUserChangePassword(userLmsInt, _returnUrl);
  }

  /**
   * A user not owned by an integration goes to the native self-modify page; otherwise the LMS
   * personal-info page returns to the native personal-info page. No feature check is made on this
   * path.
   */
  private void initForPersonalInfoType(Id userId)
  {
    if (!isUserOwnedByIntegration(userId))
    {
      // execute SMAU
      _launchUrl = "/webapps/blackboard/execute/editUser?context=self_modify";
    }
    else
    {
      _returnUrl = UrlUtil.calculateFullUrl(_request, "/webapps/blackboard/execute/personalInfo", false);
      try
      {
        UserIntegrationManagerEx userIntMgr = UserIntegrationManagerExFactory.getInstance();
        _integrationId = userIntMgr.getUsersHighestPriorityLmsIntegrationId(userId);

        UserLmsIntegration userLmsInt = userIntMgr.getUserLmsIntegrationByUserId(_integrationId, userId);
        if (null == userLmsInt)
        {
          throw new IntegrationException("Could not find user");
        }
        NavigationProvider provider = LmsProviderFactory.getNavigationProvider(_integrationId);
        _launchUrl = provider.getUserEditPersonalInformation(userLmsInt, _returnUrl);
      }
      catch (Exception e)
      {
        LogServiceFactory.getInstance().logError("", e);
        _launchUrl = null;
      }
    }
  }

  /**
   * Like the admin password change, but the return target is always the native personal-info page
   * and there is no caller-supplied URL.
   */
  private void initForPersonalInfoPasswordChangeType(Id userId)
  {
    if (!isUserOwnedByIntegration(userId))
    {
      // execute SMAU
      _launchUrl = "/webapps/blackboard/execute/userChangePassword?navItem=my_inst_personal_change_password";
    }
    else
    {
      _returnUrl = UrlUtil.calculateFullUrl(_request, "/webapps/blackboard/execute/personalInfo", false);
      try
      {
        initForLmsPasswordChange(userId);
      }
      catch (Exception e)
      {
        LogServiceFactory.getInstance().logError("", e);
        _launchUrl = null;
      }
    }
  }

  /**
   * Unlike CourseAdminEnrollment, a mapped course always goes to the provider here, with no
   * AdminEditCourseEnrollments check and no native fallback.
   */
  private void initForUserAdminCourseEnrollmentType(Id id)
  {
    CourseLmsIntegration courseInt = CourseIntegrationManagerFactory.getInstance().getCourseIntegration(id);

    if (courseInt == null || courseInt.isConverted())
    {
      // this is a non-mapped or converted course so the default url will be image factory
      _launchUrl = "/webapps/blackboard/execute/courseEnrollment?sourceType=COURSES&course_id=" + id.toExternalString();
    }
    else
    { // the course is mapped to an LMS
      _returnUrl = UrlUtil.calculateFullUrl(_request, "/webapps/blackboard/execute/courseManager?sourceType=COURSES", false);
      _integrationId = courseInt.getLmsIntegrationId();

      NavigationProvider provider = LmsProviderFactory.getNavigationProvider(_integrationId);
      _launchUrl = provider.getAdminCourseEnrollment(courseInt, _returnUrl);
    }
  }

  private void initForCourseAdminEnrollmentType(Id courseId)
  {
    CourseLmsIntegration courseInt = CourseIntegrationManagerFactory.getInstance().getCourseIntegration(courseId);
    // Reset so the null check at the end can tell whether the provider branch produced a URL.
    _launchUrl = null;

    if (courseInt == null || courseInt.isConverted())
    {
      // this is a non-mapped course, so launch the Image Factory course
      // enrollment UI
    }
    else
    {
      // this is a mapped course, see if the mapping supports course
      // enrollments
      // If not, _launchUrl stays null and the Image Factory course enrollment
      // UI is launched below.
      SupportProvider supportProvider = LmsProviderFactory.getSupportProvider(courseInt.getLmsIntegrationId());
      // When the feature is unsupported, _integrationId and _returnUrl stay unset and the native
      // enrollment page is used.
      if (supportProvider.isFeatureSupported(SupportProvider.Feature.AdminEditCourseEnrollments))
      {
        _returnUrl = UrlUtil.calculateFullUrl(_request, "/webapps/blackboard/execute/courseManager?sourceType=COURSES", false);
        _integrationId = courseInt.getLmsIntegrationId();
        NavigationProvider provider = LmsProviderFactory.getNavigationProvider(_integrationId);
        _launchUrl = provider.getAdminCourseEnrollment(courseInt, _returnUrl);
      }
    }

    // This fallback also covers a provider that returns null for the enrollment URL.
    if (null == _launchUrl)
      _launchUrl = "/webapps/blackboard/execute/courseEnrollment?sourceType=COURSES&course_id=" + courseId.toExternalString();
  }

  private void initForCourseAdminAddType()
  {
    // Null selects the native add-course page; otherwise the integration's add page returns to the
    // course manager.
    if (_integrationId == null)
    {
      _launchUrl = "/webapps/blackboard/execute/editCourseManager?context=ADD&sourceType=COURSES";
    }
    else
    {
      _returnUrl = UrlUtil.calculateFullUrl(_request, "/webapps/blackboard/execute/courseManager?sourceType=COURSES", false);
      NavigationProvider provider = LmsProviderFactory.getNavigationProvider(_integrationId);
      _launchUrl = provider.getAdminCourseAdd(_returnUrl);
    }
  }

  /**
   * An unmapped or converted course opens the native course edit page; a mapped one opens the
   * provider's course edit page, returning to the course manager.
   */
  private void initForCourseAdminPropertiesType(Id id)
  {
    CourseLmsIntegration courseInt;

    courseInt = CourseIntegrationManagerFactory.getInstance().getCourseIntegration(id);

    if (courseInt == null || courseInt.isConverted())
    {
      // this is a non-mapped or converted course so the default url will be image factory
      _launchUrl = "/webapps/blackboard/execute/editCourseManager?sourceType=COURSES&context=MODIFY&course_id=" + id.toExternalString();
    }
    else
    { // the course is mapped to an LMS
      _returnUrl = UrlUtil.calculateFullUrl(_request, "/webapps/blackboard/execute/courseManager?sourceType=COURSES", false);
      _integrationId = courseInt.getLmsIntegrationId();

      NavigationProvider provider = LmsProviderFactory.getNavigationProvider(_integrationId);
      _launchUrl = provider.getAdminCourseEdit(courseInt, _returnUrl);
    }
  }

  /**
   * An unmapped or converted course uses the native My Grades URL; a mapped one uses the
   * provider's grades view, returning to the gradebook student course list.
   */
  private void initForStudentCoursesViewType(Id id)
  {
    CourseLmsIntegration courseInt = CourseIntegrationManagerFactory.getInstance().getCourseIntegration(id);

    if (courseInt == null || courseInt.isConverted())
    {
      // Not mapped OR has been converted to a native course
      _launchUrl = GradebookUrlUtil.getMyGradesUrl(id, "portal");
    }
    else
    {
      // create url to access grades on our LMS
      _returnUrl = UrlUtil.calculateFullUrl(_request, "/webapps/gradebook/do/student/viewCourses", false);
      _integrationId = courseInt.getLmsIntegrationId();

      NavigationProvider provider = LmsProviderFactory.getNavigationProvider(_integrationId);
      _launchUrl = provider.getUserViewCourseGrades(courseInt, _returnUrl);
    }
  }

  /**
   * The parameter is the constructor's defaultUrl, passed to the provider as the portfolio
   * argument. The return URL is computed but not handed to the provider; it is still exposed
   * through getReturnUrl. Any failure is logged and leaves _launchUrl null.
   */
  private void initForPortfolioType(String portLcId)
  {
    LmsIntegrationManager mgr = LmsIntegrationManagerFactory.getInstance();
    try
    {
      LmsIntegration lmsInt = mgr.getIntegrationById(_integrationId);
      UserLmsIntegration userLmsInt = UserIntegrationManagerFactory.getInstance().getUserLmsIntegrationByUserId(_integrationId,
          IntegrationUtils.getCurrentUserId());
      if (null == userLmsInt)
      {
        throw new IntegrationException("Could not find user");
      }

      // Return target is the tab of this integration, found through its tab id, the same way the
      // mapped course launch finds it.
      String tabTabGrpStr = TabManagerFactory.getInstance().getTabTabGroupIdStr(null, lmsInt.getTabId());
      String url = FramesetUtil.getTabTabGroupIdUrl(tabTabGrpStr, null);

      _returnUrl = UrlUtil.calculateFullUrl(_request, url.toString(), false);
      NavigationProvider provider = LmsProviderFactory.getNavigationProvider(_integrationId);
      _launchUrl = provider.getUserPortfolio(userLmsInt, portLcId);
    }
    catch (Exception e)
    {
      LogServiceFactory.getInstance().logError("", e);
    }
  }

  /**
   * Load an existing url, rewritten by the integration's navigation provider.
   *
   * @param preexistingUrl
   */
  private String initForPrexistingUrl(String preexistingUrl)
  {
    NavigationProvider provider = LmsProviderFactory.getNavigationProvider(_integrationId);
    String actualUrl = provider.rewriteUrl(preexistingUrl);
    if (StringUtil.isEmpty(actualUrl))
    {
      String warning = "Unable to redirect. Original URL=%s, rewritten URL=%s";
      LogServiceFactory.getInstance().logWarning(String.format(warning, preexistingUrl, actualUrl));
    }
    return actualUrl;
  }

  /**
   * Null when an init path failed or the provider returned null; callers should check it before
   * redirecting.
   */
  private String               _launchUrl     = null;
  private String               _returnUrl     = null;
  private Id                   _integrationId = null;
  /**
   * Set to true only for a course whose integration is still in conversion.
   */
  private boolean              _inConversion  = false;
  private HttpServletRequest   _request       = null;

  public boolean is_inConversion()
  {
    return _inConversion;
  }

  /**
   * Public, so callers can change the flag after construction.
   */
  public void set_inConversion(boolean conversion)
  {
    _inConversion = conversion;
  }

}
