package blackboard.platform.blog;

import blackboard.persist.Id;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Represents an ordered set of {@link BlogIndex} for a given blog, and the {@link BlogIndexType}.
 */
public class BlogIndexes
{
  public BlogIndexes(BlogIndexType type, Id blogId, List<BlogIndex.EntryInfo> allEntries, List<BlogIndex> blogIndexes,
              Map<Id, List<BlogIndex.EntryInfo>> entriesByUser, Calendar lastUpdateTime)
  {
    _type = type;
    _blogId = blogId;
    _blogIndexes = blogIndexes;
    _entriesByUser = entriesByUser;
    _lastUpdateTime = lastUpdateTime;
    _allEntries = allEntries;
  }

  public BlogIndexType getType()
  {
    return _type;
  }

  public Id getBlogId()
  {
    return _blogId;
  }

  public Calendar getLastUpdateTime()
  {
    return _lastUpdateTime;
  }

  public List<BlogIndex> getBlogIndexes()
  {
    return _blogIndexes;
  }

  /**
   * @return The blog index that contains the current month/week.  If the blog is empty
   * for the current month/week, this will be a new empty index, not contained in the list
   * returned from {@link #getBlogIndexes()}).
   */
  public BlogIndex getCurrentBlogIndex()
  {
    if(_blogIndexes.isEmpty())
    {
      return getCurrentEmptyIndex();
    }
    // Indexes are newest first, so only the head can be the current week or month.
    boolean isLastIndexCurrentIndex = _blogIndexes.get(0).getId()
        .equals(_type.getIndexId(_blogId, Calendar.getInstance()));
    return isLastIndexCurrentIndex ? _blogIndexes.get(0) : getCurrentEmptyIndex();
  }

  /**
   * @param userId
   * @return the list of entries for Author {@code userId}. This does not take into
   * account Anonymous authors (anonymous authors are returned only with the {@link Id#UNSET_ID} courseUserId).
   */
  public List<BlogIndex.EntryInfo> getEntryInfoForUser(Id userId)
  {
    List<BlogIndex.EntryInfo> entries = _entriesByUser.get(userId);
    if(entries == null)
    {
      return Collections.emptyList();
    }
    return entries;
  }

  /**
   * @return The first index for this blog, or if there is no index (no blog entries),
   * returns an index for the current week/month.  This will return the same value
   * as {@link #getCurrentBlogIndex()} if {@link #getBlogIndexes()} is empty.
   */
  public BlogIndex getFirstIndex()
  {
    return _blogIndexes.isEmpty() ? getCurrentEmptyIndex() : _blogIndexes.get(0);
  }

  /**
   * @param id A string representing a blog index ID.
   * @return Returns the blog index with the given ID, or null if not found in {@link #getBlogIndexes()}.
   */
  public BlogIndex getBlogIndex(String id)
  {
    for(BlogIndex index : _blogIndexes)
    {
      if(index.getId().toString().equals(id))
      {
        return index;
      }
    }
    return null;
  }

  /**
   * @param courseUserId
   * @return A copy of this blogIndexes filtered to only include entries from the given {@code courseUserId}.
   */
  public BlogIndexes filterByUserId(Id courseUserId)
  {
    assert(courseUserId != null);
    List<BlogIndex> blogIndexes = new ArrayList<BlogIndex>();
    for(BlogIndex unfilteredIndex : getBlogIndexes())
    {
      List<BlogIndex.EntryInfo> filteredEntries = new ArrayList<BlogIndex.EntryInfo>();

      for(BlogIndex.EntryInfo entry : unfilteredIndex.getEntryInfos())
      {
        // Anonymous entries match only Id.UNSET_ID, never the real author's id.
        if(courseUserId.equals(entry.getCourseUserIdAnonymousAsUnset()))
          filteredEntries.add(entry);
      }

      if(!filteredEntries.isEmpty())
      {
        blogIndexes.add(new BlogIndex(unfilteredIndex.getId(), filteredEntries));
      }
    }

    // The user map, full entry list and load time are carried over unfiltered, so counts from the
    // copy still cover the whole blog.
    return new BlogIndexes(_type, _blogId, _allEntries, blogIndexes, _entriesByUser, _lastUpdateTime);
  }

  /**
   *
   * @param courseUserId
   * @return A copy of this blogIndexes filtered to only include entries commented on by the given {@code courseUserId}.
   */
  public BlogIndexes filterByCommentor(Id courseUserId, Calendar lastBlogCommentUpdateTime)
  {
    assert(courseUserId != null);
    List<BlogIndex> blogIndexes = new ArrayList<BlogIndex>();

    List<Id> commentorEntries = BlogCache.get().getEntriesByCommentor(_blogId,
        courseUserId, lastBlogCommentUpdateTime);

    // With no commented entries the result has no indexes rather than the unfiltered ones.
    if(null != commentorEntries && !commentorEntries.isEmpty())
    {
      for(BlogIndex unfilteredIndex : getBlogIndexes())
      {
        List<BlogIndex.EntryInfo> filteredEntries = new ArrayList<BlogIndex.EntryInfo>();

        for(BlogIndex.EntryInfo entry : unfilteredIndex.getEntryInfos())
        {
          if(commentorEntries.contains(entry.getEntryId()))
            filteredEntries.add(entry);
        }

        if(!filteredEntries.isEmpty())
        {
          blogIndexes.add(new BlogIndex(unfilteredIndex.getId(), filteredEntries));
        }
      }
    }

    return new BlogIndexes(_type, _blogId, _allEntries, blogIndexes, _entriesByUser, _lastUpdateTime);
  }

