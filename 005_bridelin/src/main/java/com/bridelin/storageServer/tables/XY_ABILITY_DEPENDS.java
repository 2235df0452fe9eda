package com.bridelin.storageServer.tables;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbAbstract.Column;
import com.bridelin.common.dbAbstract.DbVersion;
import com.bridelin.common.dbAbstract.IntColumn;
import com.bridelin.common.dbAbstract.PrimaryKeyConstraint;
import com.bridelin.common.dbAbstract.SmallTable;
import com.bridelin.common.dbAbstract.SqlTable;

/**
 * Table for defining multiple-depends relations between abilities
 */

public class XY_ABILITY_DEPENDS extends SmallTable
{
	/**
	 * Both columns and the key date from 5.1.12.
	 */
	public static final DbVersion TABLE_VERSION = new DbVersion(5,1,12);
	/**
	 * Column positions follow declaration order through this counter.
	 */
	private static int colCtr = 0;

	/**
     * The ability that depends on another ability
     */
	public static final IntColumn ABILITY_ID = new IntColumn(NOT_NULL, colCtr++, TABLE_VERSION);

	/**
     * The ability that is depended on by another ability
     */
	public static final IntColumn DEPENDS_ON_ID = new IntColumn(NOT_NULL, colCtr++, TABLE_VERSION);

	/**
	 * Constraint that a given ability can only depend on another ability once
	 */
	public static final PrimaryKeyConstraint XY_ABILITY_DS_U1 = new PrimaryKeyConstraint(new Column[] {ABILITY_ID, DEPENDS_ON_ID}, TABLE_VERSION);

	/**
	 * Every call builds a new table description.
	 */
	public static SqlTable getInstance()
	    {return new XY_ABILITY_DEPENDS();}

	/**
	 * Private so that instances come only through getInstance.
	 */
	private XY_ABILITY_DEPENDS()
	    {;}

	static
    {ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/tables/XY_ABILITY_DEPENDS.java#11 $");}
    }
