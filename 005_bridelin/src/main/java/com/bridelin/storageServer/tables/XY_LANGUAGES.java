/*
 * Declares the schema of a tiny table keyed by LANGUAGE_CODE, which also stores creation and
 * last-update timestamps and principals. The columns, index and primary key are static objects,
 * each carrying a DbVersion. Columns take their ordinal from colCtr in declaration order. A static
 * block registers the class with ClassVersionCache on first load, and because the constructor is
 * private, getInstance is the only way to obtain an instance.
 */
package com.bridelin.storageServer.tables;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbAbstract.Column;
import com.bridelin.common.dbAbstract.DbVersion;
import com.bridelin.common.dbAbstract.Index;
import com.bridelin.common.dbAbstract.PrimaryKeyConstraint;
import com.bridelin.common.dbAbstract.PrincipalIdColumn;
import com.bridelin.common.dbAbstract.ShortAsciiColumn;
import com.bridelin.common.dbAbstract.SqlTable;
import com.bridelin.common.dbAbstract.TimestampColumn;
import com.bridelin.common.dbAbstract.TinyTable;

public class XY_LANGUAGES extends TinyTable
	{
	public static final DbVersion TABLE_VERSION = new DbVersion(4,1,0);
	/**
	 * Java runs static initializers top to bottom, so LANGUAGE_CODE gets 0 and LAST_UPDATED_BY
	 * gets 4; moving or inserting a column shifts every later ordinal.
	 */
	private static int colCtr=0;

	public static final ShortAsciiColumn LANGUAGE_CODE = new ShortAsciiColumn(NOT_NULL,colCtr++,TABLE_VERSION);
	public static final TimestampColumn CREATION_DATE = new TimestampColumn(NOT_NULL,colCtr++,TABLE_VERSION);
	public static final PrincipalIdColumn CREATED_BY = new PrincipalIdColumn(NOT_NULL,colCtr++,new DbVersion(4,1,0,5,1,16));
	public static final TimestampColumn LAST_UPDATE_DATE = new TimestampColumn(NOT_NULL,colCtr++,new DbVersion(4,1,0,5,1,16));
	public static final PrincipalIdColumn LAST_UPDATED_BY = new PrincipalIdColumn(NOT_NULL,colCtr++,new DbVersion(4,1,0,5,1,16));

	/**
	 * The last three numbers of this six-part version equal the version at which XY_LANGUAGES_U1
	 * begins on the same column.
	 */
	public static final Index XY_LANGUAGES_U1$1 = new Index(new Column[] { LANGUAGE_CODE }, Index.UNIQUE, new DbVersion(4,1,0,4,3,25));

	public static final PrimaryKeyConstraint XY_LANGUAGES_U1 = new PrimaryKeyConstraint(LANGUAGE_CODE,new DbVersion(4,3,25));

	public static SqlTable getInstance() { return new XY_LANGUAGES(); }
	static
		{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/tables/XY_LANGUAGES.java#26 $");
		}

	private XY_LANGUAGES()
		{}
	}
