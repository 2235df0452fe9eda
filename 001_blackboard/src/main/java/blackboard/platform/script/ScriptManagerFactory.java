/*
 * Hands out one shared ScriptManager: the memoizing supplier builds a ScriptManagerImpl on the
 * first getInstance call and returns that same instance afterwards.
 */
package blackboard.platform.script;

import blackboard.platform.script.impl.ScriptManagerImpl;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

public class ScriptManagerFactory
{
  public static ScriptManager getInstance()
  {
    return CACHE_SUPPLIER.get();
  }

  private static final Supplier<ScriptManager> CACHE_SUPPLIER = Suppliers.memoize(new Supplier<ScriptManager>()
  {
    @Override
    public ScriptManager get()
    {
      return new ScriptManagerImpl();
    }
  });
}
