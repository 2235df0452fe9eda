package blackboard.platform.extension.impl;

import blackboard.platform.extension.Extension;
import blackboard.platform.extension.ExtensionFactory;

/**
 * A factory for classes that have a public no-arg constructor.
 * If it is from a plug-in, the new instance is wrapped in a dynamic proxy.
 * These extensions are not singletons: each call creates a new instance.
 */
public class SimpleExtensionFactory implements ExtensionFactory<Object>
{

  private final Class<?> _clazz;

  public SimpleExtensionFactory(Class<?> cls)
  {
    _clazz = cls;
  }

  /**
   * Each call builds a new instance, which fails if the class has no accessible no-arg
   * constructor. Only plug-in extensions are wrapped, so that calls run in the plug-in's context.
   */
  public Object newInstance(Extension ext) throws Exception
  {
    if (ext.isFromPlugin())
    {
      return ExtensionProxyFactory.getInstance(_clazz.newInstance(), ext);
    }
    else
    {
      return _clazz.newInstance();
    }
  }
}
