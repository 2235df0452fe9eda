/*
 * Maps metadata formats onto the meta_formats table, with a pk1 id and a string value.
 */
package blackboard.persist.content.metadata.impl;

import blackboard.data.content.metadata.Format;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.impl.mapping.StringMapping;

/**
 * Metadata Format data store mapping.
 */
public class FormatDbMap
{
  public static final DbObjectMap MAP =
    new DbBbObjectMap( Format.class, "meta_formats" );

  static
  {
    // The heavy metadata queries join mm.meta_format_pk1 to this pk1 and attach the row under the
    // nested Format mapping with alias mf.
    MAP.addMapping( new IdMapping(
      "id", Format.DATA_TYPE,
      "pk1", Mapping.Use.OUTPUT, Mapping.Use.NONE, true ) );
    MAP.addMapping( new StringMapping(
      "Value", "value",
      Mapping.Use.INPUT, Mapping.Use.INPUT, false ) );
  }
}
