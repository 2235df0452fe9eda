package blackboard.persist.impl;

import blackboard.db.BbDatabase;
import blackboard.db.DbType;
import blackboard.db.DbTypeLimit;
import blackboard.db.DbUtil;
import blackboard.db.MaxResultLimitedSql;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.FunctionMapping;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.platform.query.BindIndex;
import blackboard.util.StringUtil;

import com.google.common.base.Preconditions;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Objects;

/**
 * Used to construct a simple <b>SELECT</b> statement from a <code>DbObjectMap</code>.  Optionally, a table
 * alias can be specified so that when <b>SELECT</b> is executed, the result set will include column aliases.
 *
 * This class provides basic Where support.
 */
public class SimpleSelectQuery extends UnmarshallSelectQuery
{
    /**
     * Constructor for SimpleSelectQuery
     *
     * @param map of type DbObjectMap
     */
    public SimpleSelectQuery(DbObjectMap map)
    {
        this(map, (String)null);
    }

    /**
     * Constructor for SimpleSelectQuery.  When the query is executed, the results will be prefixed by
     * the table alias.
     *
     * @param map of type DbObjectMap
     * @param strTableAlias The alias to prefix results with.
     */
    public SimpleSelectQuery(DbObjectMap map, String strTableAlias)
    {
        // Registration uses the raw argument, so a null alias is registered as null even though
        // the field below stores "".
        _map = map;

        //-- Never allow a null table alias...
        _strTableAlias = (strTableAlias == null) ? "" : strTableAlias;

        //-- Register the alias so that the bind mappings, including FunctionMappings, can be linked.
        getQuerySupport().getDbMappingQueryContext().registerMap(strTableAlias, map);
    }

    /**
     * The constructor with custom result handler allows uses of this class where the construction of the DTO/BO is highly complex.
     *
     * @param map - map of the object, used to build query.
     * @param crh - how and where in the result set to get DTO/BO from; will be called by this query upon execute()
     */
    public SimpleSelectQuery(DbObjectMap map, CustomResultHandler crh)
    {
        this(map);
        setCustomResultHandler(crh);
    }
    
    @edu.umd.cs.findbugs.annotations.SuppressWarnings(
        value = "EQ_GETCLASS_AND_CLASS_CONSTANT",
        justification = "We need to check class identity, rather than "
        + "instanceof to prevent unsafe child classes from using this logic"
    )
    @Override
    public boolean equals(Object obj)
    {
        // Exact class match rather than instanceof, so a subclass instance never equals a plain
        // SimpleSelectQuery, even when a subclass has identical fields.
        if (obj == null || obj.getClass() != SimpleSelectQuery.class)
        {
            return false;
        }
        else
        {
            SimpleSelectQuery query = (SimpleSelectQuery) obj;
            // Equality covers every input that shapes the generated SQL and its binds. Two equal
            // queries therefore produce the same statement.
            return Objects.equals(getQuerySupport(), query.getQuerySupport())
                && Objects.equals(_map, query._map)
                && Objects.equals(_strTableAlias, query._strTableAlias)
                && Objects.equals(_whereList, query._whereList)
                && Objects.equals(_orderByList, query._orderByList)
                && Objects.equals(_bindMap, query._bindMap)
                && Objects.equals(_maxRows, query._maxRows);
        }
    }
    
    @Override
    public int hashCode()
    {
        // Must hash the same fields that equals compares, or equal queries could land in different
        // hash buckets.
        return Objects.hash(
            getQuerySupport().hashCode(), 
            _map,
            _strTableAlias,
            _whereList,
            _orderByList,
            _bindMap,
            _maxRows
        );
    }

    /**
     * Always reports true, except when an instance of a derived class is reported.
     */
    @Override
    public boolean hasUniqueIdentity()
    {
        // Only the exact class reports unique identity. Subclasses may add state that equals and
        // hashCode do not see.
        return true && (getClass() == SimpleSelectQuery.class);
    }


