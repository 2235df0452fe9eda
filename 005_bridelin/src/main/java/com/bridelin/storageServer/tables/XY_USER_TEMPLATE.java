/*
 * Describes a user template table keyed by TEMPLATE_ID, with 11 columns numbered 0 to 10 by
 * colCtr. The first five columns carry DbVersion 4.1.0, and the five from
 * HOME_DIRECTORY_VIRTUAL_SERVER to DATE_TIME_FORMAT_MASK carry TABLE_VERSION 4.3.41. Only
 * TEMPLATE_ID, NAME and DEFAULT_FLAG are not null.
 */
package com.bridelin.storageServer.tables;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbAbstract.DbVersion;
import com.bridelin.common.dbAbstract.IntColumn;
import com.bridelin.common.dbAbstract.PathColumn;
import com.bridelin.common.dbAbstract.PrimaryKeyConstraint;
import com.bridelin.common.dbAbstract.ShortAsciiColumn;
import com.bridelin.common.dbAbstract.SqlTable;
import com.bridelin.common.dbAbstract.TinyTable;
import com.bridelin.common.dbAbstract.UTF8Column;
import com.bridelin.common.dbAbstract.BridelinBooleanColumn;

public class XY_USER_TEMPLATE extends TinyTable {

	static public final DbVersion TABLE_VERSION = new DbVersion(4, 3, 41); // supported beginning in 4_3_41

	private static int colCtr = 0;
	static public final IntColumn TEMPLATE_ID = new IntColumn(NOT_NULL, colCtr++, new DbVersion(4, 1, 0));
	static public final UTF8Column NAME = new UTF8Column(NOT_NULL, colCtr++, new DbVersion(4, 1, 0));
	static public final UTF8Column DESCRIPTION = new UTF8Column(colCtr++, new DbVersion(4, 1, 0));
	static public final IntColumn ROOT_DIR_CFG = new IntColumn(colCtr++, new DbVersion(4, 1, 0));
	static public final BridelinBooleanColumn DEFAULT_FLAG = new BridelinBooleanColumn(NOT_NULL, colCtr++,
	    new DbVersion(4, 1, 0));
	static public final IntColumn HOME_DIRECTORY_VIRTUAL_SERVER = new IntColumn(colCtr++, TABLE_VERSION);
	static public final PathColumn HOME_DIRECTORY_LOCATION = new PathColumn(colCtr++, TABLE_VERSION);
	static public final ShortAsciiColumn TIMEZONE_ID = new ShortAsciiColumn(colCtr++, TABLE_VERSION);
	static public final ShortAsciiColumn LANGUAGE_CODE = new ShortAsciiColumn(colCtr++, TABLE_VERSION);
	static public final IntColumn DATE_TIME_FORMAT_MASK = new IntColumn(colCtr++, TABLE_VERSION);
	/**
	 * Its six-number DbVersion pairs 4.1.0 with 4.3.41, which equals TABLE_VERSION, the tag on the
	 * five columns above it. As column 10 it is last, so removing it renumbers no other column.
	 */
	static public final UTF8Column TRASH_PATH = new UTF8Column(colCtr++, new DbVersion(4, 1, 0, 4, 3, 41));

	/**
	 * The primary key is tagged 4.3.25, which falls between the 4.1.0 of TEMPLATE_ID and the
	 * table's 4.3.41.
	 */
	static public final PrimaryKeyConstraint XY_U_TEMPLT_U1 = new PrimaryKeyConstraint(TEMPLATE_ID, new DbVersion(4,
	    3, 25));

	static public SqlTable getInstance() {
		return new XY_USER_TEMPLATE();
	}

	private XY_USER_TEMPLATE() {
	}

	static {
		// Registers this class's identifier string with ClassVersionCache once, when the class
		// initializes, after all the fields above are set.
		ClassVersionCache
		    .addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/tables/XY_USER_TEMPLATE.java#27 $");
	}
}
