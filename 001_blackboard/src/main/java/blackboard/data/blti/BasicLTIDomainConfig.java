package blackboard.data.blti;

import blackboard.base.FormattedText;
import blackboard.data.AbstractIdentifiable;
import blackboard.persist.DataType;
import blackboard.persist.impl.mapping.EnumValueMapping;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.Table;
import blackboard.platform.blti.BasicLTILauncher;
import blackboard.platform.validation.constraints.Length;
import blackboard.util.StringUtil;
import blackboard.util.URLUTF8Encoder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Persisted by field annotations to blti_domain_config; the def names match constants in
 * BasicLTIDomainConfigDef.
 */
@Table("blti_domain_config")
public class BasicLTIDomainConfig extends AbstractIdentifiable 
{
  
  public static final DataType DATA_TYPE = new DataType( BasicLTIDomainConfig.class );
  
  @Column(
      value={"auth_key"},
      def=BasicLTIDomainConfigDef.KEY,
      multiByte=true
  )
  private String _key;
  
  @Column(
      value={"auth_secret"},
      def=BasicLTIDomainConfigDef.SECRET,
      multiByte=true
  )
  private String _secret;
  
  /**
   * Stored as 'A' (Approved), 'E' (Excluded) and 'N' (NeedsApproval)
   */
  @EnumValueMapping(values = {"A", "E", "N"})
  public static enum Status
  {
    Approved, 
    Excluded, 
    NeedsApproval };
  
  /**
   * Stored as 'N' (Never), 'S' (SSLOnly) and 'Y' (Always)
   */
  @EnumValueMapping(values = {"N", "S", "Y"})
  public static enum SendUserData
  {
    Never, 
    SSLOnly, 
    Always };
  
  @Column(
      value={"config_status"},
      def=BasicLTIDomainConfigDef.STATUS
  )
  private Status _status = Status.NeedsApproval;
  
  @Column(
          value={"send_user_data"},
          def=BasicLTIDomainConfigDef.SEND_USER_DATA
  )
  private SendUserData _sendUserData = SendUserData.Never;
  
  @Column(
          value={"user_role_ind"},
          def=BasicLTIDomainConfigDef.USER_ROLE
  )
  private Boolean _sendRole = false;
  
  @Column(
          value={"user_name_ind"},
          def=BasicLTIDomainConfigDef.USER_NAME
  )
  private Boolean _sendName = false;
  
  @Column(
          value={"user_email_ind"},
          def=BasicLTIDomainConfigDef.USER_EMAIL
  )
  private Boolean _sendEmail = false;
  
  @Column(
          value={"batch_uid_ind"},
          def=BasicLTIDomainConfigDef.BATCH_UID
  )
  private Boolean _sendBatchUid = false;
  
  @Column(
          value={"splash_ind"},
          def=BasicLTIDomainConfigDef.SPLASH
  )
  private Boolean _useSplash = false;
  
  @Column(
          value={"splash_msg", "splash_msg_type"}, 
          def=BasicLTIDomainConfigDef.SPLASH_MESSAGE, 
          lob=true,
          multiByte = true
  )
  private FormattedText _splashMessage;
  
  /**
   * Vendor-specific custom parameters, stored URL encoded.
   */
  @Column(
          value={"custom_parameters"},
          def=BasicLTIDomainConfigDef.CUSTOM_PARAMETERS,
          lob=true,
          multiByte=true
  )
  private String _customParameters;
  
  /**
   * This field indicates whether the user uuid will be sent via LTI. 
   * uuid will be used if both _sendUuid and _sendBatchUid are true
   */
  @Column(
          value={"uuid_ind"},
          def=BasicLTIDomainConfigDef.UUID
  )
  private Boolean _sendUuid = true;
  
  private BasicLTIDomainHost _primaryHost;
  
  /**
   * Starts as an empty list, but the setter accepts null.
   */
  private List<BasicLTIDomainHost> _secondaryHosts = new ArrayList<BasicLTIDomainHost>();
  
  private int _usageCount = 0;
  private int _placementCount = 0;
  
  /**
   *
   * @return the shared key
   */
  @Length(message = "validation.key.length", bundle = "blti", max=255)
  public String getKey()
  {
    return _key;
  }

  public void setKey(String _key)
  {
    this._key = _key;
  }

  /**
   *
   * @return the shared secret
   */
  @Length(message = "validation.secret.length", bundle = "blti", max=255)
  public String getSecret()
  {
    return _secret;
  }

  public void setSecret(String _secret)
  {
    this._secret = _secret;
  }

  public Status getStatus()
  {
    return _status;
  }

  public void setStatus(Status _status)
  {
    this._status = _status;
  }

  public SendUserData getSendUserData()
  {
    return _sendUserData;
  }

  public void setSendUserData(SendUserData _sendUserData)
  {
    this._sendUserData = _sendUserData;
  }

  public boolean isSendRole()
  {
    // Unboxes a Boolean; the field starts false and setters take primitives, so it stays non-null
    // unless set to null another way.
    return _sendRole;
  }

