package com.bridelin.storageServer.tables;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbAbstract.AsciiColumn;
import com.bridelin.common.dbAbstract.DbVersion;
import com.bridelin.common.dbAbstract.IntColumn;
import com.bridelin.common.dbAbstract.PrimaryKeyConstraint;
import com.bridelin.common.dbAbstract.SqlTable;
import com.bridelin.common.dbAbstract.TinyTable;
import com.bridelin.common.dbAbstract.BridelinBooleanColumn;

/**
 * Class to represent the BRIDELIN_VERSION database table. This table holds
 * each installable module and its version.
 */

public class BRIDELIN_VERSION extends TinyTable
{
	/**
	 * Columns that pass TABLE_VERSION were introduced with the table at 4.1.0; the key column and
	 * flags carry their own later version.
	 */
	public static final DbVersion TABLE_VERSION = new DbVersion(4, 1, 0);
	/**
	 * Each column takes the next value of this counter at class initialization, so the declaration
	 * order of the column fields fixes their positions.
	 */
	private static int colCtr = 0;

  /**
   * The installable module name.
   */
  public static final AsciiColumn INSTALLABLE_MOD = new AsciiColumn(NOT_NULL, colCtr++, new DbVersion(7, 2, 11));

	/**
	 * One of three versioning fields for a given module
	 */
  public static final IntColumn VERSION1 = new IntColumn(NOT_NULL, colCtr++, TABLE_VERSION);

	/**
	 * One of three versioning fields for a given module
	 */
  public static final IntColumn VERSION2 = new IntColumn(NOT_NULL, colCtr++, TABLE_VERSION);

	/**
	 * One of three versioning fields for a given module
	 */
  public static final IntColumn VERSION3 = new IntColumn(NOT_NULL, colCtr++, TABLE_VERSION);

	/**
	 * Indicates if the post-add code has been run for the module
	 */
  public static final BridelinBooleanColumn POST_ADD_RUN = new BridelinBooleanColumn(NOT_NULL, colCtr++, new DbVersion(7, 2, 11));

	/**
	 * Indicates if the post-upgrade code has been run for the module
	 */
  public static final BridelinBooleanColumn POST_UPGRADE_RUN = new BridelinBooleanColumn(NOT_NULL, colCtr++, new DbVersion(7, 2, 11));

	/**
	 * Unique primary key, on installable mod name
	 */
  public static final PrimaryKeyConstraint BRIDELIN_VERSION_U1 = new PrimaryKeyConstraint(INSTALLABLE_MOD, new DbVersion(7, 2, 11));

	/**
	 * Every call builds a new table description rather than sharing one instance.
	 */
	public static SqlTable getInstance()
	    {return new BRIDELIN_VERSION();}

	static
	    {ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/tables/BRIDELIN_VERSION.java#23 $");}

	/**
	 * Private so that instances come only through getInstance.
	 */
	private BRIDELIN_VERSION()
	    {;}

    }
