package blackboard.platform.tracking.data;

import java.util.Calendar;

/**
 * An installed integration reported in the product tracking export: its name, type, creation date
 * and number of users.
 */
public class IntegrationInstance
{
  private String _name;
  private String _type;
  private Calendar _creationDate;
  /**
   * Kept as text, exactly as the export writes it; nothing here parses or checks it as a number.
   */
  private String _users;

  public String getName()
  {
    return _name;
  }

  public void setName(String name)
  {
    _name = name;
  }

  public String getType()
  {
    return _type;
  }

  public void setType(String type)
  {
    _type = type;
  }

  public Calendar getCreationDate()
  {
    return _creationDate;
  }

  public void setCreationDate(Calendar creationDate)
  {
    _creationDate = creationDate;
  }

  /**
   * The number of users, as written to the export.
   */
  public String getUsers()
  {
    return _users;
  }

  public void setUsers(String users)
  {
    _users = users;
  }
}
