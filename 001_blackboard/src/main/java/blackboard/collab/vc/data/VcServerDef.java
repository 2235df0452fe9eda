package blackboard.collab.vc.data;

import blackboard.data.BbObjectDef;

/**
 * Defines the field names for all data-centric property fields associated with the VcServer item.
 * 
 * @see VcServer
 */
public interface VcServerDef extends BbObjectDef
{

  // hostname of server
  public static final String HOST = "Host";

  // port # for TCP traffic
  public static final String TCP_PORT = "TcpPort";

  // port # for HTTP requests
  public static final String HTTP_PORT = "HttpPort";

  // server available to accept new connections?
  public static final String IS_ONLINE = "IsOnline";

  // is the server using a secure connection?
  public static final String IS_SECURE = "IsSecure";

}
