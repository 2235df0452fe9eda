package blackboard.platform.context;

import blackboard.persist.BbPersistenceManager;
import blackboard.platform.security.EntitlementList;
import blackboard.platform.security.Entitlements;
import blackboard.platform.security.SecurityContext;

import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * Adds an extension's objects to the context from request parameters and supplies the entitlements
 * that apply within them.
 */
public interface ContextHandler
{
  /** Returned by handlers that restrict no entitlements. */
  public static final Entitlements EMPTY_RESTRICTED_ENTITLEMENTS = new EntitlementList();

  /** Returned by handlers that grant no entitlements. */
  public static final Entitlements EMPTY_ENTITLEMENTS = new EntitlementList();

  /** Returned by handlers that supply no security contexts. */
  public static final List<SecurityContext> EMPTY_SECURITY_CONTEXTS = Collections.emptyList();

  /** @return the entries (names and objects) this handler resolves from the request */
  public List<ContextEntry> resolveKeys(HttpServletRequest request, BbPersistenceManager bpm);

  /**
   * Returns EMPTY_ENTITLEMENTS when the handler grants nothing. That instance is shared by all
   * handlers, so callers must not add to it.
   */
  public Entitlements getEffectiveEntitlements(Context ctx);

  /**
   * Returns EMPTY_RESTRICTED_ENTITLEMENTS when nothing is restricted. It is shared in the same way
   * and must not be modified.
   */
  public Entitlements getRestrictedEntitlements(Context ctx);

  /**
   * EMPTY_SECURITY_CONTEXTS comes from Collections.emptyList, so adding to it throws
   * UnsupportedOperationException.
   */
  public List<SecurityContext> getSecurityContexts(Context ctx);
}