    /**
     * Add an equality WHERE clause for the given property name with the given value. If the
     * property maps to multiple columns, the same value will be associated with all columns.
     *
     * @param strName property name within the map.
     * @param obj value to add as a where clause.
     */
    public void addWhere(String strName, Object obj)
    {
        _whereList.add(new Where(strName, obj, WHERE_EQUALS));
    }

    /**
     * Add a case-insensitive equality WHERE clause for the given property name with the given value.  If the
     * property maps to multiple columns, the same value will be associated with all columns.
     *
     * @param strName property name within the map.
     * @param obj Must be a String.  Value to add as a where clause.
     */
    public void addCaseInsensitiveWhere(String strName, String obj)
    {
        // Lower-cases the value here, and the matching column is wrapped in lower() at build time.
        // A null obj throws NullPointerException before the clause is added.
        _whereList.add(new Where(strName, obj.toLowerCase(), WHERE_EQUALS_CI));
    }

    /**
     * Add a like WHERE clause for the given property name with the given value. If the property
     * maps to multiple columns, the same value will be associated with all columns.
     *
     * @param strName property name within the map.
     * @param obj value to use in the LIKE clause
     */
    public void addLikeWhere(String strName, Object obj)
    {
        _whereList.add(new Where(strName, obj, WHERE_LIKE));
    }

    /**
     * Add a LIKE WHERE clause for the given set of column names.  Some columns in the set may be
     * castable and others may not.  This method to provide a single value which will be applied to
     * the set of columns provided.
     *
     * @param strNames property names within the map
     * @param obj value to use in the LIKE clause
     */
    public void addLikeWhere(String[] strNames, Object obj)
    {
        _whereList.add(new Where(strNames, obj, WHERE_LIKE));
    }

    /**
     * Add a case-insensitive like WHERE clause for the given property name with the given value. If the property
     * maps to multiple columns, the same value will be associated with all columns.
     *
     * @param strName property name within the map.
     * @param obj Must be a String.  Value to find.
     */
    public void addCaseInsensitiveLikeWhere(String strName, String obj)
    {
        // The value is lower-cased here. The '!' and '_' escaping happens only at bind time, so
        // the stored value stays raw.
        _whereList.add(new Where(strName, obj.toLowerCase(), WHERE_LIKE_CI));
    }

    /**
     * Add a case-insensitive like WHERE clause for the given set of column names.  Some columns in the set may be
     * castable and others may not.  This method to provide a single value which will be applied to
     * the set of columns provided.
     *
     * @param strNames property names within the map.
     * @param obj Must be a String.  Value to find.
     */
    public void addCaseInsensitiveLikeWhere(String[] strNames, String obj)
    {
        _whereList.add(new Where(strNames, obj.toLowerCase(), WHERE_LIKE_CI));
    }

    /**
     * Add an IS NULL WHERE clause for the given property name.
     *
     *
     * @param strName property name within the map.
     */
    public void addNullWhere(String strName)
    {
        // A null value is stored, and no bind parameter is produced for IS NULL or IS NOT NULL.
        _whereList.add(new Where(strName, null, WHERE_NULL));
    }

    /**
     * Add an IS NOT NULL WHERE clause for the given property name.
     *
     * @param strName property name within the map.
     */
    public void addNotNullWhere(String strName)
    {
        _whereList.add(new Where(strName, null, WHERE_NOT_NULL));
    }

    /**
     * Add a NOT EQUALS WHERE clause for the given property name.
     *
     * @param strName property name within the map.
     * @param obj value to compare against
     */
    public void addNotEqualsWhere(String strName, String obj)
    {
        _whereList.add(new Where(strName, obj, WHERE_NOT_EQUALS));
    }

    /**
     * Add a &le; WHERE clause for the given property name with the given date value.
     *
     * @param strStartDateColName property name within the map.
     * @param cDate Value to test.
     */
    public void addDateBeforeWhere(String strStartDateColName, Calendar cDate)
    {
        _whereList.add(new Where(strStartDateColName, cDate, WHERE_DATE_BEFORE));
    }

