/*
 * Maps contributor objects onto the meta_contributor table through a single MAP, populated once by
 * the static block before any caller can read it. Contributors are keyed to their metadata row
 * through meta_main_pk1, the same link that catalog entries use.
 */
package blackboard.persist.content.metadata.impl;

import blackboard.data.content.metadata.Contributor;
import blackboard.data.content.metadata.Metadata;
import blackboard.persist.impl.mapping.ClobMapping;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.impl.mapping.StringMapping;

/**
 * Contributor data store mapping.
 */
public class ContributorDbMap
{
  public static final DbObjectMap MAP =
    new DbBbObjectMap( Contributor.class, "meta_contributor" );

  static
  {
    MAP.addMapping( new IdMapping(
      "id", Contributor.DATA_TYPE,
      "pk1", Mapping.Use.OUTPUT, Mapping.Use.NONE, true ) );
    // fillInTheRest in MetadataDbLoaderImpl filters contributors on this MetadataId property and
    // runs one such query per metadata object.
    MAP.addMapping( new IdMapping(
      "MetadataId", Metadata.DATA_TYPE, "meta_main_pk1",
      Mapping.Use.INPUT, Mapping.Use.INPUT, false ) );
    // Name is the only contributor field stored as a CLOB; Role, Organization and Date use string
    // mappings, so Date is kept as text here.
    MAP.addMapping( new ClobMapping(
      "Name", "lc_person",
      Mapping.Use.INPUT, Mapping.Use.INPUT, false, true ) );
    MAP.addMapping( new StringMapping(
      "Role", "lc_role",
      Mapping.Use.INPUT, Mapping.Use.INPUT, false, true ) );
    MAP.addMapping( new StringMapping(
      "Organization", "lc_organization",
      Mapping.Use.INPUT, Mapping.Use.INPUT, false, true ) );
    MAP.addMapping( new StringMapping(
      "Date", "lc_date",
      Mapping.Use.INPUT, Mapping.Use.INPUT, false, true ) );
  }
}
