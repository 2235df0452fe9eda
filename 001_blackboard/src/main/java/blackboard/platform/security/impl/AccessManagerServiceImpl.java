package blackboard.platform.security.impl;

import blackboard.base.InitializationException;
import blackboard.data.Identifiable;
import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.course.CourseMembershipDbLoader;
import blackboard.persist.user.UserDbLoader;
import blackboard.platform.BbServiceException;
import blackboard.platform.config.BbConfig;
import blackboard.platform.config.ConfigurationService;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.encryption.SecurityProvider;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.security.AccessManagerService;
import blackboard.platform.security.BbPolicy;
import blackboard.platform.security.Entitlement;
import blackboard.platform.security.RoleEntitlement;
import blackboard.platform.security.SecurityContext;
import blackboard.platform.security.authentication.HttpAuthManager;
import blackboard.platform.security.persist.SystemRoleEntitlementDbLoader;

import java.io.File;
import java.io.IOException;
import java.security.CodeSource;
import java.security.PermissionCollection;
import java.security.Policy;
import java.security.Provider;
import java.security.cert.Certificate;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Access manager of the platform. A user holds the entitlements of the system role and, inside a
 * course, those of the course membership's role (both read through the role entitlement
 * loaders), plus those that the context handlers grant for a context. Code sources of plug-ins
 * are kept in the platform's {@link BbPolicy}.
 */
public class AccessManagerServiceImpl implements AccessManagerService
{
  private BbPolicy _policy;
  private String _providerClassName = SecurityProvider.DEFAULT_SECURITY_PROVIDER;
  private Provider _provider;

  public Class<?> getServiceInterface()
  {
    return AccessManagerService.class;
  }

  public void serviceInit(ConfigurationService config) throws InitializationException, BbServiceException
  {
    _providerClassName = config.getBbProperty(BbConfig.SECURITY_PROVIDER, SecurityProvider.DEFAULT_SECURITY_PROVIDER);
    Policy current = Policy.getPolicy();
    // The current JVM policy is wrapped only once; a policy that is already a BbPolicy is reused
    // as it is.
    _policy = current instanceof BbPolicy ? (BbPolicy) current : new BbPolicy(current);
    // the authentication module of bbconfig.auth.type (config/authentication.properties)
    HttpAuthManager.init(config);
  }

  public void serviceStartup() throws BbServiceException
  {
    // The policy takes effect only here, so code sources registered before start-up are already in
    // it.
    Policy.setPolicy(_policy);
  }

  public void serviceShutdown() throws BbServiceException
  {
  }

  public boolean userHasEntitlement(String semanticInternalName)
  {
    // Without a container, the course of the current context is used.
    return getContextEntitlements(null).contains(semanticInternalName);
  }

  public boolean userHasEntitlement(Entitlement entitlement)
  {
    return userHasEntitlement(entitlement.getEntitlementUid());
  }

  public boolean userHasEntitlement(Entitlement entitlement, Identifiable object)
  {
    // A null object means the course of the current context.
    Id containerId = (null == object) ? null : object.getId();
    return getContextEntitlements(containerId).contains(entitlement.getEntitlementUid());
  }

  public boolean userHasAnyEntitlements(String[] semanticInternalName)
  {
    // An empty array gives false.
    Set<String> held = getContextEntitlements(null);
    for (String uid : semanticInternalName)
    {
      if (held.contains(uid))
      {
        return true;
      }
    }
    return false;
  }

  public boolean userHasAllEntitlements(String[] semanticInternalName)
  {
    // An empty array gives true.
    Set<String> held = getContextEntitlements(null);
    for (String uid : semanticInternalName)
    {
      if (!held.contains(uid))
      {
        return false;
      }
    }
    return true;
  }

  public boolean userHasEntitlement(User user, CourseMembership cm, Entitlement e)
  {
    // Counts only the system role and the membership's role, never security contexts.
    return getEntitlements(user, cm).contains(e.getEntitlementUid());
  }

  public boolean userHasEntitlementInContext(String entitlementUid, Id context)
  {
    return getContextEntitlements(context).contains(entitlementUid);
  }

  public boolean userHasEntitlementInContext(Entitlement entitlement, Id context)
  {
    return userHasEntitlementInContext(entitlement.getEntitlementUid(), context);
  }

  public boolean userHasAnyEntitlementInContext(Id context, String... entitlement)
  {
    return !getUserEntitlementsInContext(context, entitlement).isEmpty();
  }

  /**
   * Keeps the order asked for; each held uid appears once.
   */
  public Set<String> getUserEntitlementsInContext(Id context, String... entitlement)
  {
    Set<String> held = getContextEntitlements(context);
    Set<String> result = new LinkedHashSet<String>();
    for (String uid : entitlement)
    {
      if (held.contains(uid))
      {
        result.add(uid);
      }
    }
    return result;
  }

  public boolean userHasEntitlement(Id userId, Id containerId, Entitlement entitlement)
  {
    // An unknown user is denied. For a container that is not a course, only the system role
    // counts.
    try
    {
      User user = UserDbLoader.Default.getInstance().loadById(userId);
      return getEntitlements(user, loadMembership(containerId, userId)).contains(entitlement.getEntitlementUid());
    }
    catch (KeyNotFoundException e)
    {
      return false;
    }
    catch (PersistenceException e)
    {
      LogServiceFactory.getInstance().logError("Could not check entitlements of user " + userId, e);
      // Load failures are logged and treated as no entitlement.
      return false;
    }
  }

