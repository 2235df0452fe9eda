package blackboard.platform.deployment.service;

import blackboard.platform.extension.service.ExtensionRegistryFactory;

import java.util.Collection;

/**
 * Factory for the InstrumentManager of an instrument type, chosen among the managers registered at
 * the instrument manager extension point.
 */
public class InstrumentManagerFactory
{
  public static final String EXTENSION_POINT = "blackboard.platform.instrumentManager";

  /**
   * @return the manager for the given instrument type, or null when none is registered
   */
  public static InstrumentManager getInstance( String instrumentType )
  {
    // The registry is queried on every call, with nothing cached, so each lookup sees the
    // registry's current extensions.
    Collection<InstrumentManager> managers = ExtensionRegistryFactory.getInstance().getExtensions( EXTENSION_POINT );
    for ( InstrumentManager manager : managers )
    {
      // The first registered manager whose type equals the argument wins. Types are compared
      // exactly, case included.
      if ( manager.getInstrumentType().equals( instrumentType ) )
      {
        return manager;
      }
    }
    return null;
  }
}
