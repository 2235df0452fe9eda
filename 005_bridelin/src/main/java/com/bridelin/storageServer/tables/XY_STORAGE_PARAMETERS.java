/*
 * Holds named values per storage location. The primary key over STORAGE_LOCATION_ID and
 * PARAMETER_NAME allows one row per name per location, and only PARAMETER_VALUE may be null. Every
 * column and constraint uses TABLE_VERSION 7.2.141.
 */
package com.bridelin.storageServer.tables;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbAbstract.AsciiColumn;
import com.bridelin.common.dbAbstract.DbVersion;
import com.bridelin.common.dbAbstract.IntColumn;
import com.bridelin.common.dbAbstract.LongAsciiColumn;
import com.bridelin.common.dbAbstract.PrimaryKeyConstraint;
import com.bridelin.common.dbAbstract.ReferenceKeyConstraint;
import com.bridelin.common.dbAbstract.SmallTable;
import com.bridelin.common.dbAbstract.SqlTable;

public class XY_STORAGE_PARAMETERS extends SmallTable {

    static public final DbVersion TABLE_VERSION = new DbVersion(7, 2, 141); // supported beginning in 7_2_141
	
    private static int colCtr = 0;
    static public final IntColumn STORAGE_LOCATION_ID=new IntColumn(NOT_NULL, colCtr++, TABLE_VERSION);
    static public final AsciiColumn PARAMETER_NAME=new AsciiColumn(NOT_NULL, colCtr++, TABLE_VERSION);
    static public final LongAsciiColumn PARAMETER_VALUE=new LongAsciiColumn(colCtr++, TABLE_VERSION);

    static public final PrimaryKeyConstraint XY_STORAGE_PARAMETERS_U1=new PrimaryKeyConstraint(STORAGE_LOCATION_ID, PARAMETER_NAME, TABLE_VERSION);

    /**
     * Links STORAGE_LOCATION_ID to the id column of XY_STORAGE_LOCATIONS. Evaluating this
     * initializer calls that class's getInstance, so XY_STORAGE_LOCATIONS is initialized first if
     * it has not been already.
     */
    static public final ReferenceKeyConstraint XY_STORAGE_PARAMETERS_FK1=new ReferenceKeyConstraint(STORAGE_LOCATION_ID, XY_STORAGE_LOCATIONS.getInstance(), XY_STORAGE_LOCATIONS.STORAGE_LOCATION_ID, true, TABLE_VERSION);

    static public SqlTable getInstance() {
	return new XY_STORAGE_PARAMETERS();
    }

    private XY_STORAGE_PARAMETERS() {
    }
    
    static{
	ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/tables/XY_STORAGE_PARAMETERS.java#4 $");
    }
}
