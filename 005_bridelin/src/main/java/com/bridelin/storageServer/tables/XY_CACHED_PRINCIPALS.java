/*
 * Describes a medium table of principal id pairs, each with a digest, as static column and index
 * descriptors, and instances come only from getInstance. Columns take positions 0 to 2 from colCtr
 * in declaration order.
 */
package com.bridelin.storageServer.tables;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbAbstract.AsciiColumn;
import com.bridelin.common.dbAbstract.Column;
import com.bridelin.common.dbAbstract.DbVersion;
import com.bridelin.common.dbAbstract.Index;
import com.bridelin.common.dbAbstract.IndexIncludeColumns;
import com.bridelin.common.dbAbstract.IntColumn;
import com.bridelin.common.dbAbstract.MediumTable;
import com.bridelin.common.dbAbstract.SqlTable;

/**
 * Medium Table caching principal id pairs together with a digest.
 */

public class XY_CACHED_PRINCIPALS extends MediumTable
{
	public static final DbVersion TABLE_VERSION = new DbVersion(5,1,17);
	private static int colCtr = 0;

	/**
	 * The principal id
	 */
	public static final IntColumn PRINCIPAL_ID = new IntColumn(NOT_NULL, colCtr++, TABLE_VERSION);

	/**
	 * The alternate principal id cached for the principal
	 */
    public static final IntColumn ALT_PRINCIPAL_ID = new IntColumn(NOT_NULL , colCtr++, TABLE_VERSION);

	/**
	 * The digest string
	 */
	public static final AsciiColumn DIGEST = new AsciiColumn(NOT_NULL, colCtr++, TABLE_VERSION);

	/**
	 * Unique on the id pair, so each pair holds one digest; DIGEST is passed as an included
	 * column, not a key column.
	 */
	public static final Index XY_CACHED_PRNS_U1 = new Index(new Column[] {PRINCIPAL_ID, ALT_PRINCIPAL_ID}, new IndexIncludeColumns(DIGEST), Index.UNIQUE, TABLE_VERSION);
	/**
	 * Tagged 7.2.136, this index keys the same three columns with DIGEST ahead of
	 * ALT_PRINCIPAL_ID. Its uniqueness already follows from U1, since rows equal here are also
	 * equal on the pair.
	 */
	public static final Index XY_CACHED_PRNS_U2 = new Index(new Column[] {PRINCIPAL_ID, DIGEST, ALT_PRINCIPAL_ID}, Index.UNIQUE, new DbVersion(7, 2, 136));

	public static SqlTable getInstance()
	    {return new XY_CACHED_PRINCIPALS();}

	private XY_CACHED_PRINCIPALS()
	    {;}

	static
    {ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/tables/XY_CACHED_PRINCIPALS.java#12 $");}
    }
