package blackboard.servlet.attributelist;

import blackboard.platform.attributelist.AttributeListModel;
import blackboard.platform.attributelist.AttributeListTypes;

import java.util.HashMap;

/**
 * This class represents a column defined only for a view. It renders the supplied value.
 */
public class InlineColumnViewDefinition extends ColumnViewDefinition implements InlineRenderer {
  
  
  /**
   * Values are keyed by CellIndex, so a lookup depends on CellIndex equality and hashing. A null
   * matrix throws on first render.
   */
  private HashMap<CellIndex, String> _cellValueMatrix = null;

  /**
   * Initializes the inline column view definition.
   * 
   * @param name The name of the column.
   * @param columnHeader The column header.
   * @param region The region for the column
   * @param lockType The lock type for the column.
   * @param position The position of the column in the column cluster.
   * @param cellValueMatrix The collection of values for the column. This matrix should be
   * keyed by an instance of {@link CellIndex} and the values should be strings.
   * @param properties The defined properties for this column view.
   * @param isSortable Is the column sortable?
   */
  public InlineColumnViewDefinition(String name, String columnHeader, ColumnViewDefinition.ColumnRegion region,
                                    AttributeListTypes.LockType lockType, int position,
                                    HashMap<CellIndex, String> cellValueMatrix, ColumnViewProperties properties,
                                    boolean isSortable) {
    super(name, columnHeader, region, lockType, position, properties, isSortable);
    _cellValueMatrix = cellValueMatrix;
  }

  /**
   * Render the value contained by a cell in the column.
   */
  @Override
  public String renderCellContents(
    AttributeListModel model,
    Object value,
    int rowIndex,
    int colIndex) {

    // The model and value arguments are not used; only the row and column indexes select the text.
    String strValue = _cellValueMatrix.get(new CellIndex(rowIndex, colIndex));
    // Same placeholder as the attribute variant. Unlike that variant, no context menu is appended
    // here.
    if (strValue == null) strValue = "[NO VALUE]";

    return strValue;
  }


}
