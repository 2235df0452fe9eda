/*
 * Provides the single database storage location, fixed at ID 0 to match its row in
 * xy_storage_locations. The instance is created eagerly in a static field and returned by
 * getInstance.
 */
package com.bridelin.common;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.DatabaseStorageLocation;

public class DatabaseStorageLocationImpl extends DatabaseStorageLocation
{
    public static final int DATABASE_STORAGE_LOCATION_TYPE = 0;
    
    public static DatabaseStorageLocationImpl getInstance()
    {
	// The field is null only when getInstance runs during this class's static initialization,
	// before the singleton field has been assigned.
	if (m_singleton == null)
	    throw new java.lang.NullPointerException("probable circular dependency");
	return m_singleton;
    }
    
    @Override
    public int getId()
    {
	return DATABASE_STORAGE_LOCATION_ID;
    }
    
    private DatabaseStorageLocationImpl()
    {}
    
    private static DatabaseStorageLocationImpl m_singleton = new DatabaseStorageLocationImpl();
    
    // database storage in xy_storage_locations is defined with a
    // storageID of zero
    private static final int DATABASE_STORAGE_LOCATION_ID = 0;
    
    static {
	ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/DatabaseStorageLocationImpl.java#17 $");
    }
}