  public void setSendRole(boolean _sendRole)
  {
    this._sendRole = _sendRole;
  }

  public boolean isSendName()
  {
    return _sendName;
  }

  public void setSendName(boolean _sendName)
  {
    this._sendName = _sendName;
  }

  public boolean isSendEmail()
  {
    return _sendEmail;
  }

  public void setSendEmail(boolean _sendEmail)
  {
    this._sendEmail = _sendEmail;
  }

  public boolean isSendBatchUid()
  {
    return _sendBatchUid;
  }

  public void setSendBatchUid(boolean _sendBatchUid)
  {
    this._sendBatchUid = _sendBatchUid;
  }

  public boolean isUseSplash()
  {
    return _useSplash;
  }

  public void setUseSplash(boolean _useSplash)
  {
    this._useSplash = _useSplash;
  }

  public FormattedText getSplashMessage()
  {
    return _splashMessage;
  }

  public void setSplashMessage(FormattedText _splashMessage)
  {
    this._splashMessage = _splashMessage;
  }

  public void setPrimaryHost(BasicLTIDomainHost _primaryHost) 
  {
    this._primaryHost = _primaryHost;
  }

  public BasicLTIDomainHost getPrimaryHost() 
  {
    return _primaryHost;
  }

  public void setSecondaryHosts(List<BasicLTIDomainHost> _secondaryHosts) 
  {
    this._secondaryHosts = _secondaryHosts;
  }

  public List<BasicLTIDomainHost> getSecondaryHosts() 
  {
    return _secondaryHosts;
  }
  
  public int getUsageCount()
  {
    return _usageCount;
  }
  
  public void setUsageCount(int _usage)
  {
    this._usageCount = _usage;
  }
  
  public int getPlacementCount()
  {
    return _placementCount;
  }
  
  public void setPlacementCount(int _placements)
  {
    this._placementCount = _placements;
  }
  
  /**
   * Return a Map built from the custom parameters string
   * @return Map with key for each param, or empty Map
   * 
   */
  public Map<String,String> getCustomParameters(){
    /*
     * Internally all values are URL encoded,
     * so we need to decode to get the real values to use
     */
    Map<String,String> result = new HashMap<String, String>();
    // Null or empty stored text gives an empty map.
    if(StringUtil.notEmpty(_customParameters)){
      String[] parts = _customParameters.split("&");
      for(String p : parts){
        // Example: "k=a=b" gives key "k" and value "a=b"; a pair with no '=' has no value part and
        // fails here.
        String[] keyValue = p.split("=", 2); //To allow for equals sign in the value
        result.put(URLUTF8Encoder.decode(keyValue[0]), URLUTF8Encoder.decode(keyValue[1]));
      }
    }
    
    return result;
  }
  
  /**
   * Set the custom paramaters from a map
   *  
   * @param customParameters A valid set of custom parameters, or an empty Map to clear
   * 
   */
  public void setCustomParameters(Map<String,String> customParameters){
    List<String> parts = new ArrayList<String>();
    // A null map is not allowed; pass an empty map to clear.
    for(Map.Entry<String, String> entry : customParameters.entrySet()){
      //Do not output empty values
      if(StringUtil.notEmpty(entry.getValue())){
        parts.add(String.format("%s=%s", URLUTF8Encoder.encode(entry.getKey()), URLUTF8Encoder.encode(entry.getValue())));
      }
    }
    
    //Intentionally set to empty string here when no values remained
    _customParameters = StringUtil.join(parts, "&");
  }

  /**
   * Get whether uuid should be sent via LTI
   * 
   * Returns a boolean value, not the directly object, to hide from any api consumers any persistence
   * requirement of having null vs. a false or true value. Null here is false.
   * 
   * @return true if uuid is to be sent via LTI, false otherwise
   */
  public boolean isSendUuid()
  {
    // Null counts as false, guarding rows where the column is empty; the field starts true.
    return _sendUuid == null ? false : _sendUuid;
  }

  /**
   * Set the flag for sending uuid via LTI
   * @param sendUuid Send uuid in LTI messages
   */
  public void setSendUuid(boolean sendUuid)
  {
    this._sendUuid = sendUuid;
  }
  
  /**
   * Gets IdType to send based on isSendBatchUid() and isSendUuid()
   * @return IdTypeToSend
   *           UUID indicates isSendUuid() is true
   *           BATCH_UID indicates isSendBatchUid() is true and isSendUuid() is false
   *           PK1 indicates both isSendBatchUid() and isSendUuid() are false
   */
  public BasicLTILauncher.IdTypeToSend getIdTypeToSend(){
    // UUID wins over batch uid when both flags are true; PK1 only when neither is set.
    if (this.isSendUuid()) return BasicLTILauncher.IdTypeToSend.UUID;
    else if (this.isSendBatchUid()) return BasicLTILauncher.IdTypeToSend.BATCH_UID;
    else return BasicLTILauncher.IdTypeToSend.PK1;
  }

}
