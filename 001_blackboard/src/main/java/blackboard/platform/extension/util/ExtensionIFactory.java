package blackboard.platform.extension.util;

import blackboard.base.IMultiFactory;
import blackboard.platform.extension.service.ExtensionRegistryFactory;

import java.util.ArrayList;
import java.util.Collection;

/**
 * A factory whose instances are the extensions registered for an extension point; the lookup
 * happens on every call, so plug-ins registered later are seen.
 */
public class ExtensionIFactory<T> implements IMultiFactory<T>
{
  private final Class<T> _type;
  private final String _extensionPoint;
  /**
   * Passed to the registry on every lookup.
   */
  private final boolean _platformOnly;

  private ExtensionIFactory( Class<T> type, String extensionPoint, boolean platformOnly )
  {
    _type = type;
    _extensionPoint = extensionPoint;
    _platformOnly = platformOnly;
  }

  public static <S> ExtensionIFactory<S> getFactory( Class<S> type, String extensionPoint, boolean platformOnly )
  {
    return new ExtensionIFactory<S>( type, extensionPoint, platformOnly );
  }

  public static <S> ExtensionIFactory<S> getMultiFactory( Class<S> type, String extensionPoint, boolean platformOnly )
  {
    // Same as getFactory; the two names differ only for callers.
    return new ExtensionIFactory<S>( type, extensionPoint, platformOnly );
  }

  /**
   * @return the one extension of the point
   * @throws IllegalStateException when there is not exactly one
   */
  @Override
  public T getInstance()
  {
    return ExtensionRegistryFactory.getInstance().getUniqueExtension( _type, _extensionPoint, _platformOnly );
  }

  @Override
  public Collection<T> getInstances()
  {
    // A fresh list on each call; callers may change it.
    Collection<T> result = new ArrayList<T>();
    for ( Object ext : ExtensionRegistryFactory.getInstance().getExtensions( _extensionPoint, _platformOnly ) )
    {
      // Throws ClassCastException when an extension is not of the given type.
      result.add( _type.cast( ext ) );
    }
    return result;
  }
}
