/*
 * Maps catalog entry objects onto the meta_catalog table through one shared MAP, which the static
 * block fills when the class is initialized, before any caller can read it. Each row points back
 * to its metadata row through meta_main_pk1.
 */
package blackboard.persist.content.metadata.impl;

import blackboard.data.content.metadata.CatalogEntry;
import blackboard.data.content.metadata.Metadata;
import blackboard.persist.impl.mapping.ClobMapping;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.Mapping;

/**
 * Catalog Entry data store mapping.
 */
public class CatalogEntryDbMap
{
  public static final DbObjectMap MAP =
    new DbBbObjectMap( CatalogEntry.class, "meta_catalog" );

  static
  {
    MAP.addMapping( new IdMapping(
      "id", CatalogEntry.DATA_TYPE,
      "pk1", Mapping.Use.OUTPUT, Mapping.Use.NONE, true ) );
    // MetadataDbLoaderImpl.fillInTheRest selects entries by this MetadataId property name, so
    // renaming it breaks that query.
    MAP.addMapping( new IdMapping(
      "MetadataId", Metadata.DATA_TYPE, "meta_main_pk1",
      Mapping.Use.INPUT, Mapping.Use.INPUT, false ) );
    // Value and Source both go to CLOB columns rather than string columns.
    MAP.addMapping( new ClobMapping(
      "Value", "g_catalog_entry",
      Mapping.Use.INPUT, Mapping.Use.INPUT, false, true ) );
    MAP.addMapping( new ClobMapping(
      "Source", "g_catalog_source",
      Mapping.Use.INPUT, Mapping.Use.INPUT, false, true ) );
  }
}
