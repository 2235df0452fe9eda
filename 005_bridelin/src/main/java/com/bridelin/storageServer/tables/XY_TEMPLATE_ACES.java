/*
 * Stores one row per template and principal, each with four nullable BridelinBooleanColumn flags.
 * Positions come from colCtr in declaration order, so PRINCIPAL_ID is column 0 even though it is
 * tagged 5.1.16, later than the table's 4.3.16. The flags follow as columns 2 to 5, and
 * PRINCIPAL_REF is column 6.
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
import com.bridelin.common.dbAbstract.BridelinBooleanColumn;

public class XY_TEMPLATE_ACES extends SmallTable
{

    static public final DbVersion TABLE_VERSION = new DbVersion(4, 3, 16); // supported beginning in 4_3_16

    private static int colCtr = 0;
    static public final IntColumn PRINCIPAL_ID = new IntColumn(NOT_NULL, colCtr++, new DbVersion(5, 1, 16) );
    static public final IntColumn TEMPLATE_ID = new IntColumn(NOT_NULL, colCtr++, TABLE_VERSION );
    static public final BridelinBooleanColumn READ_FLAG = new BridelinBooleanColumn( colCtr++, TABLE_VERSION );
    static public final BridelinBooleanColumn WRITE_FLAG = new BridelinBooleanColumn( colCtr++, TABLE_VERSION );
    static public final BridelinBooleanColumn DELETE_FLAG = new BridelinBooleanColumn( colCtr++, TABLE_VERSION );
    static public final BridelinBooleanColumn PERMISSION_FLAG = new BridelinBooleanColumn( colCtr++, TABLE_VERSION );
    /**
     * Its six-number DbVersion pairs 4.1.0 with 5.1.16, the same version PRINCIPAL_ID is tagged
     * with. Both principal columns are not null.
     */
    static public final PrincipalIdColumn PRINCIPAL_REF = new PrincipalIdColumn( NOT_NULL, colCtr++, new DbVersion( 4, 1, 0, 5, 1, 16 ) );

    /**
     * This unique index and the primary key below both cover TEMPLATE_ID then PRINCIPAL_ID, so
     * each template and principal pair appears at most once. The index pairs 4.3.16 with 4.3.25,
     * the version the key is tagged with.
     */
    static public final Index XY_TEMPL_ACES_U1$1 = new Index(new Column[] {TEMPLATE_ID, PRINCIPAL_ID}, Index.UNIQUE, new DbVersion(4, 3, 16, 4, 3, 25));
    static public final PrimaryKeyConstraint XY_TEMPL_ACES_U1 = new PrimaryKeyConstraint( TEMPLATE_ID, PRINCIPAL_ID, new DbVersion( 4, 3, 25 ) );

    static public SqlTable getInstance() {
      return new XY_TEMPLATE_ACES();
    }

    private XY_TEMPLATE_ACES() {
    }
    
    static{
	ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/tables/XY_TEMPLATE_ACES.java#16 $");
    }
}
