package com.bridelin.storageServer.tables;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbAbstract.Column;
import com.bridelin.common.dbAbstract.DbVersion;
import com.bridelin.common.dbAbstract.Index;
import com.bridelin.common.dbAbstract.IntColumn;
import com.bridelin.common.dbAbstract.LongUTF8Column;
import com.bridelin.common.dbAbstract.MediumTable;
import com.bridelin.common.dbAbstract.ShortUTF8Column;
import com.bridelin.common.dbAbstract.SqlTable;

/**
 * Table meant to represent the parameter,value pairs associated with an action in XY_ACTION_LOG
 */

public class XY_ACTION_LOG_PARAMS extends MediumTable
{
	/**
	 * All columns and the index date from 5.1.20.
	 */
	public static final DbVersion TABLE_VERSION = new DbVersion(5,1,20);
	/**
	 * Column positions follow declaration order through this counter.
	 */
	private static int colCtr = 0;

	/**
	 * The Action Log entry the parameter belongs to
	 */
	public static final IntColumn ACTION_ID = new IntColumn(NOT_NULL, colCtr++, TABLE_VERSION);

	/**
	 * Parameter name for a given action
	 */
	public static final ShortUTF8Column PARAM_NAME = new ShortUTF8Column(NOT_NULL, colCtr++, TABLE_VERSION);

	/**
	 * Parameter value for a given action
	 */
	public static final LongUTF8Column PARAM_VALUE = new LongUTF8Column(NOT_NULL, colCtr++, TABLE_VERSION);

	/**
	 * Despite the U1 name this index is NOT_UNIQUE, so one action can hold the same parameter name
	 * more than once.
	 */
	public static final Index XY_LOG_PARAMS_U1 = new Index(new Column[] {ACTION_ID, PARAM_NAME}, Index.NOT_UNIQUE, TABLE_VERSION);

	/**
	 * Every call builds a new table description.
	 */
	public static SqlTable getInstance()
	    {return new XY_ACTION_LOG_PARAMS();}

	/**
	 * Private so that instances come only through getInstance.
	 */
	private XY_ACTION_LOG_PARAMS()
	    {;}

	static
    {ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/tables/XY_ACTION_LOG_PARAMS.java#11 $");}
    }
