/*
 * Holds the Connect synchronization settings as a mutable bean: institution SIS code, Connect
 * credentials, mapping key field, SMS and text-to-voice phone field names, and last sync date. The
 * static key methods return the names of the private enum constants, so each setting has a fixed
 * string key tied to the enum. ConnectSyncApplication fills a new instance through the setters,
 * and the manager's getSynchronizationData returns the saved one.
 */
package blackboard.platform.telephony;

import java.util.Calendar;

public class ConnectSynchronizationData
{
  private String _institutionSisCode;
  private String _connectUserName;
  private String _connectUserPassword;
  private String _mappingKeyField;
  private String _smsPhoneField;
  private String _t2vPhoneField;
  private Calendar _lastSynchronzationDate;
  
  /**
   * The key getters return these constant names verbatim, so renaming a constant changes the key
   * string for that setting.
   */
  private enum ConnectSyncDataRegistryKey
  {
    bb_connect_sync_institution_sis_code,
    bb_connect_sync_username,
    bb_connect_sync_user_password,
    bb_connect_sync_mapping_key_field,
    bb_connect_sync_sms_phone_field,
    bb_connect_sync_t2v_phone_field,
    bb_connect_sync_last_sync_date
  }; 
  
  /**
   * Leaves every field null until the setters are called.
   */
  public ConnectSynchronizationData() 
  {
  }
  
  /**
   * Parameter order differs from field order: user name and password come first, and phoneField
   * sets the text-to-voice field.
   */
  public ConnectSynchronizationData(String connectUserName, 
                                String connectUserPassword, 
                                String institutionSisCode, 
                                String mappingKeyField,
                                String smsPhoneField, 
                                String phoneField, 
                                Calendar lastSynchronzationDate) 
  {
    _institutionSisCode = institutionSisCode;
    _connectUserName = connectUserName;
    _connectUserPassword = connectUserPassword;
    _mappingKeyField = mappingKeyField;
    _smsPhoneField = smsPhoneField;
    _t2vPhoneField = phoneField;
    _lastSynchronzationDate = lastSynchronzationDate;
  }

  public String getInstitutionSisCode() 
  {
    return _institutionSisCode;
  }

  public String getConnectUserName() 
  {
    return _connectUserName;
  }

  public String getConnectUserPassword() 
  {
    return _connectUserPassword;
  }

  /**
   * Returns the held Calendar reference itself, so a caller that changes it changes this object's
   * date.
   */
  public Calendar getLastSynchronzationDate() 
  {
    return _lastSynchronzationDate;
  }
  
  public String getMappingKeyField() 
  {
    return _mappingKeyField;
  }
  
  public String getSmsPhoneField() 
  {
    return _smsPhoneField;
  }
  
  public String getT2vPhoneField() 
  {
    return _t2vPhoneField;
  }

  /**
   * For example, this returns "bb_connect_sync_institution_sis_code".
   */
  public static String getInstitutionSisCodeKey()
  {
    return ConnectSyncDataRegistryKey.bb_connect_sync_institution_sis_code.name();
  }
  
  public static String getConnectUserNameKey()
  {
    return ConnectSyncDataRegistryKey.bb_connect_sync_username.name();
  }
  
  public static String getConnectUserPasswordKey()
  {
    return ConnectSyncDataRegistryKey.bb_connect_sync_user_password.name();
  }
  
  public static String getMappingKeyFieldKey() 
  {
    return ConnectSyncDataRegistryKey.bb_connect_sync_mapping_key_field.name();
  }
  
  public static String getSmsPhoneFieldKey() 
  {
    return ConnectSyncDataRegistryKey.bb_connect_sync_sms_phone_field.name();
  }
  
  public static String getT2vPhoneFieldKey() 
  {
    return ConnectSyncDataRegistryKey.bb_connect_sync_t2v_phone_field.name();
  }
  
  public static String getLastSynchronzationDateKey()
  {
    return ConnectSyncDataRegistryKey.bb_connect_sync_last_sync_date.name();
  }
  
  public void setInstitutionSisCode(String institutionSisCode) 
  {
    _institutionSisCode = institutionSisCode;
  }

  public void setConnectUserName(String connectUserName) 
  {
    _connectUserName = connectUserName;
  }

  public void setConnectUserPassword(String connectUserPassword) 
  {
    _connectUserPassword = connectUserPassword;
  }
  
  /**
   * Keeps the given Calendar reference as is; ConnectSyncApplication passes a fresh
   * Calendar.getInstance().
   */
  public void setLastSynchronzationDate(Calendar lastSynchronzationDate) 
  {
    _lastSynchronzationDate = lastSynchronzationDate;
  }
  
  public void setMappingKeyField(String mappingKeyField) 
  {
    _mappingKeyField = mappingKeyField;
  }
  
  public void setSmsPhoneField(String smsPhoneField) 
  {
    _smsPhoneField = smsPhoneField;
  }
  
  /**
   * Despite the generic parameter name, this sets the text-to-voice phone field.
   */
  public void setT2vPhoneField(String phoneField) 
  {
    _t2vPhoneField = phoneField;
  }
}
