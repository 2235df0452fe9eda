/*
 * Describes the DB2 global schema as an install target: it exposes its virtual server name and
 * license, builds its installer and supplies the version upgrade steps. DatabaseInfoImpl.upgrade
 * drives those steps in order from 3.3 upward, calling each protected upgradeFromXToY whose
 * version check matches the installed BRIDELIN_VERSION row. Each step hands this object to its own
 * upgrade class, which is built on the parent install model.
 */
package com.bridelin.installer;

import com.bridelin.common.api.NoValueException;
import com.bridelin.common.api.ObservableString;
import com.bridelin.common.api.BridelinException;
import com.bridelin.installer.engine.Installer;
import com.bridelin.installer.installers.DB2GlobalSchemaInstaller;
import com.bridelin.installer.upgrades.DB2GlobalSchemaUpgradeFrom330To40;
import com.bridelin.installer.upgrades.DB2GlobalSchemaUpgradeFrom40To41;
import com.bridelin.installer.upgrades.DB2GlobalSchemaUpgradeFrom41To42;
import com.bridelin.installer.upgrades.DB2GlobalSchemaUpgradeFrom42To43;
import com.bridelin.installer.upgrades.DB2GlobalSchemaUpgradeFrom43To50;
import com.bridelin.installer.upgrades.DB2GlobalSchemaUpgradeFrom50To51;
import com.bridelin.installer.upgrades.DB2GlobalSchemaUpgradeFrom51To60;
import com.bridelin.storageServer.api.installer.DB2GlobalSchemaInfo;
import com.bridelin.storageServer.api.installer.InstallModel;
import com.bridelin.storageServer.api.installer.InstallModelException;

public class DB2GlobalSchemaInfoImpl extends DB2DatabaseInfoImpl implements DB2GlobalSchemaInfo
{
	public DB2GlobalSchemaInfoImpl(InstallModel p_parent)
	{
		super(p_parent);
	}
	
	public ObservableString getVirtualServerName()
	{
		// Returns the same ObservableString as the default getter, so a value set through either
		// is seen by both.
		return getDefaultVirtualServerName();
	}
	
	public ObservableString getDefaultVirtualServerName()
	{
		return m_virtualServerName;
	}
	
	public Installer getInstaller()
		throws NoValueException
	{
		// A new installer is made on every call, so install and dropOldObjects each get a fresh
		// one.
		return new DB2GlobalSchemaInstaller(this, m_parent);
	}
	
	public ObservableString getLicense()
	{
		return m_parent.getLicense();
	}
	
	public int hashCode()
	{
		try
		{
			// The hash follows the JDBC URL, and the inherited equals compares class and hash
			// code, so two instances with the same URL count as equal.
			String l_url = getJDBCURL();
			return l_url.hashCode();
		}
		catch (BridelinException l_xe)
		{
			// When getJDBCURL throws, all such instances hash alike and so compare equal to each
			// other.
			return getClass().hashCode();
		}
	}

	/**
	 * Runs when the installed version is 3.3.0, 4.0.46 or 4.0.47; each later check re-reads the
	 * version, so a single upgrade() call can chain through several steps.
	 */
	protected void upgradeFrom330To40()
		throws BridelinException
	{
		DB2GlobalSchemaUpgradeFrom330To40 l_upgrade = new DB2GlobalSchemaUpgradeFrom330To40(m_parent);
		l_upgrade.upgrade(this);
	}

	protected void upgradeFrom40To41()
		throws NoValueException, InstallModelException, BridelinException
	{
		DB2GlobalSchemaUpgradeFrom40To41 l_upgrade = new DB2GlobalSchemaUpgradeFrom40To41(m_parent);
		l_upgrade.upgrade(this);
	}

	protected void upgradeFrom41To42()
		throws NoValueException, InstallModelException, BridelinException
	{
		DB2GlobalSchemaUpgradeFrom41To42 l_upgrade = new DB2GlobalSchemaUpgradeFrom41To42(m_parent);
		l_upgrade.upgrade(this);
	}
	
	protected void upgradeFrom42To43()
		throws NoValueException, InstallModelException, BridelinException
	{
		DB2GlobalSchemaUpgradeFrom42To43 l_upgrade = new DB2GlobalSchemaUpgradeFrom42To43(m_parent);
		l_upgrade.upgrade(this);
	}	

	protected void upgradeFrom43To50()
		throws NoValueException, InstallModelException, BridelinException
	{
		DB2GlobalSchemaUpgradeFrom43To50 l_upgrade = new DB2GlobalSchemaUpgradeFrom43To50(m_parent);
		l_upgrade.upgrade(this);
	}

	protected void upgradeFrom50To51()
		throws NoValueException, InstallModelException, BridelinException
	{
		DB2GlobalSchemaUpgradeFrom50To51 l_upgrade = new DB2GlobalSchemaUpgradeFrom50To51(m_parent);
		l_upgrade.upgrade(this);
	}

       /**
        * This is the last step in the chain. It runs for 5.1.31, for 6.0.0, or for any version
        * above 6.0.0 and below the current build version.
        */
       protected void upgradeFrom51To60()
                throws NoValueException, InstallModelException, BridelinException
       {
                DB2GlobalSchemaUpgradeFrom51To60 l_upgrade = new DB2GlobalSchemaUpgradeFrom51To60(m_parent);
                l_upgrade.upgrade(this);
       }

	private ObservableString m_virtualServerName = new ObservableString();
}
