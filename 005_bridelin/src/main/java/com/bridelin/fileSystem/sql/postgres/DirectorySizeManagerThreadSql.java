/*
 * Gives the parent class PostgreSQL text for purging old size-offset rows and deleting one
 * committed offset row.
 */
package com.bridelin.fileSystem.sql.postgres;

import com.bridelin.common.api.ClassVersionCache;

public class DirectorySizeManagerThreadSql extends com.bridelin.fileSystem.sql.DirectorySizeManagerThreadSql
{

	protected String getRemoveStatement()
	{
		// The ?::TIMESTAMPTZ cast makes PostgreSQL treat the bound parameter as a timestamp with
		// time zone.
		return("DELETE FROM XYF_SIZE_OFFSET WHERE REQ_TIME < ?::TIMESTAMPTZ ");
	}

	protected String getDeleteStatement()
	{
		return("DELETE FROM XYF_SIZE_OFFSET_COMMITTED WHERE OFFSET_ID = ? AND FILE_ID = ? AND FILE_SIZE = ?; ");
	}

	static {
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/fileSystem/sql/postgres/DirectorySizeManagerThreadSql.java#13 $");
	}
}
