package blackboard.persist.datatypeext;

import blackboard.platform.extension.service.ExtensionRegistryFactory;

import java.util.Collection;

/**
 * Finds the data type extensions registered at the extension point {@value #EXTENSION_POINT}.
 */
public final class DataTypeExtensionFactory
{
  public static final String EXTENSION_POINT = "blackboard.platform.dataTypeExtension";

  private DataTypeExtensionFactory()
  {
  }

  /** @return the extension registered under the key, or null. */
  public static DataTypeExtension getDataTypeExtensionByKey(String key)
  {
    // Scans every registered extension on each call. When two extensions share a key, the first
    // one returned by the registry wins.
    for (DataTypeExtension ext : getExtensions())
    {
      if (ext.getKey().equals(key))
      {
        return ext;
      }
    }
    return null;
  }

  /** @return the extension whose data type has the class name, or null. */
  public static DataTypeExtension getDataTypeExtensionByClassName(String className)
  {
    for (DataTypeExtension ext : getExtensions())
    {
      // Each registered extension needs a non-null entity record and class name, because equals is
      // called on them.
      if (ext.getEntityRecord().getClassName().equals(className))
      {
        return ext;
      }
    }
    return null;
  }

  private static Collection<DataTypeExtension> getExtensions()
  {
    return ExtensionRegistryFactory.getInstance().<DataTypeExtension>getExtensions(EXTENSION_POINT);
  }
}
