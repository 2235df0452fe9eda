package blackboard.platform.extension.source;

import java.util.List;

/**
 * An {@link ExtensionSource} holding already parsed modules. Two sources are equal when they
 * describe the same origin, so a source built for unregistering matches the registered one.
 */
public class SimpleExtensionSource implements ExtensionSource
{
  private final List<ModuleTemplate> _modules;
  private final ClassLoader _classLoader;
  private final ExtensionSourceInfo _sourceInfo;

  public SimpleExtensionSource( List<ModuleTemplate> modules, ClassLoader classLoader, ExtensionSourceInfo sourceInfo )
  {
    // The list is kept as given, so later changes to it show through.
    _modules = modules;
    _classLoader = classLoader;
    _sourceInfo = sourceInfo;
  }

  @Override
  public List<ModuleTemplate> getModules()
  {
    return _modules;
  }

  @Override
  public ClassLoader getClassLoader()
  {
    return _classLoader;
  }

  @Override
  public ExtensionSourceInfo getSourceInfo()
  {
    return _sourceInfo;
  }

  @Override
  public boolean equals( Object o )
  {
    // Any ExtensionSource with an equal source info matches; with null info this source equals
    // nothing, not even itself.
    return o instanceof ExtensionSource && null != _sourceInfo &&
           _sourceInfo.equals( ( (ExtensionSource) o ).getSourceInfo() );
  }

  @Override
  public int hashCode()
  {
    // 0 for null info keeps hashCode consistent with equals.
    return null == _sourceInfo ? 0 : _sourceInfo.hashCode();
  }
}
