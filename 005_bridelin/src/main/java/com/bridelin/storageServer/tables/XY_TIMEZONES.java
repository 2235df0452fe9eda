/*
 * Describes a timezone table keyed by TIMEZONE_ID, with 17 columns numbered 0 to 16 by colCtr in
 * the order declared. The first four columns are not null. RAW_OFFSET, USES_DST and the eight
 * START_ and END_ integers may be null. The last three, CREATED_BY, LAST_UPDATE_DATE and
 * LAST_UPDATED_BY, are not null and carry a six-number DbVersion instead of TABLE_VERSION.
 */
package com.bridelin.storageServer.tables;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbAbstract.Column;
import com.bridelin.common.dbAbstract.DbVersion;
import com.bridelin.common.dbAbstract.Index;
import com.bridelin.common.dbAbstract.IntColumn;
import com.bridelin.common.dbAbstract.PrimaryKeyConstraint;
import com.bridelin.common.dbAbstract.PrincipalIdColumn;
import com.bridelin.common.dbAbstract.ShortAsciiColumn;
import com.bridelin.common.dbAbstract.SqlTable;
import com.bridelin.common.dbAbstract.TimestampColumn;
import com.bridelin.common.dbAbstract.TinyTable;
import com.bridelin.common.dbAbstract.BridelinBooleanColumn;

public class XY_TIMEZONES extends TinyTable {
 
    static public final DbVersion TABLE_VERSION = new DbVersion(4, 1, 0); // supported beginning in 4_1
	
    /**
     * Shared counter read by each column initializer below. Static initializers run in textual
     * order, so TIMEZONE_ID gets 0, CREATION_DATE gets 1, and so on through LAST_UPDATED_BY at 16.
     * Moving one line renumbers every column after it, and the counter must stay declared above
     * the columns that read it.
     */
    private static int colCtr = 0;
    static public final ShortAsciiColumn TIMEZONE_ID=new ShortAsciiColumn(NOT_NULL, colCtr++, TABLE_VERSION);
    static public final TimestampColumn CREATION_DATE=new TimestampColumn(NOT_NULL, colCtr++, TABLE_VERSION);
    static public final BridelinBooleanColumn JAVA_BUILT_IN=new BridelinBooleanColumn(NOT_NULL, colCtr++, TABLE_VERSION);
    static public final ShortAsciiColumn JAVA_VERSION=new ShortAsciiColumn(NOT_NULL, colCtr++, TABLE_VERSION);
    static public final IntColumn RAW_OFFSET=new IntColumn(colCtr++, TABLE_VERSION);
    static public final BridelinBooleanColumn USES_DST=new BridelinBooleanColumn(colCtr++, TABLE_VERSION);
    static public final IntColumn START_MONTH=new IntColumn(colCtr++, TABLE_VERSION);
    static public final IntColumn START_DAY=new IntColumn(colCtr++, TABLE_VERSION);
    static public final IntColumn START_DAY_WEEK=new IntColumn(colCtr++, TABLE_VERSION);
    static public final IntColumn START_TIME=new IntColumn(colCtr++, TABLE_VERSION);
    static public final IntColumn END_MONTH=new IntColumn(colCtr++, TABLE_VERSION);
    static public final IntColumn END_DAY=new IntColumn(colCtr++, TABLE_VERSION);
    static public final IntColumn END_DAY_WEEK=new IntColumn(colCtr++, TABLE_VERSION);
    static public final IntColumn END_TIME=new IntColumn(colCtr++, TABLE_VERSION);
    /**
     * These three columns pair 4.1.0 with 5.1.16, the same pair used for PRINCIPAL_REF in
     * XY_TEMPLATE_ACES.
     */
    static public final PrincipalIdColumn CREATED_BY=new PrincipalIdColumn(NOT_NULL, colCtr++, new DbVersion(4, 1, 0, 5, 1, 16));
    static public final TimestampColumn LAST_UPDATE_DATE=new TimestampColumn(NOT_NULL, colCtr++, new DbVersion(4, 1, 0, 5, 1, 16));
    static public final PrincipalIdColumn LAST_UPDATED_BY=new PrincipalIdColumn(NOT_NULL, colCtr++, new DbVersion(4, 1, 0, 5, 1, 16));

    /**
     * A unique index tagged with 4.1.0 paired with 4.3.25, followed by a primary key on the same
     * single column tagged 4.3.25.
     */
    static public final Index XY_TIMEZONES_U1$1=new Index(new Column[] {TIMEZONE_ID}, Index.UNIQUE, new DbVersion(4, 1, 0, 4, 3, 25));
    static public final PrimaryKeyConstraint XY_TIMEZONES_U1=new PrimaryKeyConstraint(TIMEZONE_ID, new DbVersion(4, 3, 25));
	     
    static public SqlTable getInstance() {
	return new XY_TIMEZONES();
    }

    private XY_TIMEZONES() {
    }
    
    static{
	ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/tables/XY_TIMEZONES.java#27 $");
    }
}
