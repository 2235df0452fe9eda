package com.bridelin.common.dbConnect;

import com.bridelin.common.BinaryObjectStorage;
import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;

/**
  * This class is the DB counterpart to FSBinaryObjectStorage.
  * Whenver the application is in Database mode rather than
  * FileSystem form this class should be used to work with
  * files and folders.
  * See BinaryObjectStorage for more information.
  * 
  */
abstract public class DBBinaryObjectStorage extends BinaryObjectStorage
{
	/**
	  * the JDBC database connection from which this DBBinaryObjectStorage instance
	  * originated
	  */
	protected JDBCConnection m_dbcon;	

	static
	{
		//SVN $Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/dbConnect/DBBinaryObjectStorage.java#22 $
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/dbConnect/DBBinaryObjectStorage.java#22 $");		
	}	

	/**
	 * Database content has no separate file to remove, so deleting this storage object touches
	 * nothing; the row itself is removed elsewhere.
	 */
	public void delete() throws InternalException
	{
		//do nothing!
	}

	/**
	  * Database storage has no file on disk to scan, so this always returns null.
	  */
	public String getFileForVirusScan()
	{
		return null;
	}

	/**
	 * Callers can rely on database-backed content being present without a lookup.
	 */
	public boolean exists() throws InternalException
	{
		//database storage always exists
		return true;
	}
		
}
