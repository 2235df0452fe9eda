package blackboard.platform.blti;

import blackboard.base.BbEnum;
import blackboard.base.FormattedText;
import blackboard.data.content.Content;
import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.data.role.RoleUtil;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.platform.LicenseManagerFactory;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.blti.impl.BasicLTIParameterFilterHelper;
import blackboard.platform.branding.BrandingUtil;
import blackboard.platform.branding.PersonalStyleHelper;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.gradebook2.impl.GradableItemDAO;
import blackboard.platform.gradebook2.lti.GradableContentSourcedIdResolver;
import blackboard.platform.intl.BbLocale;
import blackboard.platform.intl.LocaleManagerFactory;
import blackboard.platform.proxytool.ProxyToolUtil;
import blackboard.platform.proxytool.impl.OAuthSecurityProfileArgs;
import blackboard.platform.security.SecurityUtil;
import blackboard.util.BundleUtil;
import blackboard.util.GeneralUtil;
import blackboard.util.LocaleUtil;
import blackboard.util.StringUtil;
import blackboard.util.TextFormat;
import blackboard.util.UrlUtil;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This class is used to construct, sign and launch a Basic LTI request. To use
 * this class effectively, we recommend the following steps:
 * <ol>
 * <li>Construct a new <code>BasicLTILauncher</code> providing the launch URL,
 * Consumer Key and Consumer Secret for the resource link. Also pass in the
 * Learn resource link id for this mapping, which is typically the Content Id of
 * some entity that constitutes the "mapping" for this link for this Tool
 * Integration.</li>
 * <li>Add additional parameters using the methods provided. If you don't add
 * the basic minimum information, the tool-provider will not know the user who
 * launched and will therefore be unable to validate permission for the
 * request.</li>
 * <li>Prepare and rendering content for redirecting, launching the user to the
 * tool provider.</li>
 * </ol>
 * Code example:
 * 
 * <pre>
 * BasicLTILauncher launcher = new BasicLTILauncher(url, key, secret, rlid);
 * launcher.addCurrentUserInformation(sendrole, sendname, sendemail, idTypeToSend);
 * if (sendcourse)
 * {
 *   launcher.addCurrentCourseInformation(idTypeToSend);
 * }
 * if (!custom.isEmpty())
 * {
 *   launcher.addCustomToolParameters(custom);
 * }
 * launcher.launch(request, response, usesplash, message);
 * </pre>
 * 
 */
@PublicAPI
public class BasicLTILauncher
{
  /**
   * Picks which identifier goes out as user_id or context_id; anything other than UUID or
   * BATCH_UID is treated as PK1.
   */
  public static final class IdTypeToSend extends BbEnum
  {
    private static final long serialVersionUID = -4373391889639772881L;
    public static final IdTypeToSend PK1 = new IdTypeToSend("pk1");
    public static final IdTypeToSend BATCH_UID = new IdTypeToSend("batch_uid");
    public static final IdTypeToSend UUID = new IdTypeToSend("uuid");
    
    public IdTypeToSend(String enumFieldName)
    {
      super(enumFieldName);      
    }
  }
  
  /** Used to store the eventual parameters of the eventual request */
  protected Map<String, String> _parameters = new HashMap<String, String>();

  /**
   * Key-value pairs for the non-standard paramter prefixed with
   * <code>BasicLTIConstants.PARAM_CUSTOM</code>
   */
  protected Map<String, String> _customParameters = new HashMap<String, String>();

  private String _url;

  private String _host;

  private String _key;

  private String _secret;

  private User _user;

  private Course _course;

