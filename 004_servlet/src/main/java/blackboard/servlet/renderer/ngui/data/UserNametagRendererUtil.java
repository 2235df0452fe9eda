/*
 * Builds user nametag HTML from a user, a gradebook attempt or already resolved profile data.
 * Every rendering overload ends in doUserNametagRendering, which supplies a default CSS class and,
 * in a course context, a default link target before handing off to UserNametagRenderer. For a
 * User, the seven-argument overload decides between profile-provider data and the Learn avatar and
 * derives a toggle id. The String-returning overloads render into a StringWriter and log
 * IOException instead of throwing it.
 */
package blackboard.servlet.renderer.ngui.data;

import blackboard.data.course.CourseMembership;
import blackboard.data.gradebook.impl.Attempt;
import blackboard.data.gradebook.impl.Outcome;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.course.CourseMembershipDbLoader;
import blackboard.persist.gradebook.impl.AttemptDbLoader;
import blackboard.persist.gradebook.impl.OutcomeDbLoader;
import blackboard.persist.user.UserDbLoader;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.filesystem.FileSystemException;
import blackboard.platform.intl.BbLocale;
import blackboard.platform.intl.LocaleManagerFactory;
import blackboard.platform.intl.LocalizationUtil;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.social.profile.ProfileProvider;
import blackboard.platform.social.profile.ProfileProviderFactory;
import blackboard.platform.user.MyPlacesUtil;
import blackboard.servlet.tags.ngui.data.UserNametagTag;
import blackboard.util.ExceptionUtil;
import blackboard.util.StringUtil;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;

public class UserNametagRendererUtil
{
  private static final String DEFAULT_NAMETAG_CSS_STYLE = "profileCardAvatarThumb";
  /**
   * The %s receives the user id's external string, giving toggle ids of the form nametag followed
   * by that id.
   */
  private static final String DEFAULT_TOGGLE_ID_FORMAT = "nametag%s";
  /**
   * Used only when no target is given and the current context has a course.
   */
  private static final String DEFAULT_NAMETAG_LINKS_TARGET = "_blank";
  private static final String BUNDLE_NAME = "tags";
  private static final String DISABLED_USER_NAME_INFO_BUNDLE_KEY = "userNametag.disabled.user.name_info";

  private UserNametagRendererUtil() { }

  /**
   * Resolves the user in four loads: attempt, outcome, course membership, then user. Each load
   * uses the id found by the previous step.
   */
  private static User getUserForAttempt(String attemptId) throws PersistenceException
  {
    AttemptDbLoader attemptLoader = AttemptDbLoader.Default.getInstance();
    Attempt attempt = attemptLoader.loadById(Id.generateId(Attempt.DATA_TYPE, attemptId));

    OutcomeDbLoader outcomeLoader = OutcomeDbLoader.Default.getInstance();
    Outcome outcome = outcomeLoader.loadById(attempt.getOutcomeId());

    CourseMembershipDbLoader cmLoader = CourseMembershipDbLoader.Default.getInstance();
    CourseMembership cm = cmLoader.loadById(outcome.getCourseMembershipId());

    UserDbLoader userLoader = UserDbLoader.Default.getInstance();
    return userLoader.loadById(cm.getUserId());
  }

  public static String renderAttempNametag(UserNametagTag.DisplayType displayType, String attemptId,
                                           String toggleId, String cssClass)
  {
    // A null or empty attempt id, a persistence failure, or a null user all yield the empty
    // string. A persistence failure is also logged.
    String result = "";
    if(StringUtil.notEmpty(attemptId))
    {
      User user;
      try
      {
        user = getUserForAttempt(attemptId);
      }
      catch (PersistenceException e)
      {
        LogServiceFactory.getInstance().logError("Failed to get User for attempt id " + attemptId, e);
        return result;
      }
      if(user != null)
      {
        // Passes a null target, so doUserNametagRendering may apply the course-context default.
        result = renderNametag(displayType, user ,  toggleId,  cssClass, null);
      }
    }

    return result;
  }

  public static String renderNametag(UserNametagTag.DisplayType displayType, User user,
      String toggleId, String cssClass)
  {
    return renderNametag(displayType, user,  toggleId,  cssClass, null);
  }

  public static String renderNametag(UserNametagTag.DisplayType displayType, User user, String toggleId, String cssClass, String target)
  {
    StringWriter writer = new StringWriter(512);

    try
    {
      // A null user gets the localized disabled-user text instead of a formatted name.
      String nameInformation = (null == user)
          ? getInvalidUserNameInformation()
          : formatName(user, UserNametagTag.DEFAULT_LOCALIZED_NAME_FORMAT);

      renderNametag(displayType, nameInformation, user, toggleId, cssClass, target, writer);
    }
    catch (IOException e)
    {
      // The IOException is logged, and whatever was written before it is still returned, possibly
      // an empty string.
      LogServiceFactory.getInstance().logError("Failed to render user nametag for " + (null == user ? null : user.getUserName()), e);
    }

    return writer.toString();
  }

