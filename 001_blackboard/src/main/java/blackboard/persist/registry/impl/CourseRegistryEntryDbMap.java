/*
 * Maps CourseRegistryEntry fields to the course_registry table. The static block fills the shared
 * MAP once, on class initialisation. The course loader builds all of its queries on this MAP,
 * using the Key and CourseId field names in its where clauses and criteria.
 */
package blackboard.persist.registry.impl;

import blackboard.data.course.Course;
import blackboard.data.registry.CourseRegistryEntry;
import blackboard.persist.impl.mapping.CalendarMapping;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.IntegerMapping;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.impl.mapping.StringMapping;

public class CourseRegistryEntryDbMap
{
  public static final DbObjectMap MAP = new DbBbObjectMap(CourseRegistryEntry.class,
    "course_registry");

  static
  {
    MAP.addMapping(new IdMapping("id", CourseRegistryEntry.DATA_TYPE, "pk1", Mapping.Use.OUTPUT, Mapping.Use.NONE, true));
    // Both timestamps are NONE for both uses, unlike the INPUT key, value, course and row status
    // columns.
    MAP.addMapping(new CalendarMapping("createdDate", "dtcreated", Mapping.Use.NONE, Mapping.Use.NONE, false));
    MAP.addMapping(new CalendarMapping("modifiedDate", "dtmodified", Mapping.Use.NONE, Mapping.Use.NONE, false));
    MAP.addMapping(new StringMapping("Key", "registry_key", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new StringMapping("Value", "registry_value", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));
    // CourseId spans two columns, crsmain_pk1 and crsmain_sos_id_pk2, so the course Id maps to a
    // column pair rather than a single key column.
    MAP.addMapping(new IdMapping("CourseId", Course.DATA_TYPE, "crsmain_pk1", "crsmain_sos_id_pk2", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new IntegerMapping("RowStatus", "row_status", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
  }
}
