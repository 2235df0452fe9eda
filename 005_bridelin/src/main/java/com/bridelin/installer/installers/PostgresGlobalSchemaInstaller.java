package com.bridelin.installer.installers;

import com.bridelin.common.api.NoValueException;
import com.bridelin.installer.PostgresGlobalSchemaInfoImpl;
import com.bridelin.installer.ProgressAnnouncer;
import com.bridelin.installer.engine.GlobalSchemaInstaller;
import com.bridelin.installer.util.PostgresUtil;
import com.bridelin.storageServer.api.installer.GlobalSchemaInfo;
import com.bridelin.storageServer.api.installer.InstallModelException;

import java.sql.Connection;
import java.util.Hashtable;

/**
 * @see com.bridelin.installer.engine.GlobalSchemaInstaller
 */
public class PostgresGlobalSchemaInstaller extends GlobalSchemaInstaller 
{
    /**
     * Constructs a global schema installer, passing in Postgres specific database info and 
     * an implementation of ProgressAnnouncer that the installation engine can use to
     * announce installation progress to the user
     *
     * @param p_dbInfo Database specific configuration information for the 
     * Postgres database
     * @param p_announcer A implementation of ProgressAnnouncer which is used for 
     * announcing events during the database installation
     * @see com.bridelin.installer.PostgresGlobalSchemaInfoImpl
     * @see com.bridelin.installer.ProgressAnnouncer
     */
    public PostgresGlobalSchemaInstaller(
	PostgresGlobalSchemaInfoImpl p_dbInfo, 
	ProgressAnnouncer p_announcer)
	{
	super(p_dbInfo, p_announcer);
	}

    /* 
     * Validate database parameters before the global schema installation
     */
    public void preGlobalSchemaInstallStep(GlobalSchemaInfo p_dbInfo, Connection p_filesDBCon) throws InstallModelException, NoValueException
	{
	// Validates through the Files connection before the global schema is installed. A failure
	// surfaces as one of the declared exceptions and stops the step.
	PostgresUtil.validateDBParameters(m_announcer, p_dbInfo, p_filesDBCon);
	}

    protected void createBridelinHashtables()
	{
	super.createBridelinHashtables();

	// create a hashtable for Package Bodies
	m_dropBridelinPackageBodies = new Hashtable<String,String>();
	m_createBridelinPackageBodies = new Hashtable<String,String>();

	// Enable the hibernate sequence
	m_dropBridelinPackageBodies.put("SEQUENCE/HIBERNATE_SEQUENCE", "DROP SEQUENCE HIBERNATE_SEQUENCE");
	m_createBridelinPackageBodies.put("SEQUENCE/HIBERNATE_SEQUENCE", "CREATE SEQUENCE HIBERNATE_SEQUENCE");

	// The old table and sequence are listed so that their leftovers are dropped during install.
	m_dropBridelinOld.put("V430_IDG_USERS", "DROP TABLE V430_IDG_USERS");
	m_dropBridelinOld.put("SEQUENCE/V500_XYPRINCIPALSEQ", "DROP SEQUENCE V500_XYPRINCIPALSEQ");
	}

    }
