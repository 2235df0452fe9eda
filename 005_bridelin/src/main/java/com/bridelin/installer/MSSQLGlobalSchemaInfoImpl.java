/*
 * Holds the MSSQL connection settings for the global schema plus a virtual server name, and
 * exposes the license held by the install model. Installation is handed to an
 * MSSQLGlobalSchemaInstaller. Each version step goes to its own upgrade class, built with the
 * install model and run against this object.
 */
package com.bridelin.installer;

import com.bridelin.common.api.NoValueException;
import com.bridelin.common.api.ObservableString;
import com.bridelin.common.api.BridelinException;
import com.bridelin.installer.engine.Installer;
import com.bridelin.installer.installers.MSSQLGlobalSchemaInstaller;
import com.bridelin.installer.upgrades.MSSQLGlobalSchemaUpgradeFrom330To40;
import com.bridelin.installer.upgrades.MSSQLGlobalSchemaUpgradeFrom40To41;
import com.bridelin.installer.upgrades.MSSQLGlobalSchemaUpgradeFrom41To42;
import com.bridelin.installer.upgrades.MSSQLGlobalSchemaUpgradeFrom42To43;
import com.bridelin.installer.upgrades.MSSQLGlobalSchemaUpgradeFrom43To50;
import com.bridelin.installer.upgrades.MSSQLGlobalSchemaUpgradeFrom50To51;
import com.bridelin.installer.upgrades.MSSQLGlobalSchemaUpgradeFrom51To60;
import com.bridelin.storageServer.api.installer.InstallModel;
import com.bridelin.storageServer.api.installer.InstallModelException;
import com.bridelin.storageServer.api.installer.MSSQLGlobalSchemaInfo;

/**
 *  The global schema information specific to MSSQL databases.
 */
public class MSSQLGlobalSchemaInfoImpl extends MSSQLDatabaseInfoImpl implements MSSQLGlobalSchemaInfo
{
  
  public MSSQLGlobalSchemaInfoImpl(InstallModel p_parent) {
     super(p_parent);
  }
  
  /**
   * Same as {@link #getDefaultVirtualServerName}.
   */
  public ObservableString getVirtualServerName() {
     // Both getters return the same ObservableString, so a value set through either one is seen
     // through the other.
     return getDefaultVirtualServerName();
  }
  
  /**
   * The default Virtual Server Name.
   */
  public ObservableString getDefaultVirtualServerName() {
     return m_virtualServerName;
  }
  
  /**
   *  Gets a MSSQLGlobalSchemaInstaller for the database specific information you
   *  specified.
   */
  public Installer getInstaller() {
     return new MSSQLGlobalSchemaInstaller(this, m_parent);
  }
  
  /**
   * The license is not stored here; it is read from the install model on every call.
   */
  public ObservableString getLicense() 
  {  return m_parent.getLicense();
  }

   public int hashCode()
   {  try {
         // Because the hash is based on the entered JDBC URL, two global schema infos with equal
         // URLs hash alike, and the hash changes whenever the URL is edited through setJDBCURL.
         String l_url = getJDBCURL();
         return l_url.hashCode();
      } catch (BridelinException l_xe) {
         // If the URL cannot be read, this falls back to the class hash, so such instances collide
         // but a BridelinException never escapes hashCode.
         return this.getClass().hashCode();
      }
   }

   protected void upgradeFrom330To40()
   throws BridelinException {
      // Every step below follows this pattern: a new upgrade object bound to the install model,
      // run against this global schema.
      MSSQLGlobalSchemaUpgradeFrom330To40 l_upgrade = new MSSQLGlobalSchemaUpgradeFrom330To40(m_parent);
      l_upgrade.upgrade(this);
   }
   protected void upgradeFrom40To41()
   throws NoValueException, InstallModelException, BridelinException {
      MSSQLGlobalSchemaUpgradeFrom40To41 l_upgrade = new MSSQLGlobalSchemaUpgradeFrom40To41(m_parent);
      l_upgrade.upgrade(this);
   }
   protected void upgradeFrom41To42()
   throws NoValueException, InstallModelException, BridelinException {
      MSSQLGlobalSchemaUpgradeFrom41To42 l_upgrade = new MSSQLGlobalSchemaUpgradeFrom41To42(m_parent);
      l_upgrade.upgrade(this);
   }
   
   protected void upgradeFrom42To43()
   throws NoValueException, InstallModelException, BridelinException {
      MSSQLGlobalSchemaUpgradeFrom42To43 l_upgrade = new MSSQLGlobalSchemaUpgradeFrom42To43(m_parent);
      l_upgrade.upgrade(this);   
   }
   protected void upgradeFrom43To50()
   throws NoValueException, InstallModelException, BridelinException {
      MSSQLGlobalSchemaUpgradeFrom43To50 l_upgrade = new MSSQLGlobalSchemaUpgradeFrom43To50(m_parent);
      l_upgrade.upgrade(this);   
   }
   protected void upgradeFrom50To51() 
   throws NoValueException, InstallModelException, BridelinException {
     MSSQLGlobalSchemaUpgradeFrom50To51 l_upgrade = new MSSQLGlobalSchemaUpgradeFrom50To51(m_parent);
     l_upgrade.upgrade(this);
   }
   
   protected void upgradeFrom51To60()
   throws NoValueException, InstallModelException, BridelinException {
     MSSQLGlobalSchemaUpgradeFrom51To60 l_upgrade = new MSSQLGlobalSchemaUpgradeFrom51To60(m_parent);
     l_upgrade.upgrade(this);   
   }
  

  
  /**
   * Starts empty with no default value, unlike the filegroups in the superclass that start as
   * "DEFAULT".
   */
  private ObservableString m_virtualServerName = new ObservableString();
}
