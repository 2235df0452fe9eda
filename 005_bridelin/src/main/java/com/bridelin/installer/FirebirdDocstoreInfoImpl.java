/*
 * Describes one Firebird docstore, built on the shared Firebird connection handling and tied to
 * the global schema it belongs to. Its identity is the docstore id, which drives hashCode. The
 * docstore name is a second editable value. getInstaller hands this description and the parent
 * model to a FirebirdDocstoreInstaller. The upgradeFromXToY steps do nothing up to 4.3. From 4.3
 * to 5.0 onward, each step builds the matching upgrade object from the parent model and applies it
 * to this docstore. confirmDocstoreIsNotUsingGlobalSchema rejects a schema that holds a
 * global-schema table.
 */
package com.bridelin.installer;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.NoValueException;
import com.bridelin.common.api.ObservableString;
import com.bridelin.common.api.BridelinException;
import com.bridelin.installer.engine.Installer;
import com.bridelin.installer.installers.FirebirdDocstoreInstaller;
import com.bridelin.installer.upgrades.FirebirdDocstoreUpgradeFrom43To50;
import com.bridelin.installer.upgrades.FirebirdDocstoreUpgradeFrom50To51;
import com.bridelin.installer.upgrades.FirebirdDocstoreUpgradeFrom51To60;
import com.bridelin.storageServer.api.installer.DocstoreUsingGlobalSchemaException;
import com.bridelin.storageServer.api.installer.FirebirdDocstoreInfo;
import com.bridelin.storageServer.api.installer.GlobalSchemaInfo;
import com.bridelin.storageServer.api.installer.InstallModel;
import com.bridelin.storageServer.api.installer.InstallModelException;


public class FirebirdDocstoreInfoImpl extends FirebirdDatabaseInfoImpl implements FirebirdDocstoreInfo, DocstoreInfoInternal
{

	static{ClassVersionCache.addClass("$Header: /usr/cvs/wfs60/src/com/bridelin/installer/FirebirdDocstoreInfoImpl.java,v 51.4 2006/11/13 20:19:42 devuser Exp $");}

	public FirebirdDocstoreInfoImpl(InstallModel p_parent, GlobalSchemaInfo p_globalSchema)
	{
		super(p_parent);
		m_globalSchema = p_globalSchema;
		try{
			// The global schema's driver class becomes the default only when both use the same
			// database type. If the lookup throws a BridelinException, it is swallowed and
			// FBDriver stays the default.
			if(p_globalSchema.getDatabaseType()==getDatabaseType())
			{
				getSettableDriverClassName().setDefault(p_globalSchema.getDriverClassName());
			}
		}catch(BridelinException l_xe){;}
	}
	
	public GlobalSchemaInfo getGlobalSchemaInfo()
	{
		return m_globalSchema;
	}
	private GlobalSchemaInfo m_globalSchema;
	
	
	
	/////docstoreId/////
	public ObservableString getDocstoreId()
	{
		return m_docstoreId;
	}
	private ObservableString m_docstoreId = new ObservableString();
	
	
	/////docstoreName/////
	public ObservableString getDocstoreName()
	{
		return m_docstoreName;
	}
	private ObservableString m_docstoreName = new ObservableString();
	
	

	public Installer getInstaller() throws NoValueException
	{
		return new FirebirdDocstoreInstaller(this, m_parent);
	}
	
	public int hashCode()
	{
		try{
			String l_name = getDocstoreId().getValue();
			// Two docstores with the same id hash alike. Without an id value the hash falls back
			// to the class hash, so every docstore lacking an id shares one hash.
			return l_name.hashCode();
		}catch(BridelinException l_xe){ 
			return getClass().hashCode();
		}
	}
	
	
	/**
	 * Checks to make sure the schema being used for this docstore is not the same as the global schema.
	 */
	public void confirmDocstoreIsNotUsingGlobalSchema() throws BridelinException
	{
		// A docstore schema containing XY_FILE_SYSTEMS is taken to be the global schema itself,
		// and the install is refused with DocstoreUsingGlobalSchemaException.
		if(doesSchemaContainTable("XY_FILE_SYSTEMS"))
		{
			throw new DocstoreUsingGlobalSchemaException("FirebirdDocstoreInfoImpl:80", "DOCSTORE_SCHEMA_SAME_AS_GLOBAL_SCHEMA");
		}
	}

	
	
	/////UPGRADE CODE/////
	protected void upgradeFrom330To40() throws InstallModelException, NoValueException, BridelinException
	{
	}
	protected void upgradeFrom40To41() throws InstallModelException, NoValueException, BridelinException
	{
	}
	protected void upgradeFrom41To42() throws InstallModelException, NoValueException, BridelinException
	{
	}
	protected void upgradeFrom42To43() throws InstallModelException, NoValueException, BridelinException
	{
	}
	/**
	 * Each non-empty step creates a fresh upgrade object on the parent model and passes this
	 * docstore to it, so the upgrade reads its connection settings from here.
	 */
	protected void upgradeFrom43To50() throws InstallModelException, NoValueException, BridelinException
	{
		FirebirdDocstoreUpgradeFrom43To50 l_upgrade = new FirebirdDocstoreUpgradeFrom43To50(m_parent);
		l_upgrade.upgrade(this);
	}
	protected void upgradeFrom50To51() throws InstallModelException, NoValueException, BridelinException
	{
		FirebirdDocstoreUpgradeFrom50To51 l_upgrade = new FirebirdDocstoreUpgradeFrom50To51(m_parent);
		l_upgrade.upgrade(this);
	}
	protected void upgradeFrom51To60() throws InstallModelException, NoValueException, BridelinException
	{
		FirebirdDocstoreUpgradeFrom51To60 l_upgrade = new FirebirdDocstoreUpgradeFrom51To60(m_parent);
		l_upgrade.upgrade(this);
	}

}
