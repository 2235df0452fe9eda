package blackboard.platform.attributelist;

import blackboard.data.AbstractIdentifiable;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.metadata.PropertyAttributeDefinition;
import blackboard.persist.metadata.service.AttributeDefinitionManagerFactory;
import blackboard.persist.metadata.service.EntityTypeRegistryFactory;
import blackboard.util.StringUtil;

/**
 * A stored column of an attribute list (attribute_list_column). Columns sort by position.
 */
public class AttributeListColumnDefinitionImpl extends AbstractIdentifiable
  implements AttributeColumnDefinition, Comparable<AttributeListColumnDefinitionImpl>
{
  public static final DataType DATA_TYPE = new DataType( AttributeListColumnDefinitionImpl.class );

  private Id _parentColumnSetId;
  private String _attributeName;
  private String _attributeEntityKey;
  private boolean _permanent;
  private boolean _sortable;
  private boolean _initialSort;
  private boolean _reference;
  private int _position;
  private String _customLabel;
  /**
   * Columns start unlocked.
   */
  private AttributeListTypes.LockType _lockType = AttributeListTypes.LockType.none;
  private String _entityKey;
  /**
   * No default; null until set.
   */
  private AttributeListTypes.ColumnType _columnType;

  /**
   * @return the definition of the attribute <code>attributeName</code> of the entity registered
   *         under <code>entityKey</code>
   */
  static PropertyAttributeDefinition findAttribute( String entityKey, String attributeName )
  {
    // Looked up on every call, so an attribute registered later is found without rebuilding the
    // column.
    DataType dataType = EntityTypeRegistryFactory.getInstance().getDataType( entityKey );
    return AttributeDefinitionManagerFactory.getInstance().getPropertyDefinition( dataType, attributeName );
  }

  /**
   * @return a copy of the column, with the same id
   */
  public AttributeListColumnDefinitionImpl copy()
  {
    AttributeListColumnDefinitionImpl copy = new AttributeListColumnDefinitionImpl();
    // The copy keeps the id, so it stands for the same stored column. Fields are copied one by
    // one; a new field must be added here or copies lose it.
    copy.setId( getId() );
    copy._parentColumnSetId = _parentColumnSetId;
    copy._attributeName = _attributeName;
    copy._attributeEntityKey = _attributeEntityKey;
    copy._permanent = _permanent;
    copy._sortable = _sortable;
    copy._initialSort = _initialSort;
    copy._reference = _reference;
    copy._position = _position;
    copy._customLabel = _customLabel;
    copy._lockType = _lockType;
    copy._entityKey = _entityKey;
    copy._columnType = _columnType;
    return copy;
  }

  public PropertyAttributeDefinition getAttribute()
  {
    // Uses the attribute's own entity key, not the list's entity key, so an attribute of another
    // entity type is looked up there.
    return findAttribute( _attributeEntityKey, _attributeName );
  }

  public String getColumnName()
  {
    return _attributeName;
  }

  public String getLabel()
  {
    // When StringUtil counts the custom label as empty, the attribute name is shown instead.
    return StringUtil.isEmpty( _customLabel ) ? _attributeName : _customLabel;
  }

  public int compareTo( AttributeListColumnDefinitionImpl other )
  {
    // Columns at the same position compare as 0 here. AttributeList orders its set with its own
    // comparator, which keeps both.
    return Integer.compare( _position, other._position );
  }

  public Id getParentColumnSetId()
  {
    return _parentColumnSetId;
  }

  public void setParentColumnSetId( Id parentColumnSetId )
  {
    _parentColumnSetId = parentColumnSetId;
  }

  public String getAttributeName()
  {
    return _attributeName;
  }

  public void setAttributeName( String attributeName )
  {
    _attributeName = attributeName;
  }

  public String getAttributeEntityKey()
  {
    return _attributeEntityKey;
  }

  public void setAttributeEntityKey( String attributeEntityKey )
  {
    _attributeEntityKey = attributeEntityKey;
  }

  public boolean isPermanent()
  {
    return _permanent;
  }

  public void setPermanent( boolean permanent )
  {
    _permanent = permanent;
  }

  public boolean isSortable()
  {
    return _sortable;
  }

  public void setSortable( boolean sortable )
  {
    _sortable = sortable;
  }

  public boolean isInitialSort()
  {
    return _initialSort;
  }

  public void setInitialSort( boolean initialSort )
  {
    _initialSort = initialSort;
  }

  public boolean isReference()
  {
    return _reference;
  }

  public void setReference( boolean reference )
  {
    _reference = reference;
  }

  public int getPosition()
  {
    return _position;
  }

  public void setPosition( int position )
  {
    _position = position;
  }

  public String getCustomLabel()
  {
    return _customLabel;
  }

  public void setCustomLabel( String customLabel )
  {
    _customLabel = customLabel;
  }

  public AttributeListTypes.LockType getLockType()
  {
    return _lockType;
  }

  public void setLockType( AttributeListTypes.LockType lockType )
  {
    _lockType = lockType;
  }

  /**
   * @return the entity key of the list the column belongs to
   */
  public String getEntityKey()
  {
    return _entityKey;
  }

  public void setEntityKey( String entityKey )
  {
    _entityKey = entityKey;
  }

  /**
   * @return the kind of the list the column belongs to
   */
  public AttributeListTypes.ColumnType getColumnType()
  {
    return _columnType;
  }

  public void setColumnType( AttributeListTypes.ColumnType columnType )
  {
    _columnType = columnType;
  }
}
