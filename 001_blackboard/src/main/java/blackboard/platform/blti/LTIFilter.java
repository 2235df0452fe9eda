package blackboard.platform.blti;

import blackboard.base.FormattedText;

import java.util.Map;

/**
 * Basic LTI Filter interface.
 */
public interface LTIFilter {

  /**
   * Filters are found through this extension point id; renaming it drops every registered filter.
   */
  public static final String EXTENSION_POINT = "blackboard.platform.bltiParamFilter";

  /**
   * Filter parameters for outgoing LTI request. 
   * 
   * @param domain domain of the provider
   * @param parameters parameters to be added to the request
   * @param customParameters custom parameters of the launch
   */
  public void filterParameters(String domain, Map<String,String> parameters, 
                               Map<String,String> customParameters);

  /**
   * Rewrite the provided URL. 
   * 
   * Return null if no adjustments are needed.
   * 
   * 
   * @param url url to modify from the link or placement being launched.
   * @return modified url
   */
  public String rewriteUrl(String url);

  /**
   * Determine if the splash screen for the provided url should be
   * used.
   * 
   * Return useSplashScreen if no adjustments are needed.
   * 
   * 
   * @param url of the launch
   * @param useSplashScreen settings value for using alternate splash screen
   *   for the provider being launched
   * @return true if the splash screen should be used 
   */
  public boolean isUseSplashScreen(String url, boolean useSplashScreen);
  
  /**
   * Update the splash screen for the provided url
   * based on the provided text.
   * 
   * 
   * @param url of the launch
   * @param message message to show on the splash screen
   * @return modified message
   */
  public FormattedText getSplashScreenMessage(String url, FormattedText message);

  /**
   * Determine if a provider should be excluded from the admin
   * domain list.
   * 
   * @param domain the domain of the provider
   * @return true if the provider should not be shown in the admin console
   */
  public Boolean isHiddenFromAdmin(String domain);
  
  /**
   * Replacement for key for a specific provider.
   * @param url provider launch url.
   * @return return replacement key or null if no change.
   */
  public String replaceKey(String url);
  
  /**
   * Replacement for secret for a specific provider.
   * @param url provider launch url.
   * @return return replacement secret or null if no change.
   */
  public String replaceSecret(String url);
}