  /**
   * Construct a new <code>BasicLTILauncher</code> with its most basic
   * configuration parameters. Following the construction of this object with
   * these required attributes, further data must be provided. We recommend
   * using this object by adding user and/or course information via the
   * <code>addCurrentUserInformation</code> and <code>addCurrentCourseInformation</code>
   * methods.
   * 
   * @param url
   *          the tool provider launch URL to which this launch request is being
   *          sent
   * @param key
   *          the key for the mapping
   * @param secret
   *          the shared key for the key/secret mapping
   * @param uniquePerMapping
   *          the resource link id for this mapping
   */
  public BasicLTILauncher(String url, String key, String secret, String uniquePerMapping)
  {
    // The host is taken from the raw URL before the filter rewrites it, so permission checks use
    // the caller's host.
    try
    {
      _host = (new URI(url)).getHost();
    }
    catch (URISyntaxException urise)
    {
      // A malformed launch URL fails construction as an unchecked exception.
      throw new RuntimeException(urise);
    }

    // check that launches to this host are permitted
    SecurityUtil.checkPermission(new BasicLTIPermission(_host, null));

    this._parameters.put(BasicLTIConstants.PARAM_LTI_MESSAGE_TYPE, BasicLTIConstants.BASIC_LTI_MESSAGE_TYPE);
    this._parameters.put(BasicLTIConstants.PARAM_LTI_VERSION, BasicLTIConstants.BASIC_LTI_VERSION);
    this._parameters.put(BasicLTIConstants.PARAM_RESOURCE_LINK_ID, uniquePerMapping);
    // Message type, version, link id and instance id are always present, whatever else is added.
    _parameters.put(BasicLTIConstants.PARAM_TOOL_CONSUMER_INSTANCE_GUID, GeneralUtil.getSystemInstallationId());

    String systemName = GeneralUtil.getSystemInstanceName();
    if (StringUtil.notEmpty(systemName))
    {
      _parameters.put(BasicLTIConstants.PARAM_TOOL_CONSUMER_INSTANCE_NAME, systemName);
    }

    String adminEmail = GeneralUtil.getSystemAdminEmail();
    if (StringUtil.notEmpty(adminEmail))
    {
      _parameters.put(BasicLTIConstants.PARAM_TOOL_CONSUMER_INSTANCE_CONTACT_EMAIL, adminEmail);
    }

    // With build number 1234 this gives "bb-1234".
    _parameters.put(BasicLTIConstants.PARAM_EXT_LMS, String.format("bb-%s", LicenseManagerFactory.getInstance()
        .getBuildNumber()));

    BbLocale locale = LocaleManagerFactory.getInstance().getLocale();
    // Locale "en_US" is sent as "en-US".
    _parameters.put(BasicLTIConstants.PARAM_LAUNCH_PRESENTATION_LOCALE, locale.getLocale().replace('_', '-'));

    // let the filter rewrite the URL, key and secret

    this._url = BasicLTIParameterFilterHelper.Factory.getInstance().rewriteUrl(url);
    // Key and secret are rewritten against the already rewritten URL, so the URL must be rewritten
    // first.
    this._key = BasicLTIParameterFilterHelper.Factory.getInstance().rewriteKey(_url, key);
    this._secret = BasicLTIParameterFilterHelper.Factory.getInstance().rewriteSecret(_url, secret);
  }

  /**
   * Add the usual per-resource-link information to the launch parameters. This
   * method is for providing a friendly title for the resource rendered in the
   * external context, such as in a grade book, and a short description of the
   * resource to the tool provider such as for the purpose of indexing and
   * searching.
   * 
   * @param title
   *          the user-visible title of the resource for which this launch was
   *          orchestrated
   * @param description
   *          the user-visible description of the resource for which this launch
   *          was orchestrated
   * @return the instance of the <code>BasicLTILauncher</code>
   */
  public BasicLTILauncher addResourceLinkInformation(String title, String description)
  {
    // Empty title or description is left out rather than sent blank.
    if (StringUtil.notEmpty(title))
    {
      this._parameters.put(BasicLTIConstants.PARAM_RESOURCE_LINK_TITLE, title);
    }
    if (StringUtil.notEmpty(description))
    {
      // strip markup from the description
      this._parameters.put(BasicLTIConstants.PARAM_RESOURCE_LINK_DESCRIPTION, TextFormat.stripTags(description));
    }
    return this;
  }

  /**
   * Send information about the current user via this launch.
   * 
   * @param includeRoles
   *          obtain and include all of the user's roles
   * @param includeName
   *          obtain and include the user's full name
   * @param includeEmail
   *          obtain and include the user's email address
   * @return the instance of the <code>BasicLTILauncher</code>
   */
  @Deprecated
  public BasicLTILauncher addCurrentUserInformation(final boolean includeRoles, final boolean includeName,
      final boolean includeEmail)
  {
    return addCurrentUserInformation(includeRoles, includeName, includeEmail, IdTypeToSend.PK1);
  }
  
