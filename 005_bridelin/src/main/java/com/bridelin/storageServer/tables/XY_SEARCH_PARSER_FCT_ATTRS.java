package com.bridelin.storageServer.tables;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbAbstract.AsciiColumn;
import com.bridelin.common.dbAbstract.DbVersion;
import com.bridelin.common.dbAbstract.IntColumn;
import com.bridelin.common.dbAbstract.PrimaryKeyConstraint;
import com.bridelin.common.dbAbstract.SmallTable;
import com.bridelin.common.dbAbstract.SqlTable;

/**
 * The search parser factory attributes table. Attributes of parser factories store instructions for the Search application 
 * to set up the parser factory appropriately.
 */
public class XY_SEARCH_PARSER_FCT_ATTRS extends SmallTable
{

    /**
     * The table version
     */
    public static final DbVersion TABLE_VERSION = new DbVersion(5, 1, 27);

    /**
     * Positions follow declaration order, so ATTR_VAL keeps its position ahead of the older
     * ATTR_VAL_NOT_NULL.
     */
    private static int colCtr = 0;

    /**
     * The id of the attribute's parser factory.
     */
    public static final IntColumn PARSER_FACTORY_ID = new IntColumn(NOT_NULL, colCtr++, TABLE_VERSION);

    /**
     * The name of the attribute being set.
     */
    public static final AsciiColumn ATTR_NAME = new AsciiColumn(NOT_NULL, colCtr++, TABLE_VERSION);

    /**
     * The value being assigned to the attribute; nullable from 6.0.35 on.
     */
    public static final AsciiColumn ATTR_VAL = new AsciiColumn(colCtr++, new DbVersion(6, 0, 35));

    /**
     * The value being assigned to the attribute, not nullable; used from 5.1.27 up to 6.0.35.
     */
    public static final AsciiColumn ATTR_VAL_NOT_NULL = new AsciiColumn(NOT_NULL, colCtr++, new DbVersion(
        5,
        1,
        27,
        6,
        0,
        35));

    /**
     * Makes the attribute names for a given parser factory unique.
     */
    public static final PrimaryKeyConstraint XY_FCT_ATTRS_U1 =
        new PrimaryKeyConstraint(PARSER_FACTORY_ID, ATTR_NAME, TABLE_VERSION);

    /**
     * Only the primary key constrains this table; nothing shown here ties PARSER_FACTORY_ID to
     * XY_SEARCH_PARSER_FACTORIES.
     */
    static
    {
        ClassVersionCache
            .addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/tables/XY_SEARCH_PARSER_FCT_ATTRS.java#11 $");
    }

    /**
     * A new instance per call; the constructor is private.
     */
    public static SqlTable getInstance()
    {
        return new XY_SEARCH_PARSER_FCT_ATTRS();
    }

    private XY_SEARCH_PARSER_FCT_ATTRS()
    {
    }
}
