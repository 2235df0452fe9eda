package blackboard.data.registry;

import blackboard.persist.DataType;
import blackboard.persist.Id;

/**
 * A registry entry of a discussion forum.
 */
public class ForumRegistryEntry extends RegistryEntry
{
  private static final long serialVersionUID = 1L;

  public static final DataType DATA_TYPE = new DataType( ForumRegistryEntry.class );

  public ForumRegistryEntry()
  {
    this( null, null );
  }

  public ForumRegistryEntry( String strKey, String strValue )
  {
    super( strKey, strValue );
    // The forum id starts as Id.UNSET_ID rather than null until setForumId is called.
    _bbAttributes.setId( ForumRegistryEntryDef.FORUM_ID, Id.UNSET_ID );
  }

  public Id getForumId()
  {
    return _bbAttributes.getSafeId( ForumRegistryEntryDef.FORUM_ID );
  }

  public void setForumId( Id forumId )
  {
    _bbAttributes.setId( ForumRegistryEntryDef.FORUM_ID, forumId );
  }
}
