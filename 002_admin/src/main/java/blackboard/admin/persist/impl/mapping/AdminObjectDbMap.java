package blackboard.admin.persist.impl.mapping;

import blackboard.admin.data.IAdminObject;
import blackboard.data.BbObject;
import blackboard.persist.impl.mapping.BbEnumMapping;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.impl.mapping.StringMapping;

/**
 * Mappings shared by all admin objects (data source batch uid, row and record status), and the
 * helper that copies the mappings of one map into another. MAP only holds them for the other maps:
 * it names no table. LOADER_MAP holds them without the record status, which only the procedures
 * take: the loaders' select queries make a condition of each mapping a template sets, and no table
 * has that column.
 */
public class AdminObjectDbMap
{
  /**
   * This map is never queried itself. Other maps copy its mappings through appendMapping.
   */
  public static final DbObjectMap MAP = new DbBbObjectMap(BbObject.class, null);
  public static final DbObjectMap LOADER_MAP = new DbBbObjectMap(BbObject.class, null);

  static
  {
    // These two go into LOADER_MAP first so that they reach both maps.
    LOADER_MAP.addMapping(new StringMapping("DataSourceBatchUid", "data_src_batch_uid", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));
    LOADER_MAP.addMapping(newRowStatusMapping(Mapping.Use.INPUT));
    // This must run before recStatus is added. Otherwise LOADER_MAP, which gets nothing more,
    // would hold no rec_status, and MAP would get it too late.
    appendMapping(LOADER_MAP, MAP);

    // The feed record status: 1 add, 2 update, 3 delete, 4 store (the IMS recstatus codes).
    BbEnumMapping recStatus = new BbEnumMapping("RecStatus", "rec_status", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true);
    recStatus.bind(IAdminObject.RecStatus.ADD, "1");
    recStatus.bind(IAdminObject.RecStatus.UPDATE, "2");
    recStatus.bind(IAdminObject.RecStatus.DELETE, "3");
    recStatus.bind(IAdminObject.RecStatus.STORE, "4");
    recStatus.setDefault(IAdminObject.RecStatus.DEFAULT);
    MAP.addMapping(recStatus);
  }

  /**
   * A row_status mapping of IAdminObject.RowStatus: 0 enabled, 2 disabled, 3 delete pending (the
   * codes of the user row status) and 4 copy pending; use is its insert and update use.
   */
  public static BbEnumMapping newRowStatusMapping(Mapping.Use use)
  {
    // The insert use and the update use are both set to the given use.
    BbEnumMapping rowStatus = new BbEnumMapping("RowStatus", "row_status", use, use, false, true);
    rowStatus.bind(IAdminObject.RowStatus.ENABLED, "0");
    rowStatus.bind(IAdminObject.RowStatus.DISABLED, "2");
    rowStatus.bind(IAdminObject.RowStatus.DELETE_PENDING, "3");
    rowStatus.bind(IAdminObject.RowStatus.COPY_PENDING, "4");
    rowStatus.setDefault(IAdminObject.RowStatus.DEFAULT);
    return rowStatus;
  }

  /**
   * Adds every mapping of src to tgt, replacing a mapping of tgt with the same name.
   */
  public static void appendMapping(DbObjectMap src, DbObjectMap tgt)
  {
    // Mappings are copied in the order of src. Mappings of tgt whose names src lacks are kept.
    for (Mapping mapping : src.getMappingList())
    {
      // Removing first keeps each name once in tgt, so a later append overrides an earlier one.
      tgt.removeMapping(mapping.getName());
      tgt.addMapping(mapping);
    }
  }
}