  public static String renderNametag(UserNametagTag.DisplayType displayType, String userProfileId, String userAvatarPath,
                                  String nameInformation, String toggleId, String cssClass)
  {
    StringWriter writer = new StringWriter(512);

    try
    {
      // This overload always reports the profile provider as available and uses the caller's
      // profile id and avatar path, skipping every provider and avatar lookup.
      doUserNametagRendering(displayType, nameInformation, toggleId, cssClass, writer,
          true, userProfileId, userAvatarPath, null);
    }
    catch (IOException e)
    {
      String msg = "Failed to render user nametag for " + userProfileId + ", " + nameInformation;
      LogServiceFactory.getInstance().logError(msg, e);
    }

    return writer.toString();
  }

  public static void renderNametag(UserNametagTag.DisplayType displayType, String nameInformation,
                                   User user, String toggleId, String cssClass, Writer writer)
      throws IOException
  {
    renderNametag(displayType, nameInformation, user, toggleId, cssClass,
        null, writer);
  }

  public static void renderNametag(UserNametagTag.DisplayType displayType, String nameInformation,
                                   User user, String toggleId, String cssClass, String target, Writer writer)
      throws IOException
  {
    // The provider is fetched even for a null user but only consulted when a user is present. With
    // no user, the flag stays false, both paths stay null and toggleId stays as given.
    ProfileProvider profileProvider = ProfileProviderFactory.getInstance();

    boolean isProfileProviderAvailable = false;
    String userProfileId = null;
    String userAvatarPath = null;

    if(null != user)
    {
      try
      {
        isProfileProviderAvailable = profileProvider.isAvailableForUser(user);
        if(isProfileProviderAvailable)
        {
          userProfileId = profileProvider.getProfileId(user);
          // For the Name display type the avatar path stays null, and the provider's avatar URL is
          // not requested.
          userAvatarPath = UserNametagTag.DisplayType.Name != displayType ? profileProvider.getAvatarUrl(user) : null;
        }
      }
      catch (Throwable t)
      {
        // Provider errors are logged and swallowed. If isAvailableForUser throws, the flag stays
        // false and the Learn avatar fallback runs. If a later call throws, the flag is already
        // true, so the fallback is skipped and the profile id or avatar path may remain null.
        ExceptionUtil.checkForThreadDeath(t);
        LogServiceFactory.getInstance().logError("Error in calling methods in the registered profile provider.", t);
      }

      // Without a provider the avatar comes from MyPlacesUtil regardless of display type, so
      // Name-type nametags still get an avatar path here.
      if(!isProfileProviderAvailable)
      {
        Id userId = user.getId();
        try
        {
          userAvatarPath = MyPlacesUtil.getAvatarImage(MyPlacesUtil.getAvatarType(), userId);
        }
        catch(FileSystemException e)
        {
          String msg = "Failed to load Learn avatar for user, %s";
          LogServiceFactory.getInstance().logError(String.format(msg, user.getUserName()), e);
        }
      }

      // A caller-supplied toggle id is kept. Otherwise one is built from DEFAULT_TOGGLE_ID_FORMAT
      // and the user's external id.
      if(null == toggleId)
      {
        toggleId = String.format(DEFAULT_TOGGLE_ID_FORMAT, user.getId().toExternalString());
      }
    }

    doUserNametagRendering(displayType, nameInformation, toggleId, cssClass, writer,
        isProfileProviderAvailable, userProfileId, userAvatarPath, target);
  }

  private static void doUserNametagRendering(UserNametagTag.DisplayType displayType,
                                             String nameInformation, String toggleId, String cssClass, Writer writer,
                                             boolean isProfileProviderAvailable, String userProfileId,
                                             String userAvatarPath, String target)
      throws IOException
  {
    // Defaults replace only null values; an empty cssClass or target is kept as is.
    if(null == cssClass)
    {
      cssClass = DEFAULT_NAMETAG_CSS_STYLE;
    }
    if (null == target && ContextManagerFactory.getInstance().getContext().hasCourseContext())
    {
      // open the nametag links in a new window within a course context
      target = DEFAULT_NAMETAG_LINKS_TARGET;
    }

    UserNametagRenderer renderer = new UserNametagRenderer(displayType, isProfileProviderAvailable,
        nameInformation, userProfileId, userAvatarPath, toggleId, cssClass, target);
    renderer.render(writer);
  }

  /**
   * Same pattern as ProfileAccessLinkRenderer.handleProfileAccessLinkage, but asks the provider to
   * handle profile card rendering. Provider errors are logged, not thrown.
   */
  public static void attachProfileCardsHandler()
  {
    User user = ContextManagerFactory.getInstance().getContext().getUser();
    ProfileProvider profileProvider = ProfileProviderFactory.getInstance();
    try
    {
      if(profileProvider.isAvailableForUser(user))
      {
        profileProvider.handleProfileCardsRenderingInPage();
      }
    }
    catch (Throwable t)
    {
      ExceptionUtil.checkForThreadDeath(t);
      LogServiceFactory.getInstance().logError("Error in calling methods in the registered profile provider.", t);
    }
  }

  public static String formatName(User user, BbLocale.Name nameFormat)
  {
    // Formats with whatever locale the locale manager currently returns, using the given name
    // format.
    return LocaleManagerFactory.getInstance().getLocale().formatName(user, nameFormat);
  }

  public static String getInvalidUserNameInformation()
  {
    return LocalizationUtil.getBundleString(BUNDLE_NAME, DISABLED_USER_NAME_INFO_BUNDLE_KEY);
  }
}
