package blackboard.data.course;

import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.cache.SimpleCache;
import blackboard.persist.course.CourseMembershipDbLoader;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.platform.intl.BbLocale;
import blackboard.platform.intl.LocaleManagerFactory;

import java.util.List;

/**
 * <p/>
 * Cache which caches localized name information to avoid frequent DB loads
 */
public class CourseMemberNamesCache extends SimpleCache
{
  private static final String COURSE_MEMBER_NAMES_CACHE = "courseMemberNames";

  /**
   * Get reference to singleton instance so that caller can get and use the
   * cached contributor name data.
   * 
   * @return Non-null reference to a singleton instance of this class.
   */
  public static CourseMemberNamesCache get()
  {
    return _singletonInstance;
  }

  /**
   * Get locale-formatted name information for the contributor with the given
   * non-null id. If the name is not in the cache, then retrieve it
   * from the database first and populate the cache entry.
   * 
   * @param courseUserId
   *          Non-null identifier of contributor for which to return formatted
   *          name.
   * @return Non-null, possibly empty string containing formatted name.
   */
  public String getLocaleName(Id courseUserId)
  {
    // The cache key is the external string form of the membership id, so a null id cannot be
    // looked up.
    assert courseUserId != null;
    String[] names = getContributorData(courseUserId);
    if (names != null)
    {
      // The stored order is first, last, middle, title, other, suffix, but formatName is given
      // them as first, middle, last, then the rest; that argument order must match formatName's
      // parameters.
      return LocaleManagerFactory.getInstance().getLocale().formatName(names[0], names[2], names[1],
        names[3], names[4], names[5], BbLocale.Name.SHORT);
    }
    else
      return "";
  }

  /**
   * Get the contributor name information from the cache, or load it from the
   * database. Once it's loaded it is added to the cache.
   * 
   * @param courseUserId
   *          Identifier of the course membership for which to get name information
   * @return Null if no such membership is found, or a String array containing
   *         name information ordered as follows: FirstName, LastName,
   *         MiddleName, Title, OtherName, Suffix, Role.
   */
  private String[] getContributorData(Id courseUserId)
  {
    assert courseUserId != null;
    // A cache hit skips the database entirely; an entry stays stale until it is flushed by
    // membership id.
    String[] contributorData = (String[]) getCache().get(COURSE_MEMBER_NAMES_CACHE,
      courseUserId.toExternalString());
    if (contributorData != null)
      return contributorData;

    JdbcQueryHelper getUserNameQuery = new JdbcQueryHelper(
      "select firstname, lastname, middlename, title, othername, suffix, cu.role from "
        + "users u " + "join course_users cu on cu.users_pk1=u.pk1 " + "where cu.pk1=?");

    getUserNameQuery.setId(1, courseUserId);
    try
    {
      getUserNameQuery.executeQuery();

      // An unknown membership is not cached, so every later lookup for that id queries the
      // database again.
      if (!getUserNameQuery.next())
        return null;

      // The seven slots follow the column order of the query; index 6 holds the role that getRole
      // uses.
      contributorData = new String[7];
      contributorData[0] = getUserNameQuery.getString(1);
      contributorData[1] = getUserNameQuery.getString(2);
      contributorData[2] = getUserNameQuery.getString(3);
      contributorData[3] = getUserNameQuery.getString(4);
      contributorData[4] = getUserNameQuery.getString(5);
      contributorData[5] = getUserNameQuery.getString(6);
      contributorData[6] = getUserNameQuery.getString(7);
      getCache().put(COURSE_MEMBER_NAMES_CACHE, courseUserId.toExternalString(),
        contributorData);
    }
    finally
    {
      // The query is closed even if reading the row throws.
      getUserNameQuery.close();
    }

    return contributorData;
  }

  /**
   * Entries are keyed by membership id, so flushing by user has to load all of that user's
   * memberships and flush each one.
   */
  public void flushContributorByUserId(Id userId) throws PersistenceException
  {
    List<CourseMembership> memberships = CourseMembershipDbLoader.Default.getInstance()
      .loadByUserId(userId);
    for(CourseMembership membership : memberships)
    {
      getCache().flush(COURSE_MEMBER_NAMES_CACHE, membership.getId().toExternalString());
    }
  }

  public CourseMembership.Role getRole(Id courseUserId)
  {
    assert courseUserId != null;
    String[] contributorData = getContributorData(courseUserId);
    if(contributorData != null)
    {
      return CourseMembership.Role.mapToUserCourseRole(contributorData[6]);
    }
    return null;
  }

  private CourseMemberNamesCache()
  {
    super(COURSE_MEMBER_NAMES_CACHE);
  }

  /**
   * The instance is created when the class loads; get() never returns null.
   */
  private static final CourseMemberNamesCache _singletonInstance = new CourseMemberNamesCache();
}
