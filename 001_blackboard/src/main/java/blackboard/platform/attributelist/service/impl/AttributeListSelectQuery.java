package blackboard.platform.attributelist.service.impl;

import blackboard.persist.DataType;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.AbstractDbUnmarshaller;
import blackboard.persist.impl.DbUnmarshaller;
import blackboard.persist.impl.SimpleJoinQuery;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMapFactory;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.metadata.DbObjectMapFactoryBuilder;
import blackboard.persist.metadata.PropertyAttributeDefinition;
import blackboard.persist.metadata.ReferenceAttribute;
import blackboard.persist.metadata.service.AttributeDefinitionManager;
import blackboard.persist.metadata.service.AttributeDefinitionManagerFactory;
import blackboard.persist.metadata.service.EntityTypeRegistry;
import blackboard.persist.metadata.service.EntityTypeRegistryFactory;
import blackboard.platform.attributelist.AttributeColumn;
import blackboard.platform.attributelist.AttributeColumnDefinition;
import blackboard.platform.attributelist.AttributeList;
import blackboard.platform.attributelist.AttributeListItemImpl;
import blackboard.platform.attributelist.PermanentColumnDefinition;

import java.sql.SQLException;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Discrete query class for AttributeList bb:list components.
 *  This should really only be used as a worker class by AttributeListManager.
 *  Only responsible for creating the query and marshalling the results from the ResultSets
 *  Inspects the selected columns, and generates joins against entity tables in order to retrieve additional
 *  values on reference columns.
 *  For example, if the current entity is a Course, and the user has selected to view
 *  the Course's Department in the list, and Department has a reference attribute (e.g, department.dept_name)
 *  then this will be incorporated into the final Select query built at run-time
 *  
 */
public class AttributeListSelectQuery extends SimpleJoinQuery
{
  private final DataType _entityType;
  private final List<AttributeColumn> _columns;
  private final List<ReferenceAttribute> _referenceAtts;
  private final Map<String, Join> _referenceJoins;
  private int _joinCount;
  private final char _primaryAliasChar;
  
  private static final EntityTypeRegistry _entityRegistry = EntityTypeRegistryFactory.getInstance();

  /**
   * Default constructor. Called by AttributeListManager
   * @param list (either the Def., a customized, or ContextCustomized config).  Cannot be null.
   */
  public AttributeListSelectQuery(AttributeList list)
  {
    this(_entityRegistry.getDataType(list.getEntityKey()), new ArrayList<AttributeColumnDefinition>(list.getColumns()), new ArrayList(list.getPermanentColumns()));
  }
  
  public AttributeListSelectQuery(DataType dataType, List<AttributeColumnDefinition> visibleColumns, List<PermanentColumnDefinition> hiddenColumns)
  {
    this( dataType, fuseColumns( visibleColumns, hiddenColumns ) ); 
  }

  public AttributeListSelectQuery(DataType dataType, List<AttributeColumn> columns)
  {
    // The primary table always takes alias 'a'; joined tables follow as 'b', 'c' and so on.
    super(getDbObjectMap(dataType, getPrimaryDefinitions(dataType, columns)), String.valueOf('a'));
    _columns = columns;
    _entityType = dataType;
    _referenceJoins = new HashMap<String, Join>();
    _primaryAliasChar = 'a';

    // Columns are grouped by the entity type that owns their attribute; each type other than the
    // list's own gets one join.
    HashMap<DataType, List<AttributeColumn>> columnMap = new HashMap<DataType, List<AttributeColumn>>();
    for (AttributeColumn column : columns)
    {
      List<AttributeColumn> list = null;
      if (columnMap.containsKey(column.getAttribute().getEntityDataType()))
      {
        list = columnMap.get(column.getAttribute().getEntityDataType());
      }
      else
      {
        list = new LinkedList<AttributeColumn>();
        columnMap.put(column.getAttribute().getEntityDataType(), list);
      }

      list.add(column);
    }

    // Must be loaded before addJoinTables, which looks up the reference attribute for each joined
    // type.
    _referenceAtts = AttributeDefinitionManagerFactory.getInstance().getReferenceAttributes(_entityType);
    addJoinTables(columnMap, _primaryAliasChar);
  }

