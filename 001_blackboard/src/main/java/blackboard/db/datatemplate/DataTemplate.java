package blackboard.db.datatemplate;

import blackboard.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 ***************************************************************************************
 * Stores the column names as list for a table. It can represent normal tables or
 * their defaults tables. A defaults table takes over the key, update and column names
 * of its normal table, with the primary key column renamed to the defaults table's one.
 */
public class DataTemplate {
	
	private final String _tableName;
	private final List<String> _columnNames;
    private final List<String> _keyColumnNames;
    private final List<String> _updateColumnNames;
	private final boolean _insertViaProc;
	private final boolean _readonly;
	private final String _defaultsTableName;
	private boolean _isDefaultsTable;
	
	private Map<String, Integer> _columnPositionMap;
	
	/**
	 * Creates a defaults data template for the passed in template.
	 * @param dataTemplate Data template of the normal table
	 */
	public DataTemplate(DataTemplate dataTemplate)
	{
	    // The defaults template takes the normal template's defaults table as its own name and has
	    // no defaults table of its own, so isAllowReinserts() returns true for it.
	    this(dataTemplate.getDefaultsTableName(),
            dataTemplate.getInsertViaStoredProcedure(),
            dataTemplate.isReadonly(),
            null);
	    _isDefaultsTable = true;
	    
	    addKeyColumnNames(dataTemplate.getKeyColumnNames());
	    addUpdateColumnNames(dataTemplate.getUpdateColumnNames());
	    
	    // The column list is derived from the normal template, so keys and update columns are
	    // copied first, and only the primary key column is renamed.
	    setColumnNames(getDefaultsTableColumnNames(dataTemplate));
    }
	
	public DataTemplate(String tableName, boolean insertViaProc, boolean readonly) {
		this(tableName, insertViaProc, readonly, null);
	}
	
	public DataTemplate(String tableName, boolean insertViaProc, boolean readonly, String defaultsTableName) {
		_tableName = tableName;
		_columnNames = new ArrayList<String>();
        _keyColumnNames = new ArrayList<String>();
        _updateColumnNames = new ArrayList<String>();
		// The position map is built lazily on first lookup; null means it must be rebuilt from the
		// current column list.
		_columnPositionMap = null;
		_insertViaProc = insertViaProc;
		_readonly = readonly;
		_defaultsTableName = defaultsTableName;
	}
	
	/**
	 * Builds the column names for a Defaults DataTemplate based on a DataTemplate for a normal table.
	 * @param normalTableDatatemplate DataTemplate for a table (not defaults table)
	 * @return Column names of the normal table, with its primary key column replaced by the defaults table's one
	 */
	private List<String> getDefaultsTableColumnNames(DataTemplate normalTableDatatemplate)
	{
	    String normalTableName = normalTableDatatemplate.getTableName();
        String defaultsTableName = normalTableDatatemplate.getDefaultsTableName();
	    List<String> newColumnNames = new ArrayList<String>();
	    
	    for (String columnName : normalTableDatatemplate.getColumnNames())
	    {
	        // Reassign primary key
            if (StringUtil.isEqual(MpkMap.getMpkColumnName(normalTableName), columnName))
            {
                columnName = MpkMap.getMpkColumnName(defaultsTableName);
            }
            
            newColumnNames.add(columnName);
        }
	    
	    return newColumnNames;
	}
	
	public String getTableName() {
		return _tableName;
	}

	public boolean getInsertViaStoredProcedure() {
		return _insertViaProc;
	}
	
	public boolean isReadonly() {
		return _readonly;
	}
	
	/**
	 * Indicates whether this data template can be used to insert into its table mutiple times
	 * @return False if a defaults table exists; else true
	 */
	public boolean isAllowReinserts()
	{
	    // Reinserts are allowed only when no defaults table name was given; a defaults template
	    // itself passes null here.
	    return null == _defaultsTableName;
	}
	
	public String getDefaultsTableName() {
	    return _defaultsTableName;
	}
	
	/**
	 * Indicates whether this data template represents a defaults table
	 * @return True if this template is for a defaults table; else false
	 */
	public boolean isDefaultsTable()
	{
	    return _isDefaultsTable;
    }
	
	/**
     * @param isDefaultsTable True if this template is for a defaults table; else false
     */
    public void setIsDefaultsTable(boolean isDefaultsTable)
    {
        _isDefaultsTable = isDefaultsTable;
    }

    public List<String> getColumnNames() {
		return _columnNames;
	}
	
	public void setColumnNames(List<String> columnNames) {
		_columnNames.clear();
		_columnNames.addAll(columnNames);
		// Dropping the cached map forces getColumnPosition to rebuild it from the new list, so
		// positions never go stale after a reset.
		_columnPositionMap = null;
	}
	
	public void addKeyColumnNames(List<String> keyColumnNames) {
	    _keyColumnNames.addAll(keyColumnNames);
    }
	
	public List<String> getKeyColumnNames() {
	    return _keyColumnNames;
    }
	
	public void addUpdateColumnNames(List<String> updateColumnNames) {
        _updateColumnNames.addAll(updateColumnNames);
    }
    
    public List<String> getUpdateColumnNames() {
        return _updateColumnNames;
    }
    
	private Map<String, Integer> getColumnPositionMap() {
		if (null == _columnPositionMap) {
			_columnPositionMap = new HashMap<String, Integer>();
			int i = 0;
			for (String S : _columnNames) {
				// With duplicate names the later position overwrites the earlier one, so the last
				// occurrence wins.
				_columnPositionMap.put(S.toLowerCase(), i++);
			}
		}

		return _columnPositionMap;
	}
	
	public int getColumnPosition(String columnName) {
		// Lookup lowercases the requested name to match the lowercased map keys, so column
		// names are found regardless of case; for example "UserId" is looked up as
		// "userid".
		Integer positionFromMap = getColumnPositionMap().get(columnName.toLowerCase());
		if (null != positionFromMap)
		{
			return positionFromMap.intValue();
		}
		
		// -1 means the column is not in this template.
		return -1;
	}
}
