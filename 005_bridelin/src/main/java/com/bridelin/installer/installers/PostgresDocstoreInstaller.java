package com.bridelin.installer.installers;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.installer.PostgresDocstoreInfoImpl;
import com.bridelin.installer.ProgressAnnouncer;
import com.bridelin.installer.engine.DocstoreInstaller;
import com.bridelin.installer.util.PostgresUtil;

import java.sql.Connection;

/**
 * @see com.bridelin.installer.engine.DocstoreInstaller
 */
public class PostgresDocstoreInstaller extends DocstoreInstaller 
{
    private static final String RCS_ID = "$Header: /usr/cvs/wfs60/src/com/bridelin/installer/installers/PostgresDocstoreInstaller.java,v 51.1 2005/11/15 01:02:51 kwiggen Exp $"; 
    static 
	{
	ClassVersionCache.addClass(RCS_ID);
	}

    /**
     * Constructs a new Files database installer, passing in the
     * Files specific database info and a reference to a class 
     * implementing our ProgressAnnouncer interface for install progress announcements.
     *
     * @param p_dbInfo PostgresDocstoreInfoImpl implementation 
     * @param p_parent ProgressAnnouncer implementation which displays install
     *	    progress to the user.
     * @see com.bridelin.installer.PostgresDocstoreInfoImpl
     * @see com.bridelin.installer.ProgressAnnouncer
     */
    public PostgresDocstoreInstaller(
	PostgresDocstoreInfoImpl p_dbInfo,
        ProgressAnnouncer p_parent)
        {
	super(p_dbInfo, p_parent);

	// Builds the SQL maps right after the base part is set up, as the Oracle docstore installer
	// does.
	createFilesHashtables();
	}

    /* 
     * Validate Files database parameters before the docstore installation
     */
    public void preDocstoreInstallStep(Connection p_filesDBCon, Connection p_bridelinDBCon) throws BridelinException
	{
	// Runs on the Files connection before any docstore SQL, so a bad database setting stops the
	// install early. The Bridelin connection is not used.
	PostgresUtil.validateDBParameters(m_announcer, m_dbInfo, p_filesDBCon);
	}
    }
