package blackboard.persist.impl.mapping;

import blackboard.util.StringUtil;

import java.util.Objects;

/**
 * Derived DbObjectMap that uses direct field access.
 */
public class FieldObjectMap extends SimpleDbObjectMap
{
  /**
   * One stateless handler instance is shared by every map of this type.
   */
  private static final ValueHandler DEFAULT_VALUE_HANDLER = new FieldValueHandler();
  private String _primarySequence = null;

  /**
   * Constructor.
   *
   * @param objectClassName - class name
   * @param strTableName - table name.
   */
  public FieldObjectMap(Class<?> objectClassName, String strTableName)
  {
    // An empty alias and no sequence, so the base class supplies the sequence name.
    this(objectClassName, strTableName, "", null);
  }

  /**
   * Constructor.
   *
   * @param objectClassName - class name
   * @param strTableName - table name
   * @param tableAlias - table alias
   * @param primarySequence - primary sequence name
   */
  public FieldObjectMap(Class<?> objectClassName, String strTableName, String tableAlias, String primarySequence)
  {
    super(objectClassName, strTableName, tableAlias, DEFAULT_VALUE_HANDLER);
    // Empty and null sequence names are both stored as null, so equals and hashCode treat them
    // alike.
    if (StringUtil.notEmpty(primarySequence))
    {
      _primarySequence = primarySequence;
    }
    else
    {
      _primarySequence = null;
    }
  }

  /**
   * @{@inheritDoc}
   */
  @Override
  public boolean equals(Object obj)
  {
    if (obj instanceof FieldObjectMap)
    {
      FieldObjectMap map = (FieldObjectMap)obj;
      // Two maps are equal only when class, table, alias and sequence all match.
      return Objects.equals(_objectClass, map._objectClass) &&
             Objects.equals(_tableName, map._tableName) &&
             Objects.equals(_tableAlias, map._tableAlias) &&
             Objects.equals(_primarySequence, map._primarySequence);
    }

    return false;
  }

  /**
   * @{@inheritDoc}
   */
  @Override
  public int hashCode()
  {
    return Objects.hash(_objectClass, _tableName, _tableAlias, _primarySequence);
  }

  /**
   * @{@inheritDoc}
   */
  @Override
  public String getPrimaryKeySequenceName()
  {
    // An explicit sequence wins; otherwise the base class rule applies.
    if (_primarySequence != null)
    {
      return _primarySequence;
    }

    return super.getPrimaryKeySequenceName();
  }
}
