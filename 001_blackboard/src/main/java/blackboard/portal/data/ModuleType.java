package blackboard.portal.data;

import blackboard.data.BbObject;
import blackboard.persist.DataType;
import blackboard.persist.Id;

/**
 * A kind of portal module with the JSPs that view, edit and administer it.
 */
public class ModuleType extends BbObject
{
  private static final long serialVersionUID = 1L;

  public static final DataType DATA_TYPE = new DataType( ModuleType.class );

  /**
   * A new type has empty strings rather than null for every text field, and an unset plug-in id.
   */
  public ModuleType()
  {
    _bbAttributes.setId( "PlugInId", Id.UNSET_ID );
    _bbAttributes.setString( "ExtRef", "" );
    _bbAttributes.setString( "Title", "" );
    _bbAttributes.setString( "ViewJsp", "" );
    _bbAttributes.setString( "EditJsp", "" );
    _bbAttributes.setString( "AdminJsp", "" );
    _bbAttributes.setString( "JspDir", "" );
    // Both flags default to true, so a type built here is enabled and UI-creatable unless a caller
    // turns them off.
    _bbAttributes.setBoolean( "EnabledInd", true );
    _bbAttributes.setBoolean( "UICreatableInd", true );
  }

  public String getExtRef()
  {
    return _bbAttributes.getSafeString( "ExtRef" );
  }

  public void setExtRef( String value )
  {
    _bbAttributes.setString( "ExtRef", value );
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
   * The view, edit and admin JSP names are kept apart from JspDir. Nothing in this class joins
   * them into a path.
   */
  public String getViewJsp()
  {
    return _bbAttributes.getSafeString( "ViewJsp" );
  }

  public void setViewJsp( String value )
  {
    _bbAttributes.setString( "ViewJsp", value );
  }

  public String getEditJsp()
  {
    return _bbAttributes.getSafeString( "EditJsp" );
  }

  public void setEditJsp( String value )
  {
    _bbAttributes.setString( "EditJsp", value );
  }

  public String getAdminJsp()
  {
    return _bbAttributes.getSafeString( "AdminJsp" );
  }

  public void setAdminJsp( String value )
  {
    _bbAttributes.setString( "AdminJsp", value );
  }

  public String getJspDir()
  {
    return _bbAttributes.getSafeString( "JspDir" );
  }

  public void setJspDir( String value )
  {
    _bbAttributes.setString( "JspDir", value );
  }

  public boolean getEnabledInd()
  {
    return _bbAttributes.getSafeBoolean( "EnabledInd" ).booleanValue();
  }

  public void setEnabledInd( boolean value )
  {
    _bbAttributes.setBoolean( "EnabledInd", value );
  }

  /**
   * Read with a safe getter and unboxed. The constructor's true is what a new type reports.
   */
  public boolean getUICreatableInd()
  {
    return _bbAttributes.getSafeBoolean( "UICreatableInd" ).booleanValue();
  }

  public void setUICreatableInd( boolean value )
  {
    _bbAttributes.setBoolean( "UICreatableInd", value );
  }

  /**
   * @return the plug-in that installed it, unset for the product's own
   */
  public Id getPlugInId()
  {
    return _bbAttributes.getSafeId( "PlugInId" );
  }

  public void setPlugInId( Id value )
  {
    _bbAttributes.setId( "PlugInId", value );
  }
}
