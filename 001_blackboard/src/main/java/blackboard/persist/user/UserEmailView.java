package blackboard.persist.user;

import blackboard.data.AbstractIdentifiable;
import blackboard.persist.DataType;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.Table;

/**
 * The email address of a user, read from the users table without loading the whole user.
 */
@Table("users")
public class UserEmailView extends AbstractIdentifiable
{
  /**
   * Only the id and the email column are mapped, so loading this leaves every other user field
   * out.
   */
  private static final long serialVersionUID = 1L;

  public static final DataType DATA_TYPE = new DataType(UserEmailView.class);

  @Column(value = "email", multiByte = true)
  private String _emailAddress;

  public String getEmailAddress()
  {
    return _emailAddress;
  }

  public void setEmailAddress(String emailAddress)
  {
    _emailAddress = emailAddress;
  }
}
