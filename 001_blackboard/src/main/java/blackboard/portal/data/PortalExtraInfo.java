package blackboard.portal.data;

import blackboard.data.BbObject;
import blackboard.persist.DataType;
import blackboard.persist.Id;

/**
 * The {@link ExtraInfo} settings of one module for one portal viewer.
 */
public class PortalExtraInfo extends BbObject
{
  private static final long serialVersionUID = 1L;

  public static final DataType DATA_TYPE = new DataType( PortalExtraInfo.class );

  public PortalExtraInfo()
  {
    _bbAttributes.setId( "ModuleId", Id.UNSET_ID );
    _bbAttributes.setId( "PortalViewerId", Id.UNSET_ID );
  }

  public Id getModuleId()
  {
    return _bbAttributes.getSafeId( "ModuleId" );
  }

  public void setModuleId( Id value )
  {
    _bbAttributes.setId( "ModuleId", value );
  }

  public Id getPortalViewerId()
  {
    return _bbAttributes.getSafeId( "PortalViewerId" );
  }

  public void setPortalViewerId( Id value )
  {
    _bbAttributes.setId( "PortalViewerId", value );
  }

  public ExtraInfo getExtraInfo()
  {
    // Created on first read and stored back. The getter never returns null, and later calls return
    // the same instance, so a plain read can change the attributes.
    ExtraInfo info = (ExtraInfo) _bbAttributes.getObject( "ExtraInfo" );
    if ( null == info )
    {
      info = new ExtraInfo();
      setExtraInfo( info );
    }
    return info;
  }

  public void setExtraInfo( ExtraInfo info )
  {
    _bbAttributes.setObject( "ExtraInfo", info );
  }
}