  @Override
  protected DbUnmarshaller createUnmarshaller()
  {
    return new ListUnmarshaller();
  }

  @Override
  public String getPrimaryAlias()
  {
    return super.getPrimaryAlias();
  }

  /**
   * @return the maximum alias in use
   */
  public String getMaxAlias()
  {
    // Aliases are consecutive letters: with two joins the maximum alias is 'a' + 2 = 'c'.
    char maxAlias = (char) (_primaryAliasChar + _joinCount);
    return String.valueOf(maxAlias);
  }

  /**
   * @return the next available alias  
   */
  public String nextAlias()
  {
    // Increments before reading, so the first call after two joins returns 'd' and reserves it.
    _joinCount++;
    return getMaxAlias();
  }

  /**
   * @param forReferenceAttributeName 
   * @return the table alias of the joined table for that reference attribute (if any.)  Will be null otherwise
   */
  public String getReferenceAlias(String forReferenceAttributeName)
  {
    Join join = _referenceJoins.get(forReferenceAttributeName);
    return join == null ? null : join.getJoinedAlias();
  }
  
  /**
   * @return columns that should display in the UI
   */
  public List<AttributeColumnDefinition> getVisibleColumns()
  {
    List<AttributeColumnDefinition> visibleCols = new ArrayList<AttributeColumnDefinition>();
    for (AttributeColumn col : _columns)
    {
      if (col instanceof AttributeColumnDefinition)
      {
        visibleCols.add((AttributeColumnDefinition) col);
      }
    }
    return visibleCols;
  }

  /**
   * @return all columns selected by this query.
   */
  public List<AttributeColumn> getAllColumns()
  {
    return _columns;
  }

  /**
   * Visible columns come first into the set; a permanent column is added only if no column with
   * the same attribute and reference flag is already there. Order of the result follows the
   * input, visible columns first.
   */
  private static List<AttributeColumn> fuseColumns(List<AttributeColumnDefinition> columns,
      List<PermanentColumnDefinition> permanentColumns)
  {
    HashSet<AttributeColumn> allColumns = new LinkedHashSet<AttributeColumn>();
    allColumns.addAll(columns);

    if (permanentColumns != null)
    {
      addMissingColumns(permanentColumns, allColumns);
    }

    return new ArrayList<AttributeColumn>(allColumns);
  }

  // in a perfect world, PermCols would extend ColumnDefinition, and some of
  // this could be avoided.
  private static void addMissingColumns(List<PermanentColumnDefinition> columns, HashSet<AttributeColumn> toSet)
  {
    // gotta test for equality here.
    newcols: for (AttributeColumn newCol : columns)
    {
      for (AttributeColumn existingCol : toSet)
      {
        // Matched on attribute and reference flag only, so a permanent column duplicating a
        // visible one is dropped.
        if (columnsEqual(newCol, existingCol))
        {
          continue newcols;
        }
      }
      toSet.add(newCol);
    }
  }

  private static boolean columnsEqual(AttributeColumn col1, AttributeColumn col2)
  {
    return col1.getAttribute().equals(col2.getAttribute()) && col1.isReference() == col2.isReference();
  }

