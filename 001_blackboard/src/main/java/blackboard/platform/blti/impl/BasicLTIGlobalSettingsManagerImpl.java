package blackboard.platform.blti.impl;

import blackboard.base.FormattedText;
import blackboard.data.blti.BasicLTIDomainConfig;
import blackboard.data.course.Course;
import blackboard.data.registry.SystemRegistryUtil;
import blackboard.platform.blti.BasicLTIGlobalSettingsManager;

/**
 * Keeps the system-wide Basic LTI settings, and the defaults new tool provider domains start with,
 * in the system registry.
 */
public class BasicLTIGlobalSettingsManagerImpl implements BasicLTIGlobalSettingsManager
{
  private static final String KEY_PREFIX = "blti_";
  /**
   * The service level's external string is appended, giving one registry key per service level.
   */
  private static final String KEY_ENABLED = KEY_PREFIX + "enabled_";
  private static final String KEY_DEFAULT_STATUS = KEY_PREFIX + "default_status";
  private static final String KEY_GRADING = KEY_PREFIX + "grading_enabled";
  private static final String KEY_SEND_USER_DATA = KEY_PREFIX + "default_send_user_data";
  private static final String KEY_SEND_ROLE = KEY_PREFIX + "default_send_role";
  private static final String KEY_SEND_NAME = KEY_PREFIX + "default_send_name";
  private static final String KEY_SEND_EMAIL = KEY_PREFIX + "default_send_email";
  private static final String KEY_SEND_BATCH_UID = KEY_PREFIX + "default_send_batch_uid";
  private static final String KEY_SEND_UUID = KEY_PREFIX + "default_send_uuid";
  private static final String KEY_USE_SPLASH = KEY_PREFIX + "default_use_splash";
  private static final String KEY_SPLASH_TEXT = KEY_PREFIX + "default_splash_text";
  private static final String KEY_SPLASH_TYPE = KEY_PREFIX + "default_splash_type";

  /** Tools are enabled separately for each service level; none is enabled until set. */
  @Override
  public boolean isEnabled( Course.ServiceLevel serviceLevel )
  {
    // A null service level throws NullPointerException.
    return SystemRegistryUtil.getBoolean( KEY_ENABLED + serviceLevel.toExternalString(), false );
  }

  @Override
  public void setEnabled( Course.ServiceLevel serviceLevel, boolean enabled )
  {
    SystemRegistryUtil.setBoolean( KEY_ENABLED + serviceLevel.toExternalString(), enabled );
  }

  @Override
  public BasicLTIDomainConfig.Status getDefaultToolProviderStatus()
  {
    // Stored by constant name, so renaming a constant makes stored values fall back to Approved.
    return getEnum( KEY_DEFAULT_STATUS, BasicLTIDomainConfig.Status.class, BasicLTIDomainConfig.Status.Approved );
  }

  @Override
  public void setDefaultToolProviderStatus( BasicLTIDomainConfig.Status enabled )
  {
    // A null status throws NullPointerException before anything is stored.
    SystemRegistryUtil.setString( KEY_DEFAULT_STATUS, enabled.name() );
  }

  @Override
  public boolean isGradingEnabled()
  {
    // Unlike the other flags, grading is on when the key was never set.
    return SystemRegistryUtil.getBoolean( KEY_GRADING, true );
  }

  @Override
  public void setGradingEnabled( boolean useGrading )
  {
    SystemRegistryUtil.setBoolean( KEY_GRADING, useGrading );
  }

  @Override
  public BasicLTIDomainConfig.SendUserData getDefaultSendUserData()
  {
    // Falls back to Never when unset, or when the stored name matches no constant.
    return getEnum( KEY_SEND_USER_DATA, BasicLTIDomainConfig.SendUserData.class, BasicLTIDomainConfig.SendUserData.Never );
  }

  @Override
  public void setDefaultSendUserData( BasicLTIDomainConfig.SendUserData status )
  {
    SystemRegistryUtil.setString( KEY_SEND_USER_DATA, status.name() );
  }

  @Override
  public boolean isSendRoleDefault()
  {
    // Each of the send defaults below is false until set.
    return SystemRegistryUtil.getBoolean( KEY_SEND_ROLE, false );
  }

  @Override
  public void setSendRoleDefault( boolean send )
  {
    SystemRegistryUtil.setBoolean( KEY_SEND_ROLE, send );
  }

  @Override
  public boolean isSendNameDefault()
  {
    return SystemRegistryUtil.getBoolean( KEY_SEND_NAME, false );
  }

  @Override
  public void setSendNameDefault( boolean send )
  {
    SystemRegistryUtil.setBoolean( KEY_SEND_NAME, send );
  }

  @Override
  public boolean isSendEmailDefault()
  {
    return SystemRegistryUtil.getBoolean( KEY_SEND_EMAIL, false );
  }

  @Override
  public void setSendEmailDefault( boolean send )
  {
    SystemRegistryUtil.setBoolean( KEY_SEND_EMAIL, send );
  }

  @Override
  public boolean isSendBatchUidDefault()
  {
    return SystemRegistryUtil.getBoolean( KEY_SEND_BATCH_UID, false );
  }

  @Override
  public void setSendBatchUidDefault( boolean send )
  {
    SystemRegistryUtil.setBoolean( KEY_SEND_BATCH_UID, send );
  }

  @Override
  public boolean isUseSplashDefault()
  {
    return SystemRegistryUtil.getBoolean( KEY_USE_SPLASH, false );
  }

  @Override
  public void setUseSplashDefault( boolean use )
  {
    SystemRegistryUtil.setBoolean( KEY_USE_SPLASH, use );
  }

  /** @return the stored message, or null if none was set */
  @Override
  public FormattedText getDefaultSplashMessage()
  {
    // The text alone decides whether a message exists. A missing type just falls back to
    // FormattedText.Type.DEFAULT.
    String text = SystemRegistryUtil.getVarLengthString( KEY_SPLASH_TEXT, null );
    if ( text == null )
    {
      return null;
    }
    String type = SystemRegistryUtil.getString( KEY_SPLASH_TYPE, null );
    return new FormattedText( text, type == null ? FormattedText.Type.DEFAULT : FormattedText.Type.fromExternalString( type ) );
  }

  @Override
  public void setDefaultSplashMessage( FormattedText message )
  {
    // A null message stores null for both text and type instead of throwing.
    SystemRegistryUtil.setVarLengthString( KEY_SPLASH_TEXT, message == null ? null : message.getText() );
    SystemRegistryUtil.setString( KEY_SPLASH_TYPE, message == null ? null : message.getType().toExternalString() );
  }

  @Override
  public boolean isSendUuidDefault()
  {
    return SystemRegistryUtil.getBoolean( KEY_SEND_UUID, false );
  }

  @Override
  public void setSendUuidDefault( boolean send )
  {
    SystemRegistryUtil.setBoolean( KEY_SEND_UUID, send );
  }

  /** Reads an enum stored by its name; an unset or unknown value gives the default. */
  private static <E extends Enum<E>> E getEnum( String key, Class<E> type, E defaultValue )
  {
    String value = SystemRegistryUtil.getString( key, null );
    if ( value != null )
    {
      try
      {
        // Enum.valueOf is case sensitive, unlike Theme.getEnum, so the stored value must match the
        // constant name exactly as the setters write it.
        return Enum.valueOf( type, value );
      }
      catch ( IllegalArgumentException e )
      {
        // fall through to the default
      }
    }
    return defaultValue;
  }
}
