package com.bridelin.storageServer.tables;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbAbstract.Column;
import com.bridelin.common.dbAbstract.DbVersion;
import com.bridelin.common.dbAbstract.Index;
import com.bridelin.common.dbAbstract.IntColumn;
import com.bridelin.common.dbAbstract.MediumTable;
import com.bridelin.common.dbAbstract.PathColumn;
import com.bridelin.common.dbAbstract.PrimaryKeyConstraint;
import com.bridelin.common.dbAbstract.ReferenceKeyConstraint;
import com.bridelin.common.dbAbstract.SqlTable;

/**
 * $Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/tables/XYF_PROPERTY_NAMESPACES.java#29 $
 *
 * XYF_PROPERTY_NAMESPACES table.
 */
public class XYF_PROPERTY_NAMESPACES extends MediumTable
{

  /** The table's version. */
  public final static DbVersion TABLE_VERSION = new DbVersion(4,1,0);

  /**
   * Each column takes its ordinal from this counter in declaration order, so inserting or
   * reordering a column declaration shifts the ordinal of every column declared after it.
   */
  private static int colCtr = 0;

  /** The PROPERTY_OWNER_TYPE column. */
  public final static IntColumn PROPERTY_OWNER_TYPE = new IntColumn( NOT_NULL, colCtr++, new DbVersion(5,1,23));
  /** The PROPERTY_OWNER_ID column. */
  public final static IntColumn PROPERTY_OWNER_ID = new IntColumn( NOT_NULL, colCtr++, new DbVersion(5,1,23));
  /** The PROPERTY_DEFINITION_ID column. */
  public final static IntColumn PROPERTY_DEFINITION_ID = new IntColumn( NOT_NULL, colCtr++, new DbVersion(4,2,12));
  /** The NAMESPACE_ID column. */
  public final static IntColumn NAMESPACE_ID = new IntColumn( NOT_NULL, colCtr++, TABLE_VERSION);

  /** The PROPERTY_NAME column. */
  public final static PathColumn PROPERTY_NAME = new PathColumn( NOT_NULL, colCtr++, new DbVersion(4,1,0,4,2,12));
  /** The PROPERTY_NAMESPACE_ID column. */
  public final static IntColumn  PROPERTY_NAMESPACE_ID = new IntColumn( NOT_NULL, colCtr++, new DbVersion(4,1,0,4,2,12));

  /** The FILE_ID column. */
  public final static IntColumn FILE_ID = new IntColumn(NOT_NULL, colCtr++, new DbVersion(4,1,0,5,1,23));

  /** The XYF_PROP_NSPACE_U1 constraint. */
  public final static PrimaryKeyConstraint XYF_PROP_NSPACE_U1 = new PrimaryKeyConstraint(new Column[] { PROPERTY_OWNER_TYPE, PROPERTY_OWNER_ID, PROPERTY_DEFINITION_ID, NAMESPACE_ID }, new DbVersion(5,1,23));
  /** The XYF_PROP_NSPACE_U1 index on 4.1 */
  public final static Index XYF_PROP_NSPACE_U1$1 = new Index( new Column[] { FILE_ID, PROPERTY_NAME, PROPERTY_NAMESPACE_ID, NAMESPACE_ID }, Index.UNIQUE, new DbVersion(4,1,0,4,2,12));
  /** The XYF_PROP_NSPACE_U1 index on 4.2 */
  public final static Index XYF_PROP_NSPACE_U1$2 = new Index( new Column[] { FILE_ID, PROPERTY_DEFINITION_ID, NAMESPACE_ID }, Index.UNIQUE, new DbVersion(4,2,12,4,3,25));
  /** The XYF_PROP_NS_FK1 reference. */
  public final static ReferenceKeyConstraint XYF_PROP_NS_FK1 = new ReferenceKeyConstraint( FILE_ID, XYF_FILES.getInstance(), XYF_FILES.FILE_ID, false, new DbVersion(4,3,25,5,1,23));
  /** The XYF_PROP_NSPACE_U1 constraint on 4.3 */
  public final static PrimaryKeyConstraint XYF_PROP_NSPACE_U1$3 = new PrimaryKeyConstraint(new Column[] { FILE_ID, PROPERTY_DEFINITION_ID, NAMESPACE_ID }, new DbVersion(4,3,25,5,1,23));

  /**
   * The static block runs after all static fields above are initialised, so the columns, indexes
   * and constraints exist before the class is registered.
   */
  static
  {
    // Registers this class's revision string with the version cache when the class loads.
    ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/tables/XYF_PROPERTY_NAMESPACES.java#29 $");
  }

  /**
   * Returns a Table object for this class.
   *
   * @return a Table object for this class.
   */
  public static SqlTable getInstance()
  {
    // Every call builds a new table object, so callers get no shared instance and should not
    // compare tables by identity.
    return new XYF_PROPERTY_NAMESPACES();
  }

  /**
   * Creates a new XYF_PROPERTY_NAMESPACES object.
   */
  private XYF_PROPERTY_NAMESPACES()
  {
  }

}
