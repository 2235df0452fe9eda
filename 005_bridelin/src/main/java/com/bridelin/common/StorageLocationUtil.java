package com.bridelin.common;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.CloudStorageLocation;
import com.bridelin.common.api.ExternalStorageLocation;
import com.bridelin.common.api.StorageLocation;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;

import org.apache.commons.lang3.ArrayUtils;

public class StorageLocationUtil
{

static {
	ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/StorageLocationUtil.java#2 $");
}


/**
 * Find storage location by its id
 * @param p_ID id of the storage location
 * @return StorageLocation 
 * @throws InternalException
 */
public static StorageLocation find(int p_ID) throws InternalException
{
	// The database location is compared first, so its id is never looked up among external or
	// cloud locations.
	if(p_ID == DatabaseStorageLocationImpl.getInstance().getId()){
		return DatabaseStorageLocationImpl.getInstance();
	}
	else {
		// External locations take precedence over cloud locations that share an id. The result is
		// null if neither has it.
		StorageLocation l_foundLocation = ExternalStorageLocationImpl.findExternalStorageLocation(p_ID);
		if(l_foundLocation == null){
			l_foundLocation = CloudStorageLocationImpl.findLocation(p_ID);
		}
		return l_foundLocation;
	}
} // end find()

/**
 * Find a storage location by locationName
 * @param p_locationName name of location
 * @return StorageLocation 
 * @throws BridelinException
 */
public static StorageLocation find(String p_locationName,Context p_context) throws BridelinException
{
	// The exact name "DATABASE", case-sensitive, selects the database location.
	if(p_locationName.equals("DATABASE")){
		return DatabaseStorageLocationImpl.getInstance();
	}
	else {
		//Check to see if it is an external storage location
		StorageLocation l_location = ExternalStorageLocationImpl.findExternalStorageLocation(p_locationName,p_context);
		if(l_location == null){
			try{
				// A cloud location is addressed by its numeric id written as a string. Any
				// non-numeric name not found externally returns null.
				int l_cloudStorageId = Integer.parseInt(p_locationName);
				return CloudStorageLocation.find(l_cloudStorageId);
			}catch(NumberFormatException l_e){
				return null;
			}
		}
		return l_location;
	}
} // end find()

public static StorageLocation[] getAllStorageLocations(Context p_context)throws BridelinException{
	StorageLocation[] l_dbStorageLocation = new StorageLocation[1];
	l_dbStorageLocation[0] = DatabaseStorageLocationImpl.getInstance();
	CloudStorageLocation[] l_cloudStorageLocations = CloudStorageLocation.getAllCloudStorageLocations(p_context);
	// The result order is the database location, then cloud locations, then external ones. The
	// database entry is always at index 0.
	StorageLocation[] l_return = ArrayUtils.addAll(l_dbStorageLocation, l_cloudStorageLocations);
	return ArrayUtils.addAll(l_return,ExternalStorageLocation.getAllExternalStorageLocations(p_context));
}

} // end StorageLocationUtil
