package blackboard.data;

import blackboard.base.ListFilter;
import blackboard.platform.api.PublicAPI;

/**
 * An AvailabilityFilter may be used to get the list of "available"
 * or "not available" items.  Such a filter
 * may be used for any object that implements the <code>Available</code> interface.
 */
@PublicAPI
public class AvailabilityFilter extends ListFilter
{
  private final boolean _targetAvailability;

  public static final boolean AVAILABLE_ONLY = true;
  public static final boolean NOT_AVAILABLE_ONLY = false;

  /**
   * Returned for objects that do not implement Available, so they never pass the filter.
   */
  private static final boolean INCLUDE_IF_UNKNOWN = false;

  /**
   * Constructor for a selective Availability filter.
   *
   * @param targetAvailability Set to AVAILABLE_ONLY to get the list of available items.
   *                           Set to NOT_AVAILABLE_ONLY to get the list of items that
   *                           are currently unavailable.
   */
  public AvailabilityFilter( boolean targetAvailability )
  {
    _targetAvailability = targetAvailability;
  }

  /**
   * Objects that do not implement Available are always excluded, whichever target is set.
   */
  protected boolean passesFilter( Object obj )
  {
    if( obj instanceof Available )
    {
      boolean isAvailable = ((Available) obj).getIsAvailable();
      return( isAvailable == _targetAvailability );
    }

    return INCLUDE_IF_UNKNOWN;
  }
}
