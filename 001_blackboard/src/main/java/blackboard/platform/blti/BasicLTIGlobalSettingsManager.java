package blackboard.platform.blti;

import blackboard.base.FormattedText;
import blackboard.data.blti.BasicLTIDomainConfig;
import blackboard.data.course.Course;

/**
 * Intermediary for loading and saving LTI 1.0 global settings
 */
public interface BasicLTIGlobalSettingsManager {
  
  /**
   * Whether LTI is on for the given course service level; each level is set apart.
   */
  public boolean isEnabled(Course.ServiceLevel serviceLevel);

  /**
   * Turns LTI on or off for one service level only.
   */
  public void setEnabled(Course.ServiceLevel serviceLevel, boolean enabled);
  
  /**
   * Status new tool provider configs get by default.
   */
  public BasicLTIDomainConfig.Status getDefaultToolProviderStatus();

  /**
   * The parameter holds a status value, not a boolean, despite its name.
   */
  public void setDefaultToolProviderStatus(BasicLTIDomainConfig.Status enabled);
  
  /**
   * Whether LTI grading is on across the system.
   */
  public boolean isGradingEnabled();
  
  /**
   * Sets the system wide LTI grading switch.
   */
  public void setGradingEnabled(boolean useGrading);

  /**
   * get the default send userData setting
   */
  public BasicLTIDomainConfig.SendUserData getDefaultSendUserData();

  /**
   * set the default send userData setting
   * @param status
   */
  public void setDefaultSendUserData(BasicLTIDomainConfig.SendUserData status);
  
  /**
   * Check the global default sent state for the role field
   */
  public boolean isSendRoleDefault();
  
  /**
   * Set the global default sent state for the role field
   * @param send
   */
  public void setSendRoleDefault(boolean send);
  
  /**
   * Check the global default sent state for the name fields
   */
  public boolean isSendNameDefault();
  
  /**
   * Set the global default sent state for the name fields
   * @param send
   */
  public void setSendNameDefault(boolean send);
  
  /**
   * Check the global default sent state for the email field
   */
  public boolean isSendEmailDefault();
  
  /**
   * Set the global default sent state for the email field
   * @param send
   */
  public void setSendEmailDefault(boolean send);
  
  /**
   * Check the global default sent state for the batch UID field
   */
  public boolean isSendBatchUidDefault();
  
  /**
   * Set the global default sent state for the batch UID field
   * @param send
   */
  public void setSendBatchUidDefault(boolean send);
  
  /**
   * Check the global default state for displaying the splash screen
   */
  public boolean isUseSplashDefault();
  
  /**
   * Set the global default state for displaying the splash screen
   * @param use
   */
  public void setUseSplashDefault(boolean use);
  
  /**
   * Get the global default custom splash screen message
   */
  public FormattedText getDefaultSplashMessage();
    
  /**
   * Set the global default custom splash screen message
   * @param message
   */
  public void setDefaultSplashMessage(FormattedText message);

  /**
   * Check the global default sent state for the UUID field
   */
  public boolean isSendUuidDefault();
  
  /**
   * Set the global default sent state for the UUID field
   * @param send
   */
  public void setSendUuidDefault(boolean send);  
}
