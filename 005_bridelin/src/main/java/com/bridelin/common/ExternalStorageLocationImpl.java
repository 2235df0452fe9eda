/*
 * Keeps a process-wide cache of external storage locations, each holding a Windows path and a Unix
 * path, loaded from the database and keyed by ID. Lookups by ID or by path, the list of all
 * locations and the uniqueness check all read through getStorageLocationsSafely, which hands out a
 * copy of the cache or loads it on first use. create and the two setters validate paths, normalize
 * separators, write through the SQL helper, update memory and then notify CacheMaster. reload
 * drops the cache so the next read goes to the database. Only the path for the operating system
 * the server runs on is checked against the file system, and each location delegates verification
 * and mount checks to its own watchdog.
 */
package com.bridelin.common;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.ExternalStorageLocation;
import com.bridelin.common.caches.CacheMaster;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCConnectionPool;
import com.bridelin.common.dbConnect.JDBCResultSetWrapper;
import com.bridelin.common.sql.StorageLocationImplSql;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.admin.api.AdminInputException;
import com.bridelin.storageServer.api.DuplicateEntryException;
import com.bridelin.storageServer.api.StorageServerException;

import java.io.File;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class ExternalStorageLocationImpl extends ExternalStorageLocation
{
	/**
	 * Type code passed to the SQL helper both when inserting and when loading, so the cache only
	 * ever holds rows of this type.
	 */
	public static final int EXTERNAL_STORAGE_LOCATION_TYPE = 1;
	private static final String WINDOWS_SLASH = "\\";
	private static final String UNIX_SLASH    = "/";
	
//Storage ID -> storage location object
	private static Map<Integer, ExternalStorageLocation> m_storageLocations;

	/**
	 * Set by create and the setters to the backslash-normalized form; rows loaded from the
	 * database keep their stored text, with null turned into "".
	 */
	private String m_windowsStorageLocation;
	private String m_unixStorageLocation;
	private int m_externalStorageID;
	/**
	 * Built in the constructor from the path that was current at that moment; the setters change
	 * the path fields but do not replace the watchdog.
	 */
	private ExternalStorageWatchdog m_watchdog;

	static
	{
		ClassVersionCache.addClass
			("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/ExternalStorageLocationImpl.java#36 $");
	}

	/**
	 * Key handed to sqlClassLookup to obtain the StorageLocationImplSql used for every statement
	 * here.
	 */
	private final static String m_className="com.bridelin.common.ExternalStorageLocationImpl";

//---------------------------CACHE FUNCTIONALITY --------------------------------------
	public static ExternalStorageLocation findExternalStorageLocation (int p_ID) throws InternalException
	{
		// Works on a copy of the cache, so the lookup holds no lock; an unknown ID yields null.
		Map<Integer, ExternalStorageLocation> l_esls = getStorageLocationsSafely();
		return l_esls.get(p_ID);
	}


	public static ExternalStorageLocation findExternalStorageLocation (String p_storageLocationName, Context p_context)
			throws StorageServerException
	{
        // Paths are matched in two passes: exact text first, then normalized forms, and null is
        // returned when neither pass finds a match.
        Map<Integer, ExternalStorageLocation> l_esls = null;

        try {
            l_esls = getStorageLocationsSafely();
        }
        catch (InternalException l_xe) {
            throw new StorageServerException("ExternalStorageLocationImpl:10", l_xe, p_context);
        }

		//Search for exact unix or windows name
		ExternalStorageLocation l_return = null;
		for (ExternalStorageLocation l_sl : l_esls.values())
		{
			// Either stored path may match, so callers can pass the Windows or the Unix spelling
			// of the same location.
			if (l_sl.getUnixStorageLocation().equals(p_storageLocationName) || l_sl.getWindowsStorageLocation().equals(p_storageLocationName))
			{
				l_return = l_sl;
				break;
			}
		}
		if (l_return == null)
		{
			// The input is normalized twice, once with each separator, so input written with
			// either slash style can match.
			String l_normalizedWindowsLocation = getNormalizedStorageLocation(p_storageLocationName, WINDOWS_SLASH);
			String l_normalizedUnixLocation = getNormalizedStorageLocation(p_storageLocationName, UNIX_SLASH);

			for (ExternalStorageLocation l_sl : l_esls.values())
			{
				// The stored Unix path is rewritten with backslashes and the stored Windows path
				// with forward slashes, so the Windows form of the input is compared with the Unix
				// entry and the other way round; for example, input "\\srv\share" normalizes to
				// "//srv/share", which matches a stored Windows path of "\\srv\share".
				String l_storedNormalizedWindowsLocation = getNormalizedStorageLocation(l_sl.getUnixStorageLocation(), WINDOWS_SLASH);
				String l_storedNormalizedUnixLocation    = getNormalizedStorageLocation(l_sl.getWindowsStorageLocation(), UNIX_SLASH);
				if (l_storedNormalizedUnixLocation.equals(l_normalizedUnixLocation) || 
					l_storedNormalizedWindowsLocation.equals(l_normalizedWindowsLocation))
				{
					l_return = l_sl;
					break;
				}
			}
		}
        
		return l_return;
	} //Find external storage location


	public static ExternalStorageLocation[] getAllExternalStorageLocations (Context p_context) throws StorageServerException
	{
		Map<Integer, ExternalStorageLocation> l_storageLocations = null;
		try 
		{
			//Get storage locations
			l_storageLocations = getStorageLocationsSafely();
		}
		catch (InternalException l_ie)
		{
			throw new StorageServerException("ExternalStorageLocationImpl:30", l_ie, p_context);
		}

		//Build return array
		ExternalStorageLocation[] l_locationArray = new ExternalStorageLocation[l_storageLocations.size()];
		// The array is filled from a private copy of the map, so later cache changes do not affect
		// it; the order follows HashMap iteration and is not fixed.
		return l_storageLocations.values().toArray(l_locationArray);
	}


	//Reset cache.
	public synchronized static void reload ()
	{
		// Only clears the reference; the next cached read triggers loadStorageLocations.
		m_storageLocations = null;
	}


//-----------------------CREATE------------------------------------------

	public static ExternalStorageLocation create(String p_windowsStorageLocation, String p_unixStorageLocation, Context p_context)
			throws DuplicateEntryException, AdminInputException, StorageServerException
	{
		// Steps run in order: syntax check, uniqueness check, normalization, directory check,
		// database insert, cache add and notification. A failure at any step before the insert
		// leaves nothing written.
		try
		{
//Check path correctness
			if (!isExternalPathCorrect(p_windowsStorageLocation) || !isExternalPathCorrect(p_unixStorageLocation))
                            throw new AdminInputException("ExternalStorageLocationImpl:121"
					      ,"XM_ERROR_WRONG_EXTERNAL_STORAGE_PATH"
					      ,p_context);

//Check duplicates
			if (!checkStorageLocationUniqueness(p_windowsStorageLocation, p_unixStorageLocation, p_context))
                throw new AdminInputException("ExternalStorageLocationImpl:127"
                				      ,"XM_ERROR_DUPLICATE_EXTERNAL_STORAGE_PATH"
                				      ,p_context);

			String l_normalizedWindowsLocation = getNormalizedStorageLocation(p_windowsStorageLocation, WINDOWS_SLASH);
			String l_normalizedUnixLocation = getNormalizedStorageLocation(p_unixStorageLocation, UNIX_SLASH);
			// Check existence and writability
			String l_storageLocation = l_normalizedUnixLocation;
			// Only the path for the running platform is tested on disk, because the other
			// platform's path may not exist on this machine.
			if (isWin32())
				l_storageLocation = l_normalizedWindowsLocation;

            File l_directory = new File(l_storageLocation);
            if (!l_directory.exists() || !l_directory.isDirectory())
                throw new AdminInputException("ExternalStorageLocationImpl:150",
                                              "DIRECTORY_ENTERED_DOES_NOT_EXIST",
                                              p_context);
            if (!l_directory.canWrite())
                throw new AdminInputException("ExternalStorageLocationImpl:155",
				                              "DIRECTORY_ENTERED_NOT_WRITEABLE",
				                              p_context);


//Actual create
			JDBCConnection l_dbcon = ((ContextImpl)p_context).getBaseDBConnection();
			ExternalStorageLocation l_return = null;

			// The new ID is taken from a sequence before the insert and becomes both the database
			// key and the cache key.
			int l_id = SequenceGenerator.getNextval("xy_storage_locations"); 
	
			StorageLocationImplSql l_eslSql = (StorageLocationImplSql)l_dbcon.sqlClassLookup(m_className);
			l_eslSql.create(l_dbcon, l_id, l_normalizedWindowsLocation, l_normalizedUnixLocation, EXTERNAL_STORAGE_LOCATION_TYPE);

			// Built after the insert succeeds, so a failed insert never reaches the cache.
			l_return = new ExternalStorageLocationImpl(l_id, l_normalizedWindowsLocation, l_normalizedUnixLocation);
          
        
//Add to the cache if it has already been loaded
			addNewLocationInternal (l_id, l_return);

			// Called after the local cache update so that other holders of this data are told the
			// set has changed.
			CacheMaster.setReloadExternalStorageLocations(p_context);
			return l_return;
		}
		catch (InternalException l_ie)
		{
			throw new StorageServerException("ExternalStorageLocationImpl:20", l_ie, p_context);
		}
	}

//-------------------------Interface--------------------------------------------

	public String getWindowsStorageLocation()
	{
		return m_windowsStorageLocation;
	}

	public void setWindowsStorageLocation(String p_storageLocation, Context p_context) throws StorageServerException,AdminInputException
	{
		// The raw input is compared with the stored normalized value, so "C:/data" against stored
		// "C:\data" still counts as a change and is checked and rewritten.
		if(!p_storageLocation.equals(m_windowsStorageLocation))
		{
			//Checks apply only when running on Windows
			if (isWin32())
			{
				if (!isExternalPathCorrect(p_storageLocation))
                            throw new AdminInputException("ExternalStorageLocationImpl:190"
						      ,"XM_ERROR_WRONG_EXTERNAL_STORAGE_PATH"
						      ,p_context);

		//Check if exists
				if (!isValidStorageLocation(p_storageLocation))
                            throw new AdminInputException("ExternalStorageLocationImpl:207",
				                                  "DIRECTORY_ENTERED_DOES_NOT_EXIST",
				                                  p_context);

		//Check that storage is unique and properly mounted
	            if (!checkStorageLocationUniqueness(p_storageLocation, null, p_context))
	                throw new AdminInputException("ExternalStorageLocationImpl:191"
	                				              ,"XM_ERROR_DUPLICATE_EXTERNAL_STORAGE_PATH"
	                				              ,p_context);

				// The mount check gets the normalized path, while the existence check above got
				// the raw input.
				if (!isStorageLocationProperlyMounted(getNormalizedStorageLocation(p_storageLocation, WINDOWS_SLASH), p_context))
	                throw new AdminInputException("ExternalStorageLocationImpl:228",
						                        "XM_ERROR_INVALID_EXTERNAL_STORAGE_LOCATION",
						                        p_context);
			}   

			// Normalization also runs when not on Windows, so the stored value is always in
			// backslash form even though it was not checked.
			String l_normalizedWindowsStorageLocation = getNormalizedStorageLocation(p_storageLocation, WINDOWS_SLASH);
            
			try
			{
				JDBCConnection l_dbcon = ((ContextImpl)p_context).getBaseDBConnection();
				StorageLocationImplSql l_eslSql = (StorageLocationImplSql)l_dbcon.sqlClassLookup(m_className);
				// The unchanged Unix path is written back together with the new Windows path,
				// because modify sets both columns.
				l_eslSql.modify (l_dbcon, m_externalStorageID, l_normalizedWindowsStorageLocation, m_unixStorageLocation);
				// The field is updated only after modify returns, so a failing write leaves the
				// object as it was.
				m_windowsStorageLocation=l_normalizedWindowsStorageLocation;
			}
			catch (InternalException l_ie)
			{
				throw new StorageServerException("ExternalStorageLocationImpl:40", l_ie, p_context);
			}

            CacheMaster.setReloadExternalStorageLocations(p_context);
		}
	}

	public String getUnixStorageLocation()
	{
		return m_unixStorageLocation;
	}

	public void setUnixStorageLocation(String p_storageLocation, Context p_context) throws StorageServerException , AdminInputException
	{
		// Mirrors setWindowsStorageLocation with the roles swapped: checks run only when not on
		// Windows, and the Windows path is written back unchanged.
		if(!p_storageLocation.equals(m_unixStorageLocation))
		{
			//Checks apply only when not running on Windows
			if (!isWin32())
			{
				if (!isExternalPathCorrect(p_storageLocation))
                            throw new AdminInputException("ExternalStorageLocationImpl:235"
						      ,"XM_ERROR_WRONG_EXTERNAL_STORAGE_PATH"
						      ,p_context);

		//Check if exists
				if (!isValidStorageLocation(p_storageLocation))
                            throw new AdminInputException("ExternalStorageLocationImpl:239",
				                                  "DIRECTORY_ENTERED_DOES_NOT_EXIST",
				                                  p_context);

		//Check that storage is unique and properly mounted
		        if (!checkStorageLocationUniqueness(null, p_storageLocation, p_context))
		            throw new AdminInputException("ExternalStorageLocationImpl:230"
		            				              ,"XM_ERROR_DUPLICATE_EXTERNAL_STORAGE_PATH"
		            				              ,p_context);

				if (!isStorageLocationProperlyMounted(getNormalizedStorageLocation(p_storageLocation, UNIX_SLASH), p_context))
	                throw new AdminInputException("ExternalStorageLocationImpl:280",
						                            "XM_ERROR_INVALID_EXTERNAL_STORAGE_LOCATION",
						                            p_context);
			}

			try
			{
				String l_normalizedUnixStorageLocation = getNormalizedStorageLocation(p_storageLocation, UNIX_SLASH);
				JDBCConnection l_dbcon = ((ContextImpl)p_context).getBaseDBConnection();
				StorageLocationImplSql l_eslSql = (StorageLocationImplSql)l_dbcon.sqlClassLookup(m_className); 
				// The current Windows path is passed so modify keeps that column unchanged.
				l_eslSql.modify (l_dbcon, m_externalStorageID, m_windowsStorageLocation, l_normalizedUnixStorageLocation);
				m_unixStorageLocation=l_normalizedUnixStorageLocation;
			}
			catch (InternalException l_ie)
			{
				throw new StorageServerException("ExternalStorageLocationImpl:50", l_ie, p_context);
			}

			CacheMaster.setReloadExternalStorageLocations(p_context);
		}
	}

    public static boolean isValidStorageLocation(String p_storageLocation)
	{
		// null and "" are rejected before any File is built; otherwise the path must exist, be
		// writable and be a directory.
		if (p_storageLocation == null || p_storageLocation.equals(""))
        {
            return false; 
        }

        File l_directory = new File(p_storageLocation);
		if (l_directory.exists() && l_directory.canWrite() && l_directory.isDirectory())
            return true;
        else
            return false;
	}

	public String getCurrentStorageLocation()
	{
		// The choice follows isWin32, so the same object reports a different path depending on the
		// server's platform.
		if (isWin32())
			return getWindowsStorageLocation();
		return getUnixStorageLocation();
	}

	public void verifyExternalStorage(String p_verifyForDocstore, Context p_context) throws StorageServerException
	{
		// The remaining instance operations here pass straight through to this location's
		// watchdog.
		m_watchdog.verifyExternalStorage(p_verifyForDocstore, p_context);
	}

	public void printExternalStorageState(PrintWriter p_out, String p_tabStyle, String p_languageCode)
	{
		m_watchdog.printStorageState(p_out, p_tabStyle, p_languageCode);
	}

	public void cleanupVerificationData(Set<String> p_dbNames)
	{
		m_watchdog.cleanupVerificationData(p_dbNames);
	}

	public boolean isStorageLocationProperlyMounted(String p_path, Context p_context) throws StorageServerException
	{
		return m_watchdog.isStorageLocationProperlyMounted(p_path, p_context);
	}


	public static boolean isExternalPathCorrect(String p_path)
	{
        // a leading double slash (UNC path) is allowed, so drop one of them before checking
        String l_path = p_path;
        // Dropping one character turns a UNC prefix such as "\\srv\share" into "\srv\share", which
        // then passes the doubled-separator test below.
        if(l_path.startsWith("//") || l_path.startsWith("\\\\"))
            l_path = l_path.substring(1);
		// The path is rejected if it contains a forward slash followed later by a backslash, a
		// backslash followed later by a forward slash, or two slashes of one kind in a row; for
		// example "C:\a/b" and "/data//x" fail, while "/data/x" passes.
		if(l_path != null && l_path.matches(".*(/.*\\\\|\\\\.*/|//|\\\\\\\\).*"))
			return false;
		return true;
	}

	public int getId()
	{
		return m_externalStorageID;
	}

	/**
	 * The same ID as getId(), under the name used where the location is known to be external.
	 */
	public int getExternalStorageID()
	{
		return m_externalStorageID;
	}

//------------------------------constructor/factory/helpers----------------------------------------------------

	private ExternalStorageLocationImpl(int p_ID, String p_windowsStorageLocation, String p_unixStorageLocation)
	{
		// Fields are set before the watchdog is built, because getCurrentStorageLocation reads
		// them.
		m_externalStorageID=p_ID;
		m_windowsStorageLocation = p_windowsStorageLocation;
		m_unixStorageLocation = p_unixStorageLocation;
        m_watchdog = new ExternalStorageWatchdog(getId(), getCurrentStorageLocation());
	}


    private static Map<Integer, ExternalStorageLocation> loadStorageLocations() throws InternalException
	{
		JDBCConnection l_dbcon = null;
		JDBCResultSetWrapper l_rset = null;
        Map<Integer, ExternalStorageLocation> l_return = new HashMap<Integer, ExternalStorageLocation>();

        try
		{
			// The connection comes from the pool, not from a caller's context, and the finally
			// block gives it back even when the query fails.
			l_dbcon = JDBCConnectionPool.borrowBaseConnection();

			StorageLocationImplSql l_eslSql = (StorageLocationImplSql)l_dbcon.sqlClassLookup(m_className); 
			l_rset = l_eslSql.loadStorageLocations(l_dbcon, EXTERNAL_STORAGE_LOCATION_TYPE);

			while (l_rset.next())
			{
				// Column 1 holds the ID, column 2 the Windows path and column 3 the Unix path;
				// null paths become "" so later equals calls and normalization have a string to
				// work on.
				String l_windows = l_rset.getString(2);
				if (l_windows == null)
					l_windows = "";

				String l_unix = l_rset.getString(3);
				if (l_unix == null)
					l_unix = "";

				ExternalStorageLocationImpl l_esl = new ExternalStorageLocationImpl(l_rset.getInt(1), l_windows, l_unix);
				// A repeated ID replaces the earlier entry with the same key.
				l_return.put(l_esl.getId(), l_esl);
			}
            
	    }

	    finally
	    {
			if(l_rset != null)
				l_rset.close();

			if(l_dbcon != null)
				JDBCConnectionPool.returnConnection(l_dbcon);
		}
        return l_return;
    }


	private static boolean isWin32()
	{
		// The match is case-insensitive on the os.name property: any name containing "windows"
		// counts.
		if (System.getProperty("os.name").toLowerCase().indexOf("windows")!=-1) return true;
		return false;
	}

	
	/**
	 * null becomes "". Otherwise every slash of either kind is turned into p_slash, runs of
	 * slashes are collapsed except for a leading double slash, and one trailing slash is removed.
	 * With backslash, "C:/data//files/" becomes "C:\data\files"; with forward slash, "\\srv\share"
	 * becomes "//srv/share".
	 */
	private static String getNormalizedStorageLocation (String p_location, String p_slash)
	{
		String l_normalizedLocation = p_location;

		if (l_normalizedLocation != null)
		{
			// back slash must be escaped in the regex replacement string
			String l_slashForRegEx = p_slash;
			if (WINDOWS_SLASH .equals(p_slash))
			{
				// In a replacement string a single backslash is an escape character, so it is
				// doubled in order to insert one literal backslash.
				l_slashForRegEx = p_slash + p_slash;
			}

		// replace every slash with the requested one
		  	l_normalizedLocation = l_normalizedLocation.replaceAll("/|\\\\", l_slashForRegEx);	

			//	replace multiple slashes to single one, except the beginning of U.N.C path. two slashes is Ok
			if (l_normalizedLocation.startsWith(p_slash + p_slash))
				l_normalizedLocation = p_slash + l_normalizedLocation.substring(1).replaceAll("\\\\{2,}|/{2,}", l_slashForRegEx);
			else	
				l_normalizedLocation = l_normalizedLocation.replaceAll("\\\\{2,}|/{2,}", l_slashForRegEx);

		//	chomp slash at the end of the string
			l_normalizedLocation = StringUtils.chomp(l_normalizedLocation, p_slash);
		}
		else
		{
			l_normalizedLocation = "";
		}
	
		return l_normalizedLocation;
	}


	/**
	 * A null argument normalizes to "" and so matches no existing entry that has a non-empty path.
	 */
	private static boolean checkStorageLocationUniqueness (String p_windowsLocation, String l_unixLocation, Context p_context) 
		throws AdminInputException
	{
		String l_normalizedWindowsLocation  = getNormalizedStorageLocation(p_windowsLocation, WINDOWS_SLASH);
		String l_normalizedUnixLocation = getNormalizedStorageLocation(l_unixLocation, UNIX_SLASH);
		
		Map<Integer, ExternalStorageLocation> l_esls = null;
		
		try
        {
		    l_esls = getStorageLocationsSafely();

        }
        catch (InternalException e)
        {
            throw new AdminInputException("ExternalStorageLocationImpl:378",
                                              "XM_ERROR_LOADING_EXISTING_STORAGES",
                                              e,
                                              p_context);
        }
    
        for (ExternalStorageLocation l_esl : l_esls.values())
        {
        	String l_normalizedExistingWindowsLocation = getNormalizedStorageLocation(l_esl.getWindowsStorageLocation(), WINDOWS_SLASH);
        	String l_normalizedExistingUnixLocation    = getNormalizedStorageLocation(l_esl.getUnixStorageLocation(), UNIX_SLASH);

            // Existing entries with an empty path are skipped for that side. Each existing path is
            // compared with both new paths, so a path already in use on one platform cannot be
            // reused as the other platform's path of a different location.
            if ((!l_normalizedExistingUnixLocation.equals("") && 
                (l_normalizedExistingUnixLocation.equals(l_normalizedUnixLocation) || 
                    l_normalizedExistingUnixLocation.equals(l_normalizedWindowsLocation)) ||
                (!l_normalizedExistingWindowsLocation.equals("") &&
                    (l_normalizedExistingWindowsLocation.equals(l_normalizedWindowsLocation) ||
                     l_normalizedExistingWindowsLocation.equals(l_normalizedUnixLocation) ))))
            {
                return false;
            }
        }
        return true;
	}

	/**
	 * The check and the load are not done under one lock, so two threads that find the cache empty
	 * may both load it, and the later reset replaces the earlier map.
	 */
	private static Map<Integer, ExternalStorageLocation> getStorageLocationsSafely () throws InternalException
	{
	// If we have the cache, use it, otherwise go get it from db
		Map<Integer, ExternalStorageLocation> l_esls = getStorageLocationsInternal();
		if (l_esls == null)
		{
			//Get storage locations from db
			l_esls = loadStorageLocations();
			resetStorageLocationsInternal(l_esls);
		}
		return l_esls;
	}

    private synchronized static Map<Integer, ExternalStorageLocation>  getStorageLocationsInternal ()
    {
    	if (m_storageLocations != null)
    	{
    		// A copy is returned so callers can iterate without holding the class lock while other
    		// threads change the cache.
    		Map<Integer, ExternalStorageLocation> l_esls = new HashMap<Integer, ExternalStorageLocation>();
    		l_esls.putAll(m_storageLocations);
    		return l_esls;
    	}

        return null;
    }

    private synchronized static void resetStorageLocationsInternal (Map<Integer, ExternalStorageLocation> p_loadedStorageLocations)
    {
    	// The loaded map is copied, so later changes to the caller's map do not reach the cache.
    	m_storageLocations = new HashMap<Integer, ExternalStorageLocation>(p_loadedStorageLocations.size());
    	m_storageLocations.putAll(p_loadedStorageLocations);
    }

    private synchronized static void addNewLocationInternal (int l_storageId, ExternalStorageLocation l_location)
    	throws InternalException
    {
    	// When the cache is not loaded the new entry is not added here; the next load reads it
    	// from the database instead.
    	if (m_storageLocations != null)
    	{
    		m_storageLocations.put(l_storageId, l_location);
    	}
    }
}
