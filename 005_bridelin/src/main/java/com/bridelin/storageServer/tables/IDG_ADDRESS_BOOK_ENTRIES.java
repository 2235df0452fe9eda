/*
 * Declares the schema of IDG_ADDRESS_BOOK_ENTRIES as static column, index and constraint
 * descriptors, each tagged with a DbVersion. A row pairs a principal with one entry principal and
 * records the entry type, the creator and the creation time. The pair is the primary key, and a
 * second, non-unique index covers the entry principal alone.
 */
package com.bridelin.storageServer.tables;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbAbstract.Column;
import com.bridelin.common.dbAbstract.DbVersion;
import com.bridelin.common.dbAbstract.Index;
import com.bridelin.common.dbAbstract.IntColumn;
import com.bridelin.common.dbAbstract.PrimaryKeyConstraint;
import com.bridelin.common.dbAbstract.PrincipalIdColumn;
import com.bridelin.common.dbAbstract.ShortAsciiColumn;
import com.bridelin.common.dbAbstract.SmallTable;
import com.bridelin.common.dbAbstract.SqlTable;
import com.bridelin.common.dbAbstract.TimestampColumn;

/**
 * Tracks the entries a principal added into its address book.
 */
public class IDG_ADDRESS_BOOK_ENTRIES extends SmallTable
{
	public static final DbVersion TABLE_VERSION = new DbVersion(4, 1, 0);

	/**
	 * Static initialisers run in source order, so each colCtr++ gives the next column its
	 * position: PRINCIPAL_ID is 0 and CREATED_BY_PRINCIPAL is 7. Inserting or moving a declaration
	 * renumbers every column after it.
	 */
	private static int colCtr= 0;

	public static final IntColumn PRINCIPAL_ID = new IntColumn(NOT_NULL, colCtr++, new DbVersion(5,1,16));

	public static final IntColumn ENTRY_PRINCIPAL_ID = new IntColumn(NOT_NULL, colCtr++, new DbVersion(5,1,16));

	public static final ShortAsciiColumn ENTRY_TYPE = new ShortAsciiColumn(NOT_NULL, colCtr++, TABLE_VERSION);

	public static final IntColumn CREATED_BY = new IntColumn(NOT_NULL, colCtr++, new DbVersion(5,1,16));

	public static final TimestampColumn CREATION_DATE = new TimestampColumn(NOT_NULL, colCtr++, TABLE_VERSION);

	public static final PrincipalIdColumn PRINCIPAL_ID_PRINCIPAL = new PrincipalIdColumn(NOT_NULL, colCtr++, new DbVersion(4, 1, 0, 5, 1, 16));

	public static final PrincipalIdColumn ENTRY_PRINCIPAL_ID_PRINCIPAL = new PrincipalIdColumn(NOT_NULL, colCtr++, new DbVersion(4, 1, 0, 5, 1, 16));

	public static final PrincipalIdColumn CREATED_BY_PRINCIPAL = new PrincipalIdColumn(NOT_NULL, colCtr++, new DbVersion(4, 1, 0, 5, 1, 16));

	/**
	 * Name: IDG_ADD_BK_ENTS_U1 Columns: PRINCIPAL_ID, ENTRY_PRINCIPAL_ID Type: PRIMARY KEY
	 */
	public static final Index IDG_ADD_BK_ENTS_U1$1 = new Index(new Column[] { PRINCIPAL_ID, ENTRY_PRINCIPAL_ID }, Index.UNIQUE, new DbVersion(4, 1, 0, 4, 3, 25));

	/**
	 * Declares the same two columns as the unique index above a second time, as the primary key
	 * constraint, under its own version.
	 */
	public static final PrimaryKeyConstraint IDG_ADD_BK_ENTS_U1 = new PrimaryKeyConstraint(PRINCIPAL_ID, ENTRY_PRINCIPAL_ID, new DbVersion(4, 3, 25));

	/**
	 * Lets lookups by ENTRY_PRINCIPAL_ID alone use an index, which the primary key does not give
	 * because its leading column is PRINCIPAL_ID.
	 */
	public static final Index IDG_ADD_BK_ENTS_N1 = new Index(ENTRY_PRINCIPAL_ID, Index.NOT_UNIQUE, new DbVersion(5, 0, 17));

  static
  {
    ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/tables/IDG_ADDRESS_BOOK_ENTRIES.java#28 $");
  }

	/**
	 * Builds a new instance on every call; the private constructor below keeps other code from
	 * constructing one directly.
	 */
	public static SqlTable getInstance()
	{
		return new IDG_ADDRESS_BOOK_ENTRIES();
	}

	private IDG_ADDRESS_BOOK_ENTRIES()
	{
	}

}