  /**
  * Send information about the current user via this launch.
  * 
  * @param includeRoles
  *          obtain and include all of the user's roles
  * @param includeName
  *          obtain and include the user's full name
  * @param includeEmail
  *          obtain and include the user's email address
  * @param sendBatchUid
  *          obtain and include the user's batch UID
  * @return the instance of the <code>BasicLTILauncher</code>
  */
 @Deprecated
 public BasicLTILauncher addCurrentUserInformation(final boolean includeRoles, final boolean includeName, 
     final boolean includeEmail, final boolean sendBatchUid)
 { 
   return addCurrentUserInformation(includeRoles, includeName, includeEmail, sendBatchUid ? IdTypeToSend.BATCH_UID : IdTypeToSend.PK1);
 }
  
  /**
   * Send information about the current user via this launch.
   * 
   * @param includeRoles
   *          obtain and include all of the user's roles
   * @param includeName
   *          obtain and include the user's full name
   * @param includeEmail
   *          obtain and include the user's email address
   * @param idTypeToSend
   *          indicates how the user ID is to be sent
   * @return the instance of the <code>BasicLTILauncher</code>
   */
  public BasicLTILauncher addCurrentUserInformation(final boolean includeRoles, final boolean includeName, 
      final boolean includeEmail, final IdTypeToSend idTypeToSend)
  { 
    Context ctx = ContextManagerFactory.getInstance().getContext();
    User user = ctx.getUser();
    if (user != null)
    {
      // Nothing is added when the context has no user.
      addUserInformation(user, ctx.getCourseMembership(), includeRoles, includeName, includeEmail, idTypeToSend);
    }

    return this;
  }

  /**
   * Send information about a <code>User</code> via this launch. It is the
   * responsibility of the provider of this information to check for the
   * <code>ViewPermission</code> on the supplied <code>User</code>.
   * 
   * @param user
   *          the <code>User</code> being launched into the tool
   * @param cm
   *          the <code>CourseMembership</code> of <code>user</code> in the
   *          current course
   * @param includeRoles
   *          obtain and include all of the user's roles
   * @param includeName
   *          obtain and include the user's full name
   * @param includeEmail
   *          obtain and include the user's email address
   * @return the instance of the <code>BasicLTILauncher</code>
   */
  @Deprecated
  public BasicLTILauncher addUserInformation(User user, CourseMembership cm, final boolean includeRoles,
      final boolean includeName, final boolean includeEmail)
  {
    return addUserInformation(user, cm, includeRoles, includeName, includeEmail, IdTypeToSend.PK1);
  }
  
  /**
   * Send information about a <code>User</code> via this launch. It is the
   * responsibility of the provider of this information to check for the
   * <code>ViewPermission</code> on the supplied <code>User</code>.
   * 
   * @param user
   *          the <code>User</code> being launched into the tool
   * @param cm
   *          the <code>CourseMembership</code> of <code>user</code> in the
   *          current course
   * @param includeRoles
   *          obtain and include all of the user's roles
   * @param includeName
   *          obtain and include the user's full name
   * @param includeEmail
   *          obtain and include the user's email address
   * @param sendBatchUid
   *          true if the batchUid should be sent for the user identifier
   * @return the instance of the <code>BasicLTILauncher</code>
   */
  @Deprecated
  public BasicLTILauncher addUserInformation(User user, CourseMembership cm, final boolean includeRoles,
      final boolean includeName, final boolean includeEmail, final boolean sendBatchUid)
  {
    return addUserInformation(user, cm, includeRoles, includeName, includeEmail, sendBatchUid ? IdTypeToSend.BATCH_UID : IdTypeToSend.PK1);
  }
  
