/*
 * Finds the base location of the theme for the current request: it loads the branding for the
 * request's server host name and the context user, then looks up that branding's theme by id.
 */
package blackboard.servlet.util;

import blackboard.platform.branding.common.Branding;
import blackboard.platform.branding.common.Theme;
import blackboard.platform.branding.service.ThemeManagerFactory;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.util.ContextCachingLoader;

import javax.servlet.jsp.PageContext;

public class ThemeUtil {
  public static String getThemeBase(PageContext pageContext) {
    String hostName = pageContext.getRequest().getServerName();
    Context ctx = ContextManagerFactory.getInstance().getContext();
    // The branding depends on both the host name and the user id, so two users on one host may
    // resolve to different themes.
    Branding brand = ContextCachingLoader.loadBrandingByHostAndUserId(hostName, ctx.getUserId());
    Theme theme = ThemeManagerFactory.getInstance().getThemeByThemeId(brand.getThemeId());
    return theme.getBaseLocation();
  }
}
