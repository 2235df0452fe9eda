/*
 * Describes the table linking property owners to property definitions and namespaces. Its key
 * moved from a file-based form to an owner-based form. The unique index and primary key on
 * FILE_ID, PROPERTY_DEFINITION_ID and NAMESPACE_ID have ranges ending at 4.3.25 and 5.1.23.
 * PROPERTY_OWNER_TYPE, PROPERTY_OWNER_ID and XY_PROP_NSPACE_U1 all start at 5.1.23, which is also
 * XY_PROPERTIES' TABLE_VERSION.
 */
package com.bridelin.storageServer.tables;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbAbstract.Column;
import com.bridelin.common.dbAbstract.DbVersion;
import com.bridelin.common.dbAbstract.Index;
import com.bridelin.common.dbAbstract.IntColumn;
import com.bridelin.common.dbAbstract.MediumTable;
import com.bridelin.common.dbAbstract.PrimaryKeyConstraint;
import com.bridelin.common.dbAbstract.SqlTable;

/**
* relates files/dirs (indicated by a property owner type and id) with property namespace definitions
*/
public class XY_PROPERTY_NAMESPACES extends MediumTable{

    public static final DbVersion TABLE_VERSION = new DbVersion(4,2,21);

    private XY_PROPERTY_NAMESPACES(){
    }
    private static int colCtr=0;

    /**
     * Declared first, so these later-added owner columns take positions 0 and 1, ahead of the
     * columns that date from TABLE_VERSION.
     */
    public static final IntColumn PROPERTY_OWNER_TYPE=new IntColumn(NOT_NULL, colCtr++, new DbVersion(5,1,23));
    public static final IntColumn PROPERTY_OWNER_ID=new IntColumn(NOT_NULL, colCtr++, new DbVersion(5,1,23));
    public static final IntColumn PROPERTY_DEFINITION_ID=new IntColumn(NOT_NULL, colCtr++, TABLE_VERSION);
    public static final IntColumn NAMESPACE_ID=new IntColumn(NOT_NULL, colCtr++, TABLE_VERSION);
    /**
     * The range of FILE_ID ends at 5.1.23, the version at which the owner columns above begin.
     */
    public static final IntColumn FILE_ID=new IntColumn(NOT_NULL, colCtr++, new DbVersion(4,2,21,5,1,23));


    //table constraints/indexes
    public static final Index XY_PROP_NSPACE_U1$1 = new Index(new Column[]{FILE_ID, PROPERTY_DEFINITION_ID, NAMESPACE_ID}, Index.UNIQUE, new DbVersion(4,2,21,4,3,25));
    public static final PrimaryKeyConstraint XY_PROP_NSPACE_U1_PK = new PrimaryKeyConstraint(new Column[]{FILE_ID, PROPERTY_DEFINITION_ID, NAMESPACE_ID}, new DbVersion(4,3,25,5,1,23));
    /**
     * Replaces FILE_ID in the key with the owner pair, so a row is unique per owner type, owner
     * id, definition and namespace.
     */
    public static final PrimaryKeyConstraint XY_PROP_NSPACE_U1 = new PrimaryKeyConstraint(new Column[]{PROPERTY_OWNER_TYPE, PROPERTY_OWNER_ID, PROPERTY_DEFINITION_ID, NAMESPACE_ID}, new DbVersion(5,1,23));


    static{
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/tables/XY_PROPERTY_NAMESPACES.java#17 $");
    }

    /**
     * Creates a new object on every call.
     */
    public static SqlTable getInstance(){
        return new XY_PROPERTY_NAMESPACES();
    }

}
