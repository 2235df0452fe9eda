package com.bridelin.storageServer.tables;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbAbstract.AsciiColumn;
import com.bridelin.common.dbAbstract.Column;
import com.bridelin.common.dbAbstract.DbVersion;
import com.bridelin.common.dbAbstract.Index;
import com.bridelin.common.dbAbstract.IntColumn;
import com.bridelin.common.dbAbstract.LongAsciiColumn;
import com.bridelin.common.dbAbstract.PrimaryKeyConstraint;
import com.bridelin.common.dbAbstract.SmallTable;
import com.bridelin.common.dbAbstract.SqlTable;
import com.bridelin.common.dbAbstract.UTF8Column;

/**
 * Search parser factories contain the instructions that the Search application needs to create search file parsers. 
 * Search only needs the information stored in this table to find and create appropriate parsers and manage the 
 * attributes associated with the parser factory.
 */
public class XY_SEARCH_PARSER_FACTORIES extends SmallTable
{

    /**
     * The table version
     */
    public static final DbVersion TABLE_VERSION = new DbVersion(5, 1, 27);

    /**
     * Positions follow declaration order; FILE_EXTENSIONS and MIME_TYPES are the only nullable
     * columns, so a factory may list neither.
     */
    private static int colCtr = 0;

    /**
     * Unique identifier for the search parser factory.
     */
    public static final IntColumn PARSER_FACTORY_ID = new IntColumn(NOT_NULL, colCtr++, TABLE_VERSION);

    /**
     * The parser factory name.
     */
    public static final UTF8Column PARSER_FACTORY_NAME = new UTF8Column(NOT_NULL, colCtr++, TABLE_VERSION);

    /**
     * The class implementing the parser factory.
     */
    public static final AsciiColumn PARSER_FACTORY_CLASS = new AsciiColumn(NOT_NULL, colCtr++, TABLE_VERSION);

    /**
     * The file extensions that this parser factory supports.
     */
    public static final LongAsciiColumn FILE_EXTENSIONS = new LongAsciiColumn(colCtr++, TABLE_VERSION);

    /**
     * The mime types that this parser factory supports.
     */
    public static final LongAsciiColumn MIME_TYPES = new LongAsciiColumn(colCtr++, TABLE_VERSION);

    /**
     * Primary key for the table.
     */
    public static final PrimaryKeyConstraint XY_PARSER_FCT_U1 =
        new PrimaryKeyConstraint(PARSER_FACTORY_ID, TABLE_VERSION);

    /**
     * Parser factory classes are unique.
     */
    public static final Index XY_PARSER_FCT_U2 =
        new Index(
            new Column[]
            {
                PARSER_FACTORY_CLASS 
            },
            Index.UNIQUE,
            TABLE_VERSION);

    /**
     * Parser factory names are unique.
     */
    public static final Index XY_PARSER_FCT_U3 =
        new Index(new Column[] { PARSER_FACTORY_NAME }, Index.UNIQUE, TABLE_VERSION);

    static
    {
        ClassVersionCache
            .addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/tables/XY_SEARCH_PARSER_FACTORIES.java#10 $");
    }

    /**
     * A new instance per call; the constructor is private.
     */
    public static SqlTable getInstance()
    {
        return new XY_SEARCH_PARSER_FACTORIES();
    }

    private XY_SEARCH_PARSER_FACTORIES()
    {
    }

}
