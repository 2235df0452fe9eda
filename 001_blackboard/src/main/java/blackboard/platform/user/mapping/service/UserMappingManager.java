package blackboard.platform.user.mapping.service;

import blackboard.data.user.User;
import blackboard.persist.PersistenceException;
import blackboard.platform.user.mapping.service.UserMapping.MappingState;
import blackboard.platform.user.mapping.service.UserMapping.SynchStatus;

import java.util.List;

/**
 * Keeps named maps of users to the keys an external system knows them by.
 */
public interface UserMappingManager
{
  /**
   * True when a user_map row has this name.
   */
  public boolean mapExists(String mapName);

  /**
   * Creates a map; its keys are computed by the support registered at the extension point.
   *
   * @param trackChanges whether changes to users mark their mappings Modified or Deleted
   */
  public void registerMap(String mapName, boolean trackChanges, String supportExtensionPoint);

  /**
   * Removes the map with all its mappings.
   */
  public void unregisterMap(String mapName) throws PersistenceException;

  /**
   * Maps every user not yet in the map and gives all mappings the status.
   */
  public void mapAllUsers(String mapName, SynchStatus status);

  /**
   * Mappings having the status and any of the given states, ordered by user. The list is empty
   * when states is null or empty.
   */
  public List<UserMapping> getUserMappings(MappingState[] states, SynchStatus status, String mapName);

  /**
   * Removes only the mappings that have both the state and the status.
   */
  public void deleteMappingsByState(MappingState state, SynchStatus status, String mapName);

  /**
   * Sets state and status of the mappings having the old status.
   */
  public void updateMappingStates(MappingState newState, SynchStatus newStatus, SynchStatus oldStatus,
      String mapName);

  /**
   * Users whose mapping key is also the key of another user.
   */
  public List<User> getDuplicatedMappedUsers(String mapName);
}
