/*
 * Evaluates JavaScript text against a map of variables, compiling each distinct script once and
 * keeping the compiled form in a named SimpleCache keyed by the script text. evalScript checks the
 * cache, compiles and stores on a miss, then runs the compiled script with bindings copied from
 * the caller's map; script errors surface as ScriptingException.
 */
package blackboard.platform.script.impl;

import blackboard.persist.cache.SimpleCache;
import blackboard.platform.script.ScriptManager;
import blackboard.platform.script.ScriptingException;

import java.util.Map;

import javax.script.Compilable;
import javax.script.CompiledScript;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;
import javax.script.SimpleBindings;

public class ScriptManagerImpl implements ScriptManager
{

  public ScriptManagerImpl()
  {
    ScriptEngineManager mgr = new ScriptEngineManager(getClass().getClassLoader());
    _jsEngine = mgr.getEngineByName("JavaScript");
    // The current time in the name keeps this cache's entries apart from those of instances built
    // in other milliseconds.
    _scriptCache = new ScriptCache("scriptCache-" + System.currentTimeMillis());
  }

  @Override
  public Object evalScript(String script, Map<String, Object> context)
  {
    try
    {
      CompiledScript cs = _scriptCache.get(script);
      if (cs == null)
      {
        Compilable compilable = (Compilable) _jsEngine;
        cs = compilable.compile(script);
        _scriptCache.put(script, cs);
      }

      // New bindings on each call keep one caller's variables from reaching another caller's
      // evaluation.
      SimpleBindings sb = new SimpleBindings();
      sb.putAll(context);

      return cs.eval(sb);
    }
    catch (ScriptException e)
    {
      throw new ScriptingException(e);
    }
  }

  private final ScriptEngine _jsEngine;
  private final ScriptCache _scriptCache;

  private static class ScriptCache extends SimpleCache
  {
    public ScriptCache(String cacheName)
    {
      super(cacheName);
      _cacheName = cacheName;
    }

    public CompiledScript get(String script)
    {
      return (CompiledScript)getCache().get(_cacheName, script);
    }

    public void put(String script, CompiledScript cs)
    {
      getCache().put(_cacheName, script, cs);
    }

    private final String _cacheName;
  }
}
