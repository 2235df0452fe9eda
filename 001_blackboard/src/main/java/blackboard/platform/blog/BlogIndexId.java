/*
 * Identifies one week or month period of a blog by index type, blog id, year and unit number,
 * building a string key from them once, at construction. Equality, hashing and toString use that
 * key, while compareTo orders by year and then by unit. Localized titles come from the index type
 * and are memoized per locale name.
 */
package blackboard.platform.blog;

import blackboard.persist.Id;
import blackboard.platform.intl.LocaleManagerFactory;
import blackboard.platform.log.LogServiceFactory;

import java.util.HashMap;
import java.util.Map;

/**
 * Represents the unique identifier of a BlogIndex, comprised of the related blog's ID,
 * index type, year and units.
 */
public class BlogIndexId implements Comparable<BlogIndexId>
{
  public BlogIndexId(BlogIndexType type, Id blogId, int year, int units)
  {
    _type = type;
    _blogId = blogId;
    _year = year;
    _units = units;
    // E.g. a MONTH index with unit 2 gives the blog's external id, then ":month_", the year, "_2",
    // since MONTH's toString is month.
    _id = _blogId.toExternalString() + ":" + _type.toString() + "_" + _year + "_" + _units;
  }

  public int hashCode()
  {
    return _id.hashCode();
  }

  public boolean equals(Object o)
  {
    if(!(o instanceof BlogIndexId))
    {
      return false;
    }
    BlogIndexId indexId = (BlogIndexId)o;
    return _id.equals(indexId._id);
  }

  public int compareTo(BlogIndexId o)
  {
    // Ids from another blog or index type are only logged, not rejected, and comparison goes on by
    // year and unit; blog ids are compared by reference.
    if(o._blogId != _blogId || o._type != _type)
    {
      LogServiceFactory.getInstance().logError("Illegal argument when sorting "
          + "blog indexes: " + o.toString() + " " + this.toString());
    }
    // Earlier years sort first, and within one year the lower week or month number does.
    if(o._year != _year)
    {
      return _year - o._year;
    }
    else
    {
      return _units - o._units;
    }
  }

  /**
   * @return the name of the index in the current locale.
   */
  public String getLocaleTitle()
  {
    String localeName = LocaleManagerFactory.getInstance().getLocale().getName();
    String title = _titleByLocale.get(localeName);
    if(title != null)
    {
      return title;
    }

    // The first request for a locale computes the title and stores it, so later calls in that
    // locale skip formatting.
    title = _type.getLocaleName(_year, _units);
    _titleByLocale.put(localeName, title);
    return title;
  }

  public String toString()
  {
    return _id;
  }

  private final BlogIndexType _type;
  private final Id _blogId;
  private final int _year;
  private final int _units;
  private final String _id;

  private final Map<String, String> _titleByLocale = new HashMap<String, String>();
}
