package blackboard.admin.persist.datasource.impl.mapping;

import blackboard.admin.data.datasource.DataSource;
import blackboard.admin.persist.impl.mapping.AdminObjectDbMap;
import blackboard.persist.impl.mapping.BbEnumMapping;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.impl.mapping.StringMapping;

/**
 * Map of the data_source table. It also carries the row_status mapping of the admin objects, used
 * to bind row statuses in the per-data-source counts and updates; data_source itself has no such
 * column, so that mapping is not read or written.
 */
public class DataSourceDbMap
{
  /**
   * No alias here, and unlike the admin maps it does not append AdminObjectDbMap.MAP.
   */
  public static final DbObjectMap MAP = new DbBbObjectMap(DataSource.class, "data_source");

  static
  {
    MAP.addMapping(new IdMapping("id", DataSource.DATA_TYPE, "pk1", Mapping.Use.OUTPUT, Mapping.Use.NONE, true));
    MAP.addMapping(new StringMapping("BatchUid", "batch_uid", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));
    MAP.addMapping(new StringMapping("Description", "description", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));
    // Both uses must stay NONE. Changing either would read or write a row_status column that
    // data_source does not have.
    BbEnumMapping rowStatus = AdminObjectDbMap.newRowStatusMapping(Mapping.Use.NONE);
    rowStatus.setDatabaseUse(Mapping.Use.NONE);
    MAP.addMapping(rowStatus);
  }
}
