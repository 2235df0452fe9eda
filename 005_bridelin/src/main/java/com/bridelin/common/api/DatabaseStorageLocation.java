package com.bridelin.common.api;

/**
 * Represents a Database stored file location.
 *
 */

public abstract class DatabaseStorageLocation extends StorageLocation {

	//
	// CONSTANTS
	//

	public final static String DATABASE_STORAGE_LOCATION = "DATABASE";

	//
	// CONSTRUCTOR
	//

	/**
	 * This class should not be instantiated externally.
	 */
	protected DatabaseStorageLocation() {
		// Only subclasses can construct this class; it adds nothing to StorageLocation's own
		// construction.
		super();
	}

	static {
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/api/DatabaseStorageLocation.java#19 $");
	}

}
