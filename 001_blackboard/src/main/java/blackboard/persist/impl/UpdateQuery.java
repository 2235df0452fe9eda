package blackboard.persist.impl;

import blackboard.persist.PersistenceException;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.LiteralDbMapping;
import blackboard.persist.impl.mapping.Mapping;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

/**
 * This class is used by the persistence libraries to update RDBMS records.
 * 
 */
public class UpdateQuery
    extends ModificationQuery
{
    /**
     * Constructor used by this persistence libraries.
     * 
     * @param dbBbObjectMap
     * @param obj
     */
    public UpdateQuery(DbObjectMap dbBbObjectMap, Object obj)
    {
        _dbBbObjMap = dbBbObjectMap;
        _obj = obj;
    }

    /**
     * Getter for the DbObjectMap.
     * @return an instance to the map used for this object
     */
    protected DbObjectMap getDbObjectMap()
    {
        return _dbBbObjMap;
    }

    /**
     * Getter for the technical object being updated
     * @return the object being updated.
     */
    protected Object getObject()
    {
        return _obj;
    }

    /**
     * Generates the SQL and provide a ready to execute Statement for UPDATE.
     * @param con is Connection on which the statement will be executed.
     * @return java.sql.Statement that does an UPDATE on the table.
     */
    public Statement prepareStatement(Connection con)
        throws SQLException, PersistenceException
    {
        PreparedStatement stmt;
        List<Mapping> list = _dbBbObjMap.getMappingList();
        Mapping mapping = null;
        Mapping.Use use = null;
        String[] aColumns = null;
        String[] literals;
        boolean bAddThingy = false;
        // The SET binds come first and the key binds last, matching the order of the '?' marks in
        // the text.
        int nStartPos = 1; // JDBC parameters start at 1 rather than 0.

        //-- Build the statement
        StringBuilder sql = new StringBuilder();
        sql.append("UPDATE ").append(_dbBbObjMap.getTableName()).append(" SET ");

        for(int i = 0; i < list.size(); i++)
        {
            mapping = list.get(i);
            use = mapping.getUpdateUse();

            // Do not include output-only columns.
            if(use == Mapping.Use.INPUT)
            {
                aColumns = mapping.getColumns();
                // Literal mappings write their values straight into the SQL. They therefore
                // consume no bind positions and are skipped in the marshall loop below.
                literals = mapping instanceof LiteralDbMapping
                        ? ((LiteralDbMapping)mapping).getLiteralValues(getBbDatabase())
                        : null;

                for(int j = 0; j < aColumns.length; j++)
                {
                    if(bAddThingy)
                    {
                        sql.append(", ");
                    }

                    sql.append(aColumns[j]).append(" = ");
                    // Each literal is taken by column index, so it assumes one literal per column.
                    if ( literals == null )
                    { sql.append('?'); }
                    else
                    { sql.append(literals[j]); }

                    bAddThingy = true;
                }
            }
        }

        // If no mapping is a primary key, the statement ends in a bare WHERE and cannot run.
        sql.append(" WHERE ");
        bAddThingy = false;

        for(int i = 0; i < list.size(); i++)
        {
            mapping = list.get(i);

            // A primary-key column that is also an INPUT appears in both SET and WHERE, so it is
            // bound twice.
            if(mapping.getIsPrimaryKey())
            {
                aColumns = mapping.getColumns();

                for(String column : aColumns)
                {
                    if(bAddThingy)
                    { sql.append(" AND "); }

                    sql.append(column + " = ?");
                    bAddThingy = true;
                }
            }
        }

        //-- Prepare the JDBC statement.
        stmt = con.prepareStatement(sql.toString());

        //-- Build the value list. Must go by position since the key is in the where clause and must be added last.
        for(int i = 0; i < list.size(); i++)
        {
            mapping = list.get(i);
            use = mapping.getUpdateUse();

            // Must apply the same filter and order as the SET loop, so that values land on the
            // matching '?'.
            if(!(mapping instanceof LiteralDbMapping) && use == Mapping.Use.INPUT)
            { nStartPos += mapping.marshall(getContainer(), stmt, nStartPos, _dbBbObjMap.getTargetValue(_obj, mapping.getName())); }
        }

        //-- Marshall the prepared statement keys to set on the Where clause.
        for(int i = 0; i < list.size(); i++)
        {
            mapping = list.get(i);

            if(mapping.getIsPrimaryKey())
            { nStartPos += mapping.marshall(getContainer(), stmt, nStartPos, _dbBbObjMap.getTargetValue(_obj, mapping.getName())); }
        }

        return stmt;
    }

    private DbObjectMap _dbBbObjMap = null;
    private Object _obj = null;
}
