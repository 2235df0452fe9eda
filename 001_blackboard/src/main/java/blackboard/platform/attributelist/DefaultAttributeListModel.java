package blackboard.platform.attributelist;

import java.util.ArrayList;
import java.util.List;

/**
 * Attribute list model held in memory.
 */
public class DefaultAttributeListModel implements AttributeListModel
{
  private final List<AttributeColumnDefinition> _columns;
  private List<AttributeListItem> _rows;

  public DefaultAttributeListModel( List<AttributeColumnDefinition> columns, List<AttributeListItem> rows )
  {
    // A null list becomes an empty one. A given list is kept as is, so the caller's later changes
    // show in the model.
    _columns = ( columns == null ) ? new ArrayList<AttributeColumnDefinition>() : columns;
    setRows( rows );
  }

  public List<AttributeColumnDefinition> getColumns()
  {
    return _columns;
  }

  public List<AttributeListItem> getRows()
  {
    return _rows;
  }

  public void setRows( List<AttributeListItem> rows )
  {
    // Null becomes an empty list, so getSize returns 0 instead of failing.
    _rows = ( rows == null ) ? new ArrayList<AttributeListItem>() : rows;
  }

  public int getSize()
  {
    return _rows.size();
  }

  public Object getCellValue( AttributeColumnDefinition column, int rowIndex )
  {
    // An index outside the rows throws IndexOutOfBoundsException. A row without the attribute
    // gives null.
    return _rows.get( rowIndex ).getValues().get( column.getAttributeName() );
  }
}
