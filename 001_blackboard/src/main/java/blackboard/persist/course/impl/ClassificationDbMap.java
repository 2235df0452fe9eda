package blackboard.persist.course.impl;

import blackboard.data.course.Classification;
import blackboard.data.course.ClassificationDef;
import blackboard.data.datasource.BbDataSource;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.Mapping.Use;
import blackboard.persist.impl.mapping.StringMapping;

/**
 * Maps Classification fields to columns of classifications (the table of the data integration's
 * schema); a classification below another names it as its parent.
 */
public class ClassificationDbMap
{
  public static final DbObjectMap MAP = new DbBbObjectMap(Classification.class, "classifications");

  static
  {
    MAP.addMapping(new IdMapping("id", Classification.DATA_TYPE, "pk1", Use.OUTPUT, Use.NONE, true));
    MAP.addMapping(new StringMapping(ClassificationDef.BATCH_UID, "batch_uid", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new StringMapping(ClassificationDef.TITLE, "title", Use.INPUT, Use.INPUT, false));
    // Records the data source the classification came from.
    MAP.addMapping(new IdMapping(ClassificationDef.DATA_SOURCE_ID, BbDataSource.DATA_TYPE, "data_src_pk1", Use.INPUT,
                                 Use.INPUT, false));
    // Refers to another row of the same table, and is null for top-level classifications.
    MAP.addMapping(new IdMapping(ClassificationDef.PARENT_ID, Classification.DATA_TYPE, "parent_pk1", Use.INPUT,
                                 Use.INPUT, false));
  }
}
