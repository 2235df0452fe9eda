package blackboard.platform.nautilus.service.internal;

import blackboard.data.user.User;
import blackboard.db.BbDatabase;
import blackboard.persist.Id;
import blackboard.persist.cache.SimpleCache;
import blackboard.persist.user.UserDbLoader;
import blackboard.platform.course.CourseEnrollmentManagerFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.nautilus.NotificationException;
import blackboard.platform.nautilus.internal.ExtendedNotificationItem;
import blackboard.platform.nautilus.internal.NautilusEventType;
import blackboard.platform.nautilus.internal.NotificationItemRecipient;
import blackboard.platform.nautilus.service.UserNotificationsParcel;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

import java.io.ByteArrayInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.Adler32;
import java.util.zip.CheckedInputStream;

/**
 * Caches Nautilus notifications on a per user per course basis.
 * <p/>
 * Cache key is <code>vi:bbuid:{viUID}:extendedNotifications:{userId}:{courseId}</code>
 * For users who have no associated courseId then cache key will be <code>vi:bbuid:{viUID}:extendedNotifications:{userId}</code>
 *
 */
public class NautilusCache extends SimpleCache
{
  /**
   * Lazily builds the single cache instance on first getInstance call. Suppliers.memoize makes
   * concurrent first calls share one instance, which matters because the constructor reads the
   * database instance name.
   */
  private static final Supplier<NautilusCache> CACHE_SUPPLIER = Suppliers.memoize(
      new Supplier<NautilusCache>()
      {
        public NautilusCache get()
        {
          return new NautilusCache();
        }
      });
  /**
   * The key layout is vi:bbuid:{viUID}:extendedNotifications:{userId}[:{courseId}]. The per-user
   * prefix is the same key with no course part, which is how clearCache and removeRecipients find
   * every course entry of a user.
   */
  private static final String EXTENDED_NOTIFICATIONS_PREFIX = "extendedNotifications:";
  private static final String VIRTUAL_INSTALLATION = "vi:bbuid:";
  public static final String CACHE_NAME = "nautilusCache";

  /**
   * Constructor for the Singleton Pattern.
   */
  private NautilusCache()
  {
    super(CACHE_NAME);
    try
    {
      // If this lookup throws, the error is only logged and _viUID stays null. Keys are then built
      // with the literal text "null" in place of the instance name.
      _viUID = BbDatabase.getDefaultInstanceName();
    }
    catch (Exception e)
    {
      LogServiceFactory.getInstance().logError("Problem instantiating Nautilus Cache", e);
    }
  }

  /**
   * Factory method will get the current instance.
   *
   * @return NautilusCache 
   */
  public static NautilusCache getInstance()
  {
    return CACHE_SUPPLIER.get();
  }

  /**
   * Flush all entries of this cache.
   *
   * @throws Exception if cache cannot be flushed
   */
  public void clearAll() throws Exception
  {
    getCache().flushAll(CACHE_NAME);
  }

  /**
   * Clear cache for given user. This will match all cache keys where the user id has been prepended.
   * This will match all course caches and the general non course cache.
   *
   * @param userId Id of the user for which to clear cache
   * @throws Exception if cache cannot be flushed
   */
  public void clearCache(Id userId) throws Exception
  {
    // This scans every key in the cache, so its cost grows with the whole cache, not only with
    // this user's entries.
    List<String> keys = getCache().getKeys(CACHE_NAME);
    // With a null course this is the user's general key. Every course key for the user starts with
    // it, so one prefix match removes all of that user's entries.
    String keyPrefix = getCacheKey(userId, null);

    for (String key : keys)
    {
      if (key.startsWith(keyPrefix))
      {
        getCache().flush(CACHE_NAME, key);
      }
    }
  }

