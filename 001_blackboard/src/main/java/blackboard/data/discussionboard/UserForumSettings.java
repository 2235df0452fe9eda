package blackboard.data.discussionboard;

import blackboard.base.BbEnum;
import blackboard.data.BbObject;
import blackboard.persist.DataType;
import blackboard.persist.Id;

/**
 * The settings of one user in one forum, such as the user's role in the forum.
 */
public class UserForumSettings extends BbObject
{
  /**
   * Serialized form version; changing it breaks deserialization of stored instances.
   */
  private static final long serialVersionUID = 1L;

  public static final DataType DATA_TYPE = new DataType( UserForumSettings.class );

  /**
   * A new instance has both Ids UNSET_ID and the default role, so getRole has a value before
   * setRole is called.
   */
  public UserForumSettings()
  {
    _bbAttributes.setId( "ForumId", Id.UNSET_ID );
    _bbAttributes.setId( "UserId", Id.UNSET_ID );
    _bbAttributes.setBbEnum( "Role", ForumRole.DEFAULT );
  }

  public Id getForumId()
  {
    return _bbAttributes.getSafeId( "ForumId" );
  }

  public void setForumId( Id value )
  {
    _bbAttributes.setId( "ForumId", value );
  }

  public Id getUserId()
  {
    return _bbAttributes.getSafeId( "UserId" );
  }

  public void setUserId( Id value )
  {
    _bbAttributes.setId( "UserId", value );
  }

  public ForumRole getRole()
  {
    return (ForumRole) _bbAttributes.getBbEnum( "Role" );
  }

  public void setRole( ForumRole value )
  {
    _bbAttributes.setBbEnum( "Role", value );
  }


  /**
   * The constructor is private and the class final, so the six constants below are the only roles
   * that can be created.
   */
  public static final class ForumRole extends BbEnum
  {
    private ForumRole( String enumFieldName )
    {
      super( enumFieldName );
    }

    public static final ForumRole MANAGER = new ForumRole( "MANAGER" );
    public static final ForumRole MODERATOR = new ForumRole( "MODERATOR" );
    public static final ForumRole GRADER = new ForumRole( "GRADER" );
    public static final ForumRole PARTICIPANT = new ForumRole( "PARTICIPANT" );
    public static final ForumRole READER = new ForumRole( "READER" );
    public static final ForumRole BLOCKED = new ForumRole( "BLOCKED" );
    /**
     * Declared after PARTICIPANT because static fields initialize in order; placed earlier it
     * would receive a null argument.
     */
    public static final ForumRole DEFAULT = (ForumRole) defineDefault( PARTICIPANT );

    public static ForumRole[] getValues()
    {
      return (ForumRole[]) getValues( ForumRole.class );
    }

    public static ForumRole fromExternalString( String externalString )
    {
      return (ForumRole) fromExternalString( externalString, ForumRole.class );
    }
  }
}
