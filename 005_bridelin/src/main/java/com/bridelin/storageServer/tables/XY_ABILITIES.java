/*
 * Describes an abilities table as static column, primary key and index descriptors for the
 * SmallTable base, and instances come only from getInstance. Each column takes its position from
 * colCtr in declaration order. Each descriptor carries a DbVersion tag: most use TABLE_VERSION,
 * while UNIQUE_KEY and its index share the later 5.1.19 tag.
 */
package com.bridelin.storageServer.tables;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbAbstract.Column;
import com.bridelin.common.dbAbstract.DbVersion;
import com.bridelin.common.dbAbstract.Index;
import com.bridelin.common.dbAbstract.IntColumn;
import com.bridelin.common.dbAbstract.LongUTF8Column;
import com.bridelin.common.dbAbstract.PathColumn;
import com.bridelin.common.dbAbstract.PrimaryKeyConstraint;
import com.bridelin.common.dbAbstract.ShortAsciiColumn;
import com.bridelin.common.dbAbstract.SmallTable;
import com.bridelin.common.dbAbstract.SqlTable;

/**
 * Table for defining abilities
 */

public class XY_ABILITIES extends SmallTable
{
	public static final DbVersion TABLE_VERSION = new DbVersion(5,1,4);
	/**
	 * Static initializers run top to bottom, so the columns get positions 0 to 4 in the order
	 * written, and moving a declaration renumbers every column after it.
	 */
	private static int colCtr = 0;

	/**
	 * Unique identifier for an ability row
	 */
	public static final IntColumn ABILITY_ID = new IntColumn(NOT_NULL, colCtr++, TABLE_VERSION);

	/**
	 * The ability name, unique per virtual server
	 */
    public static final PathColumn ABILITY_NAME = new PathColumn(NOT_NULL, colCtr++, TABLE_VERSION);

	/**
	 * Ability descriptions: not required
	 */
	public static final LongUTF8Column DESCRIPTION = new LongUTF8Column(colCtr++, TABLE_VERSION);

	/**
	 * Ability scoping to virtual server ID: required
	 */
	public static final IntColumn VIRTUAL_SERVER = new IntColumn(NOT_NULL, colCtr++, TABLE_VERSION);

	/**
	 * Unique key for the ability
	 */
	public static final ShortAsciiColumn UNIQUE_KEY = new ShortAsciiColumn(NOT_NULL, colCtr++, new DbVersion(5, 1, 19));

	public static final PrimaryKeyConstraint XY_ABILITIES_U1 = new PrimaryKeyConstraint(new Column[] {ABILITY_ID}, TABLE_VERSION);
	/**
	 * Unique on the pair, so one ability name can recur on different virtual servers but not twice
	 * on the same one.
	 */
	public static final Index XY_ABILITIES_U2 = new Index(new Column[] {ABILITY_NAME, VIRTUAL_SERVER}, Index.UNIQUE, TABLE_VERSION);
	public static final Index XY_ABILITIES_U3 = new Index(new Column[] {UNIQUE_KEY}, Index.UNIQUE, new DbVersion(5, 1, 19));

	/**
	 * Each call builds a new instance, and the private constructor makes this the only way to get
	 * one.
	 */
	public static SqlTable getInstance()
	    {return new XY_ABILITIES();}

	private XY_ABILITIES()
	    {;}

	static
	    {ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/tables/XY_ABILITIES.java#13 $");}
    }
