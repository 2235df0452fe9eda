package com.bridelin.storageServer.tables;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbAbstract.DbVersion;
import com.bridelin.common.dbAbstract.ShortAsciiColumn;
import com.bridelin.common.dbAbstract.SqlTable;
import com.bridelin.common.dbAbstract.TinyTable;

/**
 $Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/tables/BRIDELIN_DUAL.java#22 $
 */
public class BRIDELIN_DUAL extends TinyTable
{

  /** The table's version. */
  public final static DbVersion TABLE_VERSION = new DbVersion(4,1,0);

  /**
   * DUMMY is the only column, so it takes ordinal 0.
   */
  private static int colCtr = 0;

  /**
   * The DUMMY column in this table.
   */
  public final static ShortAsciiColumn DUMMY = new ShortAsciiColumn(NOT_NULL, colCtr++, TABLE_VERSION);

  /**
   * Static initializer
   */
  static
  {
    // Runs once when the class loads, after DUMMY is initialised, and records this file's revision
    // string.
    ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/tables/BRIDELIN_DUAL.java#22 $");
  }

  /**
   * Static method for retrieving an instance of this class.
   * @return a new instance of this class.
   */
  public static SqlTable getInstance()
  {
    // A new object is returned on each call.
    return new BRIDELIN_DUAL();
  }

  /**
   * Private constructor to enforce retrieval through getInstance()
   */
  private BRIDELIN_DUAL()
  {
  }

}
