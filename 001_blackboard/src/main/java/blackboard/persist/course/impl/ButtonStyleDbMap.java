package blackboard.persist.course.impl;

import blackboard.data.course.ButtonStyle;
import blackboard.persist.impl.mapping.BbEnumMapping;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.Mapping.Use;
import blackboard.persist.impl.mapping.StringMapping;

/**
 * Maps ButtonStyle fields to columns of buttonstyles. Type and shape are stored by field name.
 */
public class ButtonStyleDbMap
{
  /**
   * Properties are bound to columns once, in the static block below, before any loader uses MAP.
   */
  public static final DbObjectMap MAP = new DbBbObjectMap(ButtonStyle.class, "buttonstyles");

  static
  {
    // Maps to the key column pk1, with use OUTPUT on one side and NONE on the other, as IdMapping
    // is given here.
    MAP.addMapping(new IdMapping("id", ButtonStyle.DATA_TYPE, "pk1", Use.OUTPUT, Use.NONE, true));
    MAP.addMapping(new StringMapping("Name", "name", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new StringMapping("Description", "description", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new StringMapping("TextColor", "text_color", Use.INPUT, Use.INPUT, false));
    BbEnumMapping type = new BbEnumMapping("Type", "type", Use.INPUT, Use.INPUT, false);
    for (ButtonStyle.Type t : ButtonStyle.Type.getValues())
    {
      // Each value is stored as its field name. Renaming a field changes the stored text, so
      // existing rows would no longer match.
      type.bind(t, t.toFieldName());
    }
    // DEFAULT is the fallback value this mapping is given.
    type.setDefault(ButtonStyle.Type.DEFAULT);
    MAP.addMapping(type);
    BbEnumMapping shape = new BbEnumMapping("Shape", "shape", Use.INPUT, Use.INPUT, false);
    for (ButtonStyle.Shape s : ButtonStyle.Shape.getValues())
    {
      shape.bind(s, s.toFieldName());
    }
    shape.setDefault(ButtonStyle.Shape.DEFAULT);
    MAP.addMapping(shape);
  }
}
