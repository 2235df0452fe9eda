/*
 * Describes an MSSQL docstore for the installer by adding a docstore id and name, BLOB and
 * BLOB-index filegroups and a link to the global schema to the MSSQL connection settings it
 * inherits. At construction it takes the global schema's driver class name as its own default when
 * both are on the same database type. Installation is handed to an MSSQLDocstoreInstaller, and
 * each version step goes to its own upgrade object. A docstore whose schema already holds the
 * XY_FILE_SYSTEMS table is refused.
 */
package com.bridelin.installer;

import com.bridelin.common.api.NoValueException;
import com.bridelin.common.api.ObservableString;
import com.bridelin.common.api.BridelinException;
import com.bridelin.installer.engine.Installer;
import com.bridelin.installer.installers.MSSQLDocstoreInstaller;
import com.bridelin.installer.upgrades.MSSQLDocstoreUpgradeFrom330To40;
import com.bridelin.installer.upgrades.MSSQLDocstoreUpgradeFrom40To41;
import com.bridelin.installer.upgrades.MSSQLDocstoreUpgradeFrom41To42;
import com.bridelin.installer.upgrades.MSSQLDocstoreUpgradeFrom42To43;
import com.bridelin.installer.upgrades.MSSQLDocstoreUpgradeFrom43To50;
import com.bridelin.installer.upgrades.MSSQLDocstoreUpgradeFrom50To51;
import com.bridelin.installer.upgrades.MSSQLDocstoreUpgradeFrom51To60;
import com.bridelin.storageServer.api.installer.DocstoreUsingGlobalSchemaException;
import com.bridelin.storageServer.api.installer.GlobalSchemaInfo;
import com.bridelin.storageServer.api.installer.InstallModel;
import com.bridelin.storageServer.api.installer.InstallModelException;
import com.bridelin.storageServer.api.installer.MSSQLDocstoreInfo;


/**
 *  The Docstore information specific to MSSQL Docstores.
 */
public class MSSQLDocstoreInfoImpl extends MSSQLDatabaseInfoImpl implements MSSQLDocstoreInfo, DocstoreInfoInternal {
  
  public MSSQLDocstoreInfoImpl(InstallModel p_parent, GlobalSchemaInfo p_globalSchema)
  {  super(p_parent);
     m_globalSchema = p_globalSchema;
     
     // get the global schema driver class name and set it as default.
     try {
        // The driver is borrowed only when both report the same database type. A BridelinException
        // from either lookup is swallowed, so the driver default set by the superclass constructor
        // stays in place and construction does not fail here.
        if ( p_globalSchema.getDatabaseType() == this.getDatabaseType() ) {
           this.getSettableDriverClassName().setDefault(p_globalSchema.getDriverClassName());
        }
     } catch (BridelinException l_xe) { /* ignore */ }
  }
  public GlobalSchemaInfo getGlobalSchemaInfo() {
     return m_globalSchema;
  }

  /**
   * Docstore BLOB filegroup, defaults to "DEFAULT".
   */
  public ObservableString getBLOBFilegroup(){
     // The field itself is returned, so callers change the filegroup by setting a value on the
     // returned object.
     return m_BLOBFilegroup;
  }

   /**
    * Docstore BLOB index filegroup, defaults to "DEFAULT".
    */
   public ObservableString getBLOBIndexFilegroup(){
      return m_BLOBIndexFilegroup;
   }


  /**
   *  The ID of this docstore.
   */
  public ObservableString getDocstoreId() {
    return m_docstoreId;
  }

  /**
   * The Docstore Name for this Docstore.
   */
  public ObservableString getDocstoreName() {
    return m_docstoreName;
  }

  /**
   *  Gets a MSSQLDocstoreInstaller for the database specific information you
   *  specified.
   */
  public Installer getInstaller() throws NoValueException
  {  return new MSSQLDocstoreInstaller(this, m_parent);
  }

