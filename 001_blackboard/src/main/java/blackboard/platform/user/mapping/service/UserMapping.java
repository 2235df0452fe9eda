package blackboard.platform.user.mapping.service;

import blackboard.persist.Id;

/**
 * A user's entry in a named user map: the key under which an external system knows the user,
 * what changed since the last synchronization, and whether a synchronization is pending.
 */
public class UserMapping
{
  /**
   * What happened to the mapping since the last synchronization.
   */
  public enum MappingState
  {
    /**
     * Stored by name in user_mapping.mapping_state and read back with valueOf, so renaming a
     * constant makes existing rows fail to load.
     */
    None, New, Modified, Deleted
  }

  /**
   * Which synchronization the mapping waits for.
   */
  public enum SynchStatus
  {
    /**
     * Stored by name in synch_status in the same way.
     */
    None, PendingFull
  }

  private Id _userId;
  private String _mappingKey;
  /**
   * A new object starts as New with no synchronization pending.
   */
  private MappingState _mappingState = MappingState.New;
  private SynchStatus _synchStatus = SynchStatus.None;

  public Id getUserId()
  {
    return _userId;
  }

  public void setUserId(Id userId)
  {
    _userId = userId;
  }

  /**
   * The key identifying the user in the external system.
   */
  public String getMappingKey()
  {
    return _mappingKey;
  }

  public void setMappingKey(String mappingKey)
  {
    _mappingKey = mappingKey;
  }

  public MappingState getMappingState()
  {
    return _mappingState;
  }

  public void setMappingState(MappingState mappingState)
  {
    _mappingState = mappingState;
  }

  public SynchStatus getSynchStatus()
  {
    return _synchStatus;
  }

  public void setSynchStatus(SynchStatus synchStatus)
  {
    _synchStatus = synchStatus;
  }
}
