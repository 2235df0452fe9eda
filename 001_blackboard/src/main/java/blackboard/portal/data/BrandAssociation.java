package blackboard.portal.data;

import blackboard.data.BbObject;
import blackboard.persist.DataType;
import blackboard.persist.Id;

/**
 * Ties a portal branding to a virtual host name and/or institution role.
 */
public class BrandAssociation extends BbObject
{
  private static final long serialVersionUID = 1L;

  public static final DataType DATA_TYPE = new DataType( BrandAssociation.class );

  public BrandAssociation()
  {
    // Defaults are no branding (unset id) and an empty host name. The role starts null, which
    // means all roles.
    _bbAttributes.setId( "PortalBranding", Id.UNSET_ID );
    _bbAttributes.setString( "Hostname", "" );
    _bbAttributes.setId( "PortalRole", null );
  }

  public Id getPortalBrandingId()
  {
    return _bbAttributes.getSafeId( "PortalBranding" );
  }

  public void setPortalBrandingId( Id value )
  {
    _bbAttributes.setId( "PortalBranding", value );
  }

  public String getHostName()
  {
    return _bbAttributes.getSafeString( "Hostname" );
  }

  public void setHostName( String value )
  {
    _bbAttributes.setString( "Hostname", value );
  }

  /**
   * @return the institution role the brand is for, or null for all roles
   */
  public Id getPortalRoleId()
  {
    // Uses plain getId rather than a getSafe getter, because null is a meaningful value here.
    return _bbAttributes.getId( "PortalRole" );
  }

  public void setPortalRoleId( Id value )
  {
    _bbAttributes.setId( "PortalRole", value );
  }
}
