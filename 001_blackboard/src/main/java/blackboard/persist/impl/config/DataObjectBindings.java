package blackboard.persist.impl.config;

import blackboard.base.InitializationException;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The implementation classes configured for one kind of loader or persister, each bound to the
 * database types and versions it serves.
 */
public class DataObjectBindings implements ConfigXmlDefs
{
  private final List<Binding> _bindings = new ArrayList<Binding>();

  public void addBinding(String appName, List<String> types, List<String> versions, String impl)
  {
    _bindings.add(new Binding(appName, types, versions, impl));
  }

  /**
   * @return the implementation class bound to the database type and version, or null. The
   *         binding added last wins, so later configuration files override earlier ones.
   */
  public String getImpl(String dbType, String version)
  {
    // Scans from the end, so the binding added last wins.
    for (int i = _bindings.size() - 1; i >= 0; i--)
    {
      Binding b = _bindings.get(i);
      if (matches(b._types, dbType) && matches(b._versions, version))
      {
        return b._impl;
      }
    }
    return null;
  }

  public String getAppName(String impl)
  {
    // Unlike getImpl, this returns the first binding with that class, in the order the bindings
    // were added.
    for (Binding b : _bindings)
    {
      if (b._impl.equals(impl))
      {
        return b._appName;
      }
    }
    return null;
  }

  private static boolean matches(List<String> values, String value)
  {
    // A null type or version matches every binding. Otherwise the list must hold the value or "*".
    return value == null || values.contains(ANY) || values.contains(value);
  }

  /** Reads the bindings of the configuration files, keyed by kind. */
  public static Map<String, DataObjectBindings> load(File[] files) throws InitializationException
  {
    Map<String, DataObjectBindings> result = new HashMap<String, DataObjectBindings>();
    // A null array gives an empty map.
    if (files != null)
    {
      for (File f : files)
      {
        // Files are read in array order, so bindings from later files override earlier ones.
        ConfigFileParser.addBindingsFromFile(f.getAbsolutePath(), result);
      }
    }
    return result;
  }

  public static void load(InputStream in, Map<String, DataObjectBindings> result) throws InitializationException
  {
    // Adds to the caller's map, so it can be combined with bindings read from files.
    ConfigFileParser.addBindingsFromInputStream(in, result);
  }

  private static final class Binding
  {
    private final String _appName;
    private final List<String> _types;
    private final List<String> _versions;
    private final String _impl;

    Binding(String appName, List<String> types, List<String> versions, String impl)
    {
      _appName = appName;
      _types = types;
      _versions = versions;
      _impl = impl;
    }
  }
}