  /**
   * Send information about a <code>User</code> via this launch. It is the
   * responsibility of the provider of this information to check for the
   * <code>ViewPermission</code> on the supplied <code>User</code>.
   * 
   * @param user
   *          the <code>User</code> being launched into the tool
   * @param cm
   *          the <code>CourseMembership</code> of <code>user</code> in the
   *          current course
   * @param includeRoles
   *          obtain and include all of the user's roles
   * @param includeName
   *          obtain and include the user's full name
   * @param includeEmail
   *          obtain and include the user's email address
   * @param idTypeToSend
   *          indicates how the user identifier is to be sent
   * @return the instance of the <code>BasicLTILauncher</code>
   */
  public BasicLTILauncher addUserInformation(User user, CourseMembership cm, final boolean includeRoles,
      final boolean includeName, final boolean includeEmail, final IdTypeToSend idTypeToSend)
  {

    if (user != null)
    {
      _user = user;
      
      // Calls equals on idTypeToSend, so a null id type throws here once the user is non-null.
      if(idTypeToSend.equals(IdTypeToSend.UUID))
      {
        _parameters.put(BasicLTIConstants.PARAM_USER_ID, user.getUuid());
      }
      else if(idTypeToSend.equals(IdTypeToSend.BATCH_UID))
      {
        // Sending the batch UID needs its own host permission, checked before the value is stored.
        SecurityUtil.checkPermission(new BasicLTIPermission(_host, "sendbatchuid"));
        _parameters.put(BasicLTIConstants.PARAM_USER_ID, user.getBatchUid());
      }
      else // always default to PK1
      {
        // PK1 sends the external string form of the user's Id.
        _parameters.put(BasicLTIConstants.PARAM_USER_ID, user.getId().toExternalString());
      }

      if (includeRoles)
      {
        // Each optional field is guarded by a host permission; a failed check throws before that
        // field is stored.
        SecurityUtil.checkPermission(new BasicLTIPermission(_host, "sendroles"));

        String roles = ProxyToolUtil.getInstance().getLtiRole(user, cm, BasicLTIConstants.BASIC_LTI_VERSION);
        _parameters.put(BasicLTIConstants.PARAM_ROLES, roles);
      }

      if (includeEmail)
      {
        SecurityUtil.checkPermission(new BasicLTIPermission(_host, "sendemail"));

        // The permission is checked even when the user has no email, but an empty address is not
        // sent.
        if (StringUtil.notEmpty(user.getEmailAddress()))
        {
          _parameters.put(BasicLTIConstants.PARAM_LIS_PERSON_CONTACT_EMAIL_PRIMARY, user.getEmailAddress());
        }
      }

      if (includeName)
      {
        SecurityUtil.checkPermission(new BasicLTIPermission(_host, "sendname"));
        BbLocale locale = LocaleManagerFactory.getInstance().getLocale();
        // Full name follows the current locale's long name format; family and given names are sent
        // unformatted.
        _parameters.put(BasicLTIConstants.PARAM_LIS_PERSON_NAME_FULL, locale.formatName(user, BbLocale.Name.LONG));
        _parameters.put(BasicLTIConstants.PARAM_LIS_PERSON_NAME_FAMILY, user.getFamilyName());
        _parameters.put(BasicLTIConstants.PARAM_LIS_PERSON_NAME_GIVEN, user.getGivenName());
      }
    }

    return this;
  }

  /**
   * Add information about the course in which this launch is occurring, using
   * the <code>Context</code>'s <code>Course</code> object.
   * 
   * @return the instance of the <code>BasicLTILauncher</code>
   */
  @Deprecated
  public BasicLTILauncher addCurrentCourseInformation()
  {
    return addCurrentCourseInformation(IdTypeToSend.PK1);
  }
  
  /**
   * Add information about the course in which this launch is occurring, using
   * the <code>Context</code>'s <code>Course</code> object.
   * 
   * @param sendBatchUid
   *          true if the batchUid should be sent for the course identifier
   * @return the instance of the <code>BasicLTILauncher</code>
   */
  @Deprecated
  public BasicLTILauncher addCurrentCourseInformation(final boolean sendBatchUid)
  {
    return addCurrentCourseInformation(sendBatchUid ? IdTypeToSend.BATCH_UID : IdTypeToSend.PK1);
  }
  
  /**
   * Add information about the course in which this launch is occurring, using
   * the <code>Context</code>'s <code>Course</code> object.
   * 
   * @param idTypeToSend
   *          indicates how the course identifier is to be sent
   * @return the instance of the <code>BasicLTILauncher</code>
   */
  public BasicLTILauncher addCurrentCourseInformation(final IdTypeToSend idTypeToSend)
  {
    Course course = ContextManagerFactory.getInstance().getContext().getCourse();
    if (course != null)
    {
      addCourseInformation(course, idTypeToSend);
    }

    return this;
  }

  /**
   * Add information about the <code>Course</code> provided to this method
   * 
   * @param course
   *          the containing <code>Course</code> for the link being launched
   * @return the instance of the <code>BasicLTILauncher</code>
   */
  @Deprecated
  public BasicLTILauncher addCourseInformation(Course course)
  {
    return addCourseInformation(course, IdTypeToSend.PK1);
  }
  
