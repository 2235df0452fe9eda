/*
 * Describes the roles table, where each role has an id, a name unique within its virtual server, a
 * description column without NOT_NULL, and a NOT_NULL protected flag. Every column and both
 * constraints carry TABLE_VERSION 5.1.4, so the table has no later-added columns or replaced keys.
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
import com.bridelin.common.dbAbstract.SmallTable;
import com.bridelin.common.dbAbstract.SqlTable;
import com.bridelin.common.dbAbstract.BridelinBooleanColumn;

/**
 * A table of secure access roles
 *
 */
public class XY_ROLES extends SmallTable {

    public static final DbVersion TABLE_VERSION = new DbVersion(5,1,4);


    private XY_ROLES(){
    }
    /**
     * Numbers the columns in declaration order, from ROLE_ID at 0 to PROTECTED_FLAG at 4.
     */
    private static int colCtr=0;

    public static final IntColumn ROLE_ID=new IntColumn(NOT_NULL, colCtr++, TABLE_VERSION);
    public static final PathColumn ROLE_NAME=new PathColumn(NOT_NULL, colCtr++, TABLE_VERSION);
    public static final LongUTF8Column DESCRIPTION=new LongUTF8Column(colCtr++, TABLE_VERSION);
    public static final IntColumn VIRTUAL_SERVER=new IntColumn(NOT_NULL, colCtr++, TABLE_VERSION);

    //flag to mark if this role is protected.
    public static final BridelinBooleanColumn PROTECTED_FLAG=new BridelinBooleanColumn(NOT_NULL, colCtr++, TABLE_VERSION);

    //Constraints
    public static final PrimaryKeyConstraint XY_ROLES_U1 = new PrimaryKeyConstraint(new Column[]{ROLE_ID}, TABLE_VERSION);
    /**
     * A role such as "admin" may exist once per VIRTUAL_SERVER value, so two servers can each
     * define their own.
     */
    public static final Index XY_ROLES_U2 = new Index(new Column[]{ROLE_NAME, VIRTUAL_SERVER}, Index.UNIQUE, TABLE_VERSION);

    static{
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/tables/XY_ROLES.java#10 $");
    }

    /**
     * Returns a new instance on every call; because the constructor is private, this is the way to
     * create one.
     */
    public static SqlTable getInstance(){
      return new XY_ROLES();
    }

}
