/*
 * Extension-point contract giving an archive URL pattern and a per-tag check for allowing unsafe
 * HTML.
 */
package blackboard.platform.security;

public interface XssFilterInterceptor
{
  public static final String EXTENSION_POINT = "blackboard.platform.xssFilterInterceptor";

  public String getArchiveUrlPattern();

  public boolean isUnsafeHtmlAllowed(String tag);
}