  /**
   * Add information about the <code>Course</code> provided to this method
   * 
   * @param course
   *          the containing <code>Course</code> for the link being launched
   * @param sendBatchUid
   *          true if the batchUid should be sent for the course identifier          
   * @return the instance of the <code>BasicLTILauncher</code>
   */
  @Deprecated
  public BasicLTILauncher addCourseInformation(Course course, final boolean sendBatchUid)
  {
    return addCourseInformation(course, sendBatchUid ? IdTypeToSend.BATCH_UID : IdTypeToSend.PK1);
  }
  
  /**
   * Add information about the <code>Course</code> provided to this method
   * 
   * @param course
   *          the containing <code>Course</code> for the link being launched
   * @param idTypeToSend
   *          indicates how the course identifier is to be sent
   * @return the instance of the <code>BasicLTILauncher</code>
   */
  public BasicLTILauncher addCourseInformation(final Course course, final IdTypeToSend idTypeToSend)
  {
    if (course != null)
    {
      _course = course;
      
      // Same id type choice as for users, feeding context_id instead of user_id.
      if(idTypeToSend.equals(IdTypeToSend.UUID))
      {
        _parameters.put(BasicLTIConstants.PARAM_CONTEXT_ID, course.getUuid());
      }
      else if(idTypeToSend.equals(IdTypeToSend.BATCH_UID))
      {
        // The course batch UID needs the same sendbatchuid permission as the user batch UID.
        SecurityUtil.checkPermission(new BasicLTIPermission(_host, "sendbatchuid"));
        _parameters.put(BasicLTIConstants.PARAM_CONTEXT_ID, course.getBatchUid());
      }
      else // always default to PK1
      {
        _parameters.put(BasicLTIConstants.PARAM_CONTEXT_ID, course.getId().toExternalString());
      }
      
      _parameters.put(BasicLTIConstants.PARAM_CONTEXT_LABEL, course.getCourseId());
      // Course title goes through getSafeText, so quotes and backslashes become underscores and a
      // null title becomes empty.
      _parameters.put(BasicLTIConstants.PARAM_CONTEXT_TITLE, getSafeText(course.getTitle()));
    }
    return this;
  }

  /**
   * Replaces quotes and backslashes with underscores
   * 
   * @param text
   * @return the filtered text, or an empty string for <code>null</code>
   */
  private String getSafeText(String text)
  {
    if (null != text)
    {
      // For example, It's "A\B" becomes It_s _A_B_.
      text = text.replace("'", "_");
      text = text.replace("\"", "_");
      text = text.replace("\\", "_");
      return text;
    }
    else
    {
      return "";
    }
  }

  /**
   * Add grading information about the relevant content item.
   * 
   * @param content
   *          the <code>Content</code> that contains this LTI Link
   * @param cm
   *          the <code>CourseMembership</code> through which the tool is being
   *          launched
   * @deprecated
   * @return the instance of the <code>BasicLTILauncher</code>
   */
  @Deprecated
  public BasicLTILauncher addGradingInformation(Content content, CourseMembership cm)
  {

    Id gradableItemId = GradableItemDAO.get().getIdFromContentId(content.getId());
    // Grading parameters are added only when the content has a valid gradable item.
    if (Id.isValid(gradableItemId))
    {
      String url = UrlUtil.calculateFullUrl("/webapps/gradebook/lti11grade");
      String gradingSourcedId = null;
      // Only student roles get a result sourced id, so other roles receive the outcome URL with no
      // sourced id.
      if (RoleUtil.isStudentRole(cm.getRole()))
      {
        gradingSourcedId = GradableContentSourcedIdResolver.toSourcedId(cm.getId(), gradableItemId);
      }
      addGradingInformation(url, gradingSourcedId);
    }
    return this;
  }
  /**
   * Add grading information about the relevant content item
   * @param request
   *          the HttpServletRequest used to calculate the full grading URL
   * @param content
   *          the <code>Content</code> that contains this LTI Link
   * @param cm
   *          the <code>CourseMembership</code> through which the tool is being
   *          launched
   * @return the instance of the <code>BasicLTILauncher</code>     
   */
  public BasicLTILauncher addGradingInformation(HttpServletRequest request, Content content, CourseMembership cm)
  {

    Id gradableItemId = GradableItemDAO.get().getIdFromContentId(content.getId());
    if (Id.isValid(gradableItemId))
    {
      // This overload builds the grading URL from the given request instead of the system default.
      String url = UrlUtil.calculateFullUrl(request, "/webapps/gradebook/lti11grade", false);
      String gradingSourcedId = null;
      if (RoleUtil.isStudentRole(cm.getRole()))
      {
        gradingSourcedId = GradableContentSourcedIdResolver.toSourcedId(cm.getId(), gradableItemId);
      }
      addGradingInformation(url, gradingSourcedId);
    }
    return this;
  }  

