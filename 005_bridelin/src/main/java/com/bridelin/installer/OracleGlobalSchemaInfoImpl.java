/*
 * Describes the Oracle global schema for the installer, reusing the inherited connection settings
 * and adding a virtual server name and access to the parent model's license. getTableHandler and
 * getInstaller create new helper objects from the current settings on each call. hashCode is
 * derived from the JDBC URL. Each upgradeFrom method passes this object to a matching upgrade
 * class built with the parent model.
 */
package com.bridelin.installer;

import com.bridelin.common.api.NoValueException;
import com.bridelin.common.api.ObservableString;
import com.bridelin.common.api.BridelinException;
import com.bridelin.installer.databases.TableHandler;
import com.bridelin.installer.databases.oracle.OracleTableHandler;
import com.bridelin.installer.engine.Installer;
import com.bridelin.installer.installers.OracleGlobalSchemaInstaller;
import com.bridelin.installer.upgrades.OracleGlobalSchemaUpgradeFrom330To40;
import com.bridelin.installer.upgrades.OracleGlobalSchemaUpgradeFrom40To41;
import com.bridelin.installer.upgrades.OracleGlobalSchemaUpgradeFrom41To42;
import com.bridelin.installer.upgrades.OracleGlobalSchemaUpgradeFrom42To43;
import com.bridelin.installer.upgrades.OracleGlobalSchemaUpgradeFrom43To50;
import com.bridelin.installer.upgrades.OracleGlobalSchemaUpgradeFrom50To51;
import com.bridelin.installer.upgrades.OracleGlobalSchemaUpgradeFrom51To60;
import com.bridelin.storageServer.api.installer.InstallModel;
import com.bridelin.storageServer.api.installer.InstallModelException;
import com.bridelin.storageServer.api.installer.OracleGlobalSchemaInfo;

public class OracleGlobalSchemaInfoImpl
    extends OracleDatabaseInfoImpl
    implements OracleGlobalSchemaInfo
{
  public OracleGlobalSchemaInfoImpl( InstallModel p_parent )
  {
    super( p_parent );
  }

  public ObservableString getVirtualServerName()
  {
    // Both accessors return the same ObservableString, so a value set through either one is seen
    // through the other.
    return getDefaultVirtualServerName();
  }

  public ObservableString getDefaultVirtualServerName()
  {
    return m_virtualServerName;
  }

  public Installer getInstaller()
  throws NoValueException
  {
    return new OracleGlobalSchemaInstaller( this, m_parent );
  }
  
  public TableHandler getTableHandler()
  throws NoValueException
  {
    // The global schema has no BLOB tablespace, so null fills that slot. The table and index
    // tablespaces come from the inherited settings, and the index one may be chosen by querying
    // the server version on first use.
    return new OracleTableHandler( getTableTablespace().getValue(), getIndexTablespace().getValue(), null );
  }
  
  public ObservableString getLicense()
  {
    // No license is held here; the parent install model's object is returned.
    return m_parent.getLicense();
  }
  
  public int hashCode()
  {
    try
    {
      // a good candidate for a hash is the jdbc url
      String l_url = getJDBCURL();
      // getJDBCURL returns an entered URL or builds one from server name, port and database name.
      // For example, the defaults localhost, 1521 and ORCL give
      // "jdbc:oracle:thin:@//localhost:1521/ORCL". So without an entered URL, the hash changes
      // when those settings are edited.
      return l_url.hashCode();
    }
    catch( BridelinException l_xe )
    {
      return getClass().hashCode();
    }
  }
  
  /**
   * Upgrade from 3.3 to 4.0.
   *
   */
  protected void upgradeFrom330To40()
  throws BridelinException
  {
    // Each upgrade step creates its own upgrade object for the parent model and applies it to this
    // schema. None calls another, so the order of steps is up to the caller.
    OracleGlobalSchemaUpgradeFrom330To40 l_upgrade = new OracleGlobalSchemaUpgradeFrom330To40( m_parent );
    l_upgrade.upgrade( this );
  }
  
  protected void upgradeFrom40To41()
  throws NoValueException, InstallModelException, BridelinException
  {
    OracleGlobalSchemaUpgradeFrom40To41 l_upgrade = new OracleGlobalSchemaUpgradeFrom40To41( m_parent );
    l_upgrade.upgrade( this );
  }

  protected void upgradeFrom41To42()
  throws NoValueException, InstallModelException, BridelinException
  {
    OracleGlobalSchemaUpgradeFrom41To42 l_upgrade = new OracleGlobalSchemaUpgradeFrom41To42( m_parent );
    l_upgrade.upgrade( this );
  }

  protected void upgradeFrom42To43()
  throws NoValueException, InstallModelException, BridelinException
  {
    OracleGlobalSchemaUpgradeFrom42To43 l_upgrade = new OracleGlobalSchemaUpgradeFrom42To43( m_parent );
    l_upgrade.upgrade( this );
  }

  protected void upgradeFrom43To50()
  throws NoValueException, InstallModelException, BridelinException
  {
    OracleGlobalSchemaUpgradeFrom43To50 l_upgrade = new OracleGlobalSchemaUpgradeFrom43To50( m_parent );
    l_upgrade.upgrade( this );
  }

  protected void upgradeFrom50To51()
  throws NoValueException, InstallModelException, BridelinException
  {
    OracleGlobalSchemaUpgradeFrom50To51 l_upgrade = new OracleGlobalSchemaUpgradeFrom50To51( m_parent );
    l_upgrade.upgrade( this );
  }

  protected void upgradeFrom51To60()
  throws NoValueException, InstallModelException, BridelinException
  {
    OracleGlobalSchemaUpgradeFrom51To60 l_upgrade = new OracleGlobalSchemaUpgradeFrom51To60( m_parent );
    l_upgrade.upgrade( this );
  }

  // Instance variables
  private ObservableString m_virtualServerName = new ObservableString();
}
