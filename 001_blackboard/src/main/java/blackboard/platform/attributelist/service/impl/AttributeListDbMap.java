/*
 * Maps AttributeList properties to columns of the attribute_list_column_set table. The static
 * block builds the shared MAP used for list queries, for deletes and as the join target in column
 * queries. The loaders select a list by its "handle" and "type" properties.
 */
package blackboard.platform.attributelist.service.impl;

import blackboard.persist.impl.mapping.BooleanMapping;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.JavaEnumMapping;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.impl.mapping.ReflectionObjectMap;
import blackboard.persist.impl.mapping.StringMapping;
import blackboard.platform.attributelist.AttributeList;
import blackboard.platform.attributelist.AttributeListTypes;

public class AttributeListDbMap extends ReflectionObjectMap
{
  public static final DbObjectMap MAP;

  public AttributeListDbMap(Class<?> objectClass, String strTableName)
  {
    super(objectClass, strTableName);
  }

  static
  {
    // MAP is created before its mappings are added.
    MAP = new AttributeListDbMap(AttributeList.class, "attribute_list_column_set");

    MAP.addMapping(new IdMapping("id", AttributeList.DATA_TYPE, "pk1", Mapping.Use.OUTPUT, Mapping.Use.NONE,
        true));
    // entityKey and handle use INPUT and NONE as their usage arguments, while customizable and
    // type use INPUT for both.
    MAP.addMapping(new StringMapping("entityKey", "entity_datatype", Mapping.Use.INPUT, Mapping.Use.NONE,
        false, true));
    MAP.addMapping(new StringMapping("handle", "handle", Mapping.Use.INPUT, Mapping.Use.NONE, false, true));
    MAP.addMapping(new BooleanMapping("customizable", "customizable", Mapping.Use.INPUT, Mapping.Use.INPUT,
        false));
    // type holds an AttributeListTypes.ColumnType value, Default or Customized, which the loaders
    // filter on.
    MAP.addMapping(new JavaEnumMapping("type", "type", Mapping.Use.INPUT, Mapping.Use.INPUT, AttributeListTypes.ColumnType
        .values()));
  }
}
