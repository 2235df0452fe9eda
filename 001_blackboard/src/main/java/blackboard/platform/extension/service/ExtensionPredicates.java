package blackboard.platform.extension.service;

import blackboard.platform.extension.Extension;
import blackboard.platform.plugin.PlugIn;
import blackboard.platform.plugin.PlugInManager;
import blackboard.platform.plugin.PlugInManagerFactory;

import com.google.common.base.Predicate;
import com.google.common.base.Predicates;

import java.security.Permission;

import javax.annotation.Nullable;

/**
 * A library of predicates that are usually useful when filtering extensions returned from
 * the {@link blackboard.platform.extension.service.ExtensionRegistry}.
 */
public class ExtensionPredicates
{
  private ExtensionPredicates()
  {
  }

  /**
   * These base predicates do not handle null themselves. The public factories always wrap them in
   * notNull first, and Predicates.and stops at the first false.
   */
  private static final Predicate<Extension> PLATFORM_PREDICATE = new Predicate<Extension>()
  {
    @Override
    public boolean apply(@Nullable Extension ex)
    {
      return !ex.isFromPlugin();
    }
  };

  private static final Predicate<Extension> TRUSTED_SOURCE_PREDICATE = new Predicate<Extension>()
  {
    @Override
    public boolean apply(@Nullable Extension ex)
    {
      // A plug-in with unsigned source info is not matched by this predicate.
      return ex.getSourceInfo().isSigned();
    }
  };

  /**
   * Matches only extensions that are native to the Blackboard product (that is, those that are not
   * from a plug-in).
   * @return A predicate suitable for use when calling for extensions
   */
  public static Predicate<Extension> platform()
  {
    return Predicates.and(Predicates.notNull(), PLATFORM_PREDICATE);
  }

  /**
   * Matches only extensions that are either from a signed source, or are from the platform itself.
   * @return A predicate suitable for use when calling for extensions
   */
  public static Predicate<Extension> trustedSources()
  {
    // A platform extension matches without its source info being consulted, because or stops at
    // the first true.
    return Predicates.and(Predicates.notNull(), Predicates.or(PLATFORM_PREDICATE, TRUSTED_SOURCE_PREDICATE));
  }

  /**
   * Matches all non-null extensions.
   *
   * @return A predicate suitable for use when calling for extensions
   */
  public static Predicate<Extension> all()
  {
    // alwaysTrue adds nothing to the result, so this matches exactly the non-null extensions.
    return Predicates.and(Predicates.notNull(), Predicates.alwaysTrue());
  }

  /**
   * Matches only extensions that are either from the platform itself, or from a plug-in
   * whose permissions imply the given permission.
   * @param permission the permission the extension's plug-in must have
   * @return A predicate suitable for use when calling for extensions
   */
  public static Predicate<Extension> withPermission(final Permission permission)
  {
    // Platform extensions pass without a permission check. Only plug-in extensions look up their
    // plug-in by vendor id and handle.
    return Predicates.and(Predicates.notNull(), Predicates.or(PLATFORM_PREDICATE, new Predicate<Extension>() {
      @Override
      public boolean apply(@Nullable Extension extension)
      {
        PlugInManager plugInManager = PlugInManagerFactory.getInstance();
        PlugIn plugin = plugInManager.getPlugIn(
                extension.getSourceInfo().getVendorId(),
                extension.getSourceInfo().getHandle()
        );
        // If the plug-in manager finds no plug-in for the vendor id and handle, this throws
        // instead of returning false.
        return plugin.getPermissions().implies(permission);
      }
    }));
  }
}
