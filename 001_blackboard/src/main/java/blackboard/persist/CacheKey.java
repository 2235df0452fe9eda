package blackboard.persist;

import java.util.ArrayList;
import java.util.List;

/**
 * Key of a cached loader result: the loader type, the method and the method's parameters.
 */
public class CacheKey
{
  private final String _loaderType;
  private final String _method;
  /**
   * Parameters keep the order they are added in, so the same values added in another order give a
   * different key.
   */
  private final List<Object> _parameters = new ArrayList<Object>();

  public CacheKey(String loaderType, String method)
  {
    _loaderType = loaderType;
    _method = method;
  }

  public String getLoaderType()
  {
    return _loaderType;
  }

  public void addParameter(Object parameter)
  {
    _parameters.add(parameter);
  }

  /** @return the key as a string: "loaderType.method(param1,param2,...)". */
  public String getHashKey()
  {
    // Example: type "ContentDbLoader", method "loadById", parameters an id and true give
    // "ContentDbLoader.loadById(_123_1,true)".
    StringBuilder sb = new StringBuilder(_loaderType).append('.').append(_method).append('(');
    for (int i = 0; i < _parameters.size(); i++)
    {
      if (i > 0)
      {
        sb.append(',');
      }
      Object p = _parameters.get(i);
      sb.append(p instanceof Id ? ((Id) p).toExternalString() : String.valueOf(p));
    }
    return sb.append(')').toString();
  }

  @Override
  public boolean equals(Object obj)
  {
    // Equality is by key text, so any parameters with the same string form make equal keys.
    return obj instanceof CacheKey && getHashKey().equals(((CacheKey) obj).getHashKey());
  }

  @Override
  public int hashCode()
  {
    return getHashKey().hashCode();
  }

  @Override
  public String toString()
  {
    return getHashKey();
  }
}
