/*
 * Describes a link table of (FILE_ID, LOCK_ID) pairs: the pair is the primary key, LOCK_ID has its
 * own non-unique index, and FILE_ID references XYF_FILES.FILE_ID.
 */
package com.bridelin.storageServer.tables;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbAbstract.Column;
import com.bridelin.common.dbAbstract.DbVersion;
import com.bridelin.common.dbAbstract.Index;
import com.bridelin.common.dbAbstract.IntColumn;
import com.bridelin.common.dbAbstract.MediumTable;
import com.bridelin.common.dbAbstract.PrimaryKeyConstraint;
import com.bridelin.common.dbAbstract.ReferenceKeyConstraint;
import com.bridelin.common.dbAbstract.SqlTable;

public class XYF_FILE_LOCKS extends MediumTable
{

	public static final DbVersion TABLE_VERSION = new DbVersion(4,1,0);
	   
	/**
	 * Gives FILE_ID position 0 and LOCK_ID position 1, in declaration order.
	 */
	private static int colCtr = 0;
	
	public static final IntColumn FILE_ID = new IntColumn(NOT_NULL, colCtr++, TABLE_VERSION);
	public static final IntColumn LOCK_ID = new IntColumn(NOT_NULL, colCtr++, TABLE_VERSION);
	public static final Index XYF_FILE_LOCKS_U1$1 = new Index(new Column[] {FILE_ID, LOCK_ID}, Index.UNIQUE, new DbVersion(4,1,0,4,3,25));
	public static final PrimaryKeyConstraint XYF_FILE_LOCKS_U1       = new PrimaryKeyConstraint(FILE_ID, LOCK_ID, new DbVersion(4,3,25));
	/**
	 * LOCK_ID is only the second column of the composite key, so it gets its own index; NOT_UNIQUE
	 * fits because the key lets one LOCK_ID pair with several FILE_IDs.
	 */
	public static final Index XYF_FILE_LOCKS_N1 = new Index(LOCK_ID, Index.NOT_UNIQUE, TABLE_VERSION);
	public static final ReferenceKeyConstraint XYF_FILE_LOCKS_FK1        = new ReferenceKeyConstraint(FILE_ID,XYF_FILES.getInstance(), XYF_FILES.FILE_ID, false, new DbVersion(4,3,25));

	/**
	 * Returns a new descriptor on each call; the constructor is private.
	 */
	public static SqlTable getInstance() 
	{
		return new XYF_FILE_LOCKS();
	}

	static 
	{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/tables/XYF_FILE_LOCKS.java#19 $");
	}

	private XYF_FILE_LOCKS()
	{
	}

}
