package blackboard.platform.cx.component;

import blackboard.platform.extension.service.ExtensionRegistryFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Gives the registered {@link CxComponent}s.
 */
public class CxComponentFactory
{
  private CxComponentFactory()
  {
  }

  public static Collection<CxComponent> getCxComponents()
  {
    // Every registered component, including those with usage ALWAYS.
    return ExtensionRegistryFactory.getInstance().getExtensions( CxComponent.EXTENSION_POINT );
  }

  /**
   * @return the components the user may pick (those not always copied)
   */
  public static Collection<CxComponent> getConfigurableCxComponents()
  {
    // A new list is built on every call, in the registry's order.
    List<CxComponent> result = new ArrayList<CxComponent>();
    for ( CxComponent component : getCxComponents() )
    {
      // Anything but ALWAYS passes, a null usage included.
      if ( component.getUsage() != CxComponent.Usage.ALWAYS )
      {
        result.add( component );
      }
    }
    return result;
  }
}
