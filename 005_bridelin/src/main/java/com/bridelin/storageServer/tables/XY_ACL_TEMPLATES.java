package com.bridelin.storageServer.tables;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbAbstract.Column;
import com.bridelin.common.dbAbstract.DbVersion;
import com.bridelin.common.dbAbstract.Index;
import com.bridelin.common.dbAbstract.IntColumn;
import com.bridelin.common.dbAbstract.LongUTF8Column;
import com.bridelin.common.dbAbstract.PathColumn;
import com.bridelin.common.dbAbstract.PrimaryKeyConstraint;
import com.bridelin.common.dbAbstract.SmallTable;
import com.bridelin.common.dbAbstract.SqlTable;

/**
 * Table of ACL templates, each with a name and description per virtual server
 */

public class XY_ACL_TEMPLATES extends SmallTable
{
	/**
	 * The columns and the name index date from 4.3.16.
	 */
	public static final DbVersion TABLE_VERSION = new DbVersion(4,3,16);
	private static int colCtr = 0;

	/**
	 * Unique identifier for an Acl Template row
	 */
	public static final IntColumn TEMPLATE_ID = new IntColumn(NOT_NULL, colCtr++, TABLE_VERSION);

	/**
	 * The template name, unique per virtual server
	 */
    public static final PathColumn TEMPLATE_NAME = new PathColumn(NOT_NULL, colCtr++, TABLE_VERSION);

	/**
	 * Template descriptions: not required
	 */
	public static final LongUTF8Column DESCRIPTION = new LongUTF8Column(colCtr++, TABLE_VERSION);

	/**
	 * Template scoping to virtual server ID: required
	 */
	public static final IntColumn VIRTUAL_SERVER = new IntColumn(NOT_NULL, colCtr++, TABLE_VERSION);

	/**
	 * The two-range version means this unique index covers only 4.3.16 to 4.3.25, after which the
	 * primary key below takes over the same column.
	 */
	public static final Index XY_ACL_TEMPL_U1$1 = new Index(new Column[] {TEMPLATE_ID}, Index.UNIQUE, new DbVersion(4,3,16, 4,3,25));
	/**
	 * This primary key on TEMPLATE_ID starts at 4.3.25, the version where the earlier unique index
	 * ends, so the column always has a uniqueness rule.
	 */
	public static final PrimaryKeyConstraint XY_ACL_TEMPL_U1 = new PrimaryKeyConstraint(TEMPLATE_ID, new DbVersion(4,3,25));
	/**
	 * A template name may repeat across virtual servers but not within one.
	 */
	public static final Index XY_ACL_TEMPL_U2 = new Index(TEMPLATE_NAME, VIRTUAL_SERVER, Index.UNIQUE, TABLE_VERSION);

	public static SqlTable getInstance()
	    {return new XY_ACL_TEMPLATES();}

	private XY_ACL_TEMPLATES()
	    {;}

	static
    {ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/tables/XY_ACL_TEMPLATES.java#12 $");}
    }
