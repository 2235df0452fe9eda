/*
 * Defines a location table whose single-column key, STORAGE_LOCATION_ID, is the column that
 * XY_STORAGE_PARAMETERS points its foreign key at. colCtr numbers the columns in order:
 * STORAGE_LOCATION_ID is 0, the two LongAsciiColumn columns are 1 and 2, and STORAGE_LOCATION_TYPE
 * is 3.
 */
package com.bridelin.storageServer.tables;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbAbstract.Column;
import com.bridelin.common.dbAbstract.DbVersion;
import com.bridelin.common.dbAbstract.Index;
import com.bridelin.common.dbAbstract.IntColumn;
import com.bridelin.common.dbAbstract.LongAsciiColumn;
import com.bridelin.common.dbAbstract.PrimaryKeyConstraint;
import com.bridelin.common.dbAbstract.SqlTable;
import com.bridelin.common.dbAbstract.TinyTable;

public class XY_STORAGE_LOCATIONS extends TinyTable {

    static public final DbVersion TABLE_VERSION = new DbVersion(4, 1, 0); // supported beginning in 4_1
	
    private static int colCtr = 0;
    static public final IntColumn STORAGE_LOCATION_ID=new IntColumn(NOT_NULL, colCtr++, TABLE_VERSION);
    static public final LongAsciiColumn UNIX_STORAGE_LOCATION=new LongAsciiColumn(colCtr++, TABLE_VERSION);
    static public final LongAsciiColumn WINDOWS_STORAGE_LOCATION=new LongAsciiColumn(colCtr++, TABLE_VERSION);
    /**
     * Tagged 7.2.141, later than the table's 4.1.0 and equal to the TABLE_VERSION of
     * XY_STORAGE_PARAMETERS. Apart from the id, it is the only column here marked not null.
     */
    static public final IntColumn STORAGE_LOCATION_TYPE=new IntColumn(NOT_NULL, colCtr++, new DbVersion(7, 2, 141));

    /**
     * Uses the six-number DbVersion form, pairing 4.1.0 with 4.3.25. 4.3.25 is the version the
     * primary key on the same column, declared below, is tagged with.
     */
    static public final Index XY_STRGE_LOCS_U1$1=new Index(new Column[] {STORAGE_LOCATION_ID}, Index.UNIQUE, new DbVersion(4, 1, 0, 4, 3, 25));
    static public final PrimaryKeyConstraint XY_STRGE_LOCS_U1=new PrimaryKeyConstraint(STORAGE_LOCATION_ID, new DbVersion(4, 3, 25));

    static public SqlTable getInstance() {
	return new XY_STORAGE_LOCATIONS();
    }

    private XY_STORAGE_LOCATIONS() {
    }
    
    static{
	ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/tables/XY_STORAGE_LOCATIONS.java#27 $");
    }
}
