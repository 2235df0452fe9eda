package blackboard.platform.navigation.impl;

import blackboard.platform.extension.service.ExtensionRegistryFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.navigation.WelcomeOverlayContentProvider;
import blackboard.platform.navigation.WelcomeOverlayContentProviderComparator;
import blackboard.platform.session.ScopeNotSupportedException;
import blackboard.platform.session.UserDataService;
import blackboard.platform.session.UserDataServiceFactory;
import blackboard.util.ExceptionUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * Determines which welcome overlay content providers the current user has not yet seen,
 * remembering the viewed ones in the user's permanent user data.
 */
public class WelcomeOverlayContentManager
{

  /**
   * Get the list of providers that want to be included in the overlay.
   * It will only return null if none of the providers are wanting to
   * display.
   *
   * @return List<WelcomeOverlayContentProvider> a list of the 'new' providers
   *         or null if none of the providers are interested in displaying.
   */
  public static List<WelcomeOverlayContentProvider> getOverlayProviders()
  {
    Collection<WelcomeOverlayContentProvider> overlayProviders =
        ExtensionRegistryFactory.getInstance().getExtensions(
            "blackboard.platform.welcomeOverlayContentProvider", true);

    List<WelcomeOverlayContentProvider> providers = new ArrayList<WelcomeOverlayContentProvider>();
    List<String> currentProviderKeys = new ArrayList<String>();

    boolean hasViewableProvider = false;

    // Keys come back as a set, so a key stored twice collapses to one and lookup ignores order; an
    // empty or missing value yields an empty set.
    Set<String> previouslyViewedProviders = getViewedOverlayProviders();

    for (WelcomeOverlayContentProvider provider : overlayProviders)
    {
      try
      {
        // The viewed check runs first, so isAvailable is never called for a provider the user has
        // already seen.
        if (!previouslyViewedProviders.contains(provider.getUniqueKey()) &&
            provider.isAvailable())
        {
          hasViewableProvider = true;
          providers.add(provider);
          currentProviderKeys.add(provider.getUniqueKey());
        }
      }
      catch (Throwable th)
      {
        ExceptionUtil.checkForThreadDeath(th);
        LogServiceFactory.getInstance().logError("Failed in provider - ignoring", th);
      }
    }

    //Populate the return values ONLY IF one of the providers is interested in
    //displaying the overlay.
    if (hasViewableProvider)
    {
      // Shown providers are recorded as viewed now, before the overlay renders, so each provider
      // appears at most once per user.
      previouslyViewedProviders.addAll(currentProviderKeys);
      // The stored value is the comma-joined union of old and new keys, e.g. "a,b" plus "c" gives
      // those three in set order. A key containing a comma would split into two on the next read.
      setViewedOverlayProviders(StringUtils.join(previouslyViewedProviders, ","));
      Collections.sort(providers, new WelcomeOverlayContentProviderComparator());
    }
    else
    {
      // Callers get null rather than an empty list when nothing is new, and nothing is written to
      // user data in that case.
      providers = null;
    }

    return providers;
  }


  private static void setViewedOverlayProviders(String providers)
  {
    try
    {
      UserDataServiceFactory.getInstance().setString(VIEWED_PROVIDERS_KEY, providers, UserDataService.Scope.PERMANENT);
    }
    catch (ScopeNotSupportedException e)
    {
      //Ignored.
    }
  }

  private static Set<String> getViewedOverlayProviders()
  {
    // StringUtils.split drops empty tokens, so "" or ",," gives no keys.
    String[] viewedProviders = StringUtils.split(UserDataServiceFactory.getInstance().getString(VIEWED_PROVIDERS_KEY, UserDataService.Scope.PERMANENT, ""), ",");
    if (viewedProviders != null && viewedProviders.length > 0)
    {
      return new HashSet<String>(Arrays.asList(viewedProviders));
    }
    return new HashSet<String>();
  }

  private static final String VIEWED_PROVIDERS_KEY = "viewedOverlayProviders";
}
