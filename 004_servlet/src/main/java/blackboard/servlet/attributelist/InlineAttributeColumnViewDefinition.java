package blackboard.servlet.attributelist;

import blackboard.platform.attributelist.AttributeColumnDefinition;
import blackboard.platform.attributelist.AttributeListModel;
import blackboard.platform.attributelist.AttributeListTypes;

import java.io.IOException;
import java.util.HashMap;

/**
 * This class represents a dynamic column defined through an attribute column definition that
 * uses values specific to a view.
 */
public class InlineAttributeColumnViewDefinition extends AttributeColumnViewDefinition implements
        InlineRenderer {
  /**
   * Keyed by row and column index. A null matrix throws on first render.
   */
  private HashMap<CellIndex, String> _cellValueMatrix = null;


  /**
   * Initializes the view-specific attribute column definition.
   * 
   * @param name The name of the column.
   * @param region The region of the column.
   * @param lockType The lock type of the column in the view.
   * @param position The position of the column in the view cluster.
   * @param colDefinition The attribute column definition for the attribute associated with this
   *          column.
   * @param cellValueMatrix The matrix of values for the column.
   * @param properties The defined properties for this column view.
   * @param isSortable Is the column sortable?
   */
  public InlineAttributeColumnViewDefinition(String name, ColumnViewDefinition.ColumnRegion region,
          AttributeListTypes.LockType lockType, int position, AttributeColumnDefinition colDefinition,
          HashMap<CellIndex, String> cellValueMatrix, ColumnViewProperties properties, boolean isSortable) {
    // The header is null and the value comes from the matrix, not from the attribute.
    super(name, region, lockType, position, colDefinition, null, properties, isSortable);
    _cellValueMatrix = cellValueMatrix;
  }


  /**
   * @see blackboard.servlet.attributelist.ColumnViewDefinition#renderCellContents(
   *      blackboard.platform.attributelist.AttributeListModel, java.lang.Object, int, int)
   */
  @Override
  public String renderCellContents(AttributeListModel model, Object value, int rowIndex, int colIndex)
          throws IOException {

    // The lookup uses the list-wide column index, which counts from 0 over the column definitions
    // and ignores the four fixed leading cells. Its result depends on CellIndex equality.
    String strValue = _cellValueMatrix.get(new CellIndex(rowIndex, colIndex));
    if (strValue == null) {
      // A missing cell shows a literal placeholder instead of being left blank.
      strValue = "[NO VALUE]";
    }

    // render the context menu
    strValue += renderContextMenu();

    // The context menu markup is appended after the cell value, and is empty if no renderer is
    // set.
    return strValue;

  }


}
