package blackboard.platform.user.mapping.service;

import blackboard.data.user.User;

/**
 * Computes the keys of a user map: registered by the integration that owns the map at the extension
 * point the map was registered with ({@link UserMappingManager#registerMap}).
 */
public interface UserMappingSupport
{
  /**
   * @return the key under which the external system knows the user
   */
  public String getMappingKey( User user );
}
