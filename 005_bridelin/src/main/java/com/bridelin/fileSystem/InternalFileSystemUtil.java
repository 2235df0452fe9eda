package com.bridelin.fileSystem;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCConnectionPool;
import com.bridelin.fileSystem.sql.InternalFileSystemUtilSql;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.FileSystemLimits;
import com.bridelin.storageServer.api.FileSystemUtil;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.util.RuntimeProperties;
import com.bridelin.util.XSSLog;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Class for file system utility APIs that are not public
 */
public class InternalFileSystemUtil
{

   //////////////////////////////////////////////////////////////////////

   /**
    * Determines if the given name is valid for creation, taking into account the path that
    * might contain this new name. Path limit is taken into account here. 
    * 
    * @param p_parentPath The full path to check against
    * @param p_name Name of the entry to be created
    * @return <code>true</code> if parent path and name combination satisfy the creation limits for XWS; otherwise <code>false</code>.
    */
   public static boolean isValidEntryNameForCreate(String p_parentPath, String p_name)
   {
      // Blank parent or name is rejected before any length check or database lookup.
      if (StringUtils.isBlank(p_parentPath) || StringUtils.isBlank(p_name))
         return false;

      if (pathExceedsLimit(p_parentPath, p_name))
         return false;
      
      return FileSystemUtil.isValidEntryName(p_name);
   }
   
   /**
    * Checks if the given path is a valid one.
    * @param p_path The path to validate
    * @param p_allowEmptyValue If Path is allowed to be null or empty
    * @return <code>true</code> if empty values are allowed and the path is null or empty; <code>true</code> if the given path passes a structure check and each of its names can be accepted as a valid entry name. Otherwise <code>false</code>
    */
   public static boolean isPathValid(String p_path, boolean p_allowEmptyValue)
   {
      if (p_allowEmptyValue && StringUtils.isEmpty(p_path))
         return true;
      
      if (!isPathStructureValid(p_path, p_allowEmptyValue))
         return false;
      
      // Root has no names to validate; without this, substring(1) would give an empty string whose
      // split yields one empty name.
      if (SLASH.equals(p_path))
         return true;
      
      // getting rid of the first slash from the path and splitting the path
      // taking everything starting from 1, because we need everything except the slash
      
      String[] l_names = p_path.substring(1).split(SLASH);
      
      for (String l_name : l_names)
      {
         if (!FileSystemUtil.isValidEntryName(l_name))
            return false;
      }
      
      return true;
   }
   
   /**
    * Determines if the path passes structural validation (slashes etc).
    *
    * @param p_path Path to check
    * @param p_allowEmptyValue If Path is allowed to be null or empty
    * @return <code>true</code> if empty values are allowed and the path is null or empty; <code>true</code> if a path's structure is valid, otherwise <code>false</code>.
    */
   public static boolean isPathStructureValid(String p_path, boolean p_allowEmptyValue)
   {
      if (p_allowEmptyValue && StringUtils.isEmpty(p_path))
         return true;
      
      if (StringUtils.isBlank(p_path))
         return false;
      
      if (SLASH.equals(p_path))
         return true;
      
      // Checked after the root case, because "/" itself ends with a slash.
      if (p_path.endsWith(SLASH))
         return false;
      
      if (!p_path.startsWith(SLASH))
         return false;
      
      if (p_path.contains("//"))
         return false;
      
      return true;
   }
      
   
	/**
	 * Checks if the given name put together with the parent path will exceed the limits of XWS.
	 * @param p_parentPath Parent path of an entity being created.
	 * @param p_name	     The name of the entity being created
	 * @return  <code>true</code> if increasing the p_parentPath and p_name will exceed the limits of XWS.
	 */
	public static boolean pathExceedsLimit(String p_parentPath, String p_name)
	{
	  	// Trailing slash is stripped first so a parent of "/" or "/a/" does not produce a doubled
	  	// slash; for example "/a/" and "b" give "/a/b", length 4.
	  	String l_fullPath = FileSystemUtil.stripTrailingSlash(p_parentPath) + SLASH + p_name;
		try
		{
			if (l_fullPath.length() <= FileSystemLimits.getMaximumPathLength())
				return false;
			else
				return true;
		}
		catch (BridelinException l_xe)
		{
			// When the limit cannot be read the path is treated as within the limit, so creation
			// is not blocked by a lookup failure.
			XSSLog.logException(0, "InternalFileSystemUtil:87", l_xe);
			return false;
		}
		
	}
	
	
   /**
    * Finds the length of the maximum path length. This number
    * is cached after it has been computed once.
    * 
    * @return Maximum path length that we can support given the information
    * at hand.
    * @throws InternalException
    */
   public static int getMaximumPathLength() throws InternalException
	{
		// Integer.MAX_VALUE marks "not yet computed"; concurrent first callers may each query the
		// database, but compareAndSet lets only the first stored value stand.
		if (m_maximumPathLength.get() == Integer.MAX_VALUE)
		{
			JDBCConnection l_conn = null;
			try
			{
				try
				{
					l_conn = JDBCConnectionPool.borrowBaseConnection();
					InternalFileSystemUtilSql l_ifsu = (InternalFileSystemUtilSql) l_conn.sqlClassLookup(InternalFileSystemUtilSql.class.getName());
					int l_internalMaximum = (RuntimeProperties.getInstance()).getIntegerValue(MAX_PATH_LIMIT_KEY, INTERNAL_MAXIMUM_PATH_LENGTH);
					
					// Takes the smaller of the database limit and the configured cap, keeps 3
					// characters in reserve and never drops below 3; for example a database limit
					// of 4000 with the default cap of 2000 gives 1997.
					int l_newValue = Math.max(Math.min(l_ifsu.getMaximumPathLength(), l_internalMaximum)-3, 3);

					m_maximumPathLength.compareAndSet(Integer.MAX_VALUE, l_newValue);

					// Connection is rolled back and returned here and then nulled so the finally
					// block does not return it a second time; on an exception the finally block
					// does the return instead.
					l_conn.rollback();
					JDBCConnectionPool.returnConnection(l_conn);
					l_conn=null;
				}
				finally
				{
					if (l_conn != null)
					{
						l_conn.rollback();
						JDBCConnectionPool.returnConnection(l_conn);
					}
				}
			}
			catch (SQLException l_sqe)
			{
				throw new InternalException("InternalFileSystemUtil:118", l_sqe);
			}
		}
		
		return m_maximumPathLength.get();
	}

