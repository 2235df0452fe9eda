package com.bridelin.fileSystem.sql;

import com.bridelin.common.api.ClassVersionCache;

/**
 *Sql for InternalFileSystemUtil
 */
public abstract class InternalFileSystemUtilSql
  {
  /**
   * Registers this class's version string with ClassVersionCache once, when the class is first
   * loaded.
   */
  static
    {
    ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/fileSystem/sql/InternalFileSystemUtilSql.java#2 $");
    }

  /**
   * Returns the maximum path name length allowed in the fileSystem.
   */
   public abstract int getMaximumPathLength();

  }
