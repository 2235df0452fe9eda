package blackboard.platform.attributelist;

import java.util.List;

/**
 * The data of an attribute list view: its columns and its rows.
 */
public interface AttributeListModel
{
  List<AttributeColumnDefinition> getColumns();

  List<AttributeListItem> getRows();

  /**
   * Replaces all rows; row indexes given to getCellValue refer to the new list.
   */
  void setRows( List<AttributeListItem> rows );

  /**
   * @return the number of rows
   */
  int getSize();

  /**
   * @return the value shown in the row for the column, null when the row has none
   */
  Object getCellValue( AttributeColumnDefinition column, int rowIndex );
}
