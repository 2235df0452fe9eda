package blackboard.platform.nautilus;

import java.util.HashMap;
import java.util.Map;

/**
 * What a distributor (notification delivery channel) is: its key, its labels, and which admin
 * settings it offers.
 */
public class DistributorCharacteristics
{
  /**
   * The settings an administrator can make for a distributor.
   */
  public static enum AdminSetting
  {
    /**
     * These names are the keys looked up in the availability map. Renaming one makes
     * isAdminSettingAvailable report false for it.
     */
    AVAILABLE( "available" ), DEFAULT_ON( "defaultOn" ), USER_CAN_CHANGE( "userCanChange" );

    private final String _name;

    private AdminSetting( String name )
    {
      _name = name;
    }

    /**
     * @return the name the setting is stored and looked up under
     */
    public String sName()
    {
      return _name;
    }
  }

  private final String _key;
  private final String _settingsLabelKey;
  private final boolean _destinationRequired;
  private final int _displayOrder;
  private final Map<String, Boolean> _adminSettingAvailability;
  private final Map<String, String> _labels;

  /**
   * @param key the distributor key
   * @param settingsLabelKey resource key of the distributor's label on the settings page
   * @param destinationRequired true when users must give a destination (e.g. an address) first
   * @param displayOrder position of the distributor among the delivery methods
   * @param adminSettingAvailability for each admin setting name, whether the distributor offers it
   * @param labels localized labels by name
   */
  public DistributorCharacteristics( String key, String settingsLabelKey, boolean destinationRequired, int displayOrder,
                                     HashMap<String, Boolean> adminSettingAvailability, HashMap<String, String> labels )
  {
    _key = key;
    _settingsLabelKey = settingsLabelKey;
    _destinationRequired = destinationRequired;
    _displayOrder = displayOrder;
    // Both maps are held by reference, so a caller's later changes to them show through the
    // getters.
    _adminSettingAvailability = adminSettingAvailability;
    _labels = labels;
  }

  public String getKey()
  {
    return _key;
  }

  public String getSettingsLabelKey()
  {
    return _settingsLabelKey;
  }

  public boolean isDestinationRequired()
  {
    return _destinationRequired;
  }

  public int getDisplayOrder()
  {
    return _displayOrder;
  }

  public boolean isAdminSettingAvailable( AdminSetting setting )
  {
    // A setting that is missing from the map, or mapped to null or false, counts as not offered.
    return Boolean.TRUE.equals( _adminSettingAvailability.get( setting.sName() ) );
  }

  public String getLabel( String name )
  {
    // Returns null for a name that has no label.
    return _labels.get( name );
  }
}
