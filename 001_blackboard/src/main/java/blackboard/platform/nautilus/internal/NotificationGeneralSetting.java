package blackboard.platform.nautilus.internal;

import blackboard.persist.Id;

/**
 * A general notification setting (e.g. the e-mail setting or the digest time) made by the
 * administrator or a user, and whether users may change it.
 */
public class NotificationGeneralSetting
{
  private AdminAttribute _attribute;
  private GeneralSettingLevel _settingLevel;
  private Id _userId;
  private Id _courseId;
  /**
   * The value is held as a string for every attribute; callers convert it.
   */
  private String _attributeValue;
  /**
   * Defaults to false, so users may not change a setting unless this is set.
   */
  private boolean _canUserChange;

  public AdminAttribute getAttribute()
  {
    return _attribute;
  }

  public void setAttribute( AdminAttribute attribute )
  {
    _attribute = attribute;
  }

  public GeneralSettingLevel getSettingLevel()
  {
    return _settingLevel;
  }

  public void setSettingLevel( GeneralSettingLevel settingLevel )
  {
    _settingLevel = settingLevel;
  }

  public Id getUserId()
  {
    return _userId;
  }

  public void setUserId( Id userId )
  {
    _userId = userId;
  }

  public Id getCourseId()
  {
    return _courseId;
  }

  public void setCourseId( Id courseId )
  {
    _courseId = courseId;
  }

  public String getAttributeValue()
  {
    return _attributeValue;
  }

  public void setAttributeValue( String attributeValue )
  {
    _attributeValue = attributeValue;
  }

  public boolean getCanUserChange()
  {
    return _canUserChange;
  }

  public void setCanUserChange( boolean canUserChange )
  {
    _canUserChange = canUserChange;
  }

  /**
   * The general settings there are.
   */
  public static enum AdminAttribute
  {
    EMAIL_ADDRESS, EMAIL_SETTING, DEFAULT_SEND_DIGEST_TIME
  }

  /**
   * Who made a setting.
   */
  public static enum GeneralSettingLevel
  {
    ADMIN, USER
  }

  /**
   * The values of the e-mail setting, stored by mapping key.
   */
  public static enum EmailSettingValue
  {
    /**
     * These single letters are the stored values. Changing one stops existing stored settings from
     * being read back.
     */
    NONE( "N" ), INDIVIDUAL( "I" ), DIGEST( "D" );

    private final String _mappingKey;

    private EmailSettingValue( String mappingKey )
    {
      _mappingKey = mappingKey;
    }

    public String getMappingKey()
    {
      return _mappingKey;
    }

    /**
     * @return the value stored under the key; NONE for an unknown or missing key
     */
    public static EmailSettingValue getSettingValueByMappingKey( String mappingKey )
    {
      for ( EmailSettingValue value : values() )
      {
        // The match is exact and case sensitive: "d" does not match DIGEST and falls through to
        // NONE. A null key matches nothing.
        if ( value._mappingKey.equals( mappingKey ) )
        {
          return value;
        }
      }
      // Falling back to NONE turns e-mail off for an unreadable value instead of failing.
      return NONE;
    }
  }
}