  /**
   * Force expiration for specific course only
   *
   * @param courseId Course for which to clear cache
   * @throws Exception if caches cannot be flushed
   */
  public void clearCacheByCourseId(Id courseId) throws Exception
  {
    // Clears whole user caches, not only the entries for this course, because clearCache flushes
    // by user prefix. A user's other course caches are lost too.
    Set<Id> usersId = CourseEnrollmentManagerFactory.getInstance().loadAllUserIdsByCourseId(courseId);

    for (Id userId : usersId)
    {
      clearCache(userId);
    }
  }

  /**
   * Store the user's notifications in cache.
   *
   * @param userNotifications
   * @param courseId
   * @throws Exception
   */
  public void cacheExtendedNotifications(UserNotificationsParcel userNotifications, Id courseId,
                                         List<NautilusEventType> nautilusEventTypes) throws Exception
  {
    // The event types the data was loaded for are stored with it, so a later read for a different
    // set of types can detect the mismatch.
    long checksum = getChecksumForEventTypes(nautilusEventTypes);
    NotificationBolus bolus = new NotificationBolus(userNotifications.getAvailableNotifications(),
                                                    userNotifications.getUnseenRecipients(), checksum);
    // A null courseId stores the parcel under the user's general key.
    getCache().put(CACHE_NAME, getCacheKey(userNotifications.getUserId(), courseId), bolus);
  }

  /**
   * Retrieve NotificationBolus from cache.
   *
   * @param userId
   * @param courseId
   * @return NotificationBolus
   * @throws Exception
   */
  public NotificationBolus getNotifications(Id userId, Id courseId, List<NautilusEventType> nautilusEventTypes)
      throws Exception
  {
    // The date added is not kept with the bolus. It is filled in from the cache entry's creation
    // time on each successful read.
    NotificationBolus bolus = (NotificationBolus) getCache().get(CACHE_NAME, getCacheKey(userId, courseId));
    if (bolus != null)
    {
      long creationTime = getCache().getCreationTime(CACHE_NAME, getCacheKey(userId, courseId));

      // With no event types requested, any cached bolus is accepted whatever types it was built
      // for.
      if (nautilusEventTypes != null && !nautilusEventTypes.isEmpty())
      {
        long cachedChecksum = bolus.getChecksum();
        // A checksum of 0 means the entry was cached with no event types (null or empty list). It
        // cannot be checked against a requested set, so all of the user's entries are dropped and
        // the caller must reload.
        if (cachedChecksum == 0)
        {
          clearCache(userId);
          bolus = null;
        }
        else
        {
          long checksum = getChecksumForEventTypes(nautilusEventTypes);
          // The checksum is taken over sorted names, so the same types in a different order match.
          // For example, [B, A] and [A, B] both hash "AB".
          if (cachedChecksum == checksum)
          {
            bolus.setDateAdded(new Date(creationTime));
          }
          else
          {
            // On a mismatch the whole user cache is flushed, not only this key. Other course
            // entries for the user are lost as well.
            clearCache(userId);
            bolus = null;
          }
        }
      }
      else
      {
        bolus.setDateAdded(new Date(creationTime));
      }
    }
    return bolus;
  }

  /**
   * Returns the Adler-32 of the concatenated strings, or 0 when there are no bytes to read,
   * because read returns -1 and value stays 0.
   */
  private long getChecksum(String[] strArray) throws NotificationException
  {
    StringBuilder strBuilder = new StringBuilder();
    long value = 0;

    for(String subStr : strArray)
    {
      strBuilder.append(subStr);
    }

    // Uses the platform default charset. Checksums therefore depend on the JVM encoding where
    // names contain non-ASCII characters.
    byte[] buffer = strBuilder.toString().getBytes();
    ByteArrayInputStream bais = new ByteArrayInputStream(buffer);
    CheckedInputStream cis = new CheckedInputStream(bais, new Adler32());

    try
    {
      byte[] readBuffer = new byte[1024];

      // Only the bytes taken by this single read go into the checksum, at most 1024.
      if(cis.read(readBuffer) >= 0)
      {
        value = cis.getChecksum().getValue();
      }
    }
    catch(Exception e)
    {
      throw new NotificationException("Error while getting Checksum", e);
    }

    return value;
  }