    /**
     * Add a &ge; WHERE clause for the given column name with the given date value.  If the provided Calendar
     * is null, this method is a no-op.
     *
     * @param strEndDateColName property name within the map.
     * @param cDate Calendar object to add as a where clause.
     */
    public void addDateAfterWhere(String strEndDateColName, Calendar cDate)
    {
        // Unlike addDateBeforeWhere, a null date is silently ignored rather than producing a
        // clause.
        if(cDate != null)
        {
            _whereList.add(new Where(strEndDateColName, cDate, WHERE_DATE_AFTER));
        }
    }

    /**
     * Add an <b>ORDER BY</b> statement for the given property value.
     *
     * @param strName property name within the map.
     * @param bAscending Sort ascending?
     */
    public void addOrderBy(String strName, boolean bAscending)
    {
        _orderByList.add(new OrderBy(strName, bAscending));
    }

    /**
     * Add an <b>ORDER BY</b> statement for the given property value.
     *
     * @param strName property name within the map.
     */
    public void addOrderBy(String strName)
    {
        _orderByList.add(new OrderBy(strName, true));
    }

    /**
     * Access the maximum number of rows that will be returned by this query.
     * @param max the maximum number of rows to be returned
     */
    public void setMaxRows(int max)
    {
        // Any value of zero or less disables row limiting; the default is -1.
        _maxRows = max;
    }

    /** {@inheritDoc} */
    protected DbUnmarshaller createUnmarshaller()
    {
        return new DbBbObjectMapUnmarshaller(_map, _strTableAlias);
    }

