/*
 * Describes the PostgreSQL global schema for the installer, building on the Postgres base class
 * for connection settings and the JDBC URL. It adds a virtual server name, reads the license from
 * the parent install model and creates the global schema installer. It has one upgrade method per
 * version pair, each of which builds a step class with the parent model and runs it against this
 * object.
 */
package com.bridelin.installer;

import com.bridelin.common.api.NoValueException;
import com.bridelin.common.api.ObservableString;
import com.bridelin.common.api.BridelinException;
import com.bridelin.installer.engine.Installer;
import com.bridelin.installer.installers.PostgresGlobalSchemaInstaller;
import com.bridelin.installer.upgrades.PostgresGlobalSchemaUpgradeFrom330To40;
import com.bridelin.installer.upgrades.PostgresGlobalSchemaUpgradeFrom40To41;
import com.bridelin.installer.upgrades.PostgresGlobalSchemaUpgradeFrom41To42;
import com.bridelin.installer.upgrades.PostgresGlobalSchemaUpgradeFrom42To43;
import com.bridelin.installer.upgrades.PostgresGlobalSchemaUpgradeFrom43To50;
import com.bridelin.installer.upgrades.PostgresGlobalSchemaUpgradeFrom50To51;
import com.bridelin.installer.upgrades.PostgresGlobalSchemaUpgradeFrom51To60;
import com.bridelin.storageServer.api.installer.InstallModel;
import com.bridelin.storageServer.api.installer.InstallModelException;
import com.bridelin.storageServer.api.installer.PostgresGlobalSchemaInfo;

public class PostgresGlobalSchemaInfoImpl extends PostgresDatabaseInfoImpl implements PostgresGlobalSchemaInfo
{
	public PostgresGlobalSchemaInfoImpl(InstallModel p_parent)
	{
		super(p_parent);
	}

    public ObservableString getVirtualServerName()
    {
    	// Both getters return the same ObservableString, so a value set through either one is seen
    	// through the other.
    	return getDefaultVirtualServerName();
    }

    public ObservableString getDefaultVirtualServerName()
    {
        return m_virtualServerName;
    }

    public Installer getInstaller()
	{
		// A new installer is built on each call, bound to this schema and the parent model.
		return new PostgresGlobalSchemaInstaller(this,m_parent);
	}

	public ObservableString getLicense()
	{
		// The license is not stored here; the parent model's own observable is returned.
		return m_parent.getLicense();
	}

	public int hashCode()
	{
		try
		{
			String l_url=getJDBCURL();
			return l_url.hashCode();
		}
		catch(BridelinException l_xe)
		{
			return getClass().hashCode();
		}
	}

	protected void upgradeFrom330To40()
		throws BridelinException
	{
		// Each upgrade step is built with the parent model and given this schema to upgrade.
		PostgresGlobalSchemaUpgradeFrom330To40 l_upgrade=new PostgresGlobalSchemaUpgradeFrom330To40(m_parent);
		l_upgrade.upgrade(this);
	}

	protected void upgradeFrom40To41()
		throws NoValueException, InstallModelException, BridelinException
	{
		PostgresGlobalSchemaUpgradeFrom40To41 l_upgrade=new PostgresGlobalSchemaUpgradeFrom40To41(m_parent);
		l_upgrade.upgrade(this);
	}

	protected void upgradeFrom41To42()
		throws NoValueException, InstallModelException, BridelinException
	{
		PostgresGlobalSchemaUpgradeFrom41To42 l_upgrade=new PostgresGlobalSchemaUpgradeFrom41To42(m_parent);
		l_upgrade.upgrade(this);
	}

	protected void upgradeFrom42To43()
		throws NoValueException, InstallModelException, BridelinException
	{
		PostgresGlobalSchemaUpgradeFrom42To43 l_upgrade=new PostgresGlobalSchemaUpgradeFrom42To43(m_parent);
		l_upgrade.upgrade(this);
	}

	protected void upgradeFrom43To50()
		throws NoValueException, InstallModelException, BridelinException
	{
		PostgresGlobalSchemaUpgradeFrom43To50 l_upgrade=new PostgresGlobalSchemaUpgradeFrom43To50(m_parent);
		l_upgrade.upgrade(this);
	}

	protected void upgradeFrom50To51()
		throws NoValueException, InstallModelException, BridelinException
	{
		PostgresGlobalSchemaUpgradeFrom50To51 l_upgrade=new PostgresGlobalSchemaUpgradeFrom50To51(m_parent);
		l_upgrade.upgrade(this);
	}

	protected void upgradeFrom51To60()
		throws NoValueException, InstallModelException, BridelinException
	{
		PostgresGlobalSchemaUpgradeFrom51To60 l_upgrade=new PostgresGlobalSchemaUpgradeFrom51To60(m_parent);
		l_upgrade.upgrade(this);
	}

	/**
	 * Starts with no value and gets no default in this class.
	 */
	private ObservableString  m_virtualServerName = new ObservableString();
}
