/*
 * Maps metadata objects onto the meta_main table through one MAP that both MetadataDbLoaderImpl
 * and MetadataDbPersisterImpl use. Each row links to a content item through course_contents_pk1
 * and to a format through meta_format_pk1. The loader's simple queries filter on the ContentId and
 * RowStatus property names, while its hand-written SQL uses the column names directly, so renaming
 * a column means changing both places.
 */
package blackboard.persist.content.metadata.impl;

import blackboard.data.content.Content;
import blackboard.data.content.metadata.Metadata;
import blackboard.persist.DataType;
import blackboard.persist.impl.mapping.BooleanMapping;
import blackboard.persist.impl.mapping.CalendarMapping;
import blackboard.persist.impl.mapping.ClobMapping;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.IntegerMapping;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.impl.mapping.StringMapping;

/**
 * Metadata data store mapping.
 */
public class MetadataDbMap
{
  public static final DbObjectMap MAP =
    new DbBbObjectMap( Metadata.class, "meta_main" );

  static
  {
    MAP.addMapping( new IdMapping(
      "id", Metadata.DATA_TYPE,
      "pk1", Mapping.Use.OUTPUT, Mapping.Use.NONE, true ) );
    // modifiedDate takes NONE for both uses, unlike every other mapping in this map.
    MAP.addMapping( new CalendarMapping(
      "modifiedDate", "dtmodified",
      Mapping.Use.NONE, Mapping.Use.NONE, false ) );
    MAP.addMapping( new IdMapping(
      "ContentId", Content.DATA_TYPE, "course_contents_pk1",
      Mapping.Use.INPUT, Mapping.Use.INPUT, false ) );
    // FormatId carries DataType.NULL_DATA_TYPE instead of a data type constant; the heavy queries
    // load the format row itself through FormatDbMap.
    MAP.addMapping( new IdMapping(
      "FormatId", DataType.NULL_DATA_TYPE, "meta_format_pk1",
      Mapping.Use.INPUT, Mapping.Use.INPUT, false ) );
    // Every loader query keeps only rows whose row_status is 0.
    MAP.addMapping( new IntegerMapping(
      "RowStatus", "row_status",
      Mapping.Use.INPUT, Mapping.Use.INPUT, false ) );
    MAP.addMapping( new ClobMapping(
      "Description", "general_description",
      Mapping.Use.INPUT, Mapping.Use.INPUT, false, true ) );
    MAP.addMapping( new StringMapping(
      "Language", "general_language",
      Mapping.Use.INPUT, Mapping.Use.INPUT, false ) );
    MAP.addMapping( new BooleanMapping(
      "IsNoCost", "rights_cost",
      Mapping.Use.INPUT, Mapping.Use.INPUT, false ) );
    MAP.addMapping( new BooleanMapping(
      "HasRestrictions", "copyright_or_restriction",
      Mapping.Use.INPUT, Mapping.Use.INPUT, false ) );
    MAP.addMapping( new ClobMapping(
      "RestrictionDescription", "c_or_r_description",
      Mapping.Use.INPUT, Mapping.Use.INPUT, false, true ) );
  }
}
