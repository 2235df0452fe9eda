package blackboard.util.resolver;

import blackboard.data.course.Group;

/**
 * For use with group objects.
 * <p>
 * Resolver: [_group.key_]
 * <ul>
 * <li><b>pk_string</b> : The pk_string of the group</li>
 * <li><b>title</b> : The group's title</li>
 * </ul>
 */
public class GroupResolver implements ResolverComponent
{
  private Group _group = null;

  public GroupResolver( Group group )
  {
    _group = group;
  }

  public String[] getKeys()
  {
    return new String[] { "group" };
  }

  /**
   * Method names match case-insensitively, and an unknown name returns null.
   */
  public String resolve( String method, String[] attributes )
  {
    // A null group resolves nothing, so the token is kept.
    if ( _group != null )
    {
      if ( method.equalsIgnoreCase( "pk_string" ) )
      {
        return _group.getId().toExternalString();
      }
      else if ( method.equalsIgnoreCase( "title" ) )
      {
        return _group.getTitle();
      }
    }
    return null;
  }
}
