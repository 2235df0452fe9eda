/*
 * Describes the Firebird global schema to the installer, adding a virtual server name, the license
 * and an installer factory to the shared Firebird connection handling. The JDBC URL serves as the
 * identity for hashCode. The license is read from the parent model, not stored here. The upgrade
 * steps up to 4.3 are empty. From 4.3 to 5.0 onward, each step builds the matching upgrade object
 * on the parent model and applies it to this schema.
 */
package com.bridelin.installer;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.NoValueException;
import com.bridelin.common.api.ObservableString;
import com.bridelin.common.api.BridelinException;
import com.bridelin.installer.engine.Installer;
import com.bridelin.installer.installers.FirebirdGlobalSchemaInstaller;
import com.bridelin.installer.upgrades.FirebirdGlobalSchemaUpgradeFrom43To50;
import com.bridelin.installer.upgrades.FirebirdGlobalSchemaUpgradeFrom50To51;
import com.bridelin.installer.upgrades.FirebirdGlobalSchemaUpgradeFrom51To60;
import com.bridelin.storageServer.api.installer.FirebirdGlobalSchemaInfo;
import com.bridelin.storageServer.api.installer.InstallModel;
import com.bridelin.storageServer.api.installer.InstallModelException;

public class FirebirdGlobalSchemaInfoImpl extends FirebirdDatabaseInfoImpl implements FirebirdGlobalSchemaInfo
{

	static{ClassVersionCache.addClass("$Header: /usr/cvs/wfs60/src/com/bridelin/installer/FirebirdGlobalSchemaInfoImpl.java,v 51.3 2006/11/13 20:19:42 devuser Exp $");}

	public FirebirdGlobalSchemaInfoImpl(InstallModel p_parent)
	{
		super(p_parent);
		
	}

	/////virtualServerName/////
	public ObservableString getVirtualServerName()
	{
		// Returns the same object as getDefaultVirtualServerName, so a value set through either
		// getter is seen through both.
		return getDefaultVirtualServerName();
	}
	
	/////defaultVirtualServerName/////
	public ObservableString getDefaultVirtualServerName()
	{
		return m_virtualServerName;
	}
	private ObservableString m_virtualServerName = new ObservableString();
	
	

	public Installer getInstaller()
	{
		return new FirebirdGlobalSchemaInstaller(this, m_parent);
	}
	
	public ObservableString getLicense()
	{
		return m_parent.getLicense();
	}

	public int hashCode()
	{
		try
		{
			// Throws NoValueException, a BridelinException, while no URL is entered, in which case
			// every such instance shares the class hash.
			String l_url = getJDBCURL();
			return l_url.hashCode();
		}
		catch(BridelinException l_xe)
		{
			return getClass().hashCode();
		}
	}


	/////UPGRADE CODE/////
	protected void upgradeFrom330To40() throws BridelinException
	{
	}
	protected void upgradeFrom40To41() throws NoValueException, InstallModelException, BridelinException
	{
	}
	protected void upgradeFrom41To42() throws NoValueException, InstallModelException, BridelinException
	{
	}
	protected void upgradeFrom42To43() throws NoValueException, InstallModelException, BridelinException
	{
	}
	protected void upgradeFrom43To50() throws NoValueException, InstallModelException, BridelinException
	{
		// The upgrade receives this schema, from which it can take the connection settings.
		FirebirdGlobalSchemaUpgradeFrom43To50 l_upgrade = new FirebirdGlobalSchemaUpgradeFrom43To50(m_parent);
		l_upgrade.upgrade(this);
	}
	protected void upgradeFrom50To51() throws NoValueException, InstallModelException, BridelinException
	{
		FirebirdGlobalSchemaUpgradeFrom50To51 l_upgrade = new FirebirdGlobalSchemaUpgradeFrom50To51(m_parent);
		l_upgrade.upgrade(this);
	}
	protected void upgradeFrom51To60() throws NoValueException, InstallModelException, BridelinException
	{
		FirebirdGlobalSchemaUpgradeFrom51To60 l_upgrade = new FirebirdGlobalSchemaUpgradeFrom51To60(m_parent);
		l_upgrade.upgrade(this);
	}

}
