package blackboard.platform.vxi.data;

import blackboard.data.BbObject;
import blackboard.persist.DataType;
import blackboard.persist.Id;

/**
 * A host name under which a virtual installation is reached.
 */
public class VirtualHost extends BbObject
{
  private static final long serialVersionUID = 1L;

  /**
   * Type of the host ids; VirtualHostDbMap gives it to the pk1 mapping.
   */
  public static final DataType DATA_TYPE = new DataType(VirtualHost.class);

  public VirtualHost()
  {
    super();
    // Both attributes are registered before any setter runs; the installation id starts as
    // UNSET_ID rather than null.
    _bbAttributes.setString("hostname", null);
    _bbAttributes.setId("virtualInstallationId", Id.UNSET_ID);
  }

  public String getHostname()
  {
    return _bbAttributes.getSafeString("hostname");
  }

  public void setHostname(String hostname)
  {
    _bbAttributes.setString("hostname", hostname);
  }

  public Id getVirtualInstallationId()
  {
    return _bbAttributes.getSafeId("virtualInstallationId");
  }

  public void setVirtualInstallationId(Id virtualInstallationId)
  {
    _bbAttributes.setId("virtualInstallationId", virtualInstallationId);
  }
}
