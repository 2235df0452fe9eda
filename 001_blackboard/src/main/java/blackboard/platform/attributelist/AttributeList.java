package blackboard.platform.attributelist;

import blackboard.data.AbstractIdentifiable;
import blackboard.persist.DataType;
import blackboard.persist.metadata.service.EntityTypeRegistryFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * An attribute list (attribute_list_column_set): the columns a list view of one entity type shows,
 * in order, plus the permanent columns always loaded with it.
 */
public class AttributeList extends AbstractIdentifiable
{
  /**
   * Type key under which attribute lists are handled by the persistence layer.
   */
  public static final DataType DATA_TYPE = new DataType( AttributeList.class );

  /** Orders columns by position; columns at the same position keep the order they were added in. */
  private static final Comparator<AttributeColumnDefinition> BY_POSITION = new Comparator<AttributeColumnDefinition>()
  {
    public int compare( AttributeColumnDefinition c1, AttributeColumnDefinition c2 )
    {
      int result = Integer.compare( c1.getPosition(), c2.getPosition() );
      // Ties never compare equal, so the TreeSet keeps every column at a shared position, the
      // later-added one after the earlier. Only the same instance compares 0, so adding it twice
      // stores it once.
      return ( result != 0 || c1 == c2 ) ? result : 1;
    }
  };

  private String _entityKey;
  private String _handle;
  private boolean _customizable;
  /**
   * A new list is of kind Default until setType is called.
   */
  private AttributeListTypes.ColumnType _type = AttributeListTypes.ColumnType.Default;
  private ListId _listId;
  /**
   * Positions may repeat here, unlike in a set ordered by the columns' own compareTo.
   */
  private final SortedSet<AttributeColumnDefinition> _columns = new TreeSet<AttributeColumnDefinition>( BY_POSITION );
  private final List<PermanentColumnDefinition> _permanentColumns = new ArrayList<PermanentColumnDefinition>();

  /**
   * @return the key of the entity type the list shows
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
   * @return the data type of the entity the list shows
   */
  public DataType getEntityDataType()
  {
    // Resolved through the registry on every call; nothing is cached on the list.
    return EntityTypeRegistryFactory.getInstance().getDataType( _entityKey );
  }

  public String getHandle()
  {
    return _handle;
  }

  public void setHandle( String handle )
  {
    _handle = handle;
  }

  public boolean isCustomizable()
  {
    return _customizable;
  }

  public void setCustomizable( boolean customizable )
  {
    _customizable = customizable;
  }

  public AttributeListTypes.ColumnType getType()
  {
    return _type;
  }

  public void setType( AttributeListTypes.ColumnType type )
  {
    _type = type;
  }

  public ListId getListId()
  {
    return _listId;
  }

  public void setListId( ListId listId )
  {
    _listId = listId;
  }

  /**
   * @return the visible columns by position; changes to the set change the list
   */
  public SortedSet<AttributeColumnDefinition> getColumns()
  {
    return _columns;
  }

  public void add( AttributeColumnDefinition column )
  {
    // A distinct column whose position is already taken is still added.
    _columns.add( column );
  }

  public void addAll( Collection<? extends AttributeColumnDefinition> columns )
  {
    _columns.addAll( columns );
  }

  public List<PermanentColumnDefinition> getPermanentColumns()
  {
    return _permanentColumns;
  }

  public void addPermanentColumn( PermanentColumnDefinition column )
  {
    // Kept in insertion order; the same column can be added more than once.
    _permanentColumns.add( column );
  }

  public void addAllPermanentColumns( Collection<PermanentColumnDefinition> columns )
  {
    _permanentColumns.addAll( columns );
  }
}
