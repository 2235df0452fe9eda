package blackboard.db.schema;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Describes one table parsed from the schema XML. Ordering and equality go by table name alone, so
 * two definitions with the same name but different columns compare as equal.
 */
public class TableDefinition extends AbstractAvailableSchemaElement implements Comparable<TableDefinition>
{
    protected static final String XML_TABLE = "table";
    protected static final String XML_DEFAULTS_TABLE = "defaults-table";
    private static final String XML_NAME = "name";

    private String _tableName = null;
    private String _defaultsTable = null;
    private String _parentTable = null;
    private List<ColumnDefinition> _columnDefinitions = new ArrayList<ColumnDefinition>();
    private List<ForeignKeyConstraint> _foreignKeyConstraints = new ArrayList<ForeignKeyConstraint>();
    private List<UniqueConstraint> _uniqueConstraints = new ArrayList<UniqueConstraint>();
    private List<IndexDefinition> _indexDefinitions = new ArrayList<IndexDefinition>();
    private PrimaryKeyConstraint _primaryKeyConstraint = null;

    /**
     * Lower-cased column name to definition. It is rebuilt on each setColumnDefinitions call, so
     * it only tracks list changes made through that setter.
     */
    private Map<String, ColumnDefinition> _columnDefinitionByName = new HashMap<String, ColumnDefinition>();



    @Override
    public String getElementName()
    {
        return XML_TABLE;
    }

    /**
     * Parse a table element from XML.
     * 
     * @param element
     * @param defaultsTable - the defaults table name (should be {table}_def) if the table has one, else null
     * @return a table definition
     */
    protected static TableDefinition parse(Element element, String defaultsTable)
    {
        // The element is always the real table's element. For a defaults table this name becomes
        // the parent, and defaultsTable becomes this definition's own name.
        String tableName = element.getAttribute(XML_NAME);
        boolean isDefaultsTable = (null != defaultsTable);


        // A non-null defaultsTable means this call builds the defaults copy of the element rather
        // than the table itself.
        TableDefinition tableDefinition;
        if (isDefaultsTable)
        {
            StringBuilder sb = new StringBuilder();
            sb.append("This table contains the default values for the \"" + tableName + "\" table.");
            tableDefinition = new TableDefinition(defaultsTable);
            tableDefinition.setParentTable(tableName);
            // A defaults table gets a generated comment, not the element's comment, and it never
            // reads the defaults-table attribute. It therefore never has a defaults table of its
            // own.
            tableDefinition.setComment(sb.toString());
        }
        else
        {
            tableDefinition = new TableDefinition(tableName);
            tableDefinition.setDefaultsTable(element);
            tableDefinition.setComment(element);
        }

        ////////
        // Parse attributes like "availability"
        ////////
        tableDefinition.setAvailability(parseTypes(element));

        ////////
        // Parse columns
        ////////
        List<ColumnDefinition> columnDefinitions = SchemaXmlParser.getColumnDefinitions(element, tableDefinition);
        if (isDefaultsTable)
        {
            // The extra version column exists only on the defaults table and is appended after all
            // declared columns.
            columnDefinitions.add(new DefaultTableVersionColumn(defaultsTable));
        }
        // This call also builds the name lookup, so it must come before any parser that resolves
        // columns by name.
        tableDefinition.setColumnDefinitions(columnDefinitions);

        ////////
        // Parse Primary Keys
        ////////
        Node pkDef = element.getElementsByTagName("primary-key").item(0);
        // Only the first primary-key element anywhere under the table is used. When there is none,
        // the key stays null.
        if (pkDef instanceof Element)
        {
            PrimaryKeyConstraint pkConst = PrimaryKeyConstraint.parse((Element) pkDef, tableDefinition);
            tableDefinition.setPrimaryKeyConstraint(pkConst);
        }

        ////////
        // Parse Unique Constraints
        ////////
        List<UniqueConstraint> uqConsts = SchemaXmlParser.getUniqueConstraints(element, tableDefinition);
        tableDefinition.setUniqueConstraints(uqConsts);

        // A defaults table gets no foreign keys or indexes, only columns, the primary key and
        // unique constraints.
        if (!isDefaultsTable)
        {
            ////////
            // Parse Foreign Keys
            ////////
            List<ForeignKeyConstraint> fkConsts = SchemaXmlParser.getForeignKeyConstraints(element, tableDefinition);
            tableDefinition.setForeignKeyConstraints(fkConsts);

            ////////
            // Parse Indexes
            ////////
            List<IndexDefinition> indexes = SchemaXmlParser.getIndexDefinitions(element, tableDefinition);
            tableDefinition.setIndexDefinitions(indexes);

        }
        return tableDefinition;
    }

    /**
     * @param tableName
     */
    public TableDefinition(String tableName)
    {
        _tableName = tableName;
    }

