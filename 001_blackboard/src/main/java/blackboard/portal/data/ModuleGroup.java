package blackboard.portal.data;

import blackboard.base.BbEnum;
import blackboard.data.BbObject;
import blackboard.persist.DataType;
import blackboard.persist.Id;

/**
 * A named group of modules, shown to everyone or to one institution role.
 */
public class ModuleGroup extends BbObject implements ModuleGroupDef
{
  private static final long serialVersionUID = 1L;

  public static final DataType DATA_TYPE = new DataType( ModuleGroup.class );

  /**
   * A group is either for everyone or for one institution role. DEFAULT is EVERYONE.
   */
  public static final class Type extends BbEnum
  {
    private static final long serialVersionUID = 1L;
    public static final Type EVERYONE = new Type( "EVERYONE" );
    public static final Type INST_ROLE = new Type( "INST_ROLE" );
    public static final Type DEFAULT = (Type) defineDefault( EVERYONE );

    private Type( String name )
    {
      super( name );
    }

    public static Type[] getValues()
    {
      return (Type[]) BbEnum.getValues( Type.class );
    }

    /**
     * Declared to throw IllegalArgumentException when the string names no Type.
     */
    public static Type fromExternalString( String s ) throws IllegalArgumentException
    {
      return (Type) BbEnum.fromExternalString( s, Type.class );
    }
  }

  public ModuleGroup()
  {
    _bbAttributes.setString( "Title", "" );
    // The constructor stores DEFAULT, so a new group always starts as EVERYONE, with the portal
    // role id unset.
    _bbAttributes.setBbEnum( "ModuleGroupType", Type.DEFAULT );
    _bbAttributes.setId( "PortalRoleId", Id.UNSET_ID );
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
   * Read with getBbEnum, not a safe getter. The constructor's default is what keeps a new group's
   * type set.
   */
  public Type getModuleGroupType()
  {
    return (Type) _bbAttributes.getBbEnum( "ModuleGroupType" );
  }

  public void setModuleGroupType( Type value )
  {
    _bbAttributes.setBbEnum( "ModuleGroupType", value );
  }

  public Id getPortalRoleId()
  {
    return _bbAttributes.getSafeId( "PortalRoleId" );
  }

  public void setPortalRoleId( Id value )
  {
    _bbAttributes.setId( "PortalRoleId", value );
  }
}
