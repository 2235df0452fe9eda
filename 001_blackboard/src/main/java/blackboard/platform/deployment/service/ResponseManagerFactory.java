package blackboard.platform.deployment.service;

import blackboard.platform.extension.service.ExtensionRegistryFactory;

import java.util.Collection;

/**
 * Factory for the ResponseManager of an instrument type, chosen among the managers registered at
 * the response manager extension point.
 */
public class ResponseManagerFactory
{
  public static final String EXTENSION_POINT = "blackboard.platform.responseManager";

  /**
   * @return the manager for the given instrument type, or null when none is registered
   */
  public static ResponseManager getInstance( String instrumentType )
  {
    Collection<ResponseManager> managers = ExtensionRegistryFactory.getInstance().getExtensions( EXTENSION_POINT );
    for ( ResponseManager manager : managers )
    {
      if ( manager.getInstrumentType().equals( instrumentType ) )
      {
        return manager;
      }
    }
    return null;
  }
}
