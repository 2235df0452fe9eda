package com.bridelin.storageServer.admin.widgets;

import java.util.HashMap;

/**This contains all the meta data required by the OrderedTable tag.
 * In order to be able to display data in a table it is used by objects implementing
 * applicaton specific methods.
 */
public interface OrderedTableModel 
{
	
	/**
	 * Tells whether the order of the data can be changed.
	 * @return true if the rows can be reordered
	 */
	public boolean canChangeOrder();
	
	
	/**Returns a list of objects which need to be displayed. It must be ordered by the order they 
	 * are to be displayed.
	 * @return a list of objects needing to be displayed in the table.
	 */
	public Object[] getOrderedObjects();
	
	/**For a single object, this returns an array containing the information needing to be displayed.
	 * @param p_obj The object from which data is retrieved. This is one of the objects defined in getOrderedObjects()
	 * @return data from a single object needing to be displayed in the table
	 */
	public String[] getTableData(Object p_obj) throws Exception;
	
	/**Returns the headers for the table as a String array
	 * @return an array of Strings representing the column headers as strings.
	 */
	public String[] getUntranslatedHeaders();
	
	/**
	 * @return A set of parameters which can be applied to each column header.
	 * For example valign, align can be set to this row.
	 */
	public String[][] getHeaderParams();
	
	/**Given an object, return a unique identifier for this item
	 * @param p_obj - The object which the id is needed from
	 * @return A unique identifier for the object
	 */
	public String getRowID(Object p_obj) throws Exception;
	
	/**Returns the relative path starting from the serverlet context, to the 
	 * target of the form. (if any)
	 * 
	 * @return the path of the form target
	 */
	public String getTargetJSP();
	
	/**
	 * Tells whether the passed in object should be selected.
	 * 
	 * @param p_obj
	 * @return true if the row is selected
	 */
	public boolean isRowSelected(Object p_obj) throws Exception;

	/**
	 * Tells the fully-qualified name of the class that is responsible for 
	 * processing the actions on this table.
	 * 
	 * @return the controller class name
	 */
	public String getAssociatedController();
	
	/**
	 * Returns a hashmap of items that should be passed as hidden
	 * form values.  Both keys and values should be Strings.
	 * Return an empty HashMap if there are no hidden values.
	 * 
	 * @return the hidden form values
	 */
	public HashMap getExtraHiddenItems();

}