  public int hashCode()
  {  try {
        // Because the hash is based on the docstore id, it changes whenever the id is set or
        // edited, so an instance should not sit in a hash-based collection while its id changes.
        String l_name = getDocstoreId().getValue();
        return l_name.hashCode();
     } catch (BridelinException l_xe) {
        // When reading the id throws, every instance of this class shares the class's hash: still
        // consistent, but they all land in one bucket.
        return this.getClass().hashCode();
     }
  }
  public void confirmDocstoreIsNotUsingGlobalSchema() throws BridelinException 
  {
     // Finding XY_FILE_SYSTEMS in this docstore's schema is treated as the docstore and global
     // schema being the same schema, and the install is stopped with
     // DOCSTORE_SCHEMA_SAME_AS_GLOBAL_SCHEMA.
     if( doesSchemaContainTable("XY_FILE_SYSTEMS") ) {
        throw new DocstoreUsingGlobalSchemaException("MSSQLDocstoreInfoImpl:106",
           "DOCSTORE_SCHEMA_SAME_AS_GLOBAL_SCHEMA");
     }
  }

   protected void upgradeFrom330To40()
   throws InstallModelException, NoValueException, BridelinException {
      // Every upgrade step follows this pattern: a fresh upgrade object is built with the install
      // model and then run with this docstore as its target.
      MSSQLDocstoreUpgradeFrom330To40 l_upgrade = new MSSQLDocstoreUpgradeFrom330To40(m_parent);
      l_upgrade.upgrade(this);
   }
   
   /**
    * Do upgrade from 4.0 to 4.1 for docstore.
    */
   protected void upgradeFrom40To41()
   throws InstallModelException, NoValueException, BridelinException {
      MSSQLDocstoreUpgradeFrom40To41 l_upgrade = new MSSQLDocstoreUpgradeFrom40To41(m_parent);
      l_upgrade.upgrade(this);
   }
   
   protected void upgradeFrom41To42()
   throws InstallModelException, NoValueException, BridelinException {
      MSSQLDocstoreUpgradeFrom41To42 l_upgrade = new MSSQLDocstoreUpgradeFrom41To42(m_parent);
      l_upgrade.upgrade(this);
   }
   protected void upgradeFrom42To43()
   throws InstallModelException, NoValueException, BridelinException {
      MSSQLDocstoreUpgradeFrom42To43 l_upgrade = new MSSQLDocstoreUpgradeFrom42To43(m_parent);
      l_upgrade.upgrade(this);
   }
   protected void upgradeFrom43To50()
   throws InstallModelException, NoValueException, BridelinException {
      MSSQLDocstoreUpgradeFrom43To50 l_upgrade = new MSSQLDocstoreUpgradeFrom43To50(m_parent);
      l_upgrade.upgrade(this);
   }
   
   protected void upgradeFrom50To51() 
   throws InstallModelException, NoValueException, BridelinException {
     MSSQLDocstoreUpgradeFrom50To51 l_upgrade = new MSSQLDocstoreUpgradeFrom50To51(m_parent);
     l_upgrade.upgrade(this);
   }
   
   protected void upgradeFrom51To60() 
   throws InstallModelException, NoValueException, BridelinException 
   {  MSSQLDocstoreUpgradeFrom51To60 l_upgrade = new MSSQLDocstoreUpgradeFrom51To60(m_parent);
      l_upgrade.upgrade(this);
   }
  
  
  /**
   * Unlike the filegroups, these start with no default value, so they stay empty until something
   * sets them.
   */
  private ObservableString m_docstoreId = new ObservableString();
  private ObservableString m_docstoreName = new ObservableString();
  /**
   * Assigned only in the constructor; getGlobalSchemaInfo hands out this same object.
   */
  private GlobalSchemaInfo m_globalSchema;

    /**
     * A filegroup for the BLOB table, defaults to "DEFAULT".
     */
    private ObservableString m_BLOBFilegroup
       = new ObservableString("DEFAULT");

    /**
     * A filegroup for the index of the BLOB table, defaults to "DEFAULT".
     */
    private ObservableString m_BLOBIndexFilegroup
       = new ObservableString("DEFAULT");
}
