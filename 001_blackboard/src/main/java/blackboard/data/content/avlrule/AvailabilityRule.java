package blackboard.data.content.avlrule;

import blackboard.base.BbEnum;
import blackboard.data.BbObject;
import blackboard.persist.DataType;
import blackboard.persist.Id;

/**
 * An adaptive release rule of a content item: the item is shown to a user when all the rule's
 * criteria are met.
 */
public class AvailabilityRule extends BbObject
{
  private static final long serialVersionUID = 1L;

  public static final DataType DATA_TYPE = new DataType( AvailabilityRule.class );

  /**
   * A new rule is user defined, has no title and is attached to no content item until setContentId
   * runs.
   */
  public AvailabilityRule()
  {
    _bbAttributes.setId( "ContentId", Id.UNSET_ID );
    _bbAttributes.setString( "Title", null );
    _bbAttributes.setBbEnum( "Type", Type.DEFAULT );
  }

  public Id getContentId()
  {
    return _bbAttributes.getSafeId( "ContentId" );
  }

  public void setContentId( Id value )
  {
    _bbAttributes.setId( "ContentId", value );
  }

  public String getTitle()
  {
    return _bbAttributes.getSafeString( "Title" );
  }

  public void setTitle( String value )
  {
    _bbAttributes.setString( "Title", value );
  }

  /**
   * The cast holds because only Type values reach this attribute, through the constructor and
   * setType.
   */
  public Type getType()
  {
    return (Type) _bbAttributes.getBbEnum( "Type" );
  }

  public void setType( Type value )
  {
    _bbAttributes.setBbEnum( "Type", value );
  }


  /**
   * Each constant's string matches its field name. DEFAULT is defined as USER_DEFINED.
   */
  public static final class Type extends BbEnum
  {
    private Type( String enumFieldName )
    {
      super( enumFieldName );
    }

    public static final Type USER_DEFINED = new Type( "USER_DEFINED" );
    public static final Type SYSTEM_DEFINED = new Type( "SYSTEM_DEFINED" );
    public static final Type DEFAULT = (Type) defineDefault( USER_DEFINED );

    public static Type[] getValues()
    {
      return (Type[]) getValues( Type.class );
    }

    public static Type fromExternalString( String externalString )
    {
      return (Type) fromExternalString( externalString, Type.class );
    }
  }
}
