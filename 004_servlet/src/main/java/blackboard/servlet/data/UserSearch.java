package blackboard.servlet.data;

import blackboard.data.user.User;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.user.impl.UserDbMap;

import java.util.List;

/**
 * <p>
 * Utility for searching users.
 * </p>
 */
public class UserSearch
{

  /** Search by first name */
  public static final int SEARCH_BY_FIRST_NAME = 1;
  /** Search by last name */
  public static final int SEARCH_BY_LAST_NAME = 2;
  /** Search by user name */
  public static final int SEARCH_BY_USERNAME = 3;

  /**
   * Searches for users.
   *
   * @param searchString The search string
   * @param exactMatch   Indicates whether the whole value is to be matched
   * @param searchBy     How the search should be processed  (Firstname, Lastname, Username)
   * @throws PersistenceException
   */
  public static List<User> searchForUsers(String searchString, boolean exactMatch, int searchBy) throws PersistenceException
  {
    /*
     * Create query
     */

    SimpleSelectQuery query = new SimpleSelectQuery(UserDbMap.MAP);
    // Maps the searchBy code to a property name; any other code fails before a query is built.
    String strName = null;

    /*
     * Determine which field to search on
     */
    if(searchBy == SEARCH_BY_LAST_NAME)
    {
      strName = "FamilyName";
    }
    else if(searchBy == SEARCH_BY_FIRST_NAME)
    {
      strName = "GivenName";
    }
    else if(searchBy == SEARCH_BY_USERNAME)
    {
      strName = "UserName";
    }
    else
    {
      // Callers must pass one of the SEARCH_BY constants.
      throw new RuntimeException("UserSearch: Unrecognized searchBy field.");
    }

    /*
     * Build SQL where statements
     */
    // search criteria
    if( exactMatch )
    {
      // we want to find an exact match
      query.addWhere( strName, searchString);
    }
    else
    {
      // partial match anywhere in the field
      query.addLikeWhere( strName, "%" + searchString + "%");
    }

    // always restrict results to available and not deleted folks
    query.addWhere( "RowStatus", 0 );
    query.addWhere( "IsAvailable", true);

    // add sorting
    query.addOrderBy(strName);

    /*
     * Run query
     */

    query.run();
    List<User> results = query.getResults();

    return results;
  }

}