  /**
   * Join in the tables for the reference columns if needed. Called in
   * constructor
   * 
   * @param columnMap
   * @param primaryAlias
   */
  private void addJoinTables(HashMap<DataType, List<AttributeColumn>> columnMap, char primaryAlias)
  {
    for (Map.Entry<DataType, List<AttributeColumn>> entry : columnMap.entrySet())
    {
      DataType type = entry.getKey();
      // Columns of the list's own type need a join only when they are reference columns; plain
      // ones are already in the primary map.
      if (type.equals(_entityType))
      {
        List<AttributeColumn> columns = entry.getValue();

        HashSet<AttributeColumn> refColumns = new HashSet<AttributeColumn>();
        for (AttributeColumn column : columns)
        {
          if (column.isReference())
          {
            refColumns.add(column);
          }
        }
        if (!refColumns.isEmpty())
        {
          // Counter is raised before addJoinTable, which derives the alias from it: the first join
          // gets 'b'.
          _joinCount++;
          addJoinTable(type, refColumns, primaryAlias);
        }
        // if there are straight up columns, they were already added in the
        // super call to the constructor
      }
      else
      {
        _joinCount++;
        addJoinTable(type, new HashSet<AttributeColumn>(entry.getValue()), primaryAlias);
      }
    }
  }

  /**
   * Add a joined table via super.addJoin() and make sure that it's added to the
   * lookup collection for mapping from attributeName to alias
   * 
   * @param referencedDataType
   * @param refColumns
   * @param primaryAlias
   */
  private void addJoinTable(DataType referencedDataType, Set<AttributeColumn> refColumns, char primaryAlias)
  {
    ReferenceAttribute refAtt = getReferenceAttribute(referencedDataType);
    // Alias is the primary letter plus the current join count, matching getMaxAlias.
    String joinAlias = String.valueOf((char) (primaryAlias + _joinCount));
    DbObjectMap joinMap = getDbObjectMap(referencedDataType, addRequiredDefinitions(referencedDataType, false, new DefinitionSet(refColumns)));
    // Left outer join on the referenced table's id, so rows with an empty reference still appear.
    addJoin(JoinType.LeftOuter, joinMap, joinAlias, "id", refAtt.name(), true);

    // Keyed by reference attribute name; two joins through the same attribute would overwrite one
    // another here.
    _referenceJoins.put(refAtt.name(), getJoins().get(joinAlias));
  }

  private ReferenceAttribute getReferenceAttribute(DataType dataType)
  {
    for (ReferenceAttribute refAtt : _referenceAtts)
    {
      // Only reference attributes marked include are eligible; the first whose type matches wins.
      if (refAtt.include())
      {
        if (dataType.getTypeClass().equals(refAtt.type()))
        {
          return refAtt;
        }
      }
    }
    throw new RuntimeException("Unable to locate reference attribute pointing to datatype: " + dataType + " on entity " + _entityType);
  }

  private static DbObjectMap getDbObjectMap(DataType dataType, Set<PropertyAttributeDefinition> definitions)
  {
    DbObjectMapFactory mapFactory;

    EntityTypeRegistry.EntityRecord record = EntityTypeRegistryFactory.getInstance().getEntry(dataType);
    String mapFactoryBuilderClass = record.getMapFactoryBuilderClass();
    try
    {
      // Loaded through the context class loader so builder classes supplied outside this library's
      // loader can be found.
      Class<?> builderClass = Thread.currentThread().getContextClassLoader().loadClass(mapFactoryBuilderClass);

      DbObjectMapFactoryBuilder builder = (DbObjectMapFactoryBuilder) builderClass.newInstance();

      mapFactory = builder.createMapFactory(dataType, definitions);
    }
    catch (Exception e)
    {
      throw new RuntimeException("Unable to retrieve mapFactoryBuilder for entity type: " + dataType.toString(), e);
    }

    return mapFactory.createDbObjectMap();
  }

  private static Set<PropertyAttributeDefinition> getPrimaryDefinitions(DataType dataType, List<AttributeColumn> columns)
  {
    HashSet<PropertyAttributeDefinition> primaryDefinitions = new HashSet<PropertyAttributeDefinition>();

    for (AttributeColumn column : columns)
    {
      if (!column.isReference())
      {
        primaryDefinitions.add(column.getAttribute());
      }
    }
    // Reference columns are fetched through joins, so only non-reference attributes go in the
    // primary map, plus id and included reference keys.
    return addRequiredDefinitions(dataType, true, primaryDefinitions);
  }

