package blackboard.servlet.attributelist;

import blackboard.persist.metadata.AttributeDefinition;
import blackboard.persist.metadata.PropertyAttributeDefinition;
import blackboard.platform.attributelist.AttributeColumnDefinition;
import blackboard.platform.attributelist.AttributeListModel;
import blackboard.servlet.form.AttributeValueRenderer;

/**
 * Renders the content of cells in a column that is derived from an attribute.
 */
public class AttributeRenderer implements AttributeListCellRenderer {

  /**
   * @see blackboard.servlet.attributelist.AttributeListCellRenderer#render(blackboard.platform.attributelist.AttributeListModel,
   *      blackboard.platform.attributelist.AttributeColumnDefinition, java.lang.Object, int, int)
   */
  @Override
  public String render(AttributeListModel model, AttributeColumnDefinition column, Object value,
          int rowIndex, int colIndex) {

    // render the attribute based on the column configuration
    AttributeColumnDefinition attrCol = column;
    // The attribute is cast to PropertyAttributeDefinition. Any other AttributeDefinition type
    // throws ClassCastException.
    AttributeDefinition attributeDef = attrCol.getAttribute();
    return AttributeValueRenderer.renderPropertyDefinition(
            (PropertyAttributeDefinition) attributeDef, value);
  }

}