    /** {@inheritDoc} */
    protected Statement prepareStatement(Connection con)
        throws SQLException, PersistenceException
    {
        PreparedStatement stmt = null;
        MaxResultLimitedSql maxResultLimitedSql = null;
        String sql;
        // JDBC bind positions are 1-based. This counter is advanced by every bind so that
        // positions line up with the '?' marks in build order.
        int nStartPos = 1;

        //-- Build the statement (which is the same regardless of case)
        StringBuilder sqlBuild = new StringBuilder();
        sqlBuild.append("SELECT ");
        sqlBuild.append(_map.getSelectColumnListSql(_strTableAlias, _bbDatabase));
        sqlBuild.append(" FROM ");
        sqlBuild.append(_map.getTableName());
        // Emits " alias" only when an alias is set. For example, table t with alias "c" gives
        // "FROM t c".
        sqlBuild.append(_strTableAlias.length()==0 ? "" : " ").append(_strTableAlias);
        //-- Process the where clauses...
        if(_whereList.size() > 0)
        {
            sqlBuild.append(" WHERE ");

            // Clauses are joined with AND, and each is wrapped in parentheses so its inner ORs
            // cannot leak. For example, "( a = ? ) AND ( b = ? OR c = ? )".
            for(int i = 0; i < _whereList.size(); i++)
            {
                if(i > 0)
                {
                    sqlBuild.append(" AND ");
                }

                Where w = _whereList.get(i);

                sqlBuild.append(" ( ");

                Mapping m;
                // For each "key" in the where mapping...
                for(int h = 0; h < w._strNames.length; h++)
                {
                    // Several names in one Where are alternatives joined by OR. Several columns of
                    // one mapping are joined by AND and all compare against the same value.
                    m = _map.getMapping(w._strNames[h]);

                    if (h > 0)
                    {
                        sqlBuild.append(" OR ");
                    }

                    String[] aColumns = m.getColumns();
                    for(int j = 0; j < aColumns.length; j++)
                    {
                        if(j > 0)
                        {
                            sqlBuild.append(" AND ");
                        }

                        // Both case-insensitive types wrap the column in lower(); the value was
                        // lower-cased when it was added.
                        sqlBuild.append(buildWhereColumn(_strTableAlias, aColumns[j], m, _bbDatabase, w._type==WHERE_EQUALS_CI || w._type==WHERE_LIKE_CI));

                        if(w._type == WHERE_EQUALS)
                        {
                            sqlBuild.append(" = ?");
                        }
                        else if(w._type == WHERE_EQUALS_CI)
                        {
                            sqlBuild.append(" = ?");
                        }
                        else if(w._type == WHERE_NOT_EQUALS)
                        {
                            sqlBuild.append(" <> ?");
                        }
                        else if(w._type == WHERE_NULL)
                        {
                            sqlBuild.append(" IS NULL");
                        }
                        else if(w._type == WHERE_NOT_NULL)
                        {
                            sqlBuild.append(" IS NOT NULL");
                        }
                        else if(w._type == WHERE_LIKE)
                        {
                            sqlBuild.append(" LIKE ?");
                        }
                        else if(w._type == WHERE_LIKE_CI)
                        {
                            // '!' is declared the LIKE escape character. The bind step escapes '!'
                            // and '_' in the value to match. '%' is deliberately left unescaped so
                            // that wildcards still work.
                            sqlBuild.append(" LIKE ? ESCAPE '!' ");
                        }
                        else if(w._type == WHERE_DATE_BEFORE)
                        {
                            sqlBuild.append(" <=  ?");
                        }
                        else
                        {
                            // Falls through for WHERE_DATE_AFTER and for any unknown type code.
                            sqlBuild.append(" >=  ?");
                        }
                    }
                }

                sqlBuild.append(" ) ");
            }
        }
        else if(getQuerySupport().containsCriteria())
        {
            sqlBuild.append(" WHERE ");
            sqlBuild.append(getQuerySupport().getCriteria().generateSql());
        }

        //-- What group by?
        if(getQuerySupport().containsGroupBy())
        {
            // GROUP BY goes before ORDER BY, as SQL requires.
            sqlBuild.append(" GROUP BY ");
            sqlBuild.append(getQuerySupport().getGroupBy().generateSql());
        }

        //-- Process the order by clauses...
        if(_orderByList.size() > 0)
        {
            sqlBuild.append(" ORDER BY ");

            for(int i = 0; i < _orderByList.size(); i++)
            {
                if(i > 0)
                {
                    sqlBuild.append(", ");
                }

                OrderBy o = _orderByList.get(i);
                Mapping m = _map.getMapping(o._strName);
                String[] aColumns = m.getColumns();

                for(int j = 0; j < aColumns.length; j++)
                {
                    if(j > 0)
                    {
                        sqlBuild.append(", ");
                    }

                    // Order-by columns reuse the alias and function-mapping logic, but are never
                    // lower-cased.
                    sqlBuild.append(buildWhereColumn(_strTableAlias, aColumns[j], m, _bbDatabase, false));
                    sqlBuild.append(o._bAscending ? " ASC" : " DESC");
                }
            }
        }
        else if(getQuerySupport().containsOrderBy())
        {
            sqlBuild.append(" ORDER BY ");
            sqlBuild.append(getQuerySupport().getOrderBy().generateSql());
        }

        if ( _maxRows > 0 )
        {
            // The database type rewrites the SQL to enforce the limit, possibly adding a '?' for
            // the row count. Whether that bind goes first or last depends on shouldBindFirst.
            DbTypeLimit typeLimit = getBbDatabase().getType().getLimit();
            maxResultLimitedSql = typeLimit.limitMaximumResults( sqlBuild.toString() , _maxRows );
            sql = maxResultLimitedSql.getLimitedSql();
        }
        else
        {
            sql = sqlBuild.toString();
        }

        // maxResultLimitedSql is non-null whenever _maxRows > 0, which every later dereference
        // relies on.
        stmt = con.prepareStatement(sql);
        stmt.setEscapeProcessing(true);

        // A leading limit parameter takes position 1, shifting every later bind by one.
        if( _maxRows > 0 && maxResultLimitedSql.shouldBindFirst() )
        {
            stmt.setInt( nStartPos, _maxRows );
            nStartPos++;
        }

        // The JDBC-level cap is applied as well as the SQL rewrite.
        if( _maxRows > 0 )
        { stmt.setMaxRows( _maxRows ); }

        //-- Bind the binds first.  The ordering of the binds must match with the structure
        //   of the query's WHERE clauses.
        for(BindKey val : _bindMap)
        {
            // Bind keys are bound before the WHERE values. This assumes each keyed mapping is a
            // FunctionMapping whose parameters appear in the SELECT list, which precedes WHERE.
            // Any other mapping type throws ClassCastException.
            FunctionMapping bindMapping = (FunctionMapping)_map.getMapping(val._fieldKey);

            nStartPos += bindMapping.bind(val._paramName, _container, stmt, nStartPos, val._value);
        }

        //-- Process the where clauses...
        if(_whereList.size() > 0)
        {
            for(Where where : _whereList)
            {
                Mapping m;

                // Binding must walk names and types in the same order as the SQL build loop, or
                // values shift to the wrong '?'. NULL and NOT NULL clauses bind nothing.
                for(String name : where._strNames)
                {
                    m = _map.getMapping(name);

                    if(where._type == WHERE_EQUALS
                        || where._type == WHERE_LIKE
                        || where._type == WHERE_NOT_EQUALS)
                    {
                        // marshall returns how many parameters it consumed, so a multi-column
                        // mapping advances the position by its column count.
                        nStartPos += m.marshall(getContainer(), stmt, nStartPos, where._obj);
                    }
                    else if(where._type == WHERE_EQUALS_CI)
                    {
                        // Lower-cases again, which is harmless because the value was already
                        // lower-cased in addCaseInsensitiveWhere.
                        String tmp = (((String)where._obj).toLowerCase());

                        nStartPos += m.marshall(getContainer(), stmt, nStartPos, tmp);
                    }
                    else if(where._type == WHERE_LIKE_CI)
                    {
                        String tmp = (((String)where._obj).toLowerCase());

                        // '!' must be escaped before '_', or the '!' added for underscores would
                        // itself be doubled. For example, "a_b!" becomes "a!_b!!".
                        tmp = StringUtil.replace(tmp, "!", "!!");
                        tmp = StringUtil.replace(tmp, "_", "!_");
                        nStartPos += m.marshall(getContainer(), stmt, nStartPos, tmp );
                    }
                    else if(where._type == WHERE_DATE_BEFORE || where._type == WHERE_DATE_AFTER )
                    {
                        // Dates bind exactly one parameter, even if the mapping spans several
                        // columns. A multi-column date mapping would therefore leave parameters
                        // unbound.
                        DbUtil.setCalendar(stmt, nStartPos, (Calendar)where._obj);

                        nStartPos++;
                    }
                }
            }
        }
        else if(getQuerySupport().containsCriteria())
        {
            // BindIndex carries the running position into and out of the criteria binding.
            BindIndex bindIndex = new BindIndex(nStartPos);
            getQuerySupport().bind(stmt, bindIndex);
            nStartPos = bindIndex.getIndex();
        }

        if( _maxRows > 0 )
        {
            // A trailing limit parameter must be bound after every other value, at the final
            // position.
            if( !maxResultLimitedSql.shouldBindFirst() )
            { stmt.setInt( nStartPos, _maxRows ); }
        }

        return(stmt);
    }

