/*
 * Describes the retention schedule table. Each schedule has an id, a name scoped by
 * VIRTUAL_SERVER, expiration parts in days, months and years, and a NOT_NULL permanence flag. The
 * ACL template and owner columns are not NOT_NULL. Columns are numbered from the shared counter in
 * declaration order and carry individual versions. The id is made unique first by an index and,
 * from 4.3.25, by a primary key.
 */
package com.bridelin.storageServer.tables;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbAbstract.Column;
import com.bridelin.common.dbAbstract.DbVersion;
import com.bridelin.common.dbAbstract.Index;
import com.bridelin.common.dbAbstract.IntColumn;
import com.bridelin.common.dbAbstract.LongUTF8Column;
import com.bridelin.common.dbAbstract.PathColumn;
import com.bridelin.common.dbAbstract.PrimaryKeyConstraint;
import com.bridelin.common.dbAbstract.PrincipalIdColumn;
import com.bridelin.common.dbAbstract.SmallTable;
import com.bridelin.common.dbAbstract.SqlTable;
import com.bridelin.common.dbAbstract.BridelinBooleanColumn;

/**
 * table describing the retention schedule definitions.
 */
public class XY_RETENTION_SCHEDULES extends SmallTable{

    public static final DbVersion TABLE_VERSION = new DbVersion(4,3,16);
    private static int colCtr=0;

    public static final IntColumn RETENTION_ID=new IntColumn(NOT_NULL, colCtr++, TABLE_VERSION);
    public static final PathColumn RETENTION_NAME=new PathColumn(NOT_NULL, colCtr++, TABLE_VERSION);
    public static final IntColumn VIRTUAL_SERVER=new IntColumn(NOT_NULL, colCtr++, TABLE_VERSION);
    public static final LongUTF8Column DESCRIPTION=new LongUTF8Column(colCtr++, TABLE_VERSION);
    /**
     * The period is stored as three separate NOT_NULL integers, so 1 year and 6 months is stored
     * as 0, 6 and 1 across the days, months and years columns.
     */
    public static final IntColumn EXPIRATION_DAYS=new IntColumn(NOT_NULL, colCtr++, TABLE_VERSION);
    public static final IntColumn EXPIRATION_MONTHS=new IntColumn(NOT_NULL, colCtr++, TABLE_VERSION);
    public static final IntColumn EXPIRATION_YEARS=new IntColumn(NOT_NULL, colCtr++, TABLE_VERSION);
    public static final IntColumn ACL_TEMPLATE_ID=new IntColumn(colCtr++, TABLE_VERSION);
    /**
     * Takes position 8 even though it was added at 5.1.16, so it sits ahead of PERMANENT_FLAG
     * (added at 4.3.23, position 9) and PRINCIPAL_OWNER_ID (position 10).
     */
    public static final IntColumn OWNER_ID=new IntColumn(colCtr++, new DbVersion(5,1,16));
    public static final BridelinBooleanColumn PERMANENT_FLAG=new BridelinBooleanColumn(NOT_NULL, colCtr++, new DbVersion(4,3,23));
    //Older owner column, kept for backwards compatibility; superseded by OWNER_ID from 5.1.16
    public static final PrincipalIdColumn PRINCIPAL_OWNER_ID=new PrincipalIdColumn(colCtr++, new DbVersion(4,3,16,5,1,16));

    //constraints & indexes
    public static final Index XY_RET_SCH_U1$1 = new Index(new Column[]{RETENTION_ID}, Index.UNIQUE, new DbVersion(4,3,16,4,3,25));
    public static final PrimaryKeyConstraint XY_RET_SCH_U1 = new PrimaryKeyConstraint(new Column[]{RETENTION_ID}, new DbVersion(4,3,25));
    /**
     * Names are unique per virtual server, so the same name may be reused under a different
     * VIRTUAL_SERVER value.
     */
    public static final Index XY_RET_SCH_U2 = new Index(new Column[]{RETENTION_NAME, VIRTUAL_SERVER}, Index.UNIQUE, TABLE_VERSION);

  static{
      ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/tables/XY_RETENTION_SCHEDULES.java#16 $");
  }

  private XY_RETENTION_SCHEDULES(){
  }

  /**
   * Returns a new instance on each call; because the constructor is private, this is the way to
   * obtain one.
   */
  public static SqlTable getInstance(){
      return new XY_RETENTION_SCHEDULES();
  }

}
