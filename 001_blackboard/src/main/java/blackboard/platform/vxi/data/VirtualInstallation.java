package blackboard.platform.vxi.data;

import blackboard.data.BbObject;
import blackboard.persist.DataType;

/**
 * One virtual installation: a separately configured instance of the platform, known by its bbUid
 * and served from its own database.
 */
public class VirtualInstallation extends BbObject
{
  private static final long serialVersionUID = 1L;

  /**
   * Type of installation ids; VirtualHostDbMap also uses it for the virtual_installation_pk1
   * column.
   */
  public static final DataType DATA_TYPE = new DataType(VirtualInstallation.class);

  public VirtualInstallation()
  {
    super();
    // All attributes are registered up front; isRemote stays false until it is set or loaded.
    _bbAttributes.setString("bbUid", null);
    _bbAttributes.setString("dbHost", null);
    _bbAttributes.setBoolean("isRemote", false);
  }

  /**
   * The unique name of the installation, used in directory paths and database names.
   */
  public String getBbUid()
  {
    return _bbAttributes.getSafeString("bbUid");
  }

  public void setBbUid(String bbUid)
  {
    _bbAttributes.setString("bbUid", bbUid);
  }

  /**
   * The host name of the database server of this installation.
   */
  public String getDbHost()
  {
    return _bbAttributes.getSafeString("dbHost");
  }

  public void setDbHost(String dbHost)
  {
    _bbAttributes.setString("dbHost", dbHost);
  }

  public boolean getIsRemote()
  {
    return _bbAttributes.getSafeBoolean("isRemote");
  }

  public void setIsRemote(boolean isRemote)
  {
    _bbAttributes.setBoolean("isRemote", isRemote);
  }
}
