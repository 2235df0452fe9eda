/*
 * Describes one Oracle docstore schema for the installer. It adds a docstore id and name, a BLOB
 * tablespace and a link to its global schema to the inherited Oracle connection settings. The
 * constructor may take the JDBC driver class from the global schema. getTableHandler and
 * getInstaller build new helper objects from the current settings on each call. Each upgradeFrom
 * method hands this object to a matching upgrade class built with the parent model.
 */
package com.bridelin.installer;

import com.bridelin.common.api.NoValueException;
import com.bridelin.common.api.ObservableString;
import com.bridelin.common.api.BridelinException;
import com.bridelin.installer.databases.TableHandler;
import com.bridelin.installer.databases.oracle.OracleTableHandler;
import com.bridelin.installer.engine.Installer;
import com.bridelin.installer.installers.OracleDocstoreInstaller;
import com.bridelin.installer.upgrades.OracleDocstoreUpgradeFrom330To40;
import com.bridelin.installer.upgrades.OracleDocstoreUpgradeFrom40To41;
import com.bridelin.installer.upgrades.OracleDocstoreUpgradeFrom41To42;
import com.bridelin.installer.upgrades.OracleDocstoreUpgradeFrom42To43;
import com.bridelin.installer.upgrades.OracleDocstoreUpgradeFrom43To50;
import com.bridelin.installer.upgrades.OracleDocstoreUpgradeFrom50To51;
import com.bridelin.installer.upgrades.OracleDocstoreUpgradeFrom51To60;
import com.bridelin.storageServer.api.installer.DocstoreUsingGlobalSchemaException;
import com.bridelin.storageServer.api.installer.GlobalSchemaInfo;
import com.bridelin.storageServer.api.installer.InstallModel;
import com.bridelin.storageServer.api.installer.InstallModelException;
import com.bridelin.storageServer.api.installer.OracleDocstoreInfo;


public class OracleDocstoreInfoImpl
  extends OracleDatabaseInfoImpl
  implements OracleDocstoreInfo, DocstoreInfoInternal
{
  public OracleDocstoreInfoImpl( InstallModel p_parent, GlobalSchemaInfo p_globalSchema )
  {
    super( p_parent );
    m_globalSchema = p_globalSchema;

    try
    {
      // The global schema's driver class becomes the default here only when both schemas report
      // the same database type. Otherwise, or if the lookup throws a BridelinException, the Oracle
      // driver default set by the superclass constructor stays.
      if( p_globalSchema.getDatabaseType() == this.getDatabaseType() )
        getSettableDriverClassName().setDefault( p_globalSchema.getDriverClassName() );
    }
    catch( BridelinException l_xe )
    {}
  }

  public GlobalSchemaInfo getGlobalSchemaInfo()
  {
    return m_globalSchema;
  }

  /**
   * Returns the tablespace named for blobs
   *
   * @return an <code>ObservableString</code> holding the Tablespace
   *
   */
  public ObservableString getBLOBTablespace()
  {
    return m_BLOBTablespace;
  }

  public Installer getInstaller()
  {
    return new OracleDocstoreInstaller( this, m_parent );
  }

  public ObservableString getDocstoreId()
  {
    return m_docstoreId;
  }

  public ObservableString getDocstoreName()
  {
    return m_docstoreName;
  }

  public TableHandler getTableHandler()
      throws NoValueException
  {
    // The index tablespace is resolved lazily by getIndexTablespace, so the first call may open a
    // connection to read the server version and pick "USERS" or "INDX". A NoValueException from
    // any of the three getValue calls propagates to the caller.
    return new OracleTableHandler(
        getTableTablespace().getValue(),
        getIndexTablespace().getValue(),
        m_BLOBTablespace.getValue() );
  }
  
  public int hashCode()
  {
    try
    {
      // Docstores are hashed by their id, so objects with equal ids hash alike. If reading the id
      // throws, the class's hash is used instead, which is the same for every instance of this
      // class.
      String l_name = getDocstoreId().getValue();
      return l_name.hashCode();
    }
    catch( BridelinException l_xe )
    {
      return getClass().hashCode();
    }
  }

  /**
   * Make sure the docstore schema is not the global schema, i.e. does not contain
   * the XY_FILE_SYSTEMS table.
   *
   */
  public void confirmDocstoreIsNotUsingGlobalSchema() throws BridelinException
  {
    // Finding the XY_FILE_SYSTEMS table in this docstore's schema is taken as the sign that the
    // connection points at the global schema, so the install stops with
    // DocstoreUsingGlobalSchemaException.
    if( doesSchemaContainTable( "XY_FILE_SYSTEMS" ) )
    {
      throw new DocstoreUsingGlobalSchemaException("OracleDocstoreInfoImpl:126", "DOCSTORE_SCHEMA_SAME_AS_GLOBAL_SCHEMA");
    }
  }

  /**
   * Upgrade from 3.3 to 4.0.
   *
   */
  protected void upgradeFrom330To40()
      throws InstallModelException, NoValueException, BridelinException
  {
    // Each upgrade step builds a new upgrade object bound to the parent model and runs it against
    // this docstore. The steps never call one another, so the caller decides which ones run and in
    // what order.
    OracleDocstoreUpgradeFrom330To40 l_upgrade = new OracleDocstoreUpgradeFrom330To40( m_parent );
    l_upgrade.upgrade( this );
  }

  protected void upgradeFrom40To41()
      throws InstallModelException, NoValueException, BridelinException
  {
    OracleDocstoreUpgradeFrom40To41 l_upgrade = new OracleDocstoreUpgradeFrom40To41( m_parent );
    l_upgrade.upgrade( this );
  }

  protected void upgradeFrom41To42()
      throws InstallModelException, NoValueException, BridelinException
  {
    OracleDocstoreUpgradeFrom41To42 l_upgrade = new OracleDocstoreUpgradeFrom41To42( m_parent );
    l_upgrade.upgrade( this );
  }

  protected void upgradeFrom42To43()
      throws InstallModelException, NoValueException, BridelinException
  {
    OracleDocstoreUpgradeFrom42To43 l_upgrade = new OracleDocstoreUpgradeFrom42To43( m_parent );
    l_upgrade.upgrade( this );
  }

  protected void upgradeFrom43To50()
      throws InstallModelException, NoValueException, BridelinException
  {
    OracleDocstoreUpgradeFrom43To50 l_upgrade = new OracleDocstoreUpgradeFrom43To50( m_parent );
    l_upgrade.upgrade( this );
  }

  protected void upgradeFrom50To51()
      throws InstallModelException, NoValueException, BridelinException
  {
    OracleDocstoreUpgradeFrom50To51 l_upgrade = new OracleDocstoreUpgradeFrom50To51( m_parent );
    l_upgrade.upgrade( this );
  }

  protected void upgradeFrom51To60()
      throws InstallModelException, NoValueException, BridelinException
  {
    OracleDocstoreUpgradeFrom51To60 l_upgrade = new OracleDocstoreUpgradeFrom51To60( m_parent );
    l_upgrade.upgrade( this );
  }

  // Instance variables
  private ObservableString  m_docstoreId 		= new ObservableString();
  private ObservableString  m_docstoreName	= new ObservableString();
  private GlobalSchemaInfo  m_globalSchema;
  /**
   * BLOB data defaults to the "USERS" tablespace, set here. The index tablespace, by contrast, is
   * chosen from the server version.
   */
  private ObservableString  m_BLOBTablespace = new ObservableString( "USERS" );
}