	public static boolean isValidTopDirectoryPathForCreate(String p_newName)
	{
		// A null argument throws NullPointerException here rather than returning false.
		if (!p_newName.startsWith("/"))
			return false;

		// The leading slash is removed so the remaining text is checked as a single entry name
		// under root; a name that still contains a slash is left to
		// FileSystemUtil.isValidEntryName.
		p_newName = p_newName.substring(1);
		
		if (!isValidEntryNameForCreate("/", p_newName))
			return false;
		
		return true;
	}
	
	
	/**
	 * Checks if two strings are identical with a check for null values. If two string have the same value after the refresh,
	 *  this method does nothing. Otherwise it throws {@link EntryMissingException}.
	 * 
	 * @param p_firstString The first value for checking.
	 * @param p_secondString The second value for checking.
	 * @throws EntryMissingException if two string are different with a check for null values.
	 */
	public static void stringMemberEqualsAfterRefresh(String p_firstString, String p_secondString) throws EntryMissingException
	{
		// If both strings are null or empty (be careful, this method treat empty string as equals to null string),
		// we say these two strings are identical. Otherwise, use ObjectUtils.
		if(StringUtils.isEmpty(p_firstString) && StringUtils.isEmpty(p_secondString))
		{
			return;
		}
			
		objectMemberEqualsAfterRefresh(p_firstString, p_secondString);
	}

	/**
	 * Checks if two timestamps are identical with a check for null values. If two timestamps have the same value after the refresh,
	 *  this method does nothing. Otherwise it throws {@link EntryMissingException}.
	 * 
	 * @param p_firstTimestamp The first value for checking.
	 * @param p_secondTimestamp The second value for checking.
	 * @throws EntryMissingException if two timestamps are different with a check for null values.
	 */
	public static void timestampMemberEqualsAfterRefresh(Timestamp p_firstTimestamp, Timestamp p_secondTimestamp) throws EntryMissingException
	{
		objectMemberEqualsAfterRefresh(p_firstTimestamp, p_secondTimestamp);
	}

	/**
	 * Checks if two numbers(p_firstNumber and p_secondNumber) are identical. If two numbers have the same value after the refresh,
	 *  this method does nothing. Otherwise it throws {@link EntryMissingException}.
	 * 
	 * @param p_firstNumber The first number for checking.
	 * @param p_secondNumber The second number for checking.
	 * @throws EntryMissingException if two numbers are different after the object is refreshed.
	 */
	public static void numberMemberEqualsAfterRefresh(long p_firstNumber, long p_secondNumber) throws EntryMissingException
	{
		if (p_firstNumber != p_secondNumber)
		{
			throwDescriptiveException(p_firstNumber, p_secondNumber);
		}
	}

	/**
	 * Strips the trailing slash off the path unless the path is blank or the root.
	 *
	 * @param p_path The full path to check against
	 * @return The p_path as appropriately suited for getDirectoryEntry() and getFileEntry() calls.
	 */
	public static String stripTrailingSlashIfNotRoot(String p_path)
	{
	    // A single-character path, typically "/", is returned unchanged so root keeps its slash;
	    // null and blank input are also returned as given.
	    if ((StringUtils.isBlank(p_path)) || (p_path.length() == 1))
	    {
	        return p_path;
	    }
        return FileSystemUtil.stripTrailingSlash(p_path);
	}   