  private static Set<PropertyAttributeDefinition> addRequiredDefinitions(DataType dataType, boolean includeRefs, Set<PropertyAttributeDefinition> definitions)
  {
    AttributeDefinitionManager adm = AttributeDefinitionManagerFactory.getInstance();
    HashSet<PropertyAttributeDefinition> defs = new HashSet<PropertyAttributeDefinition>(definitions);
    // add ID field.
    defs.add(adm.getPropertyDefinition(dataType, "id"));
    if (includeRefs)
    {
      // add Reference columns
      for (ReferenceAttribute refAtt : adm.getReferenceAttributes(dataType))
      {
        if (refAtt.include())
        {  
          defs.add(adm.getPropertyDefinition(dataType, refAtt.name()));
        }
      }
    }
    return defs;
  }

  /**
   * Read-only view exposing each column's attribute; it keeps no own copy, so it reflects the
   * wrapped set.
   */
  private static class DefinitionSet extends AbstractSet<PropertyAttributeDefinition>
  {
    private final Set<AttributeColumn> _columns;

    public DefinitionSet(Set<AttributeColumn> refColumns)
    {
      this._columns = refColumns;
    }

    @Override
    public Iterator<PropertyAttributeDefinition> iterator()
    {
      return new Iterator<PropertyAttributeDefinition>()
      {
        Iterator<AttributeColumn> _internalIter = _columns.iterator();

        @Override
        public boolean hasNext()
        {
          return _internalIter.hasNext();
        }

        @Override
        public PropertyAttributeDefinition next()
        {
          return _internalIter.next().getAttribute();
        }

        @Override
        public void remove()
        {
          throw new UnsupportedOperationException("Remove not supported");
        }
      };
    }

    @Override
    public int size()
    {
      return _columns.size();
    }

  }

  private class ListUnmarshaller extends AbstractDbUnmarshaller implements DbUnmarshaller
  {
    @Override
    public Object unmarshall() throws SQLException, PersistenceException
    {
      AttributeListItemImpl item = new AttributeListItemImpl(_entityType);
      DbObjectMap primaryMap = getPrimaryMap();        
      
      for (Mapping mapping : primaryMap.getMappingList())
      {
        Object value = mapping.unmarshall(getContainer(), getResultSet(), getPrimaryAlias());
        item.addValue(mapping.getName(), value);
      }

      // refJoinAliases contains the alias of tables that already processed through big reference loop
      // exclude these tables for join loop below
      Set<String> refJoinAliases = new HashSet<String>();
      
      Set<Map.Entry<String, Join>> joins = _referenceJoins.entrySet();
      for (Map.Entry<String, Join> entry : joins)
      {
        Join join = entry.getValue();
        for (Mapping mapping : join.getJoinedMap().getMappingList())
        {
          Object value = mapping.unmarshall(getContainer(), getResultSet(), join.getJoinedAlias());
          // Reference values are keyed "attributeName.property", e.g. "dept.dept_name".
          item.addValue(entry.getKey() + "." + mapping.getName(), value);
          
          // Recorded so the loop below does not read the same joined table again under another
          // key.
          refJoinAliases.add( join.getJoinedAlias() );
        }
      }

      
      
      // Retrieve the rest of the joins for list rendering.
      for(Map.Entry<String, Join> entry : getJoins().entrySet())
      {
        String alias = entry.getKey();
        Join join = entry.getValue();
        
        // exclude tables that processed through big reference loop above
        if (!refJoinAliases.contains( alias) && join.isInSelect())
        {
          for (Mapping mapping : join.getJoinedMap().getMappingList())
          {
            Object value = mapping.unmarshall(getContainer(), getResultSet(), join.getJoinedAlias());
            // Other joins in the select are keyed "alias#property", keeping them apart from
            // reference keys.
            item.addValue(alias + "#" + mapping.getName(), value);
          }  
        }
      }

      return item;
    }
  }
}
