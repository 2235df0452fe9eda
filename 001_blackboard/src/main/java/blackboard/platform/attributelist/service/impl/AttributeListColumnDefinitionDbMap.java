/*
 * Maps AttributeListColumnDefinitionImpl properties to columns of the attribute_list_column table.
 * The static block builds the single shared MAP that the loaders and persisters use for queries.
 * Criteria and delete queries refer to the property names given here, such as "id" and
 * "parentColumnSetId", not to the SQL column names.
 */
package blackboard.platform.attributelist.service.impl;

import blackboard.persist.impl.mapping.BooleanMapping;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.IntegerMapping;
import blackboard.persist.impl.mapping.JavaEnumMapping;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.impl.mapping.ReflectionObjectMap;
import blackboard.persist.impl.mapping.StringMapping;
import blackboard.platform.attributelist.AttributeList;
import blackboard.platform.attributelist.AttributeListColumnDefinitionImpl;
import blackboard.platform.attributelist.AttributeListTypes;

public class AttributeListColumnDefinitionDbMap extends ReflectionObjectMap
{
  public static final DbObjectMap MAP;

  public AttributeListColumnDefinitionDbMap(Class<?> objectClass, String strTableName)
  {
    super(objectClass, strTableName);
  }

  static
  {
    // MAP must be created before any addMapping call, so construction comes first in the static
    // block.
    MAP = new AttributeListColumnDefinitionDbMap(AttributeListColumnDefinitionImpl.class,
        "attribute_list_column");
    // The primary key pk1 is the only mapping whose usage arguments are OUTPUT and NONE; all the
    // other mappings use INPUT for their first usage.
    MAP.addMapping(new IdMapping("id", AttributeListColumnDefinitionImpl.DATA_TYPE, "pk1",
        Mapping.Use.OUTPUT, Mapping.Use.NONE, true));
    // References the pk1 of the parent attribute_list_column_set row; the loaders join and filter
    // on this property, and deleteByColumnSetId deletes by it.
    MAP.addMapping(new IdMapping("parentColumnSetId", AttributeList.DATA_TYPE, "attr_list_col_set_pk1",
        Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new StringMapping("attributeName", "attribute_name", Mapping.Use.INPUT,
        Mapping.Use.INPUT, false, true));
    // Stored in attribute_datatype, the column that the loader's count query matches against a
    // registry key.
    MAP.addMapping(new StringMapping("attributeEntityKey", "attribute_datatype", Mapping.Use.INPUT,
        Mapping.Use.INPUT, false, true));
    MAP.addMapping(new BooleanMapping("permanent", "permanent", Mapping.Use.INPUT, Mapping.Use.INPUT,
        false));
    MAP
        .addMapping(new BooleanMapping("sortable", "sortable", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new BooleanMapping("initialSort", "initial_sort", Mapping.Use.INPUT,
        Mapping.Use.INPUT, false));
    MAP.addMapping(new BooleanMapping("reference", "reference", Mapping.Use.INPUT, Mapping.Use.INPUT,
        false));
    MAP.addMapping(new IntegerMapping("position", "position", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new StringMapping("customLabel", "label", Mapping.Use.INPUT, Mapping.Use.INPUT, false,
        true));
    // Stores the lock type as one of the AttributeListTypes.LockType values.
    MAP.addMapping(new JavaEnumMapping("lockType", "lock_type", Mapping.Use.INPUT, Mapping.Use.INPUT,
        AttributeListTypes.LockType.values()));
  }
}
