package blackboard.servlet.attributelist;

import blackboard.platform.attributelist.AttributeColumnDefinition;
import blackboard.platform.attributelist.AttributeListModel;

/**
 * Implementations may return null; AttributeColumnViewDefinition then renders only the context
 * menu.
 */
public interface AttributeListCellRenderer
{
	
	/** 
	 * Render the value of a single cell, as found 
	 * in the Map of an AttributeListItem under the corresponding
	 * column name key.
	 */
	public String render(AttributeListModel model,
	                     AttributeColumnDefinition colDefinition,
	                     Object cellValue,
	                     int rowIndex, int colIndex);
}