  /**
   * Add the <code>lis_outcome_service_url</code> and, if not empty, the
   * <code>lis_result_sourcedid</code> to the launch parameters.
   * 
   * @param gradingURL
   *          the url to which the grade information should be posted
   * @param gradingSourcedId
   *          the unique identifier for the grade that should be posted
   * @return the instance of the <code>BasicLTILauncher</code>
   */
  public BasicLTILauncher addGradingInformation(String gradingURL, String gradingSourcedId)
  {
    // The outcome URL is always stored, but the sourced id only when non-empty.
    if (StringUtil.notEmpty(gradingSourcedId))
    {
      _parameters.put(BasicLTIConstants.PARAM_LIS_RESULT_SOURCEDID, gradingSourcedId);
    }
    _parameters.put(BasicLTIConstants.PARAM_CONTEXT_GRADING_URL, gradingURL);
    return this;
  }

  /**
   * Add the launch presentation attributes to the launch request
   * 
   * @param configParams
   *          the table of configured launch presentation parameters for the
   *          link; only keys with the launch presentation prefix and non-empty
   *          values are added
   * @return the instance of the <code>BasicLTILauncher</code>
   */
  public BasicLTILauncher addLaunchPresentationInformation(Map<String, String> configParams)
  {
    for (Map.Entry<String, String> entry : configParams.entrySet())
    {
      // Both conditions must hold; a matching key with an empty value is skipped.
      if (entry.getKey().startsWith(BasicLTIConstants.PARAM_LAUNCH_PRESENTATION) && StringUtil.notEmpty(entry.getValue()))
      {
        _parameters.put(entry.getKey(), entry.getValue());
      }
    }
    return this;
  }

  /**
   * Add the values of the tool consumer such as product family code and version
   * number.
   * 
   * @return the instance of the <code>BasicLTILauncher</code>
   */
  public BasicLTILauncher addProductInformation()
  {
    _parameters.put(BasicLTIConstants.PARAM_TOOL_CONSUMMER_INFO_CODE, "Blackboard Learn");
    _parameters.put(BasicLTIConstants.PARAM_TOOL_CONSUMMER_INFO_VERSION, GeneralUtil.getReleaseNumber());
    return this;
  }

  /**
   * Provide additional custom parameters as <code>String</code>-to-
   * <code>String</code> entries in <code>customParameters</code>.
   * 
   * @param customParameters
   *          custom parameters to be added into the request, with keys not
   *          prefixed with the <code>BasicLTIConstants.PARAM_CUSTOM</code>
   *          prefix
   * @return the instance of the <code>BasicLTILauncher</code>
   */
  public BasicLTILauncher addCustomToolParameters(Map<String, String> customParameters)
  {
    // Entries overwrite earlier custom values with the same key.
    this._customParameters.putAll(customParameters);
    return this;
  }

  /**
   * Prepare this Basic LTI request's launch parameter data to invoke its
   * signing mechanism, etc. and obtain the complete set of parameters needed
   * for the request.
   * 
   * @return the <code>Map</code> of <code>String</code> parameter keys to
   *         their values
   */
  public Map<String, String> prepareParameters()
  {
    String key = this._key;
    String secret = this._secret;
    boolean isUnsigned = false;

    // With no key or no secret the request is still signed with placeholder credentials so
    // transformAndSign runs; the oauth fields are stripped afterward.
    if (StringUtil.isEmpty(_key) || StringUtil.isEmpty(_secret))
    {
      isUnsigned = true;
      key = "dummy";
      secret = "dummy";
    }

    Map<String, String> result = null;
    try
    {
      // CSS and filtering run on every call, before signing, so the signature covers the filtered
      // values.
      addCssParameters();
      
      // apply filtering
      BasicLTIParameterFilterHelper filterHelper = BasicLTIParameterFilterHelper.Factory.getInstance();
      filterHelper.filterParameters(_url, _parameters, _customParameters);

      Map<String, String> cookies = Collections.emptyMap();
      String securityProfile = "lti_oauth_hash_message_security";
      result = ProxyToolUtil.getInstance().transformAndSign(_parameters, _customParameters, cookies, securityProfile,
          new OAuthSecurityProfileArgs("POST", this._url, key, secret), BasicLTIConstants.BASIC_LTI_VERSION,
          BasicLTIConstants.BASIC_LTI_MESSAGE_TYPE);
    }
    catch (RuntimeException runtime)
    {
      // Runtime exceptions pass through unchanged; checked ones are wrapped so the method needs no
      // throws clause.
      throw runtime;
    }
    catch (Exception e)
    {
      throw new RuntimeException(e);
    }
    // if there was no key or no secret provide valid name-value pairs but no
    // signature data
    if (isUnsigned)
    {
      Iterator<String> paramIt = result.keySet().iterator();
      while (paramIt.hasNext())
      {
        String param = paramIt.next();
        // Removes every oauth_ entry, signature included, so an unsigned launch carries no signing
        // data.
        if (param.startsWith(BasicLTIConstants.PARAM_OAUTH))
        {
          paramIt.remove();
        }
      }
    }
    return result;
  }

