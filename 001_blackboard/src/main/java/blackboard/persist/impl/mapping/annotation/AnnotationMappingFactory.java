package blackboard.persist.impl.mapping.annotation;

import blackboard.base.FormattedText;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.RowVersion;
import blackboard.persist.impl.mapping.BooleanMapping;
import blackboard.persist.impl.mapping.CalendarMapping;
import blackboard.persist.impl.mapping.ClobMapping;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.FieldObjectMap;
import blackboard.persist.impl.mapping.FloatMapping;
import blackboard.persist.impl.mapping.FormattedTextMapping;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.IntegerMapping;
import blackboard.persist.impl.mapping.JavaEnumMapping;
import blackboard.persist.impl.mapping.LongMapping;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.impl.mapping.OneColumnMapping;
import blackboard.persist.impl.mapping.RowVersionMapping;
import blackboard.persist.impl.mapping.StringMapping;
import blackboard.platform.log.LogServiceFactory;

import java.lang.reflect.Field;
import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Builds object maps from the mapping annotations of a class: {@link Table} on the class and
 * {@link Column} (with {@link PrimaryKey}, {@link RefersTo}, {@link UpdateUse}) on its fields and
 * those of its superclasses. The maps are built once per class and cached.
 */
public final class AnnotationMappingFactory
{
  /**
   * Two threads may each build a map for the same class; the later put replaces the earlier,
   * equivalent one.
   */
  private static final Map<Class<?>, DbObjectMap> MAPS = new ConcurrentHashMap<Class<?>, DbObjectMap>();

  private AnnotationMappingFactory()
  {
  }

  public static DbObjectMap getMap(Class<?> cls)
  {
    DbObjectMap map = MAPS.get(cls);
    if (map == null)
    {
      map = createMap(cls);
      MAPS.put(cls, map);
    }
    return map;
  }

  /** Drops the maps of the classes loaded by the given class loader, so the loader can be released. */
  public static void flushCache(ClassLoader classLoader)
  {
    // Classes are matched by loader identity, so flushCache(null) drops classes loaded by the
    // bootstrap loader.
    MAPS.keySet().removeIf(cls -> cls.getClassLoader() == classLoader);
  }

