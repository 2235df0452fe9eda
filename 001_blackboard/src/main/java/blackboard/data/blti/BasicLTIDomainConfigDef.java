/*
 * Names the field definitions that the @Column annotations in BasicLTIDomainConfig refer to
 * through their def attribute, on top of the inherited identifiable definitions.
 */
package blackboard.data.blti;

import blackboard.data.IdentifiableDef;

public interface BasicLTIDomainConfigDef
  extends IdentifiableDef
{
  public static final String KEY = "authKey";

  public static final String SECRET = "authSecret";

  public static final String STATUS = "configStatus";

  public static final String SEND_USER_DATA = "sendUserData";

  public static final String USER_ROLE = "userRole";

  public static final String USER_NAME = "userName";

  public static final String USER_EMAIL = "userEmail";

  public static final String BATCH_UID = "batchUid";

  public static final String SPLASH = "splash";

  public static final String SPLASH_MESSAGE = "splashMsg";

  public static final String SPLASH_MESSAGE_TYPE = "splashMsgType";

  /**
   * CUSTOM_PARAMETERS field
   */
  public static final String CUSTOM_PARAMETERS = "customParameters";
  
  /**
   * UUID column
   */
  public static final String UUID = "uuid";
}
