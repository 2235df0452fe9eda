package com.bridelin.common.api;

import com.bridelin.common.StorageLocationUtil;
import com.bridelin.security.api.Context;

/**
 * This class represents a storage location used when creating a file or directory.
 * <p>
 * A storage location is a named place in the system where files
 * are stored.  Multiple, arbitrary storage locations can be
 * configured by a system administrator.  Each file or directory you store
 * in the system can be associated with one of them, allowing "tiered" storage
 * where different backup and data lifecycle decisions can be made based 
 * on the categorization of the data. 
 * <p>
 * Storage locations are tightly related to the general storage lifecycle
 * of data. It can be assumed that all files contained within
 * a storage location will have a similar "lifecycle". Your storage
 * location strategy can make data lifecycle decisions in several ways
 * when including the storage location as a search parameter when searching. 
 * Some possible examples are methods for
 * archival and restoration of files or anything site specific.
 * <p>
 * Storage locations should be used
 * primarily to separate data for the purpose of backup and restoration. 
 * For example, you may wish to create two locations: one that is backed up
 * and one that is not. When a backup begins, the backup only backs up files
 * contained in one of the locations.
 *  
 * <p>
 * <i>Class Version:</i> $Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/api/StorageLocation.java#21 $
 */

public abstract class StorageLocation
{
	//DO NOT REMOVE. "Id" is updated by the VCS.
	static { com.bridelin.common.api.ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/api/StorageLocation.java#21 $"); };


	/********************* CLASS METHODS *************************/


	/**
	 * Method to query the system for a storage location.  Returns the storage location, 
	 * or null if it does not exist.
	 *
	 * @param p_storageLocationName The storage location name
	 * @param p_context Context of authorized user performing task
	 * @return The storage location, or <b>null</b> if it can not be found
	 * @throws BridelinException 
	 */
	public static StorageLocation find(String p_storageLocationName, Context p_context) 
	throws BridelinException {
		// Returns null rather than throwing when no location has this name.
		return StorageLocationUtil.find(p_storageLocationName, p_context);
	}


	/**
	 * Method to query for all list of all <B>StorageLocations</B> in the system. 
	 *
	 * @param p_context - The context of authorized user performing task
	 * @return An array of <B>StorageLocations</B> in the system
	 */

	public static StorageLocation[] getAllStorageLocations(Context p_context)
		throws BridelinException{
		return StorageLocationUtil.getAllStorageLocations(p_context);
	}




	/********************* INSTANCE METHODS *************************/


	/**
	 * Returns the storage location ID
	 * @return The storage location ID
	 */
	public abstract int getId();

	/**
	 * overrides equals to compare storage location id's
	 * 
	 * @param p_obj Object This must be an instance of <B>StorageLocation</B> 
	 * @return <B>true</B> if the two objects are the same; <B>false</B> otherwise.
	 */

	public boolean equals( Object p_obj )
	{
		// instanceof rejects null and objects of other types, so any two StorageLocation
		// subclasses with the same ID are equal.
		if ( (p_obj instanceof StorageLocation) 
				&& ( ( (StorageLocation) p_obj).getId() == this.getId() ) ) 
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Creates a hash code that is the same as the storage
	 * location ID.
	 *
	 * @return The hash code.
	 */

	public int hashCode()
	{
		// Using the ID as the hash keeps it consistent with equals, which compares only IDs.
		return getId();
	}



	protected StorageLocation() 
	{
	}


}
// end of class: StorageLocation
