package blackboard.servlet.renderer.ngui.overlay;

import blackboard.data.user.User;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManager;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.navigation.WelcomeOverlayContentProvider;
import blackboard.servlet.renderer.BaseRenderer;
import blackboard.servlet.renderer.external.RendererTemplate;
import blackboard.servlet.renderer.external.RendererTemplateFactory;
import blackboard.util.ExceptionUtil;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Renders the welcome overlay for signed-in users that are not guests, using content from the
 * given providers.
 */
public class WelcomeOverlayRenderer extends BaseRenderer
{
  private BbResourceBundle _bundle = null;
  private List<WelcomeOverlayContentProvider> _providers;

  /**
   * Constructor
   *
   * @param providers - multiple content providers then the first one will take precedence
   */
  public WelcomeOverlayRenderer(final List<WelcomeOverlayContentProvider> providers)
  {
    final BundleManager bundleMgr = BundleManagerFactory.getInstance();
    // The bundle is looked up once per renderer instance, not once per render.
    _bundle = bundleMgr.getBundle("welcome_overlay");
    _providers = providers;
  }

  @Override
  public void render(Writer w) throws IOException
  {
    final Context ctx = ContextManagerFactory.getInstance().getContext();
    final User user = ctx.getUser();

    // Without a user or for a guest, nothing at all is written.
    if (user == null || user.isGuest())
    {
      // guest shouldn't see the welcome overlay.
      return;
    }

    final RendererTemplate template = RendererTemplateFactory.getInstance().loadTemplate("/overlay/welcomeOverlay.vm");

    template.setParameter("userfirst", user.getGivenName());
    template.setParameter("bundle", _bundle);
    template.setParameter("providers", _providers);
    // Computed on every render, so the providers are asked for their close text each time.
    template.setParameter("altCloseButtonText", getAltCloseButtonText(_providers));
    template.evaluate(w);
  }

  /**
   * Gets an alternative text to display on the overlay's close button.
   *
   * @param providers list of providers
   * @return the first non-empty close button text, or null if no provider supplies one; providers that fail are
   *  logged and skipped.
   */
  private String getAltCloseButtonText(List<WelcomeOverlayContentProvider> providers)
  {
    // A null providers list throws here; an empty list yields null.
    for (WelcomeOverlayContentProvider provider : providers)
    {
      try
      {
        // getCloseButtonText is called twice, so a provider that returns different values on each
        // call can pass the check and then return something else.
        if (!StringUtils.isEmpty(provider.getCloseButtonText()))
        {
          return provider.getCloseButtonText();
        }
      }
      catch (Throwable th)
      {
        // ThreadDeath is handled separately before any logging; other failures from one provider
        // are logged and the next provider is tried.
        ExceptionUtil.checkForThreadDeath(th);
        LogServiceFactory.getInstance().logError("Failed in provider - ignoring", th);
      }
    }

    return null;
  }

}
