package blackboard.portal.data;

import blackboard.base.BbEnum;
import blackboard.data.BbObject;
import blackboard.persist.DataType;
import blackboard.persist.Id;

/**
 * The column arrangement of a module page, for a user or a course, within a layout family.
 */
public class Layout extends BbObject implements LayoutDef
{
  private static final long serialVersionUID = 1L;

  public static final DataType DATA_TYPE = new DataType( Layout.class );

  public static final class LayoutType extends BbEnum
  {
    private static final long serialVersionUID = 1L;
    public static final LayoutType STANDARD = new LayoutType( "STANDARD" );
    public static final LayoutType CUSTOM = new LayoutType( "CUSTOM" );
    /**
     * DEFAULT is not a third value but another name for STANDARD. The constructor gives it to
     * every new layout.
     */
    public static final LayoutType DEFAULT = (LayoutType) defineDefault( STANDARD );

    private LayoutType( String name )
    {
      super( name );
    }

    public static LayoutType[] getValues()
    {
      return (LayoutType[]) BbEnum.getValues( LayoutType.class );
    }

    /**
     * A string that names no value raises IllegalArgumentException, as declared.
     */
    public static LayoutType fromExternalString( String s ) throws IllegalArgumentException
    {
      return (LayoutType) BbEnum.fromExternalString( s, LayoutType.class );
    }
  }

  public static final class MenuColumnWidthType extends BbEnum
  {
    private static final long serialVersionUID = 1L;
    public static final MenuColumnWidthType PERCENT = new MenuColumnWidthType( "PERCENT" );
    public static final MenuColumnWidthType PIXEL = new MenuColumnWidthType( "PIXEL" );
    /**
     * DEFAULT is PERCENT, so a new layout's MenuColumnWidth is a percentage until the type is set
     * to PIXEL.
     */
    public static final MenuColumnWidthType DEFAULT = (MenuColumnWidthType) defineDefault( PERCENT );

    private MenuColumnWidthType( String name )
    {
      super( name );
    }

    public static MenuColumnWidthType[] getValues()
    {
      return (MenuColumnWidthType[]) BbEnum.getValues( MenuColumnWidthType.class );
    }

    public static MenuColumnWidthType fromExternalString( String s ) throws IllegalArgumentException
    {
      return (MenuColumnWidthType) BbEnum.fromExternalString( s, MenuColumnWidthType.class );
    }
  }

  public Layout()
  {
    // New layouts start with 0 columns and both CourseId and UserId unset, so a layout belongs to
    // neither a user nor a course until one is set. DefaultInd starts false and both style strings
    // start empty.
    _bbAttributes.setInteger( "Columns", 0 );
    _bbAttributes.setId( "CourseId", Id.UNSET_ID );
    _bbAttributes.setBoolean( "DefaultInd", false );
    _bbAttributes.setId( "LayoutFamilyId", Id.UNSET_ID );
    _bbAttributes.setBbEnum( "LayoutType", LayoutType.DEFAULT );
    _bbAttributes.setString( "UIStyle", "" );
    _bbAttributes.setId( "UserId", Id.UNSET_ID );
    _bbAttributes.setString( "MenuUIStyle", "" );
    _bbAttributes.setBbEnum( "MenuColumnWidthType", MenuColumnWidthType.DEFAULT );
    // The unit comes from MenuColumnWidthType: 20 means 20% with PERCENT and 20 pixels with PIXEL.
    _bbAttributes.setInteger( "MenuColumnWidth", 0 );
    // All three content column slots are stored whatever Columns says; nothing in this class keeps
    // them in step with Columns.
    _bbAttributes.setInteger( "ContentColumn1", 0 );
    _bbAttributes.setInteger( "ContentColumn2", 0 );
    _bbAttributes.setInteger( "ContentColumn3", 0 );
  }

  public int getColumns()
  {
    return _bbAttributes.getSafeInteger( "Columns" ).intValue();
  }

  public void setColumns( int value )
  {
    _bbAttributes.setInteger( "Columns", value );
  }

  public Id getCourseId()
  {
    return _bbAttributes.getSafeId( "CourseId" );
  }

  public void setCourseId( Id value )
  {
    _bbAttributes.setId( "CourseId", value );
  }

  public boolean getDefaultInd()
  {
    return _bbAttributes.getSafeBoolean( "DefaultInd" ).booleanValue();
  }

  public void setDefaultInd( boolean value )
  {
    _bbAttributes.setBoolean( "DefaultInd", value );
  }

  public Id getLayoutFamilyId()
  {
    return _bbAttributes.getSafeId( "LayoutFamilyId" );
  }

  public void setLayoutFamilyId( Id value )
  {
    _bbAttributes.setId( "LayoutFamilyId", value );
  }

  public LayoutType getLayoutType()
  {
    // A new layout returns STANDARD here, the DEFAULT set by the constructor.
    return (LayoutType) _bbAttributes.getBbEnum( "LayoutType" );
  }

  public void setLayoutType( LayoutType value )
  {
    _bbAttributes.setBbEnum( "LayoutType", value );
  }

  public String getUIStyle()
  {
    return _bbAttributes.getSafeString( "UIStyle" );
  }

  public void setUIStyle( String value )
  {
    _bbAttributes.setString( "UIStyle", value );
  }

  public Id getUserId()
  {
    return _bbAttributes.getSafeId( "UserId" );
  }

  public void setUserId( Id value )
  {
    _bbAttributes.setId( "UserId", value );
  }

  public String getMenuUIStyle()
  {
    return _bbAttributes.getSafeString( "MenuUIStyle" );
  }

  public void setMenuUIStyle( String value )
  {
    _bbAttributes.setString( "MenuUIStyle", value );
  }

  public MenuColumnWidthType getMenuColumnWidthType()
  {
    // A new layout returns PERCENT here, the DEFAULT set by the constructor.
    return (MenuColumnWidthType) _bbAttributes.getBbEnum( "MenuColumnWidthType" );
  }

  public void setMenuColumnWidthType( MenuColumnWidthType value )
  {
    _bbAttributes.setBbEnum( "MenuColumnWidthType", value );
  }

  public int getMenuColumnWidth()
  {
    return _bbAttributes.getSafeInteger( "MenuColumnWidth" ).intValue();
  }

  public void setMenuColumnWidth( int value )
  {
    _bbAttributes.setInteger( "MenuColumnWidth", value );
  }

  public int getContentColumn1()
  {
    return _bbAttributes.getSafeInteger( "ContentColumn1" ).intValue();
  }

  public void setContentColumn1( int value )
  {
    _bbAttributes.setInteger( "ContentColumn1", value );
  }

  public int getContentColumn2()
  {
    return _bbAttributes.getSafeInteger( "ContentColumn2" ).intValue();
  }

  public void setContentColumn2( int value )
  {
    _bbAttributes.setInteger( "ContentColumn2", value );
  }

  public int getContentColumn3()
  {
    return _bbAttributes.getSafeInteger( "ContentColumn3" ).intValue();
  }

  public void setContentColumn3( int value )
  {
    _bbAttributes.setInteger( "ContentColumn3", value );
  }
}
