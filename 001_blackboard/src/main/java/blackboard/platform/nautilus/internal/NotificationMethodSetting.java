package blackboard.platform.nautilus.internal;

import blackboard.persist.Id;

/**
 * Whether notifications of one event type are delivered through one distributor, as set by the
 * administrator or by a user, for courses or organizations.
 */
public class NotificationMethodSetting
{
  /**
   * The source type and event type together name the event this setting governs; the distributor
   * key names the channel.
   */
  private String _sourceType;
  private String _eventType;
  private String _distributorKey;
  /**
   * The same event and distributor may carry separate settings for courses and for organizations.
   */
  private ContextType _contextType;
  private SettingLevel _settingLevel;
  private Id _userId;
  private Id _courseId;
  /**
   * Defaults to false, so a setting saved without setIsEnabled turns delivery off.
   */
  private boolean _isEnabled;

  public String getSourceType()
  {
    return _sourceType;
  }

  public void setSourceType( String sourceType )
  {
    _sourceType = sourceType;
  }

  public String getEventType()
  {
    return _eventType;
  }

  public void setEventType( String eventType )
  {
    _eventType = eventType;
  }

  public String getDistributorKey()
  {
    return _distributorKey;
  }

  public void setDistributorKey( String distributorKey )
  {
    _distributorKey = distributorKey;
  }

  public ContextType getContextType()
  {
    return _contextType;
  }

  public void setContextType( ContextType contextType )
  {
    _contextType = contextType;
  }

  public SettingLevel getSettingLevel()
  {
    return _settingLevel;
  }

  public void setSettingLevel( SettingLevel settingLevel )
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

  /**
   * The getter is named getIsEnabled, not isEnabled.
   */
  public boolean getIsEnabled()
  {
    return _isEnabled;
  }

  public void setIsEnabled( boolean isEnabled )
  {
    _isEnabled = isEnabled;
  }

  /**
   * The kind of container the setting applies to.
   */
  public static enum ContextType
  {
    /**
     * Distributor.isNotificationAvailable takes this type to tell course settings from
     * organization settings.
     */
    COURSE, ORG
  }

  /**
   * Who made the setting.
   */
  public static enum SettingLevel
  {
    ADMIN, USER
  }

  /**
   * Delivery settings not tied to an event type.
   */
  public static enum NonEventMethodSetting
  {
    /** Early warning system notifications. */
    EWS( "EW", "EW_AVAIL" );

    private final String _sourceType;
    private final String _eventType;

    private NonEventMethodSetting( String sourceType, String eventType )
    {
      _sourceType = sourceType;
      _eventType = eventType;
    }

    /** @return the source type the setting is stored under */
    public String getSourceType()
    {
      return _sourceType;
    }

    /** @return the event type the setting is stored under */
    public String getEventType()
    {
      return _eventType;
    }
  }
}
