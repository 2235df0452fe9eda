/*
 * Maps FileRegistryEntry fields to the files_registries table. The static block fills the shared
 * MAP once, on class initialisation. Unlike the course and forum maps, it has no created or
 * modified date columns.
 */
package blackboard.persist.registry.impl;

import blackboard.data.registry.FileRegistryEntry;
import blackboard.persist.DataType;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.impl.mapping.StringMapping;

public class FileRegistryEntryDbMap
{

  public static final DbObjectMap MAP = new DbBbObjectMap(FileRegistryEntry.class,
                                                          "files_registries");

  static
  {
    MAP.addMapping(new IdMapping("id", FileRegistryEntry.DATA_TYPE, "pk1", Mapping.Use.OUTPUT, Mapping.Use.NONE, true));
    MAP.addMapping(new StringMapping("Key", "registry_key", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new StringMapping("Value", "registry_value", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));
    // The file id comes from the single files_pk1 column and is typed with DataType.NULL_DATA_TYPE
    // rather than with a class's own data type.
    MAP.addMapping(new IdMapping("FileId", DataType.NULL_DATA_TYPE, "files_pk1", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
  }
}