  private static DbObjectMap createMap(Class<?> cls)
  {
    Table table = cls.getAnnotation(Table.class);
    if (table == null)
    {
      throw new IllegalArgumentException("Class " + cls.getName() + " has no @Table annotation");
    }
    // value()[0] is the table name and must be present; a second element names the sequence;
    // further elements are ignored.
    String sequence = table.value().length > 1 ? table.value()[1] : null;
    final Set<String> primitives = new HashSet<String>();
    // The table alias is empty.
    FieldObjectMap map = new FieldObjectMap(cls, table.value()[0], "", sequence)
    {
      /** A NULL column leaves a primitive field at its default. */
      @Override
      public void setTargetValue(Object target, String mappingName, Object obj) throws PersistenceException
      {
        // primitives is filled after this map is created and is read at set time. A null for a
        // boxed field is still set.
        if (obj != null || !primitives.contains(mappingName))
        {
          super.setTargetValue(target, mappingName, obj);
        }
      }
    };

    List<Class<?>> hierarchy = new ArrayList<Class<?>>();
    // Superclasses come first, so inherited fields are mapped before the subclass's own fields.
    // Object is never scanned.
    for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass())
    {
      hierarchy.add(0, c);
    }
    for (Class<?> c : hierarchy)
    {
      for (Field field : c.getDeclaredFields())
      {
        Column column = field.getAnnotation(Column.class);
        if (column != null)
        {
          Mapping mapping = createMapping(cls, field, column);
          if (mapping != null)
          {
            map.addMapping(mapping);
            if (field.getType().isPrimitive())
            {
              // The entry is keyed by mapping name, which is the name setTargetValue receives.
              primitives.add(mapping.getName());
            }
          }
        }
      }
    }
    return map;
  }

  private static Mapping createMapping(Class<?> objectClass, Field field, Column column)
  {
    String fieldName = field.getName();
    // With no def or value, field "_title" gets mapping name "title" and column "title".
    String name = column.def().length() > 0 ? column.def() : stripUnderscore(fieldName);
    String[] columns = column.value().length > 0 ? column.value() : new String[] { stripUnderscore(fieldName) };
    boolean pk = field.isAnnotationPresent(PrimaryKey.class);
    // Inserts always take annotated fields as input; only update use can be changed.
    Mapping.Use insertUse = Mapping.Use.INPUT;
    UpdateUse updateUse = field.getAnnotation(UpdateUse.class);
    Mapping.Use eUpdateUse = updateUse == null ? Mapping.Use.INPUT : updateUse.value().getMappingUse();
    Class<?> type = field.getType();

    Mapping mapping;
    if (Id.class.isAssignableFrom(type))
    {
      RefersTo refersTo = field.getAnnotation(RefersTo.class);
      // The data type comes from @RefersTo. Failing that, a primary key uses the class itself, and
      // any other Id gets the null data type.
      DataType dataType = refersTo != null ? new DataType(refersTo.value())
                          : (pk ? new DataType(objectClass) : DataType.NULL_DATA_TYPE);
      // Only the first column is used, so annotated ids never get a pk2 column.
      mapping = new IdMapping(name, dataType, columns[0], insertUse, eUpdateUse, pk);
    }
    else if (type == String.class)
    {
      mapping = column.lob() ? new ClobMapping(name, columns[0], insertUse, eUpdateUse, pk, column.multiByte())
                             : new StringMapping(name, columns[0], insertUse, eUpdateUse, pk, column.multiByte());
    }
    else if (type == boolean.class || type == Boolean.class)
    {
      mapping = new BooleanMapping(name, columns[0], insertUse, eUpdateUse, pk);
    }
    else if (Calendar.class.isAssignableFrom(type))
    {
      mapping = new CalendarMapping(name, columns[0], insertUse, eUpdateUse, pk);
    }
    else if (type == int.class || type == Integer.class)
    {
      mapping = new IntegerMapping(name, columns[0], insertUse, eUpdateUse, pk);
    }
    else if (type == long.class || type == Long.class)
    {
      mapping = new LongMapping(name, columns[0], insertUse, eUpdateUse, pk);
    }
    else if (type == float.class || type == Float.class)
    {
      mapping = new FloatMapping(name, columns[0], insertUse, eUpdateUse, pk);
    }
    else if (type == double.class || type == Double.class)
    {
      mapping = new DoubleMapping(name, columns[0], insertUse, eUpdateUse, pk);
    }
    else if (type == FormattedText.class)
    {
      // Without a second column, the type column is the text column plus "_type", e.g. "body"
      // gives "body_type".
      mapping = new FormattedTextMapping(name, columns[0], columns.length > 1 ? columns[1] : columns[0] + "_type",
                                         insertUse, eUpdateUse, pk, column.multiByte(), column.lob());
    }
    else if (type.isEnum())
    {
      mapping = new JavaEnumMapping(name, columns[0], insertUse, eUpdateUse, pk,
                                    (Enum<?>[]) type.getEnumConstants());
    }
    else if (type == RowVersion.class)
    {
      // A row version ignores the insert and update uses and the primary key flag.
      mapping = new RowVersionMapping(name, columns[0]);
    }
    else
    {
      // An unsupported field type is logged and skipped, so the rest of the class is still mapped.
      LogServiceFactory.getInstance().logWarning("Field " + objectClass.getName() + "." + fieldName + " of type "
                                                 + type.getName() + " cannot be mapped by annotation; skipped.");
      return null;
    }
    ((blackboard.persist.impl.mapping.AbstractMapping) mapping).setPhysicalName(fieldName);
    return mapping;
  }

  private static String stripUnderscore(String fieldName)
  {
    // Only one leading underscore is removed, so "__x" becomes "_x".
    return fieldName.startsWith("_") ? fieldName.substring(1) : fieldName;
  }

  /** Maps a Double to a numeric column. */
  private static final class DoubleMapping extends OneColumnMapping
  {
    DoubleMapping(String name, String column, Mapping.Use insertUse, Mapping.Use updateUse, boolean pk)
    {
      super(name, column, insertUse, updateUse, pk);
    }

    public Object unmarshall(blackboard.persist.Container container, ResultSet rst, String alias)
        throws SQLException
    {
      // getDouble returns 0.0 for NULL, so wasNull is needed to return null instead.
      double d = rst.getDouble(getFullColumnName(alias));
      return rst.wasNull() ? null : Double.valueOf(d);
    }

    public Object unmarshall(blackboard.persist.Container container, CallableStatement stmt, int pos)
        throws SQLException
    {
      double d = stmt.getDouble(pos);
      return stmt.wasNull() ? null : Double.valueOf(d);
    }

    public int marshall(blackboard.persist.Container container, PreparedStatement stmt, int pos, Object obj)
        throws SQLException
    {
      if (obj == null)
      {
        stmt.setNull(pos, Types.DOUBLE);
      }
      else
      {
        // Any Number is accepted and bound as its double value.
        stmt.setDouble(pos, ((Number) obj).doubleValue());
      }
      return 1;
    }

    public void registerOutParameter(CallableStatement stmt, int pos) throws SQLException
    {
      stmt.registerOutParameter(pos, Types.DOUBLE);
    }

    @Override
    protected Object convertToObject(String value)
    {
      // Null or non-numeric text throws, as Double.valueOf does.
      return Double.valueOf(value);
    }

    @Override
    protected String convertToString(Object value)
    {
      return value.toString();
    }
  }
}
