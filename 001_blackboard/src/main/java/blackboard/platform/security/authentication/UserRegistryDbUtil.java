package blackboard.platform.security.authentication;

import blackboard.data.registry.UserRegistryEntry;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.registry.UserRegistryEntryDbLoader;
import blackboard.persist.registry.UserRegistryEntryDbPersister;

import java.util.ArrayList;
import java.util.List;

/**
 * User registry entries used by external authentication (e.g. the "remote_user" key mapping an
 * external user id to a platform user).
 */
public class UserRegistryDbUtil
{
  /** Stores a key/value entry for the user. */
  public static void insertUserRegistryEntry(Id userId, String key, String value) throws Exception
  {
    // This always adds an entry and never checks whether the user already has this key.
    UserRegistryEntry entry = new UserRegistryEntry(key, value);
    entry.setUserId(userId);
    UserRegistryEntryDbPersister.Default.getInstance().persist(entry);
  }

  /** @return the entries of the key whose value equals the given value */
  public static List<UserRegistryEntry> selectUserRegistryEntries(String key, String value) throws PersistenceException
  {
    List<UserRegistryEntry> result = new ArrayList<UserRegistryEntry>();
    // All entries of the key are loaded and then filtered here. A null value matches nothing and
    // gives an empty list.
    for (UserRegistryEntry entry : UserRegistryEntryDbLoader.Default.getInstance().loadByKey(key))
    {
      if (value != null && value.equals(entry.getValue()))
      {
        result.add(entry);
      }
    }
    return result;
  }
}
