package blackboard.collab.vc.data;

import blackboard.data.BbObject;
import blackboard.persist.DataType;

/**
 * A virtual classroom server that sessions connect to.
 */
public class VcServer extends BbObject implements VcServerDef
{
  private static final long serialVersionUID = 1L;

  public static final DataType DATA_TYPE = new DataType( VcServer.class );

  /**
   * A new server has an empty host, both ports 0, and both IsOnline and IsSecure false.
   */
  public VcServer()
  {
    _bbAttributes.setString( "Host", "" );
    // The TCP and HTTP ports are kept apart. Both start at 0, which is not a usable service port.
    _bbAttributes.setInteger( "TcpPort", 0 );
    _bbAttributes.setInteger( "HttpPort", 0 );
    _bbAttributes.setBoolean( "IsOnline", false );
    _bbAttributes.setBoolean( "IsSecure", false );
  }

  public String getHost()
  {
    return _bbAttributes.getSafeString( "Host" );
  }

  public void setHost( String value )
  {
    _bbAttributes.setString( "Host", value );
  }

  public int getTcpPort()
  {
    return _bbAttributes.getSafeInteger( "TcpPort" ).intValue();
  }

  public void setTcpPort( int value )
  {
    _bbAttributes.setInteger( "TcpPort", value );
  }

  public int getHttpPort()
  {
    return _bbAttributes.getSafeInteger( "HttpPort" ).intValue();
  }

  public void setHttpPort( int value )
  {
    _bbAttributes.setInteger( "HttpPort", value );
  }

  public boolean getIsOnline()
  {
    return _bbAttributes.getSafeBoolean( "IsOnline" ).booleanValue();
  }

  public void setIsOnline( boolean value )
  {
    _bbAttributes.setBoolean( "IsOnline", value );
  }

  public boolean getIsSecure()
  {
    return _bbAttributes.getSafeBoolean( "IsSecure" ).booleanValue();
  }

  public void setIsSecure( boolean value )
  {
    _bbAttributes.setBoolean( "IsSecure", value );
  }
}
