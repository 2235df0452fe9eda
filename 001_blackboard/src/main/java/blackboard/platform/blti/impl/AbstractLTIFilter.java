package blackboard.platform.blti.impl;

import blackboard.base.FormattedText;
import blackboard.platform.blti.LTIFilter;

/**
 * Abstract class that provides no-op implementation of
 * the LTIFilter interface.
 * 
 *
 */
public abstract class AbstractLTIFilter implements LTIFilter {

  /**
   * Return null if no adjustments are needed.
   */
  @Override
  public String rewriteUrl(String url) { return null; }

  /**
   * Return useSplashScreen if no adjustments are needed.
   */
  @Override
  public boolean isUseSplashScreen(String url, boolean useSplashScreen) {
    // Passes the setting through unchanged, unlike the other defaults, which return null because
    // boolean cannot signal "no change".
    return useSplashScreen;
  }

  /**
   * Return null if no adjustments are needed.
   */
  @Override
  public FormattedText getSplashScreenMessage(String url, FormattedText message) {
    // Returns null rather than the message, so the caller keeps its own message unless a subclass
    // overrides this.
    return null;
  }
  
  /**
   * Return null if no adjustments are needed.
   */
  @Override
  public Boolean isHiddenFromAdmin(String domain) { return null; }

  /**
   * Return null if no adjustments are needed.
   */
  @Override
  public String replaceKey(String url) { return null; }

  /**
   * Return null if no adjustments are needed.
   */
  @Override
  public String replaceSecret(String url) { return null; }

}
