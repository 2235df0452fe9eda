package blackboard.platform.security.authentication;

import blackboard.data.registry.UserRegistryEntry;
import blackboard.data.user.User;
import blackboard.db.DbUtil;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.ModificationQuery;
import blackboard.persist.impl.Query;
import blackboard.persist.user.UserDbLoader;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.StringUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

/**
 * Package-private static helpers for login bookkeeping and for finding a user by the 'remote user'
 * registry value.
 */
class AuthDbUtil
{
  public static final String REMOTE_USER_KEY = "remote_user";

  /**
   * Updates the last login time for the matching user name.
   * 
   * @param   userName
   */
  public static void updateLastLoginTime(String userName)
  {
    try
    {
      // The guest account is never stamped with a login time; the match ignores case, so "GUEST"
      // is skipped as well.
      if("guest".equalsIgnoreCase(userName))
      {
        return;
      }
      
      Query query = new UpdateLastLoginTimeQuery(userName);
      query.run();
    }
    catch(Exception e)
    {
      // Errors on 'update last login time' must be handled and don't take precedence over the actual access.
      LogServiceFactory.getInstance().logDebug("Error occurred while updating last login time for " + userName, e);
    }
  }

  /**
   * This method is used to get user details for a matching 'remote user' property.
   * It looks up the user registry entry whose 'remote user' value matches and loads that user.
   * 
   * @param  remoteUser
   *         The remote user name to match
   *         
   * @return The populated User object, or null if none is found
   */
  public static User getUserForRemoteUserKey(String remoteUser)
  {
    User user = null;
    if(StringUtil.isEmpty(remoteUser))
    {
      return null;
    }
    // Trimmed and lowercased before lookup, so " JSmith " and "jsmith" select the same registry
    // entries.
    remoteUser = remoteUser.trim().toLowerCase();
    try
    {
      Id userId = null;
      
      List<UserRegistryEntry> entries = getRemoteUserKeyEntriesForValue(remoteUser);
      
      // An empty result list throws IndexOutOfBoundsException here, which the catch below turns
      // into a null user. Only the first entry is used when several match.
      UserRegistryEntry entry = entries.get(0);
      if(entry != null)
      {
        userId = entry.getUserId();
      }
      UserDbLoader loader = UserDbLoader.Default.getInstance();
      user = loader.loadById(userId);
    }
    catch (IndexOutOfBoundsException ie)
    {
      //just return null user if remote user not found in registry table
    }
    catch (Exception e)
    {
      LogServiceFactory.getInstance().logDebug("Error while attempting to load user.", e);
    }
    return user;
  }
  
  /**
   * Selects the user registry entries whose 'remote user' key has the given value.
   * 
   * @param userId   The value of key to compare
   * 
   * @return The matching user registry entries
   */
  private static List<UserRegistryEntry> getRemoteUserKeyEntriesForValue(String userId)
  throws PersistenceException
  {
    return UserRegistryDbUtil.selectUserRegistryEntries(REMOTE_USER_KEY, userId);
  }
  
  private static final class UpdateLastLoginTimeQuery extends ModificationQuery
  {
    private final String _userId;
    
    UpdateLastLoginTimeQuery(String userId)
    {
      // The user name is lowercased so the update matches however the caller typed it; null is
      // passed through as-is.
      _userId = userId != null ? userId.toLowerCase() : null;
    }
    
    @Override
    protected Statement prepareStatement(Connection con) throws SQLException
    {
      StringBuilder sql = new StringBuilder("update users set last_login_date = ");
      // The current-time expression comes from the database type's function set, so the statement
      // works on each supported database.
      sql.append(getBbDatabase().getType().getFunctions().now());
      sql.append(" where user_id = ?");
      
      PreparedStatement stmt = con.prepareStatement(sql.toString());
      DbUtil.setNString(_bbDatabase, stmt, 1, _userId);
      return stmt;
    }
  }
}
