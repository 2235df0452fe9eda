package com.bridelin.installer.engine;

import com.bridelin.installer.DatabaseInfoImpl;
import com.bridelin.installer.ProgressAnnouncer;
import com.bridelin.storageServer.api.installer.DatabaseInfo;
import com.bridelin.storageServer.api.installer.InstallModelException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Base for installer steps that move the schema version; each step shares the announcer it is
 * built with for progress events.
 */
public abstract class VersionChanger
{	
	protected ProgressAnnouncer m_announcer;
	
	public VersionChanger(ProgressAnnouncer p_announcer)
	{
		m_announcer = p_announcer;
	}
	/**
	 * Sets the version stored in the core Bridelin version table
	 *
	 *@param p_v1 The new major version
	 *@param p_v2 The new minor version
	 *@param p_v3 The new point version
	 *@param p_dbcon A database connection
	 *@throws com.bridelin.storageServer.api.installer.InstallModelException 
	 */
	public static void setCurrentVersion(int p_v1, int p_v2, int p_v3, Connection p_dbcon) throws InstallModelException
	{
		PreparedStatement l_stmt = null;
		ResultSet l_rset = null;
		try{
			try{
				/* we don't allow any changes to be made that would lower the version */
				l_stmt = p_dbcon.prepareStatement("SELECT VERSION1, VERSION2, VERSION3 FROM BRIDELIN_VERSION");
				l_rset = l_stmt.executeQuery();
				if(l_rset.next())
				{
					// The three parts compare in order, so a lower major version is refused before
					// minor or point are looked at.
					if(l_rset.getInt(1) > p_v1)
						throw new InstallModelException("SchemaManipulator:68", "Error setting new Version - can not set a lower version than the current one.");
					
					if(l_rset.getInt(1) == p_v1)
					{
						if(l_rset.getInt(2) > p_v2)
							throw new InstallModelException("SchemaManipulator:73", "Error setting new Version - can not set a lower version than the current one.");

						// An equal version is refused too, so this call can only raise the
						// version, never rewrite it unchanged.
						if(l_rset.getInt(2) == p_v2 && l_rset.getInt(3) >= p_v3)
							throw new InstallModelException("SchemaManipulator:78", "Error setting new Version - a new version must be higher than the current one.");
					}	
					
					// The query statement is closed and nulled before reuse, so the finally block
					// closes only the statement still open.
					l_rset.close();
					l_rset = null;
					l_stmt.close();
					l_stmt = null;
					// No WHERE clause, so every row in the table gets the new version.
					l_stmt = p_dbcon.prepareStatement("UPDATE BRIDELIN_VERSION SET VERSION1 = ?, VERSION2 = ?, VERSION3 = ?");
					l_stmt.setInt(1, p_v1);
					l_stmt.setInt(2, p_v2);
					l_stmt.setInt(3, p_v3);
					l_stmt.executeUpdate();
				}
				else
				{
					// An empty table means no version was ever stored, so the first one is
					// inserted with no comparison.
					l_rset.close();
					l_rset = null;
					l_stmt.close();
					l_stmt = null;
					l_stmt = p_dbcon.prepareStatement("INSERT INTO BRIDELIN_VERSION (VERSION1, VERSION2, VERSION3) VALUES (?, ?, ?)");
					l_stmt.setInt(1, p_v1);
					l_stmt.setInt(2, p_v2);
					l_stmt.setInt(3, p_v3);
					l_stmt.execute();
				}
			}
			finally
			{
				// Closes whatever is still open when a check throws partway, including the result
				// set behind a refused version.
				if (l_rset!=null)
					l_rset.close();
				if (l_stmt!=null)
					l_stmt.close();
			}
		}
		catch (SQLException l_sqe)
		{
			// Any SQL failure is wrapped so callers only deal with InstallModelException.
			throw new InstallModelException("VersionChanger:108", l_sqe);
		}
	}	
	
	/**
	 *	Tests whether the given version is the same as the installed version in the database
	 *@param p_v1 The major version being tested
	 *@param p_v2 The minor version being tested
	 *@param p_v3 The point version being tested
	 *@param p_dbcon A database connection
	 *@param p_dbInfo DatabaseInfo
	 *@return true if given version and installed version are the same
	 *@throws com.bridelin.storageServer.api.installer.InstallModelException 
	 */
	protected boolean isCurrentVersion(int p_v1, int p_v2, int p_v3, Connection p_dbcon, DatabaseInfo p_dbInfo) throws InstallModelException
	{
		// The cast means the DatabaseInfo passed in must be a DatabaseInfoImpl, or a
		// ClassCastException is thrown.
		int[] l_installedVersion = ((DatabaseInfoImpl)p_dbInfo).getInstalledVersion(p_dbcon);
		return ((p_v1 == l_installedVersion[0]) && (p_v2 == l_installedVersion[1]) && (p_v3 == l_installedVersion[2]));
	}
	
	/**
	  *	Tests whether the given version is greater than the installed version in the database
	  *@param p_v1 The major version being tested
	  *@param p_v2 The minor version being tested
	  *@param p_v3 The point version being tested
	  *@param p_dbcon A database connection
	  *@param p_dbInfo DatabaseInfo
	  *@return true if given version is greater than Bridelin version
	  *@throws com.bridelin.storageServer.api.installer.InstallModelException 
	  */
	protected boolean isCurrentVersionLessThan(int p_v1, int p_v2, int p_v3, Connection p_dbcon, DatabaseInfo p_dbInfo) throws InstallModelException
	{
		int[] l_installedVersion = ((DatabaseInfoImpl)p_dbInfo).getInstalledVersion(p_dbcon);
		// Compares major, then minor, then point; for example, installed 5.1.9 against 5.2.0 is
		// true because the minor part decides before the point part.
		if(l_installedVersion[0] < p_v1)
		{
			return true;
		}
		else if (l_installedVersion[0] == p_v1)
		{
			if(l_installedVersion[1] < p_v2)
			{
				return true;
			}
			else if (l_installedVersion[1] == p_v2)
			{
				return (l_installedVersion[2] < p_v3);
			}
		}
		
		// Reached when the installed version is equal to or higher than the given one.
		return false;
	}
	
	/**
	  *	Tests whether the installed version in the database is greater than the given version
	  *@param p_v1 The major version being tested
	  *@param p_v2 The minor version being tested
	  *@param p_v3 The point version being tested
	  *@param p_dbcon A database connection
	  *@param p_dbInfo DatabaseInfo
	  *@return true if Bridelin version is greater than given version
	  *@throws com.bridelin.storageServer.api.installer.InstallModelException 
	  */
	protected boolean isCurrentVersionGreaterThan(int p_v1, int p_v2, int p_v3, Connection p_dbcon, DatabaseInfo p_dbInfo) throws InstallModelException
	{
		int[] l_installedVersion = ((DatabaseInfoImpl)p_dbInfo).getInstalledVersion(p_dbcon);
		// Mirror of isCurrentVersionLessThan; installed 5.2.0 against 5.1.9 is true, and equal
		// versions give false.
		if(l_installedVersion[0] > p_v1)
		{
			return true;
		}
		else if (l_installedVersion[0] == p_v1)
		{
			if(l_installedVersion[1] > p_v2)
			{
				return true;
			}
			else if (l_installedVersion[1] == p_v2)
			{
				return (l_installedVersion[2] > p_v3);
			}
		}
		
		return false;
	}
}