  /**
   * Add the default CSS to ext_launch_presentation_css_url parameters if the
   * current context has a request.
   */
  private void addCssParameters()
  {
    Context ctx = ContextManagerFactory.getInstance().getContext();
    // Without a request context no CSS parameter is added.
    if (ctx.hasRequestContext())
    {
      HttpServletRequest request = ctx.getRequest();
      List<String> cssUrls = BrandingUtil.getCssUrls(request, _user, _course, null, 
          PersonalStyleHelper.isHighContrast(request), !LocaleUtil.isLeftToRight());
      if (!cssUrls.isEmpty())
      {
        StringBuilder paramValue = new StringBuilder();
        boolean first = true; 
        for (String url : cssUrls)
        {
          if (!first)
          {
            paramValue.append(",");
          }
          // Two stylesheets give "u1,u2", each as a full URL built from the request.
          paramValue.append(UrlUtil.calculateFullUrl(request, url));
          
          first = false;
        }
        _parameters.put(BasicLTIConstants.PARAM_EXT_LAUNCH_PRESENTATION_CSS_URL, paramValue.toString());
      }
    }    
  }
  
  /**
   * Prepare the launch parameters and forward the request to the launch page,
   * optionally showing a splash screen before the user is sent on to the tool
   * provider.
   * 
   * @param request
   *          the request object to which the template is added
   * @param response
   *          the full <code>HttpServletResponse</code> for the request
   * @param useSplashScreen
   *          whether to display a splash screen to the user prior to launching
   *          them to the tool provider
   * @param splashScreenMessage
   *          the default message to display on the launch screen
   */
  public void launch(HttpServletRequest request, HttpServletResponse response, boolean useSplashScreen,
      FormattedText splashScreenMessage)
  {

    try
    {
      Map<String, String> parameters = prepareParameters();
      
      // apply filtering
      useSplashScreen = BasicLTIParameterFilterHelper.Factory.getInstance().isUseSplashScreen(_url, useSplashScreen);

      if (useSplashScreen)
      {
        splashScreenMessage = BasicLTIParameterFilterHelper.Factory.getInstance()
            .getSplashScreenMessage(_url, splashScreenMessage);
      }

      request.setAttribute("toolUrl", _url);
      request.setAttribute("bltiParams", parameters);
      request.setAttribute("useSplashScreen", useSplashScreen);
      request.setAttribute("splashScreenMessage", splashScreenMessage);
      // Forwards to the launch page in the /webapps/blackboard context, which reads the four
      // attributes set above.
      request.getServletContext().getContext("/webapps/blackboard").getRequestDispatcher("/blti/launch.jsp")
          .forward(request, response);

    }
    catch (RuntimeException re)
    {
      throw re;
    }
    catch (Exception e)
    {
      throw new RuntimeException(e);
    }
  }

  /**
   * Checks and throws an exception if key and secret are null or empty.
   * 
   * @param target
   *          The launcher target string. This can be set to a content/link id
   *          or to any useful human readable string that describes the target
   *          of the launch.
   */
  public BasicLTILauncher requireKeySecret(String target)
  {
    // Throws BasicLTILaunchRejected when key or secret is empty; call it before launch to block an
    // unsigned launch.
    if ((StringUtil.isEmpty(_key) || StringUtil.isEmpty(_secret)))
    {

      throw new BasicLTILaunchRejected(BundleUtil.getFormattedMessage("blti", "launch.error.not.configured", target));
    }

    return this;
  }

}
