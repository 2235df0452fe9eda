/*
 * Overrides the parent's maximum path length with a fixed value of 2000 for the PostgreSQL
 * variant.
 */
package com.bridelin.fileSystem.sql.postgres;

import com.bridelin.common.api.ClassVersionCache;

public class InternalFileSystemUtilSql extends com.bridelin.fileSystem.sql.InternalFileSystemUtilSql {

	private static final int MAXIMUM_PATH_LENGTH = 2000;	//TODO:	verify!

	/**
	 * Returns the constant as it stands; nothing here lets it change at run time.
	 */
	public int getMaximumPathLength() {
		return MAXIMUM_PATH_LENGTH;
	}

	static {
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/fileSystem/sql/postgres/InternalFileSystemUtilSql.java#2 $");
	}

}