  public void sendLoginRedirect(HttpServletRequest request, HttpServletResponse response) throws IOException
  {
    HttpAuthManager.sendBrokerRedirect(request, response, null);
  }

  public void registerCodeSource(File jar, PermissionCollection perms) throws IOException
  {
    _policy.addCodeSource(toCodeSource(jar), perms);
  }

  public void removeCodeSource(File jar)
  {
    try
    {
      _policy.removeCodeSource(toCodeSource(jar));
    }
    catch (IOException e)
    {
      LogServiceFactory.getInstance().logError("Could not remove code source " + jar, e);
    }
  }

  /**
   * Synchronized, so only one provider is created. If creation fails it stays null and is retried
   * and logged on the next call.
   */
  public synchronized Provider getConfiguredProvider()
  {
    if (null == _provider)
    {
      try
      {
        _provider = (Provider) Class.forName(_providerClassName).getDeclaredConstructor().newInstance();
      }
      catch (Exception e)
      {
        LogServiceFactory.getInstance().logError("Unable to instantiate security provider " + _providerClassName, e);
      }
    }
    return _provider;
  }

  /**
   * Load failures are logged, and the set found so far, possibly empty, is returned.
   */
  public Set<Id> getCourseIdsWithEntitlement(Id user, Entitlement entitlement)
  {
    Set<Id> result = new HashSet<Id>();
    try
    {
      for (CourseMembership cm : CourseMembershipDbLoader.Default.getInstance().loadByUserId(user))
      {
        if (cm.getRole().getEntitlements().has(entitlement))
        {
          result.add(cm.getCourseId());
        }
      }
    }
    catch (KeyNotFoundException e)
    {
      // no memberships
    }
    catch (PersistenceException e)
    {
      LogServiceFactory.getInstance().logError("Could not load course memberships of user " + user, e);
    }
    return result;
  }

  /**
   * @param containerId a course id, or null for the course of the current context
   * @return the entitlement uids of the context user in the container, with those the context's
   *         security contexts grant for it
   */
  private Set<String> getContextEntitlements(Id containerId)
  {
    Context ctx = ContextManagerFactory.getInstance().getContext();
    Set<String> result = new HashSet<String>();
    // Without a context, nothing is held.
    if (null == ctx)
    {
      return result;
    }
    User user = ctx.getUser();
    CourseMembership cm = null;
    // The context's own membership is used for its own course; any other container is loaded
    // separately.
    if (null == containerId || containerId.equals(ctx.getCourseId()))
    {
      cm = ctx.getCourseMembership();
    }
    else if (null != user)
    {
      cm = loadMembership(containerId, user.getId());
    }
    result.addAll(getEntitlements(user, cm));
    for (SecurityContext sc : ctx.getSecurityContexts())
    {
      // With a null container, every security context contributes, whatever its context id.
      if (null == containerId || containerId.equals(sc.getContextId()))
      {
        for (Entitlement e : sc.getEntitlements())
        {
          result.add(e.getEntitlementUid());
        }
      }
    }
    return result;
  }

  /**
   * @return the entitlement uids of the user's system role and of the membership's course role
   */
  private Set<String> getEntitlements(User user, CourseMembership cm)
  {
    Set<String> result = new HashSet<String>();
    // A user without a system role identifier gets nothing from the system role.
    if (null != user && null != user.getSystemRoleIdentifier())
    {
      try
      {
        for (RoleEntitlement re : SystemRoleEntitlementDbLoader.Default.getInstance()
            .loadByRoleIdentifier(user.getSystemRoleIdentifier()))
        {
          result.add(re.getEntitlementUid());
        }
      }
      catch (PersistenceException e)
      {
        // This failure is logged, and the course role is still added below.
        LogServiceFactory.getInstance().logError("Could not load entitlements of system role "
                                                 + user.getSystemRoleIdentifier(), e);
      }
    }
    if (null != cm)
    {
      for (Entitlement e : cm.getRole().getEntitlements())
      {
        result.add(e.getEntitlementUid());
      }
    }
    return result;
  }

  /**
   * @return the user's membership in the container when it is a course, else null
   */
  private CourseMembership loadMembership(Id containerId, Id userId)
  {
    // Only course ids have memberships; any other container yields none.
    if (null == containerId || !Course.DATA_TYPE.equals(containerId.getDataType()))
    {
      return null;
    }
    try
    {
      return CourseMembershipDbLoader.Default.getInstance().loadByCourseAndUserId(containerId, userId);
    }
    catch (KeyNotFoundException e)
    {
      return null;
    }
    catch (PersistenceException e)
    {
      LogServiceFactory.getInstance().logError("Could not load membership of user " + userId + " in " + containerId, e);
      return null;
    }
  }

  private static CodeSource toCodeSource(File jar) throws IOException
  {
    // Unsigned code source. Adding and removing a jar must build the same URL so that the entries
    // match.
    return new CodeSource(jar.toURI().toURL(), (Certificate[]) null);
  }
}
