package blackboard.platform.deployment.util;

import blackboard.platform.deployment.Deployment;
import blackboard.platform.intl.BbLocale;
import blackboard.platform.intl.LocaleManagerFactory;
import blackboard.util.resolver.ResolverComponent;

import java.util.Calendar;

/**
 * Resolves "deployment" expressions in messages (e.g. the deployment's name or dates) for one
 * deployment.
 */
public class DeploymentResolver implements ResolverComponent
{
  private final Deployment _deployment;

  public DeploymentResolver( Deployment deployment )
  {
    _deployment = deployment;
  }

  @Override
  public String[] getKeys()
  {
    return new String[] { "deployment" };
  }

  @Override
  public String resolve( String method, String[] attributes )
  {
    // With no deployment, and for any unknown method, the result is null.
    if ( _deployment == null )
    {
      return null;
    }
    // Method names are matched ignoring case, so startdate resolves like startDate.
    if ( "id".equalsIgnoreCase( method ) )
    {
      return _deployment.getId().toExternalString();
    }
    if ( "name".equalsIgnoreCase( method ) )
    {
      return _deployment.getName();
    }
    if ( "description".equalsIgnoreCase( method ) )
    {
      return _deployment.getDescription();
    }
    if ( "startDate".equalsIgnoreCase( method ) )
    {
      // Dates use the current locale, with medium date and short time. A null date gives null.
      return formatDate( _deployment.getStartDate() );
    }
    if ( "endDate".equalsIgnoreCase( method ) )
    {
      return formatDate( _deployment.getEndDate() );
    }
    if ( "contextId".equalsIgnoreCase( method ) )
    {
      // A null context id gives null instead of failing.
      return ( _deployment.getContextId() == null ) ? null : _deployment.getContextId().toExternalString();
    }
    return null;
  }

  private static String formatDate( Calendar date )
  {
    if ( date == null )
    {
      return null;
    }
    return LocaleManagerFactory.getInstance().getLocale().formatDateTime( date.getTime(), BbLocale.Date.MEDIUM,
                                                                            BbLocale.Time.SHORT );
  }
}