  /**
   * @param includeDeleted whether to include the entries keyed by {@link Id#UNSET_ID}
   * @return the sorted contributors to this blog.
   */
  public List<BlogContributor> getContributors(boolean includeDeleted)
  {
    // The result is cached on first call, so a later call with a different includeDeleted returns
    // the first call's list.
    if(_contributors != null)
    {
      return _contributors;
    }
    _contributors = new ArrayList<BlogContributor>();
    for(Map.Entry<Id, List<BlogIndex.EntryInfo>> userEntries : _entriesByUser.entrySet())
    {
      // Compared by reference, so only the shared Id.UNSET_ID instance used as the anonymous key
      // is skipped.
      if(!includeDeleted && userEntries.getKey() == Id.UNSET_ID)
      {
        continue;
      }
      BlogContributor contributor =
          new BlogContributor(userEntries.getKey(), userEntries.getValue().size());
      _contributors.add(contributor);
    }

    Collections.sort(_contributors);
    // I do not wish to allow this list to be externally modified, now that it is cached.
    _contributors = Collections.unmodifiableList(_contributors);

    return _contributors;
  }

  private BlogIndex getCurrentEmptyIndex()
  {
    // Built fresh on every call and never added to the index list.
    List<BlogIndex.EntryInfo> empty = Collections.emptyList();
    return new BlogIndex(_type.getIndexId(_blogId, Calendar.getInstance()), empty);
  }

  /**
   * @return A total count of number of entries.
   */
  public int getNumOfEntries()
  {
    return _allEntries.size();
  }

  /**
   * Counts all entries that the given statuses mark as new.
   *
   * @param statuses
   * @return the total number of new entries.
   */
  public int getNumOfAllNewEntries(BlogEntriesUserStatus statuses)
  {
    return getNumOfNewEntriesInList(statuses, _allEntries);
  }

  /**
   * Counts the entries posted by the user with courseUserId that the given statuses mark as new.
   *
   * @param statuses
   * @param courseUserId
   * @return The number of new entries of the user, a partial count of what
   * {@link #getNumOfAllNewEntries(BlogEntriesUserStatus)} returns.
   */
  public int getNumOfUserNewEntries(BlogEntriesUserStatus statuses, Id courseUserId)
  {
    assert(courseUserId != null);
    List<BlogIndex.EntryInfo> userPosts = getEntryInfoForUser(courseUserId);
    return getNumOfNewEntriesInList(statuses, userPosts);
  }

  private int getNumOfNewEntriesInList(BlogEntriesUserStatus statuses, List<BlogIndex.EntryInfo> entries)
  {
    int numNew = 0;

    for(BlogIndex.EntryInfo entry : entries)
    {
      // Update time is passed so an entry edited after it was seen can count as new again.
      if(statuses.isEntryNew(entry.getEntryId(), entry.getLastEntryUpdateTime(), false))
      {
        numNew++;
      }
    }
    return numNew;
  }

  public static BlogIndexes entriesToBlogIndexes(Id blogId, BlogIndexType type, List<BlogEntry> allEntries, Calendar loadTime)
  {
    Map<BlogIndexId, List<BlogIndex.EntryInfo>> entriesByIndex =
        new HashMap<BlogIndexId, List<BlogIndex.EntryInfo>>();

    // Using Id.UNSET_ID as a key for Anonymous authors.
    Map<Id, List<BlogIndex.EntryInfo>> entriesByUser =
        new HashMap<Id, List<BlogIndex.EntryInfo>>();
    List<BlogIndex.EntryInfo> allEntryInfos = new ArrayList<BlogIndex.EntryInfo>();
    
    for(BlogEntry entry : allEntries)
    {
      BlogIndexId indexId = type.getIndexId(blogId, entry.getCreationDate());
      List<BlogIndex.EntryInfo> entries = entriesByIndex.get(indexId);
      if(entries == null)
      {
        entries = new ArrayList<BlogIndex.EntryInfo>();
        entriesByIndex.put(indexId, entries);
      }

      BlogIndex.EntryInfo entryInfo = new BlogIndex.EntryInfo(entry.getId(), entry.getTitle(),
          entry.getCreatorCourseUserId(), entry.isAnonymous(), entry.getUpdateDate());
      entries.add(entryInfo);
      // Anonymous entries are keyed under Id.UNSET_ID, so per-user lookups never reveal their
      // authors.
      Id userId = entryInfo.getCourseUserIdAnonymousAsUnset();
      List<BlogIndex.EntryInfo> userEntries = entriesByUser.get(userId);
      if(userEntries == null)
      {
        userEntries = new ArrayList<BlogIndex.EntryInfo>();
        entriesByUser.put(userId, userEntries);
      }
      userEntries.add(entryInfo);

      allEntryInfos.add(entryInfo);
    }

    List<BlogIndex> blogIndexes = new ArrayList<BlogIndex>();
    for(Map.Entry<BlogIndexId, List<BlogIndex.EntryInfo>> mapEntry : entriesByIndex.entrySet())
    {
      BlogIndex blogIndex = new BlogIndex(mapEntry.getKey(), mapEntry.getValue());
      blogIndexes.add(blogIndex);
    }

    // Sorted ascending by year and units, then reversed so the newest index comes first, which
    // getCurrentBlogIndex relies on.
    Collections.sort(blogIndexes);
    Collections.reverse(blogIndexes);

    return new BlogIndexes(type, blogId, allEntryInfos, blogIndexes, entriesByUser, loadTime);
  }

  private final BlogIndexType _type;
  private final Id _blogId;

  // When this list was loaded.
  private final Calendar _lastUpdateTime;

  private final List<BlogIndex> _blogIndexes;

  private List<BlogContributor> _contributors;

  private final Map<Id, List<BlogIndex.EntryInfo>> _entriesByUser;
  // All entries of the blog across all indexes.
  private final List<BlogIndex.EntryInfo> _allEntries;
}
