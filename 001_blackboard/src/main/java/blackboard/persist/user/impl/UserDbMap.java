package blackboard.persist.user.impl;

import blackboard.base.BbEnum;
import blackboard.data.BbAttribute;
import blackboard.data.datasource.BbDataSource;
import blackboard.data.role.PortalRole;
import blackboard.data.user.User;
import blackboard.data.user.UserColumnMapping;
import blackboard.persist.DataType;
import blackboard.persist.impl.mapping.BbEnumMapping;
import blackboard.persist.impl.mapping.BooleanMapping;
import blackboard.persist.impl.mapping.CalendarMapping;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.IntegerMapping;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.impl.mapping.StringMapping;

/**
 * The map of {@link User} to the users table. The columns and the user attributes they hold are
 * those of {@link UserColumnMapping}; the kind of each mapping follows the type of the attribute.
 */
public final class UserDbMap
{
  /**
   * Built once, when the class is loaded. Each UserColumnMapping constant becomes one mapped
   * column.
   */
  public static final DbObjectMap MAP = createMap(User.class, "users");

  private UserDbMap()
  {
  }

  static DbBbObjectMap createMap(Class<? extends User> userClass, String table)
  {
    DbBbObjectMap map = new DbBbObjectMap(userClass, table);
    // The fresh User is used only to look up attribute types and enum default values.
    User prototype = new User();
    for (UserColumnMapping column : UserColumnMapping.values())
    {
      map.addMapping(createMapping(prototype, column.name(), column.getUserDefString()));
    }
    return map;
  }

  /** @return the mapping of the column for the user attribute, by the attribute's type. */
  static Mapping createMapping(User prototype, String column, String name)
  {
    Mapping.Use in = Mapping.Use.INPUT;
    if ("pk1".equals(column))
    {
      return new IdMapping(name, User.DATA_TYPE, column, Mapping.Use.NONE, Mapping.Use.NONE, true);
    }
    BbAttribute attribute = prototype.getBbAttributes().getBbAttribute(name);
    // A name with no attribute on the prototype falls back to a string mapping.
    BbAttribute.Type type = attribute == null ? BbAttribute.Type.STRING : attribute.getType();
    if (type == BbAttribute.Type.ID)
    {
      // Only data_src_pk1 is a data source id. Every other id-typed column is mapped as a portal
      // role id.
      DataType dataType = "data_src_pk1".equals(column) ? BbDataSource.DATA_TYPE : PortalRole.DATA_TYPE;
      return new IdMapping(name, dataType, column, in, in, false);
    }
    if (type == BbAttribute.Type.BOOLEAN)
    {
      return new BooleanMapping(name, column, in, in, false);
    }
    if (type == BbAttribute.Type.CALENDAR)
    {
      return new CalendarMapping(name, column, in, in, false);
    }
    if (type == BbAttribute.Type.INTEGER)
    {
      return new IntegerMapping(name, column, in, in, false);
    }
    // An enum attribute whose value is null on the prototype falls through to a plain string
    // mapping.
    if (type == BbAttribute.Type.BBENUM && attribute.getValue() != null)
    {
      // each value is stored as its field name
      BbEnum value = (BbEnum) attribute.getValue();
      BbEnumMapping mapping = new BbEnumMapping(name, column, in, in, false);
      for (BbEnum e : BbEnum.getValues(value.getClass()))
      {
        mapping.bind(e, e.toFieldName());
      }
      mapping.setDefault(BbEnum.getDefault(value.getClass()));
      return mapping;
    }
    return new StringMapping(name, column, in, in, false, true);
  }
}