    private String buildWhereColumn(String strTableAlias, String strColumnName, Mapping mapping,
                                    BbDatabase database, boolean toLower)
    {
        Preconditions.checkNotNull(strTableAlias);
        Preconditions.checkNotNull(strColumnName);
        Preconditions.checkNotNull(mapping);
        Preconditions.checkNotNull(database);

        StringBuilder sb = new StringBuilder();

        if (toLower)
        {
            sb.append("lower(");
        }

        // The alias prefix is applied only to table-prefixed mappings. Function mappings supply
        // their own SQL text, which replaces the column name.
        if (strTableAlias.length() > 0 && mapping.getPrefix() == Mapping.Prefix.TABLE)
        {
            sb.append(strTableAlias);
            sb.append(".");
        }

        if (mapping.getPrefix() == Mapping.Prefix.FUNCTION)
        {
            DbType dbType = database.getType();
            sb.append(((FunctionMapping)mapping).getSqlText(dbType));
        }
        else
        {
            sb.append(strColumnName);
        }

        if (toLower)
        {
            sb.append(")");
        }

        return sb.toString();
    }

    /**
     * Add a bind value whose name was declared in the mapping definition.
     * @param fieldKey is the field key in the mapping, like "this.isHidden"
     * @param paramName is the parameter name in the mapping, like "isAnnonymous"
     * @param obj is the value to map with the parameter name.  The expected type depends
     *            upon the implementation.
     */
    public void bind(String fieldKey, String paramName, Object obj)
    {
        _bindMap.add(new BindKey(fieldKey, paramName, obj));
    }

