/*
 * Declares an alias table, present from 7.2.17, whose rows link a PRINCIPAL_ID to an
 * INTERNAL_PRINCIPAL_ID held in XYF_PRINCIPAL_LOOKUPS. A row is identified by its internal id
 * together with PRINCIPAL_IMPL_ID, and each PRINCIPAL_ID may appear at most once. A reference key
 * ties the internal id to the lookup table.
 */
package com.bridelin.storageServer.tables;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbAbstract.DbVersion;
import com.bridelin.common.dbAbstract.Index;
import com.bridelin.common.dbAbstract.IntColumn;
import com.bridelin.common.dbAbstract.PrimaryKeyConstraint;
import com.bridelin.common.dbAbstract.PrincipalIdColumn;
import com.bridelin.common.dbAbstract.ReferenceKeyConstraint;
import com.bridelin.common.dbAbstract.SmallTable;
import com.bridelin.common.dbAbstract.SqlTable;

public class XYF_PRINCIPAL_LOOKUP_ALIASES extends SmallTable
  {
  public static final DbVersion TABLE_VERSION = new DbVersion(7,2,17);
  private static int colCtr = 0;

  public static final IntColumn INTERNAL_PRINCIPAL_ID;
	public static final PrincipalIdColumn         PRINCIPAL_ID;
	public static final IntColumn PRINCIPAL_IMPL_ID;

  public static final PrimaryKeyConstraint      XYF_PLKUP_ALSS_U1;
  public static final Index XYF_PLKUP_ALSS_U2;

  public static final ReferenceKeyConstraint XYF_PLKUP_ALSS_FK1;

  public static SqlTable getInstance(){return new XYF_PRINCIPAL_LOOKUP_ALIASES();}
  private XYF_PRINCIPAL_LOOKUP_ALIASES(){}
  static
    {
    INTERNAL_PRINCIPAL_ID = new IntColumn(NOT_NULL,colCtr++,TABLE_VERSION);
    PRINCIPAL_ID = new PrincipalIdColumn(NOT_NULL,colCtr++,TABLE_VERSION);
  PRINCIPAL_IMPL_ID = new IntColumn(NOT_NULL,colCtr++,TABLE_VERSION);

      // Composite key: one internal principal may have several rows provided each has a different
      // PRINCIPAL_IMPL_ID, so (5,1) and (5,2) can coexist but a second (5,1) cannot.
      XYF_PLKUP_ALSS_U1 = new PrimaryKeyConstraint(INTERNAL_PRINCIPAL_ID, PRINCIPAL_IMPL_ID, TABLE_VERSION);

      // Unique PRINCIPAL_ID means an alias value matches at most one row, and so at most one
      // internal id.
      XYF_PLKUP_ALSS_U2 = new Index(PRINCIPAL_ID,Index.UNIQUE,TABLE_VERSION);

      // Reading XYF_PRINCIPAL_LOOKUPS.INTERNAL_PRINCIPAL_ID triggers that class's static
      // initialisation first, so the referenced column object already exists here; the target
      // column has been a primary key there since 4.3.25, before this table's 7.2.17.
      XYF_PLKUP_ALSS_FK1 = new ReferenceKeyConstraint(INTERNAL_PRINCIPAL_ID,
                                        XYF_PRINCIPAL_LOOKUPS.getInstance(),
                                        XYF_PRINCIPAL_LOOKUPS.INTERNAL_PRINCIPAL_ID,
                                        false,
                                        TABLE_VERSION);
        
    ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/tables/XYF_PRINCIPAL_LOOKUP_ALIASES.java#5 $");
    }
  }
