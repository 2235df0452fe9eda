package blackboard.platform.security;

/**
 * The users of a domain (by data source and explicit list).
 */
public class UserCollection extends AdminObjectCollection
{
  /**
   * Fixes the collection type to User; callers cannot choose another type.
   */
  public UserCollection()
  {
    super(DomainCollection.Type.User);
  }
}
