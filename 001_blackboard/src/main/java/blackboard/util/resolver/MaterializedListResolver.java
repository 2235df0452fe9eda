/*
 * Resolves "mList" placeholders to a materialized list's name or its external id string. Other
 * method names give null.
 */
package blackboard.util.resolver;

import blackboard.base.NestedRuntimeException;
import blackboard.platform.listmanager.MaterializedList;

public class MaterializedListResolver implements ResolverComponent
{
  private final MaterializedList _mList;

  public MaterializedListResolver(MaterializedList mList)
  {
    _mList = mList;
  }

  public String[] getKeys()
  {
    return new String[]{"mList"};
  }

  public String resolve(String method, String[] attributes)
  {
    // Any failure, such as a null list, is rethrown wrapped in NestedRuntimeException.
    try {
      if ("name".equalsIgnoreCase(method))
      { 
        return _mList.getName();
      }
      else if ("id".equalsIgnoreCase(method))
      {
        return _mList.getId().toExternalString();
      }
      else
      {
        return null;
      }
        
    } catch (Exception e) {
      throw new NestedRuntimeException(e);
    } 
  }
}