    /**
     * @return the name of the database table.
     */
    public String getTableName()
    {
        return _tableName;
    }

    /**
     * @return The table that contains the default values ({table}_def), or null.
     */
    public String getDefaultsTable()
    {
        return _defaultsTable;
    }

    /**
     * A table is a defaults table when it contains the default values from another table.
     * 
     * @return true if the current table is a default table.
     */
    public boolean isDefaultsTable()
    {
        // Only parse with a defaults name sets the parent, so a table built directly by the
        // constructor is never a defaults table.
        return null != _parentTable;
    }

    /**
     * @param parentTable the table whose default values this table contains.
     */
    private void setParentTable(String parentTable)
    {
        _parentTable = parentTable;
    }

    /**
     * @return true if a table has an associated _def table containing default values.
     */
    public boolean hasDefaultsTable()
    {
        return null != _defaultsTable;
    }


    /**
     * @param element the table element, read for the name of the table containing defaults.
     */
    public void setDefaultsTable(Element element)
    {
        // When the attribute is absent, any earlier value is kept rather than cleared.
        if (element.hasAttribute(XML_DEFAULTS_TABLE))
            _defaultsTable = element.getAttribute(XML_DEFAULTS_TABLE);
    }



    /**
     * @return the columnDefinitions
     */
    public List<ColumnDefinition> getColumnDefinitions()
    {
        return _columnDefinitions;
    }

    /**
     * @return the foreignKeyConstraints
     */
    public List<ForeignKeyConstraint> getForeignKeyConstraints()
    {
        return _foreignKeyConstraints;
    }

    /**
     * @return the indexDefinitions
     */
    public List<IndexDefinition> getIndexDefinitions()
    {
        return _indexDefinitions;
    }

    /**
     * @return the primaryKeyConstraint
     */
    public PrimaryKeyConstraint getPrimaryKeyConstraint()
    {
        return _primaryKeyConstraint;
    }

    /**
     * @return the uniqueConstraints
     */
    public List<UniqueConstraint> getUniqueConstraints()
    {
        return _uniqueConstraints;
    }

    /**
     * @param pkConstraint
     */
    public void setPrimaryKeyConstraint(PrimaryKeyConstraint pkConstraint)
    {
        _primaryKeyConstraint = pkConstraint;

    }


    /**
     * @param uniqueConstraints the uniqueConstraints to set
     */
    public void setUniqueConstraints(List<UniqueConstraint> uniqueConstraints)
    {
        _uniqueConstraints = uniqueConstraints;
    }

    /**
     * @param foreignKeyConstraints the foreignKeyConstraints to set
     */
    public void setForeignKeyConstraints(List<ForeignKeyConstraint> foreignKeyConstraints)
    {
        _foreignKeyConstraints = foreignKeyConstraints;
    }

    /**
     * @param definitions the indexDefinitions to set
     */
    public void setIndexDefinitions(List<IndexDefinition> definitions)
    {
        _indexDefinitions = definitions;
    }

    /**
     * @param colDefs the columnDefinitions to set
     */
    public void setColumnDefinitions(List<ColumnDefinition> colDefs)
    {
        _columnDefinitions = colDefs;

        _columnDefinitionByName = new HashMap<String, ColumnDefinition>();
        for (ColumnDefinition colDef : _columnDefinitions)
        {
            _columnDefinitionByName.put(colDef.getColumnName().toLowerCase(), colDef);
        }
    }

    /**
     * Matching ignores case. It returns null for an unknown name and throws when columnName is
     * null.
     */
    public ColumnDefinition getColumnDefinition(String columnName)
    {
        return _columnDefinitionByName.get(columnName.toLowerCase());
    }


    @Override
    public int compareTo(TableDefinition o)
    {
        // Throws NullPointerException if either table name is null.
        return this.getTableName().compareTo(o.getTableName());
    }


    @Override
    public boolean equals(Object obj)
    {
        if (obj instanceof TableDefinition)
        {
            return 0 == this.compareTo((TableDefinition) obj);
        }
        return false;
    }


    @Override
    public int hashCode()
    {
        // Like equals, the hash uses the table name only.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((_tableName == null) ? 0 : _tableName.hashCode());
        return result;
    }



    /**
     * Convert a name prefixed with the parent table name to the same name prefixed with this
     * defaults table name.
     * 
     * @param name
     * @return the converted name, or the given name if it has no parent table prefix
     */
    protected String getDefaultsTableName(String name)
    {
        // Example: with parent "users" and this table "users_def", "users_pk1" becomes
        // "users_def_pk1". The prefix must be followed by "_", so "usersx_pk" is left unchanged.
        if (null != _parentTable)
        {
            if (name.startsWith(_parentTable + "_"))
                return name.replaceFirst(_parentTable, _tableName);
        }
        return name;
    }


    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("TableDefinition [tableName=").append(_tableName).append("]");
        return sb.toString();
    }

}
