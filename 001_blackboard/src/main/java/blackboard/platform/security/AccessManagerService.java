package blackboard.platform.security;

import blackboard.data.Identifiable;
import blackboard.data.course.CourseMembership;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.platform.CorePlatformService;
import blackboard.platform.SingletonService;

import java.io.File;
import java.io.IOException;
import java.security.PermissionCollection;
import java.security.Provider;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/*
 * AccessManagerService ----> Access Manager Service used to get access to
 * bb platform's authentication & authorization methods.
 */
public interface AccessManagerService extends CorePlatformService, SingletonService
{
  /**
   * Validate that user has a given entitlement, e.g. publisher.editor.card
   *
   * @param semanticInternalName The semantic entitlement uid
   *
   * @return True if the user has the entitlement. Otherwise false.
   */
  public boolean userHasEntitlement(String semanticInternalName);

  /**
   * Validate that user has a given entitlement.
   *
   * @param entitlement The entitlement.
   *
   * @return True if the user has the entitlement. Otherwise false.
   */
  public boolean userHasEntitlement(Entitlement entitlement);

  /**
   * Validate that user has a given entitlement.
   *
   * @param entitlement
   * @param object
   *
   * @return
   */
  public boolean userHasEntitlement(Entitlement entitlement, Identifiable object);

  /**
   * Check if user has any of the passed entitlements. If any entitlement is not
   * available, will fail the check and return false.
   *
   * @param semanticInternalName
   *
   * @return
   */
  public boolean userHasAnyEntitlements(String[] semanticInternalName);

  /**
   * Check if user has all of the passed entitlements. If any entitlement is not
   * available, will fail the check and return false.
   *
   * @param semanticInternalName
   *
   * @return
   */
  public boolean userHasAllEntitlements(String[] semanticInternalName);

  /**
   * Ask if the specified user has the specified entitlement in the specified
   * context
   *
   * @param user The user.
   * @param cm The course membership that provides user's context. This may be
   * null if both course and organization are null.
   * @param e The entitlement to check.
   *
   * @return True if the user has the entitlement on the specified context.
   * Otherwise false.
   */
  public boolean userHasEntitlement(User user, CourseMembership cm, Entitlement e);

  /**
   * This method encapsulates the static calls to
   * MessageApplicationContainerHolder.getMessageApplicationContainer()
   *
   * @param entitlementUid
   * @param context
   *
   * @return True if the user has the entitlement. Otherwise false. It builds
   * the context from the passed context Id. Note that this method internally is
   * not aware of the application context, so the context of the call cannot be
   * determined.
   */
  public boolean userHasEntitlementInContext(String entitlementUid, Id context);

  /**
   * This method encapsulates the static calls to
   * MessageApplicationContainerHolder.getMessageApplicationContainer()
   *
   * @param entitlement
   * @param context
   *
   * @return True if the user has the entitlement. Otherwise false. It builds
   * the context from the passed context Id. Note that this method internally is
   * not aware of the application context, so the context of the call cannot be
   * determined.
   */
  public boolean userHasEntitlementInContext(Entitlement entitlement, Id context);

  /**
   * This method will call the other userHasAnyEntitlementInContext API with the
   * existing ApplicationContainer stored in threadlocal.
   *
   * @param context
   * @param entitlement
   *
   * @return True if the user has the access to any one of the entitlements.
   */
  public boolean userHasAnyEntitlementInContext(Id context, String... entitlement);

  /**
   * This method will call the other getUserEntitlementsInContext API with the
   * existing ApplicationContainer stored in threadlocal.
   *
   * @param context
   * @param entitlement
   *
   * @return The set of entitlements inside the passed-in context that matches
   * with the passed in list of entitlements and user has access to this
   * filtered entitlement. If the user doesn't have access to any one of the
   * passed entitlements, it will not be returned in the set.
   */
  public Set<String> getUserEntitlementsInContext(Id context, String... entitlement);

  /**
   * WARNING: Don't use this method. Use
   * {@link AccessManagerService#userHasEntitlement(Entitlement)}
   */
  public boolean userHasEntitlement(Id userId, Id containerId, Entitlement entitlement);

  /**
   * Redirects to login, applying the redirect in the appropriate form based on
   * the start-page redirect rule.
   *
   * @param request
   * @param response
   *
   * @throws IOException
   *
   */
  public void sendLoginRedirect(HttpServletRequest request, HttpServletResponse response) throws IOException;

  /**
   * Registers the code source of the given jar with the given permissions.
   * Primarily used by the plugin system at runtime.
   *
   * @param jar
   * @param perms
   */
  public void registerCodeSource(File jar, PermissionCollection perms) throws IOException;

  /**
   * Removes the code source of the given jar.
   *
   * @param jar
   */
  public void removeCodeSource(File jar);

  /**
   * Obtain the configured security provider.
   *
   * @return
   */
  public Provider getConfiguredProvider();

  /**
   * Get a set of course id's for all courses user has the entitlement for
   *
   * @param user id
   * @param entitlement
   *
   * @return
   */
  public Set<Id> getCourseIdsWithEntitlement(Id user, Entitlement entitlement);
}
