package blackboard.platform.roster.dao;

/**
 * One enrolled user as listed on a course roster.
 */
public class RosterUser
{
  /**
   * A plain holder: every field stays null until set, and no value is validated or normalised.
   */
  private String _userLastName;
  private String _userFirstName;
  private String _userMiddleName;
  private String _userOtherName;
  private String _userTitle;
  private String _userSuffix;
  private String _userId;
  /**
   * Held as a String, not as an Id, like every identifier here.
   */
  private String _userPk1;
  private String _userEmail;
  private String _userRole;
  /**
   * Starts false, so the address counts as hidden until this is set.
   */
  private boolean _showEmail;

  public String getUserLastName() { return _userLastName; }
  public void setUserLastName(String value) { _userLastName = value; }

  public String getUserFirstName() { return _userFirstName; }
  public void setUserFirstName(String value) { _userFirstName = value; }

  public String getUserMiddleName() { return _userMiddleName; }
  public void setUserMiddleName(String value) { _userMiddleName = value; }

  public String getUserOtherName() { return _userOtherName; }
  public void setUserOtherName(String value) { _userOtherName = value; }

  public String getUserTitle() { return _userTitle; }
  public void setUserTitle(String value) { _userTitle = value; }

  public String getUserSuffix() { return _userSuffix; }
  public void setUserSuffix(String value) { _userSuffix = value; }

  /** The user name. */
  public String getUserId() { return _userId; }
  public void setUserId(String value) { _userId = value; }

  /** The external id of the user row. */
  public String getUserPk1() { return _userPk1; }
  public void setUserPk1(String value) { _userPk1 = value; }

  public String getUserEmail() { return _userEmail; }
  public void setUserEmail(String value) { _userEmail = value; }

  /** The course role. */
  public String getUserRole() { return _userRole; }
  public void setUserRole(String value) { _userRole = value; }

  /** Whether the user lets others see the email address. */
  public boolean getShowEmail() { return _showEmail; }
  public void setShowEmail(boolean value) { _showEmail = value; }
}
