/*
 * Describes a small table holding only an identity column REALID, which is also its primary key.
 * getInstance returns a new SqlTable object for it on each call.
 */
package com.bridelin.workflow.tables;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbAbstract.DbVersion;
import com.bridelin.common.dbAbstract.IdentityColumn;
import com.bridelin.common.dbAbstract.PrimaryKeyConstraint;
import com.bridelin.common.dbAbstract.SmallTable;
import com.bridelin.common.dbAbstract.SqlTable;

/**
 * 
 * $Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/tables/XWF_PERSISTENT.java#14 $ 
 */
public class XWF_PERSISTENT extends SmallTable {
	public static final DbVersion TABLE_VERSION = new DbVersion(4, 3, 27, 7, 0, 27);

	// Columns
	private static int colCtr = 0;
	/**
	 * Gets ordinal 0 and is the only column, so colCtr ends at 1 once the class is initialized.
	 */
	public static final IdentityColumn REALID = new IdentityColumn(NOT_NULL, colCtr++, TABLE_VERSION); 

	// Constraints
	public static final PrimaryKeyConstraint XWF_PERSIST_U1 = new PrimaryKeyConstraint(REALID,
			TABLE_VERSION);


	static {
		// Runs after REALID and XWF_PERSIST_U1 are built, registering the class's identifier
		// string with ClassVersionCache.
		ClassVersionCache
				.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/tables/XWF_PERSISTENT.java#14 $"); 
	}

	public static SqlTable getInstance() {
		return new XWF_PERSISTENT();
	}

	private XWF_PERSISTENT() {
	}

}
