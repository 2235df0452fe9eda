/*
 * Builds one static mapping between the data_source table and BbDataSource objects: the id
 * property reads the pk1 column, and BatchUid and Description use the batch_uid and description
 * columns.
 */
package blackboard.platform.integration.service.impl;

import blackboard.data.datasource.BbDataSource;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.impl.mapping.StringMapping;

public class DataSourceDbMap
{
  // Map instantiation
  public static final DbObjectMap MAP = new DbBbObjectMap(BbDataSource.class, "data_source");

  /**
   * Runs once when the class loads, so the mappings are in place before any code reads MAP.
   */
  static
  {
    MAP.addMapping(new IdMapping("id", BbDataSource.DATA_TYPE, "pk1",
        Mapping.Use.OUTPUT, Mapping.Use.NONE, true));

    MAP.addMapping(new StringMapping("BatchUid", "batch_uid", Mapping.Use.INPUT,
        Mapping.Use.INPUT, false, true));

    MAP.addMapping(new StringMapping("Description", "description", Mapping.Use.INPUT,
        Mapping.Use.INPUT, false, true));
  }


}