  /**
   * Both a null list and an empty list give 0, which getNotifications treats as "built without
   * event types".
   */
  private long getChecksumForEventTypes(List<NautilusEventType> nautilusEventTypes) throws NotificationException
  {
    long checksum = 0;
    if(nautilusEventTypes != null)
    {
      List<String> events = new ArrayList<String>();
      for(NautilusEventType eventType : nautilusEventTypes)
      {
        // Source and event type are joined with no separator. For example, "ab"+"c" and "a"+"bc"
        // give the same string and so the same checksum.
        events.add(eventType.getSourceType() + eventType.getEventType());
      }
      // Sorting makes the checksum independent of the order the caller lists the types in.
      Collections.sort(events);
      checksum = getChecksum(events.toArray(new String[events.size()]));
    }

    return checksum;
  }

  /**
   * Remove the notification for the specified recipient
   *
   * @param recipient
   */
  public void removeRecipient(NotificationItemRecipient recipient)
  {
    final List<Id> recipientIds =  new ArrayList<Id>();
    recipientIds.add(recipient.getId());
    removeRecipients(recipientIds, recipient.getUserId());
  }

  /**
   * Remove the notification for the specified recipients and user
   *
   * @param recipientIds
   * @param userId
   */
  public void removeRecipients(List<Id> recipientIds, Id userId) throws NotificationException
  {
    // Changes the cached bolus maps in place for every entry of this user. The entries are not
    // flushed.
    List<String> keys = getCache().getKeys(CACHE_NAME);
    String keyPrefix = getCacheKey(userId, null);
    for(String keyStr : keys)
    {
      if (keyStr.startsWith(keyPrefix))
      {
        NotificationBolus bolus = (NotificationBolus) getCache().get(CACHE_NAME, keyStr);
        if(null ==  bolus)
        {
          continue;
        }
        Map<Id, ExtendedNotificationItem> notifications = bolus.getIndexedNotifications();
        for(Id recipientId : recipientIds)
        {
          // The notifications map is keyed by recipient id, so the ids passed here must be
          // recipient ids, not notification ids. Ids that are not present are ignored.
          notifications.remove(recipientId);
        }
      }
    }
  }

  /**
   *
   * @return String containing user notification cache contents.
   */
  public String getFormattedCacheContents()
  {
    // Debug dump of every entry in this cache. Entries that vanish between getKeys and get are
    // skipped.
    StringBuilder buf = new StringBuilder();
    List<String> keys = getCache().getKeys(CACHE_NAME);
    for(String keyStr : keys)
    {
      NotificationBolus bolus = (NotificationBolus) getCache().get(CACHE_NAME, keyStr);
      if(null ==  bolus)
      {
        continue;
      }
      long creationTime = getCache().getCreationTime(CACHE_NAME, keyStr);
      // A new formatter is made per entry because SimpleDateFormat is not thread-safe and is not
      // shared here.
      SimpleDateFormat formatter = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss z");
      Date expireDate = new Date(creationTime);
      Date lastAccessTime = new Date(creationTime);
      buf.append(keyStr + "\n");
      buf.append("=========================================\n");
      buf.append("Expires: " + formatter.format(expireDate) + "\n");
      buf.append("Last Access: " + formatter.format(lastAccessTime) + "\n");
      Collection<ExtendedNotificationItem> values = bolus.getNotifications();
      if(values != null)
      {
        Iterator it = values.iterator();
        ExtendedNotificationItem firstItem = null;
        if (it.hasNext())
          firstItem = (ExtendedNotificationItem)it.next();
        if (firstItem != null)
        {
          // The user name is found through the first item's recipient, since the bolus holds no
          // user id itself. All items under one key belong to the same user.
          Id recipientId = firstItem.getRecipientId();
          NotificationItemRecipient recipient = InternalNotificationStoreManagerFactory.getInstance()
                                                                                       .getNotificationRecipient(recipientId);
          if (recipient != null)
          {
            try
            {
              User user = UserDbLoader.Default.getInstance().loadById(recipient.getUserId());
              if (user != null)
                buf.append("User: " + user.getUserName() + "\n");
            }

            catch(Exception e)
            {
              // A failed user lookup is written into the dump rather than thrown, so one bad entry
              // does not stop the listing.
              buf.append("User: [Error retrieving user name for user id: " + recipient.getUserId() + "]\n");
            }
          }
        }
        for(ExtendedNotificationItem item : values)
        {
          buf.append("Source: " + item.getSourceType() + "  Event: " + item.getEventType() + "  Title: " + item.getTitle() + "\n");
        }
      }
      buf.append("\n\n");
    }
    return buf.toString();
  }

