package blackboard.platform.blti.impl;

import blackboard.base.FormattedText;
import blackboard.base.IFactory;
import blackboard.base.SingletonFactory;
import blackboard.platform.blti.LTIFilter;
import blackboard.platform.extension.service.ExtensionRegistryFactory;

import java.util.Collection;
import java.util.Map;

/**
 * Applies the registered {@link LTIFilter} extensions to a launch: URL, key and secret rewriting,
 * parameter filtering and the splash screen. For the rewrites the first filter with an answer wins;
 * without one the given value is kept.
 */
public class BasicLTIParameterFilterHelper
{
  /**
   * One shared instance. It keeps no state, since filters are fetched on every call.
   */
  public static final IFactory<BasicLTIParameterFilterHelper> Factory =
      SingletonFactory.getFactory( new BasicLTIParameterFilterHelper() );

  private Collection<LTIFilter> getFilters()
  {
    // Fetched afresh on every call, not cached here.
    return ExtensionRegistryFactory.getInstance().getExtensions( LTIFilter.EXTENSION_POINT );
  }

  public String rewriteUrl( String url )
  {
    for ( LTIFilter filter : getFilters() )
    {
      String rewritten = filter.rewriteUrl( url );
      if ( null != rewritten )
      {
        return rewritten;
      }
    }
    return url;
  }

  public String rewriteKey( String url, String key )
  {
    for ( LTIFilter filter : getFilters() )
    {
      // Filters get only the URL, not the current key. The given key is only the fallback.
      String replaced = filter.replaceKey( url );
      if ( null != replaced )
      {
        return replaced;
      }
    }
    return key;
  }

  public String rewriteSecret( String url, String secret )
  {
    for ( LTIFilter filter : getFilters() )
    {
      // As with keys, filters see only the URL. The given secret is the fallback.
      String replaced = filter.replaceSecret( url );
      if ( null != replaced )
      {
        return replaced;
      }
    }
    return secret;
  }

  /**
   * Lets every filter change the launch parameters in place.
   */
  public void filterParameters( String url, Map<String, String> parameters, Map<String, String> customParameters )
  {
    for ( LTIFilter filter : getFilters() )
    {
      // Every filter runs in registry order, each seeing the maps as earlier filters left them.
      filter.filterParameters( url, parameters, customParameters );
    }
  }

  public boolean isUseSplashScreen( String url, boolean useSplashScreen )
  {
    boolean result = useSplashScreen;
    for ( LTIFilter filter : getFilters() )
    {
      // Unlike the rewrites, each filter receives the previous answer, so the last filter decides.
      result = filter.isUseSplashScreen( url, result );
    }
    return result;
  }

  public FormattedText getSplashScreenMessage( String url, FormattedText message )
  {
    for ( LTIFilter filter : getFilters() )
    {
      // Each filter sees the original message, never another filter's replacement.
      FormattedText replaced = filter.getSplashScreenMessage( url, message );
      if ( null != replaced )
      {
        return replaced;
      }
    }
    return message;
  }

  /**
   * @return true when a filter hides the domain from administrators
   */
  public boolean isHiddenFromAdmin( String domain )
  {
    for ( LTIFilter filter : getFilters() )
    {
      Boolean hidden = filter.isHiddenFromAdmin( domain );
      if ( null != hidden )
      {
        return hidden.booleanValue();
      }
    }
    // When no filter answers, the domain is shown.
    return false;
  }
}
