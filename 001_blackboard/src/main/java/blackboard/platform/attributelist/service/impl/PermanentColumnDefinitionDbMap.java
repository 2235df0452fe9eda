/*
 * Maps PermanentColumnDefinition objects to rows of the attribute_list_perm_column table through
 * one shared map. The static block registers five property-to-column mappings on that map once,
 * when the class loads: the id, the owning list's id, the attribute name and its datatype key, and
 * the reference flag.
 */
package blackboard.platform.attributelist.service.impl;

import blackboard.persist.impl.mapping.BooleanMapping;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.impl.mapping.ReflectionObjectMap;
import blackboard.persist.impl.mapping.StringMapping;
import blackboard.platform.attributelist.AttributeList;
import blackboard.platform.attributelist.AttributeListColumnDefinitionImpl;
import blackboard.platform.attributelist.PermanentColumnDefinition;

public class PermanentColumnDefinitionDbMap extends ReflectionObjectMap
{

  public static final DbObjectMap MAP = new PermanentColumnDefinitionDbMap(PermanentColumnDefinition.class,
      "attribute_list_perm_column");
  
  static{
    // This id mapping uses OUTPUT and NONE, while the other four mappings take INPUT for both
    // uses.
    MAP.addMapping(new IdMapping("id", AttributeListColumnDefinitionImpl.DATA_TYPE, "pk1", Mapping.Use.OUTPUT, Mapping.Use.NONE, true));
    // Links each permanent column row to the id of the list that owns it.
    MAP.addMapping(new IdMapping("parentColumnSetId", AttributeList.DATA_TYPE, "attr_list_col_set_pk1", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new StringMapping("attributeName", "attribute_name", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));
    MAP.addMapping(new StringMapping("attributeEntityKey", "attribute_datatype", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));
    MAP.addMapping(new BooleanMapping("reference", "reference", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
  }
  
  public PermanentColumnDefinitionDbMap(Class<?> objectClass, String strTableName)
  {
    super(objectClass, strTableName);
  }

}