  /**
   * Simple wrapper for data to be held in cache. We hold onto the unseen recipients
   * so they can be included with any auto push on notifications.
   */
  public static class NotificationBolus
  {
    private Date _dateAdded = null;
    private long _checksum = 0;
    private Map<Id, ExtendedNotificationItem> _indexedNotifications = null;
    private Set<Id> _unseenRecipients = new HashSet<Id>();

    /**
     * Items are indexed by recipient id. If two items share a recipient id, the later one replaces
     * the earlier. Unseen recipients are copied into a new set, and null is taken as empty.
     */
    public NotificationBolus(Collection<ExtendedNotificationItem> notifications, Collection<Id> unseenRecipients, long checksum)
    {
      _indexedNotifications = new HashMap<Id, ExtendedNotificationItem>();
      for (ExtendedNotificationItem notification : notifications)
      {
        _indexedNotifications.put(notification.getRecipientId(), notification);
      }

      if (unseenRecipients != null)
      {
        _unseenRecipients = new HashSet<Id>(unseenRecipients);
      }

      // 0 marks data loaded without an event-type filter. See getNotifications.
      _checksum = checksum;
    }

    /**
     * Empty constructor to allow serialization.
     */
    public NotificationBolus()
    {
    }

    public void setDateAdded(Date dateAdded)
    {
      _dateAdded = dateAdded;
    }

    public long getChecksum()
    {
      return _checksum;
    }

    /**
     * Returns the live map, not a copy. removeRecipients relies on this to edit the cached data in
     * place.
     */
    public Map<Id, ExtendedNotificationItem> getIndexedNotifications()
    {
      return _indexedNotifications;
    }
    /**
     * A live view of the map values, or null when the bolus was made with the empty constructor.
     */
    public Collection<ExtendedNotificationItem> getNotifications()
    {
      Collection<ExtendedNotificationItem> notifications = null;
      if (_indexedNotifications != null)
      {
        notifications = _indexedNotifications.values();
      }

      return notifications;
    }
    public Collection<Id> getUnseenRecipients()
    {
      return _unseenRecipients;
    }
    public Date getDateAdded()
    {
      return _dateAdded;
    }
  }

  /**
   * Generate a cache key from the supplied parameters.
   *
   * @param userId   user Id
   * @param courseId course Id
   * @return Cache key in the format <code>vi:bbuid:{viUID}:extendedNotifications:{userId}[:{courseId}]</code>
   */
  private String getCacheKey(Id userId, Id courseId)
  {
    // The userId must not be null. A null courseId gives the user-level key, which is also the
    // prefix of that user's course keys.
    return VIRTUAL_INSTALLATION + _viUID + ":" + EXTENDED_NOTIFICATIONS_PREFIX +
        userId.toExternalString() + (courseId == null ? "" : ":" + courseId.toExternalString());
  }
  
  private String _viUID = null;
}
