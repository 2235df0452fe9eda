/*
 * Groups the entries of one week or month period under a BlogIndexId, keeping a read-only list of
 * lightweight EntryInfo records. Ordering, equality and hashing all delegate to the id, so two
 * indexes with the same id are equal whatever entries they hold. EntryInfo keeps an entry's id,
 * title, author, anonymous flag and update time, and fetches the full entry from the blog cache.
 */
package blackboard.platform.blog;

import blackboard.persist.Id;

import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/**
 * Represents a given index (blog month/blog week), and all entries in that index.
 */
public class BlogIndex implements Comparable<BlogIndex>
{
  public static class EntryInfo
  {
    public EntryInfo(Id entryId, String title, Id courseUserId, boolean anonymous, Calendar lastEntryUpdateTime)
    {
      _entryId = entryId;
      _title = title;
      _courseUserId = courseUserId;
      _anonymous = anonymous;
      _lastEntryUpdateTime = lastEntryUpdateTime;
    }

    public Id getEntryId()
    {
      return _entryId;
    }

    public String getTitle()
    {
      return _title;
    }

    public Calendar getLastEntryUpdateTime()
    {
      return _lastEntryUpdateTime;
    }

    public Id getCourseUserId()
    {
      // A null author comes back as the unset id, so callers can compare ids without null checks.
      return(_courseUserId == null) ? Id.UNSET_ID : _courseUserId;
    }

    public Id getCourseUserIdAnonymousAsUnset()
    {
      // Anonymous entries also map to the unset id, hiding the author; BlogIndexes groups and
      // filters entries by user with this value.
      return (_courseUserId == null || _anonymous) ? Id.UNSET_ID : _courseUserId;
    }

    /**
     * @return A cached version of this entry as a blog entry.
     */
    public BlogEntry getEntry()
    {
      return BlogCache.get().getBlogEntry(_entryId, _lastEntryUpdateTime);
    }

    public boolean isAnonymous()
    {
      return _anonymous;
    }

    private final Id _entryId;
    private final Id _courseUserId;
    private final Calendar _lastEntryUpdateTime;
    private final String _title;
    private final boolean _anonymous;
  }

  public BlogIndex(BlogIndexId id, List<EntryInfo> entryInfos)
  {
    _id = id;
    // The list is wrapped, not copied, so later changes to the caller's list show through this
    // read-only view.
    _entryInfos = Collections.unmodifiableList(entryInfos);
  }

  public BlogIndexId getId()
  {
    return _id;
  }

  public List<EntryInfo> getEntryInfos()
  {
    return _entryInfos;
  }

  public int getSize()
  {
    return _entryInfos.size();
  }

  public int compareTo(BlogIndex o)
  {
    return _id.compareTo(o.getId());
  }

  public boolean equals(Object o)
  {
    if(o instanceof BlogIndex)
    {
      return getId().equals(((BlogIndex)o).getId());
    }
    return false;
  }

  public int hashCode()
  {
    return getId().hashCode();
  }

  private final BlogIndexId _id;
  private final List<EntryInfo>_entryInfos;
}
