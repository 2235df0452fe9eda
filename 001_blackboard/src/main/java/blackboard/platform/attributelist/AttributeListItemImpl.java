package blackboard.platform.attributelist;

import blackboard.persist.DataType;
import blackboard.persist.Id;

import java.util.HashMap;
import java.util.Map;

/**
 * A row of an attribute list, filled value by value as it is read.
 */
public class AttributeListItemImpl implements AttributeListItem
{
  /** Name of the value holding the id of the listed object. */
  public static final String ID_ATTRIBUTE = "id";

  private final DataType _entityType;
  private final Map<String, Object> _values = new HashMap<String, Object>();

  public AttributeListItemImpl( DataType entityType )
  {
    _entityType = entityType;
  }

  public DataType getEntityType()
  {
    return _entityType;
  }

  public void addValue( String name, Object value )
  {
    // A later value under the same name replaces the earlier one. HashMap also accepts null
    // values.
    _values.put( name, value );
  }

  public Map<String, Object> getValues()
  {
    return _values;
  }

  public Id getBaseObjectId()
  {
    Object id = _values.get( ID_ATTRIBUTE );
    // Null when no id value was added, or when it is not an Id.
    return ( id instanceof Id ) ? (Id) id : null;
  }
}
