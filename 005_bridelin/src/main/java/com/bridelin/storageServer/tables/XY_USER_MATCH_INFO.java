/*
 * Stores at most one match row per principal, which the unique index on PRINCIPAL_ID enforces; a
 * second, non-unique index covers MATCH_VALUE together with MATCH_TYPE. MATCH_TYPE is limited by a
 * value constraint to the four string codes declared below. PRINCIPAL_IMPL_ID has a foreign key to
 * XY_PRINCIPAL_MANAGER_IMPLS.
 */
package com.bridelin.storageServer.tables;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbAbstract.DbVersion;
import com.bridelin.common.dbAbstract.Index;
import com.bridelin.common.dbAbstract.IntColumn;
import com.bridelin.common.dbAbstract.PrimaryKeyConstraint;
import com.bridelin.common.dbAbstract.PrincipalIdColumn;
import com.bridelin.common.dbAbstract.ReferenceKeyConstraint;
import com.bridelin.common.dbAbstract.SmallTable;
import com.bridelin.common.dbAbstract.SqlTable;
import com.bridelin.common.dbAbstract.UTF8Column;
import com.bridelin.common.dbAbstract.ValueConstraint;

public class XY_USER_MATCH_INFO extends SmallTable {
	
	static public final DbVersion TABLE_VERSION = new DbVersion(7, 2, 17); // supported beginning in 7_2_17

	private static int colCtr = 0;
	static public final IntColumn USER_MATCH_ID = new IntColumn(NOT_NULL, colCtr++, TABLE_VERSION);
	static public final PrincipalIdColumn PRINCIPAL_ID = new PrincipalIdColumn(NOT_NULL, colCtr++, TABLE_VERSION);
	static public final IntColumn PRINCIPAL_IMPL_ID = new IntColumn(NOT_NULL, colCtr++, TABLE_VERSION);
	static public final IntColumn MATCH_TYPE = new IntColumn(NOT_NULL, colCtr++, TABLE_VERSION);
	static public final UTF8Column MATCH_VALUE = new UTF8Column(NOT_NULL, colCtr++, TABLE_VERSION);

	static public final PrimaryKeyConstraint XY_UMATCH_INFO_U1 = new PrimaryKeyConstraint(USER_MATCH_ID, TABLE_VERSION);
	static public final Index XY_UMATCH_INFO_U2 = new Index(PRINCIPAL_ID, Index.UNIQUE, TABLE_VERSION);
	static public final Index XY_UMATCH_INFO_N1 = new Index(MATCH_VALUE, MATCH_TYPE, Index.NOT_UNIQUE, TABLE_VERSION);
	/**
	 * Evaluating this initializer calls XY_PRINCIPAL_MANAGER_IMPLS.getInstance, initializing that
	 * class if needed. The key is tagged 7.2.14, while the table's own version is 7.2.17, and
	 * unlike the key in XY_STORAGE_PARAMETERS it passes false.
	 */
	static public final ReferenceKeyConstraint XY_UMATCH_INFO_FK1 = new ReferenceKeyConstraint(PRINCIPAL_IMPL_ID,
			XY_PRINCIPAL_MANAGER_IMPLS.getInstance(), XY_PRINCIPAL_MANAGER_IMPLS.PRINCIPAL_IMPL_ID, false,
			new DbVersion(7, 2, 14));

	/**
	 * These codes are strings even though MATCH_TYPE is an IntColumn, because they fill the String
	 * array given to the ValueConstraint below.
	 */
	static public final String NO_MATCH_TYPE = "-1"; // no match set
	static public final String SYSTEM_MATCH_TYPE = "10"; // matched to a system user
	static public final String USERID_MATCH_TYPE = "20"; // matched by userid
	static public final String EMAIL_MATCH_TYPE = "30"; // matched by email

	/**
	 * Holds the four codes in the order -1, 10, 20, 30. It must stay above XY_UMATCH_INFO_C1,
	 * since Java rejects a static initializer that reads a later-declared static field by its
	 * simple name.
	 */
	static String[] l_matchTypes = { NO_MATCH_TYPE, SYSTEM_MATCH_TYPE, USERID_MATCH_TYPE, EMAIL_MATCH_TYPE };
	static public final ValueConstraint XY_UMATCH_INFO_C1 = new ValueConstraint(MATCH_TYPE, l_matchTypes);

	static public SqlTable getInstance() {
		return new XY_USER_MATCH_INFO();
	}

	private XY_USER_MATCH_INFO() {
	}

	static {
		ClassVersionCache
				.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/tables/XY_USER_MATCH_INFO.java#5 $");
	}

}