	/**
	 * Find the lowest existing parent folder. This is used when a createPath(customPath) is used - and it maybe that the parent folder doesn't exist.
	 * 
	 * @param p_server The virtual server the check is to be made for.
	 * @param p_entryFullPath The full path of the parent folder.
	 * @param p_context The context to be used for the check, may be null.
	 * @return The lowest level of folder that exists in the costumPath on which the create/createPath are called.
	 * @throws StorageServerException if there is a problem during getting the info.
	 * @throws InternalException if there is a problem during getting the info, more specifically, SQL exception.
	 */
	public static Directory findLowestExistingParent(VirtualServer p_server, String p_entryFullPath, Context p_context) throws StorageServerException, InternalException
	{
	   String l_nameToUse = p_entryFullPath;
	   DirectoryEntry l_parent = null;
	   // Each pass must shorten the path; if getParentFullName ever returns a path no shorter than
	   // the last one, this guard throws instead of looping forever.
	   int l_lastCycleNameLength = Integer.MAX_VALUE; //so first call always passes 
	   
	    // Stops at length 1 or less, that is at root or an empty path, and then falls back to the
	    // root directory.
	    while ( l_nameToUse.length() > 1 )
	    {
	        if (l_nameToUse.length() >= l_lastCycleNameLength)
	        {
	           throw new InternalException("Implementation error");
	        }
	        
	        l_lastCycleNameLength = l_nameToUse.length();   
	        
	        //Need to go up one level - keep doing this until an appropriate
	        // entry is returned - because there may be individual files in here.
	        l_nameToUse  = FileSystemUtil.getParentFullName(l_nameToUse);
	        
	        l_parent = DirectoryEntry.find(p_server, l_nameToUse, false, (ContextImpl) p_context);
	        if ( l_parent != null )
	        {
	            // A file found at a parent path is skipped and the search keeps climbing until a
	            // directory is found.
	            if (l_parent instanceof Directory)
	            {
	                return (Directory) l_parent;
	            }    
	            //else keep going up the ladder,
	        }            
	    }
	      
	   //If we are here, and still haven't found a parent, then it is root. 
	   return RootDirectory.getRootDirectory(p_server, p_context);
	}
	
   /**
    * Verifies that a context we are about to use is not dirty from having been used previously.
    *
    * @param p_context Context to check
    * @throws StorageServerException If context is dirty
    */
   public static void assertContextNotDirty(Context p_context) throws StorageServerException
   {
       // A null context passes without a check.
       if ((p_context != null) && ((ContextImpl)p_context).isDirty())
       {
           throw new StorageServerException("Context was already used for an operation, which was not read-only", p_context);
       }
   }
	
	/**
	 * Checks if two objects are identical. BigDecimal values are compared by numeric value.
	 * 
	 * @param p_firstObject The first object for checking.
	 * @param p_secondObject The second object for checking.
	 * @throws EntryMissingException if two objects are different after the object is refreshed.
	 */
	private static void objectMemberEqualsAfterRefresh(Object p_firstObject, Object p_secondObject) throws EntryMissingException
	{
		if (!ObjectUtils.equals(p_firstObject, p_secondObject))
		{
			// BigDecimal.equals also compares scale, so 1.0 and 1.00 differ under equals;
			// compareTo treats them as equal and they are accepted here.
			if (p_firstObject instanceof BigDecimal && p_secondObject instanceof BigDecimal)
			{
				if(((BigDecimal)p_firstObject).compareTo((BigDecimal)p_secondObject) == 0) 
					return;
			}
			
			throwDescriptiveException(p_firstObject, p_secondObject);
		}	
	}

	/**
	 * Throws EntryMissingException with comparison result.
	 * 
	 * @param p_firstObject The first object for checking.
	 * @param p_secondObject The second object for checking.
	 * @throws EntryMissingException Comparison result of two parameters.
	 */
	private static void throwDescriptiveException(Object p_firstObject, Object p_secondObject) throws EntryMissingException
	{
		// Both values are written into the message, with null shown as "null", so the mismatch can
		// be diagnosed from the exception alone.
		String l_errorMessage = " Member values are not equal. Member one value: ";

		if(p_firstObject == null)
		{
			l_errorMessage += "null";
		}
		else
		{
			l_errorMessage += p_firstObject.toString();
		}
		
		l_errorMessage += ". Member two value: ";
		
		if(p_secondObject == null)
		{
			l_errorMessage += "null";
		}
		else
		{
			l_errorMessage += p_secondObject.toString();
		}
		
		throw new EntryMissingException(l_errorMessage);
	}
	
	private static AtomicInteger m_maximumPathLength = new AtomicInteger(Integer.MAX_VALUE);
	private final static String MAX_PATH_LIMIT_KEY = "InternalFileSystemUtil.maxPathLimit";
	private final static int INTERNAL_MAXIMUM_PATH_LENGTH = 2000; 

	private static final String SLASH = "/";

    ////////////////////////////////////////////////////////////////////////////
    ////
    //// CLASS VARIABLES
    ////
    ////////////////////////////////////////////////////////////////////////////
    
    static 
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/fileSystem/InternalFileSystemUtil.java#9 $"); //$NON-NLS-1$
    }
}
