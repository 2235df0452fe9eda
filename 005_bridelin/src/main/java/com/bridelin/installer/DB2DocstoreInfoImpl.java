/*
 * Describes a docstore kept in a DB2 schema and tied to the global schema given at construction.
 * It creates the docstore installer and refuses a schema that already holds the global schema's
 * table. It also offers one step per version upgrade, and each step builds the matching upgrade
 * object with the install model and runs it against this object. Connection details and the table
 * lookup come from the DB2 base class.
 */
package com.bridelin.installer;

import com.bridelin.common.api.NoValueException;
import com.bridelin.common.api.ObservableString;
import com.bridelin.common.api.BridelinException;
import com.bridelin.installer.engine.Installer;
import com.bridelin.installer.installers.DB2DocstoreInstaller;
import com.bridelin.installer.upgrades.DB2DocstoreUpgradeFrom330To40;
import com.bridelin.installer.upgrades.DB2DocstoreUpgradeFrom40To41;
import com.bridelin.installer.upgrades.DB2DocstoreUpgradeFrom41To42;
import com.bridelin.installer.upgrades.DB2DocstoreUpgradeFrom42To43;
import com.bridelin.installer.upgrades.DB2DocstoreUpgradeFrom43To50;
import com.bridelin.installer.upgrades.DB2DocstoreUpgradeFrom50To51;
import com.bridelin.installer.upgrades.DB2DocstoreUpgradeFrom51To60;
import com.bridelin.storageServer.api.installer.DB2DocstoreInfo;
import com.bridelin.storageServer.api.installer.DocstoreUsingGlobalSchemaException;
import com.bridelin.storageServer.api.installer.GlobalSchemaInfo;
import com.bridelin.storageServer.api.installer.InstallModel;
import com.bridelin.storageServer.api.installer.InstallModelException;


public class DB2DocstoreInfoImpl extends DB2DatabaseInfoImpl
	implements DB2DocstoreInfo, DocstoreInfoInternal
{
	public DB2DocstoreInfoImpl( InstallModel p_parent, GlobalSchemaInfo p_globalSchema )
	{
		super( p_parent );

		m_globalSchema = p_globalSchema;
		try
		{
			// When the global schema uses the same database type, its driver class becomes the
			// default here. A BridelinException while reading the type or driver is ignored, and the
			// DB2 default driver stays in place.
			if( p_globalSchema.getDatabaseType() == getDatabaseType() )
				getSettableDriverClassName().setDefault( p_globalSchema.getDriverClassName() );
		}
		catch( BridelinException l_xe ) {}
	}

	public GlobalSchemaInfo getGlobalSchemaInfo() { return( m_globalSchema ); }

	/**
	 * Each call returns a new installer built from this object and the parent model.
	 */
	public Installer getInstaller() throws NoValueException
	{
		return( new DB2DocstoreInstaller( this, m_parent ) );
	}

 	/**
 	 * Both getters return the live fields, so setting the id through its getter also changes
 	 * hashCode.
 	 */
 	public ObservableString getDocstoreId()			{ return( m_docstoreId ); }
	public ObservableString getDocstoreName()		{ return( m_docstoreName ); }


	/**
	 * Hashes on the docstore id, so the value changes whenever the id is set or changed; with no
	 * id, every instance hashes to its class's hash.
	 */
	public int hashCode()
	{
		try
		{
			String l_name = getDocstoreId().getValue();
			return( l_name.hashCode() );
		}
		catch( BridelinException l_xe )
		{
			return( getClass().hashCode() );
		}
	}


	public void confirmDocstoreIsNotUsingGlobalSchema() throws BridelinException
	{
		// A docstore schema that already contains XY_FILE_SYSTEMS is treated as the global schema,
		// and using it for the docstore is refused.
		if( doesSchemaContainTable( "XY_FILE_SYSTEMS" ) )
			throw new DocstoreUsingGlobalSchemaException( "DB2DocstoreInfoImpl:106", "DOCSTORE_SCHEMA_SAME_AS_GLOBAL_SCHEMA" );
	}


	/**
	 * Each upgrade step creates a fresh upgrade object with the parent model and passes this
	 * docstore to its upgrade method; exceptions from it propagate unchanged.
	 */
	protected void upgradeFrom330To40() throws InstallModelException, NoValueException, BridelinException
	{
		DB2DocstoreUpgradeFrom330To40 l_upgrade = new DB2DocstoreUpgradeFrom330To40( m_parent );
		l_upgrade.upgrade( this );
	}

	protected void upgradeFrom40To41() throws BridelinException
	{
		DB2DocstoreUpgradeFrom40To41 l_upgrade = new DB2DocstoreUpgradeFrom40To41( m_parent );
		l_upgrade.upgrade( this );
	}

	protected void upgradeFrom41To42() throws BridelinException
	{
		DB2DocstoreUpgradeFrom41To42 l_upgrade = new DB2DocstoreUpgradeFrom41To42( m_parent );
		l_upgrade.upgrade( this );
	}
	
	protected void upgradeFrom42To43() throws BridelinException
	{
		DB2DocstoreUpgradeFrom42To43 l_upgrade = new DB2DocstoreUpgradeFrom42To43( m_parent );
		l_upgrade.upgrade( this );
	}

	protected void upgradeFrom43To50() throws BridelinException
	{
		DB2DocstoreUpgradeFrom43To50 l_upgrade = new DB2DocstoreUpgradeFrom43To50( m_parent );
		l_upgrade.upgrade( this );
	}

	protected void upgradeFrom50To51() throws BridelinException
	{
		DB2DocstoreUpgradeFrom50To51 l_upgrade = new DB2DocstoreUpgradeFrom50To51( m_parent );
		l_upgrade.upgrade( this );
	}

	protected void upgradeFrom51To60() throws BridelinException
	{
		DB2DocstoreUpgradeFrom51To60 l_upgrade = new DB2DocstoreUpgradeFrom51To60( m_parent );
		l_upgrade.upgrade( this );
	}




	/**
	 * Id and name start with no value.
	 */
	private ObservableString m_docstoreId = new ObservableString();
	private ObservableString m_docstoreName = new ObservableString();

	/**
	 * Returned by getGlobalSchemaInfo; the constructor also reads it once to choose the driver
	 * default.
	 */
	private GlobalSchemaInfo m_globalSchema;
}
