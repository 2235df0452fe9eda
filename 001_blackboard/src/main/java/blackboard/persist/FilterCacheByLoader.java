package blackboard.persist;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Selects the cache entries of loaders: those whose key starts with one of the loader types (as
 * made by {@link CacheKey}).
 */
public class FilterCacheByLoader
{
  private final List<String> _loaderNames;

  public FilterCacheByLoader(String... loaderNames)
  {
    _loaderNames = new ArrayList<String>(Arrays.asList(loaderNames));
  }

  public List<String> getLoaderNames()
  {
    return _loaderNames;
  }

  public boolean passesFilters(String cacheKey)
  {
    if (cacheKey == null)
    {
      return false;
    }
    for (String name : _loaderNames)
    {
      if (cacheKey.startsWith(name + "."))
      {
        return true;
      }
    }
    return false;
  }
}
