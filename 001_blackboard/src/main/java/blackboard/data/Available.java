package blackboard.data;

import blackboard.platform.api.PublicAPI;

/**
 * An interface for any object that has "Is Available" attribute.
 */
@PublicAPI
public interface Available
{
  /**
   * Gets if this object is available for use.
   * @return true if this object is available to anyone who has the appropriate access.
   */
  boolean getIsAvailable();

  /**
   * Sets if this object is available to anyone who has the appropriate access.
   * @param isAvailable true to make this object available to anyone who has the appropriate access.
   */
  void setIsAvailable( boolean isAvailable );
}
