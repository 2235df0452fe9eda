/*
 * Keeps one JSON string per locale in a named object cache, using the locale's id as the key.
 * putForLocale wraps the string in a JsonForLocale whose id is that locale id, stores it and
 * returns the wrapper. getForLocale looks the entry up by the same id. The single shared cache
 * comes from Factory.
 */
package blackboard.platform.gradebook2.impl;

import blackboard.base.IFactory;
import blackboard.base.SingletonFactory;
import blackboard.data.Identifiable;
import blackboard.persist.AbstractObjectCache;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.platform.intl.BbLocale;

public class BookDataToJSONCache extends AbstractObjectCache<BookDataToJSONCache.JsonForLocale>
{
  /**
   * Obtained from SingletonFactory, so callers share one cache object.
   */
  public static IFactory<BookDataToJSONCache> Factory = SingletonFactory.getFactory(BookDataToJSONCache.class);

  private static final String CACHE_NAME = "bookDataToJSONCache";

  @Override
  protected String getCacheName()
  {
    return CACHE_NAME;
  }

  public JsonForLocale getForLocale(BbLocale locale)
  {
    return getById(locale.getId());
  }

  public JsonForLocale putForLocale(BbLocale locale, String json)
  {
    JsonForLocale jsonForLocale = new JsonForLocale(locale.getId(), json);
    put(jsonForLocale);

    return jsonForLocale;
  }

  public static class JsonForLocale implements Identifiable
  {
    private final Id _localeId;
    private final String _json;

    public JsonForLocale(Id localeId, String json)
    {
      _localeId = localeId;
      _json = json;
    }

    public String getJson()
    {
      return _json;
    }

    public Id getId()
    {
      return _localeId;
    }

    /**
     * Ignores its argument, so an entry's id always stays the locale id it was built with and
     * keeps matching its cache key.
     */
    public void setId(Id id)
    {
    }

    public DataType getDataType()
    {
      // Entries carry no DataType.
      return null;
    }
  }
}
