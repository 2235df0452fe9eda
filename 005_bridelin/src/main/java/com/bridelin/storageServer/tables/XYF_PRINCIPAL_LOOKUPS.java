/*
 * Declares a two-column table pairing a PRINCIPAL_ID with an integer INTERNAL_PRINCIPAL_ID. Each
 * column is kept unique, so the two values map one to one. At 4.3.25 the uniqueness of
 * INTERNAL_PRINCIPAL_ID passes from a unique index to a primary key.
 */
package com.bridelin.storageServer.tables;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbAbstract.Column;
import com.bridelin.common.dbAbstract.DbVersion;
import com.bridelin.common.dbAbstract.Index;
import com.bridelin.common.dbAbstract.IntColumn;
import com.bridelin.common.dbAbstract.PrimaryKeyConstraint;
import com.bridelin.common.dbAbstract.PrincipalIdColumn;
import com.bridelin.common.dbAbstract.SmallTable;
import com.bridelin.common.dbAbstract.SqlTable;

public class XYF_PRINCIPAL_LOOKUPS extends SmallTable
  {
	public static final DbVersion TABLE_VERSION = new DbVersion(4,1,0);
	private static int colCtr = 0;
	public static final PrincipalIdColumn         PRINCIPAL_ID;
  public static final IntColumn INTERNAL_PRINCIPAL_ID;
	public static final Index XYF_PRIN_LKUPS_U1$1;
	public static final PrimaryKeyConstraint      XYF_PRIN_LKUPS_U1;
  public static final Index XYF_PRIN_LKUPS_U2;

	public static SqlTable getInstance(){return new XYF_PRINCIPAL_LOOKUPS();}
	private XYF_PRINCIPAL_LOOKUPS(){}
	static
    {
    PRINCIPAL_ID = new PrincipalIdColumn(NOT_NULL,colCtr++,TABLE_VERSION);
    INTERNAL_PRINCIPAL_ID = new IntColumn(NOT_NULL,colCtr++,TABLE_VERSION);
		// This range of 4.1.0 to 4.3.25 ends where the primary key below begins, so
		// INTERNAL_PRINCIPAL_ID is bound by a uniqueness rule on both sides of that version;
		// XYF_PRINCIPAL_LOOKUP_ALIASES references this column.
		XYF_PRIN_LKUPS_U1$1 = new Index(new Column[]{INTERNAL_PRINCIPAL_ID},Index.UNIQUE,new DbVersion(4,1,0,4,3,25));
		XYF_PRIN_LKUPS_U1 = new PrimaryKeyConstraint(INTERNAL_PRINCIPAL_ID,new DbVersion(4,3,25));
    XYF_PRIN_LKUPS_U2 = new Index(PRINCIPAL_ID,Index.UNIQUE,TABLE_VERSION);

    ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/tables/XYF_PRINCIPAL_LOOKUPS.java#19 $");
		}	
	}
