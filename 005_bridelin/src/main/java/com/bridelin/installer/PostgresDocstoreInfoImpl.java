/*
 * Describes a docstore kept in a PostgreSQL database for the installer, tied to the global schema
 * it was created with. It takes connection, JDBC URL and validation handling from the Postgres
 * base class. It adds the docstore id and name, an installer factory, one upgrade method per
 * version pair and a check that the docstore is not pointed at the global schema's own tables.
 */
package com.bridelin.installer;

import com.bridelin.common.api.NoValueException;
import com.bridelin.common.api.ObservableString;
import com.bridelin.common.api.BridelinException;
import com.bridelin.installer.engine.Installer;
import com.bridelin.installer.installers.PostgresDocstoreInstaller;
import com.bridelin.installer.upgrades.PostgresDocstoreUpgradeFrom330To40;
import com.bridelin.installer.upgrades.PostgresDocstoreUpgradeFrom40To41;
import com.bridelin.installer.upgrades.PostgresDocstoreUpgradeFrom41To42;
import com.bridelin.installer.upgrades.PostgresDocstoreUpgradeFrom42To43;
import com.bridelin.installer.upgrades.PostgresDocstoreUpgradeFrom43To50;
import com.bridelin.installer.upgrades.PostgresDocstoreUpgradeFrom50To51;
import com.bridelin.installer.upgrades.PostgresDocstoreUpgradeFrom51To60;
import com.bridelin.storageServer.api.installer.DocstoreUsingGlobalSchemaException;
import com.bridelin.storageServer.api.installer.GlobalSchemaInfo;
import com.bridelin.storageServer.api.installer.InstallModel;
import com.bridelin.storageServer.api.installer.InstallModelException;
import com.bridelin.storageServer.api.installer.PostgresDocstoreInfo;


public class PostgresDocstoreInfoImpl
	extends PostgresDatabaseInfoImpl
	implements PostgresDocstoreInfo,DocstoreInfoInternal
{
	public PostgresDocstoreInfoImpl(InstallModel p_parent,
								GlobalSchemaInfo p_globalSchema)
	{
		super(p_parent);
		m_globalSchema=p_globalSchema;
		//set the driver class name
		try
		{
			// When the global schema uses the same database type as this docstore, its driver
			// class replaces the PostgreSQL driver default set by the superclass. If reading the
			// type or driver throws, the exception is dropped and the PostgreSQL driver stays the
			// default.
			if (p_globalSchema.getDatabaseType()==getDatabaseType())
				getSettableDriverClassName().setDefault(p_globalSchema.getDriverClassName());
		}
		catch(BridelinException l_xe){}
	}

	public GlobalSchemaInfo getGlobalSchemaInfo()
	{
		return m_globalSchema;
	}

	public Installer getInstaller()
		throws NoValueException
	{
		// Each call builds a new installer bound to this docstore and the parent model.
		return new PostgresDocstoreInstaller(this,m_parent);
	}

	public int hashCode()
	{
		try
		{
			// The hash follows the docstore id, so docstore objects with the same id hash alike.
			// If the id has no value, the catch returns the class hash, which every docstore
			// without an id shares.
			String l_name=getDocstoreId().getValue();
			return l_name.hashCode();
		}
		catch(BridelinException l_xe)
		{
			return getClass().hashCode();
		}
	}

	protected void upgradeFrom330To40()
		throws InstallModelException, NoValueException, BridelinException
	{
		// Every upgradeFrom method follows this pattern: the step object is built with the parent
		// model, then run against this docstore.
		PostgresDocstoreUpgradeFrom330To40 l_upgrade=new PostgresDocstoreUpgradeFrom330To40(m_parent);
		l_upgrade.upgrade(this);
	}

	protected void upgradeFrom40To41()
		throws InstallModelException, NoValueException, BridelinException
	{
		PostgresDocstoreUpgradeFrom40To41 l_upgrade=new PostgresDocstoreUpgradeFrom40To41(m_parent);
		l_upgrade.upgrade(this);
	}

	protected void upgradeFrom41To42()
		throws InstallModelException, NoValueException, BridelinException
	{
		PostgresDocstoreUpgradeFrom41To42 l_upgrade=new PostgresDocstoreUpgradeFrom41To42(m_parent);
		l_upgrade.upgrade(this);
	}

	protected void upgradeFrom42To43()
		throws InstallModelException, NoValueException, BridelinException
	{
		PostgresDocstoreUpgradeFrom42To43 l_upgrade=new PostgresDocstoreUpgradeFrom42To43(m_parent);
		l_upgrade.upgrade(this);
	}

	protected void upgradeFrom43To50()
		throws InstallModelException, NoValueException, BridelinException
	{
		PostgresDocstoreUpgradeFrom43To50 l_upgrade=new PostgresDocstoreUpgradeFrom43To50(m_parent);
		l_upgrade.upgrade(this);
	}

	protected void upgradeFrom50To51()
		throws InstallModelException, NoValueException, BridelinException
	{
		PostgresDocstoreUpgradeFrom50To51 l_upgrade=new PostgresDocstoreUpgradeFrom50To51(m_parent);
		l_upgrade.upgrade(this);
	}

	protected void upgradeFrom51To60()
		throws InstallModelException, NoValueException, BridelinException
	{
		PostgresDocstoreUpgradeFrom51To60 l_upgrade=new PostgresDocstoreUpgradeFrom51To60(m_parent);
		l_upgrade.upgrade(this);
	}

	public ObservableString getDocstoreId()
	{
		return m_docstoreId;
	}

	public ObservableString getDocstoreName()
	{
		return m_docstoreName;
	}

	public void confirmDocstoreIsNotUsingGlobalSchema()
		throws BridelinException
	{
		//if the schema contains the table "xy_file_systems" throw a DocstoreUsingGlobalSchemaException
		if(doesSchemaContainTable("XY_FILE_SYSTEMS"))
			throw new DocstoreUsingGlobalSchemaException("PostgresDocstoreInfoImpl:126", "DOCSTORE_SCHEMA_SAME_AS_GLOBAL_SCHEMA");
	}

    /**
     * Id and name start with no value; the id also drives hashCode.
     */
    private ObservableString		m_docstoreId		= new ObservableString();
    private ObservableString		m_docstoreName		= new ObservableString();
	private GlobalSchemaInfo		m_globalSchema;
}