    /**
     * Helper class used for assisting in the creation of WHERE clauses.
     */
    protected final static class Where
    {
        public final String _strName;
        protected final String[] _strNames;
        public final Object _obj;
        public final int _type;

        protected Where(String strName, Object obj, int type)
        {
            _strNames = new String[1];
            _strNames[0] = strName;
            _strName = strName;
            _obj = obj;
            _type = type;
        }

        protected Where(String[] strNames, Object obj, int type)
        {
            _strNames = strNames;
            // An empty names array throws ArrayIndexOutOfBoundsException here.
            _strName = strNames[0];
            _obj = obj;
            _type = type;
        }
        
        @Override
        public boolean equals(Object obj)
        {
            if (obj instanceof Where)
            {
                Where where = (Where) obj;
                // Arrays.equals compares contents; equals on the arrays themselves would compare
                // identity only.
                return Objects.equals(_strName, where._strName)
                    && Arrays.equals(_strNames, where._strNames)
                    && Objects.equals(_obj, where._obj)
                    && Objects.equals(_type, where._type);
            }
            return false;
        }
        
        @Override
        public int hashCode()
        {
            return Objects.hash(
                _strName, 
                Arrays.hashCode(_strNames), 
                _obj,
                _type
            );
        }
    }

    /**
     * Helper class for ordering a query.
     *
     */
    protected final static class OrderBy
    {
        public final String _strName;
        public final boolean _bAscending;

        protected OrderBy(String strName, boolean bAscending)
        {
            _strName = strName;
            _bAscending = bAscending;
        }
        
        @Override
        public boolean equals(Object obj)
        {
            if (obj instanceof OrderBy)
            {
                OrderBy orderBy = (OrderBy) obj;
                return Objects.equals(_strName, orderBy._strName)
                    && Objects.equals(_bAscending, orderBy._bAscending);
            }
            return false;
        }
        
        @Override
        public int hashCode()
        {
            return Objects.hash(_strName, _bAscending);
        }
    }

    protected final static int WHERE_EQUALS = 1;
    protected final static int WHERE_LIKE = 2;
    protected final static int WHERE_NULL = 3;
    protected final static int WHERE_NOT_NULL = 4;
    protected final static int WHERE_DATE_BEFORE = 5;
    protected final static int WHERE_DATE_AFTER = 6;
    protected final static int WHERE_EQUALS_CI = 7;
    protected final static int WHERE_LIKE_CI = 8;
    protected final static int WHERE_NOT_EQUALS = 9;
    protected DbObjectMap _map = null;
    protected String _strTableAlias = "";
    protected List<Where> _whereList = new ArrayList<Where>();
    protected List<OrderBy> _orderByList = new ArrayList<OrderBy>();
    protected List<BindKey> _bindMap = new ArrayList<BindKey>();
    protected int _maxRows = -1;
    
    private static class BindKey
    {
        private final String _fieldKey;
        private final String _paramName;
        private final Object _value;
        
        private BindKey(String fieldKey, String paramName, Object value)
        {
            _fieldKey = fieldKey;
            _paramName = paramName;
            _value = value;
        }
        
        @Override
        public boolean equals(Object obj)
        {
            if (obj instanceof BindKey)
            {
                BindKey key = (BindKey) obj;
                return Objects.equals(_fieldKey, key._fieldKey)
                    && Objects.equals(_paramName, key._paramName)
                    && Objects.equals(_value, key._value);
            }
            return false;
        }
        
        @Override
        public int hashCode()
        {
            return Objects.hash(_fieldKey, _paramName, _value);
        }
    }
}
