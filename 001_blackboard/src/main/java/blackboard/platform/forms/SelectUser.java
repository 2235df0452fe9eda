package blackboard.platform.forms;

import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.metadata.AttributeDefinition;
import blackboard.persist.user.UserDbLoader;

/**
 * An input for a user, who is entered and shown by user name.
 */
public class SelectUser extends InputText
{
  private static final long serialVersionUID = 1L;

  public SelectUser( AttributeDefinition definition )
  {
    setAttribute( definition );
  }

  /**
   * @return the user name of the user with the given id, empty when the id is not (or no longer) a valid user id
   */
  public String getViewableIdentifier( Id userId )
  {
    // Invalid ids return empty at once, with no database load.
    if ( !Id.isValidPkId( userId ) )
    {
      return "";
    }
    try
    {
      return UserDbLoader.Default.getInstance().loadById( userId ).getUserName();
    }
    catch ( PersistenceException e )
    {
      // A failed load shows as an empty user name rather than failing the whole form.
      return "";
    }
  }
}
