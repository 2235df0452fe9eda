package com.bridelin.installer.databases;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbAbstract.Column;
import com.bridelin.common.dbAbstract.Index;
import com.bridelin.common.dbAbstract.IntColumn;
import com.bridelin.common.dbAbstract.PrimaryKeyConstraint;
import com.bridelin.common.dbAbstract.ReferenceKeyConstraint;
import com.bridelin.common.dbAbstract.SelfReferenceKeyConstraint;
import com.bridelin.common.dbAbstract.SqlTable;
import com.bridelin.installer.util.InstallerUtil;
import com.bridelin.storageServer.api.installer.InstallModelException;

import java.util.Arrays;
import java.util.List;
import java.util.ListIterator;

/**
 * Produces the SQL text for creating, dropping and altering tables, indexes and constraints.
 * Executing the statements is left to the caller.
 */
abstract public class TableHandler
{
    /**
     * Implementatino of standard CYA macro
     */
    static
    {
      ClassVersionCache.addClass( "$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/installer/databases/TableHandler.java#46 $" );
    }

    /**
     * Creates the SQL to create a table with its current columns
     */
    public String getCreateStatement( SqlTable p_table )
    {
        return getCreateStatement( p_table, getCreateColumnList( p_table ) );
    }

    /**
     * Creates the SQL to create a table with the columns it had in the given version
     */
    public String getCreateStatement( SqlTable p_table, int majorVersion, int minorVersion, int patchVersion )
    {
        return getCreateStatement( p_table, getCreateColumnList( p_table, majorVersion, minorVersion, patchVersion ) );
    }

    /**
     * Shorthand for the three-argument form with no version prefix, so the index keeps its own
     * name and is not tied to a renamed table.
     */
    public String getCreateIndexStatement( Index p_index, SqlTable p_table )
    {
        return getCreateIndexStatement( p_index, p_table, null );
    }

    /**
     * Creates a create index or constraint statement for the given index.  The statement does NOT end with a ';'.
     *
     * @param p_index the index to create
     * @param p_table the Table to index
     * @param p_versionPrefix prefix of a renamed table, or null
     * @return The necessary statement to create an index/constraint for the given arguments
     */
    abstract public String getCreateIndexStatement( Index p_index, SqlTable p_table, String p_versionPrefix );

    /**
     * @param p_cons        Constraint to create
     * @param p_table       the matching table
     * @return The ALTER TABLE statement to add a reference key constraint between this and the local table
     */
    abstract public String getCreateReferenceKeyConstraintStatement( ReferenceKeyConstraint p_cons, SqlTable p_table );

    /**
     * The create statement of getCreateIndexStatement without any storage clause: ALTER TABLE ..
     * ADD CONSTRAINT .. PRIMARY KEY for a primary key, CREATE [UNIQUE] INDEX otherwise, with the
     * names truncated for a non-empty version prefix. Dialects append their storage clause.
     */
    protected StringBuffer getCreateIndexStatementWithoutStorage( Index p_index, SqlTable p_table, String p_versionPrefix )
    {
        String l_tableName = p_table.getName();
        String l_indexName = p_index.getName();
        if (p_versionPrefix != null && !p_versionPrefix.equals(""))
        {
            l_tableName = InstallerUtil.truncateTableName(p_table.getName(), p_versionPrefix);
            l_indexName = InstallerUtil.truncateIndexName(p_index.getName(), p_versionPrefix);
        }
        StringBuffer l_statement = new StringBuffer();
        if (p_index instanceof PrimaryKeyConstraint)
        {
            l_statement.append("ALTER TABLE ").append(l_tableName).append(" ADD CONSTRAINT ").append(l_indexName).append(" PRIMARY KEY");
        }
        else
        {
            l_statement.append(p_index.isUnique() ? "CREATE UNIQUE INDEX " : "CREATE INDEX ").append(l_indexName).append(" ON ").append(l_tableName);
        }
        l_statement.append(" (").append(p_index.getColumnList()).append(")");
        return l_statement;
    }

    /**
     * ALTER TABLE .. ADD CONSTRAINT .. FOREIGN KEY (..) REFERENCES table [(column)], the table
     * itself for a self reference, with no further clauses.
     */
    protected String getPlainReferenceKeyConstraintStatement( ReferenceKeyConstraint p_constraint, SqlTable p_table )
    {
        StringBuffer l_statement = new StringBuffer();
        l_statement.append("ALTER TABLE ").append(p_table.getName()).append(" ADD CONSTRAINT ").append(p_constraint.getName());
        l_statement.append(" FOREIGN KEY (").append(p_constraint.getConstrainedColumn()).append(") REFERENCES ");
        l_statement.append((p_constraint instanceof SelfReferenceKeyConstraint) ? p_table.getName() : p_constraint.getReferencedTable());
        if (p_constraint.getReferencedColumn() != null)
        {
            l_statement.append(" (").append(p_constraint.getReferencedColumn()).append(")");
        }
        return l_statement.toString();
    }

    /**
     * @param p_cons        Constraint to create
     * @param p_table       the matching table
     * @param majorVersion  version of table to take index from
     * @param minorVersion  version of table to take index from
     * @param patchVersion  version of table to take index from
     * @return The ALTER TABLE statement to add a reference key constraint between this and the local table
     * as it existed in the specified version
     */
    public String getCreateReferenceKeyConstraintStatement( ReferenceKeyConstraint p_cons, SqlTable p_table,
        int majorVersion, int minorVersion, int patchVersion )
    {
        // The constraint is looked up by name among those the table had in the given version, so
        // the statement reflects that version's definition rather than the one passed in.
        ReferenceKeyConstraint l_constraints[] = p_table.getReferenceKeyConstraints( majorVersion, minorVersion, patchVersion );
        ReferenceKeyConstraint l_constraint = null;
        boolean l_found = false;
        // The loop stops at the first name match; if two constraints in a version share a name,
        // the earlier one wins.
        for( int i = 0; i < l_constraints.length && !l_found; i++ )
        {
            l_constraint = l_constraints[i];
            l_found = l_constraint.getName().equals( p_cons.getName() );
        }

        //sanity check, this should never happen
        if( !l_found )
        {
            // A missing constraint is treated as a programming error, not a recoverable condition,
            // so this is an unchecked exception.
            throw new RuntimeException( "TableHandler:50 Error in getCreateIndexStatement, Index " +
                p_cons.getName() + " didnt exist in version " +
                majorVersion + "." + minorVersion + "." + patchVersion );
        }

        // The version's constraint object is used, not p_cons, because the two may differ in
        // columns or targets.
        return getCreateReferenceKeyConstraintStatement( l_constraint, p_table );
    }


    /**
     * Creates the create index statement for the index as it existed in the given version.
     */
    public String getCreateIndexStatement( Index p_index, SqlTable p_table,
        int majorVersion, int minorVersion, int patchVersion )
    {
        return getCreateIndexStatement( p_index, p_table, null,
            majorVersion, minorVersion, patchVersion );
    }

    /**
     * Creates the create index statement for the index as it existed in the given version.
     *
     * @param p_versionPrefix   If you are renaming table/index names, this is the prefix for
     * the old table being renamed; the index is then taken from the previous patch version.
     */
    public String getCreateIndexStatement( Index p_index, SqlTable p_table,
        String p_versionPrefix, int majorVersion, int minorVersion, int patchVersion )
    {
        //if it is a rename, we want the old indexes, but not the newer columns stuff
        int l_patchVersion = patchVersion;
        // A null or empty prefix means no rename; any other prefix makes the lookup use the
        // previous patch version, e.g. 6.2.5 becomes 6.2.4, so the old table's indexes are
        // recreated without the newer column changes.
        if( p_versionPrefix != null && !p_versionPrefix.equals("") )
            l_patchVersion = patchVersion-1;

        // With patchVersion 0 and a prefix, the lookup asks for patch -1; what that returns
        // depends on SqlTable.
        Index l_indexes[] = p_table.getIndexes( majorVersion, minorVersion, l_patchVersion );
        Index l_index = null;
        boolean l_found = false;
        for( int i = 0; i < l_indexes.length && !l_found; i++ )
        {
            l_index = l_indexes[i];
            l_found = l_index.getName().equals( p_index.getName() );
        }

        //sanity check, this should never happen
        if( !l_found )
        {
            // The message reports the requested patch version, not the adjusted one actually
            // searched.
            throw new RuntimeException( "TableHandler:50 Error in getCreateIndexStatement, Index " +
                p_index.getName() + " didnt exist in version " +
                majorVersion + "." + minorVersion + "." + patchVersion );
        }

        // The prefix is passed on so the subclass can build names for the renamed table.
        return getCreateIndexStatement( l_index, p_table, p_versionPrefix );
    }


    /**
     * Creates a drop statement for the given table.  The statement does not end with
     * a ';'.
     *
     * @param p_table the table to drop
     * @return The necessary statement to drop the table
     */
    public String getDropStatement( SqlTable p_table )
    {
        StringBuffer l_statement = new StringBuffer( "DROP TABLE " );
        l_statement.append( p_table.getName() );
        return l_statement.toString();
    }

    /**
     * Creates a drop statement for the given index.  The statement does not end with a ';'.
     *
     * @param p_index the index to drop
     * @param p_table the table to drop the index on
     * @param p_indexHadIncludeColumnsBefore whether the index had include columns before; not used here
     *
     * @return The necessary statement to drop the index or constraint
     */
    public String getDropStatement( Index p_index, SqlTable p_table,
        boolean p_indexHadIncludeColumnsBefore )
    {
        StringBuffer l_statement = new StringBuffer();

        // Primary keys are constraints rather than plain indexes, so they are dropped through
        // ALTER TABLE on the owning table; all other indexes are dropped by name alone.
        if( p_index instanceof PrimaryKeyConstraint )
        {
            l_statement.append( "ALTER TABLE " );
            l_statement.append( p_table.getName() );
            l_statement.append( " DROP CONSTRAINT " );
            l_statement.append( p_index.getName() );
        }
        else
        {
            l_statement.append( "DROP INDEX " );
            l_statement.append( p_index.getName() );
        }

        return l_statement.toString();
    }

    /**
     * Shorthand for the three-argument form, for an index without include columns before.
     */
    public String getDropStatement( Index p_index, SqlTable p_table )
    {
        return getDropStatement( p_index, p_table, false );
    }

    /**
     * Creates a drop statement for the given constraint.  The statement does not end with a ';'.
     *
     * @param p_cons the constraint to drop
     * @param p_table the table to drop the constraint on
     *
     * @return The necessary statement to drop the constraint
     */
    public String getDropConstraint( ReferenceKeyConstraint p_cons,
        SqlTable p_table )
    {
        StringBuffer l_statement = new StringBuffer( "ALTER TABLE " );
        l_statement.append( p_table.getName() );
        l_statement.append( " DROP CONSTRAINT " );
        l_statement.append( p_cons.getName() );

        return l_statement.toString();
    }


    /**
     * Generates a SQL statement to add the specified column to the table
     * @param p_table       Table to which the column is being added
     * @param p_column      Column being added
     * @param majorVersion  Database version major number
     * @param minorVersion  Database version minor number
     * @param patchVersion  Database version patch number
     * @return SQL statement to add the column
     */
    public String getAddColumnStatement( SqlTable p_table, Column p_column,
        int majorVersion, int minorVersion, int patchVersion )
    {
        Column l_column = null;
        // The column definition is taken from the given version, so its type matches that schema
        // level.
        List l_columnList = Arrays.asList( p_table.getColumns( majorVersion, minorVersion, patchVersion ) );
        ListIterator l_itr = l_columnList.listIterator();
        boolean l_found = false;
        while( l_itr.hasNext() && !l_found )
        {
            l_column = (Column)l_itr.next();
            l_found = l_column.getName().equals( p_column.getName() );
        }

        //sanity check, this should never happen
        if( !l_found )
        {
            throw new RuntimeException( "TableHandler:135 Error in getAddColumnStatement, Column " +
                p_column.getName() + " didnt exist in version " +
                majorVersion + "." + minorVersion + "." + patchVersion );
        }

        StringBuffer l_statement = new StringBuffer();
        l_statement.append( "ALTER TABLE " );
        l_statement.append( p_table.getName() );
        l_statement.append( " ADD " );
        // NOT NULL is left out because existing rows would have no value for the new column;
        // getSetColumnNotNullStatement adds it once the column has been populated.
        l_statement.append( getColumnString( l_column, false ) );
        return l_statement.toString();
    }

    /**
     * This command is necessary for updating not null columns, since we need to populate them
     * @param p_table       Table containing the column
     * @param p_column      Column to set NOT NULL
     * @param majorVersion  Database version major number
     * @param minorVersion  Database version minor number
     * @param patchVersion  Database version patch number
     * @return SQL statement to set the column NOT NULL
     */
    public String getSetColumnNotNullStatement( SqlTable p_table, Column p_column,
        int majorVersion, int minorVersion, int patchVersion )
    {
        Column l_column = null;
        List l_columnList = Arrays.asList( p_table.getColumns( majorVersion, minorVersion, patchVersion ) );
        ListIterator l_itr = l_columnList.listIterator();
        boolean l_found = false;
        while( l_itr.hasNext() && !l_found )
        {
            l_column = (Column)l_itr.next();
            l_found = l_column.getName().equals( p_column.getName() );
        }

        //sanity check, this should never happen
        if( !l_found )
        {
            throw new RuntimeException( "TableHandler:179 Error in getSetColumnNotNullStatement, Column " +
                p_column.getName() + " didnt exist in version " +
                majorVersion + "." + minorVersion + "." + patchVersion );
        }

        StringBuffer l_statement = new StringBuffer();
        l_statement.append( "ALTER TABLE " );
        l_statement.append( p_table.getName() );
        // This is the ALTER COLUMN ... SET NOT NULL form; handlers whose SQL differs can override
        // this method.
        l_statement.append( " ALTER COLUMN " );
        l_statement.append( l_column.getName() );
        l_statement.append( " SET NOT NULL" );
        return l_statement.toString();
    }

    /**
     * Renames the table to its name with the version prefix, so the old one is moved
     * out of the way and can be recreated and repopulated into the new table.
     *
     * @return statements that must be executed with "execute" or "execute update" for correct operation
     */
    public String[] getRenameTableStatements( SqlTable p_table, String p_versionPrefix,
        int majorVersion, int minorVersion, int patchVersion ) throws InstallModelException
    {
        // An array is returned so subclasses can use several statements to rename; this one needs
        // only one.
        String[] l_return=new String[1];

        StringBuffer l_statement = new StringBuffer();
        l_statement.append( "ALTER TABLE " );
        l_statement.append( p_table.getName() );
        l_statement.append( " RENAME TO " );
        // The new name comes from InstallerUtil.truncateTableName with the version prefix, and the
        // repopulate statement reads from that same name, so the two must stay in step.
        l_statement.append(  InstallerUtil.truncateTableName( p_table.getName(), p_versionPrefix ) );
        l_return[0] = l_statement.toString();

        return l_return;
    }

    /**
     * Renames the table as the version form does, with the columns of the version installed in
     * the schema of the connection.
     */
    public String[] getRenameTableStatements( SqlTable p_table, String p_versionPrefix,
        java.sql.Connection p_dbConn ) throws InstallModelException
    {
        int[] l_version = InstallerUtil.getVersion( p_dbConn, false );
        return getRenameTableStatements( p_table, p_versionPrefix, l_version[0], l_version[1], l_version[2] );
    }

    /**
     * @param   p_table         Table containing the index to be renamed
     * @param   p_index         Index to be renamed
     * @param   p_versionPrefix Prefix of old table that contains the index
     * @return  The statement necessary to rename the index
     */
    public String getRenameIndexStatement( SqlTable p_table, Index p_index,
        String p_versionPrefix )
    {
        StringBuffer l_statement = new StringBuffer();

        l_statement.append( "ALTER TABLE " );
        // The index name goes after ALTER TABLE here; p_table is not used.
        l_statement.append( p_index.getName() );
        l_statement.append( " RENAME TO " );
        l_statement.append(  InstallerUtil.truncateIndexName( p_index.getName(), p_versionPrefix ) );

        return l_statement.toString();
    }

    /**
     * Creates the SQL to insert into a table from its renamed old version.
     *
     * @param p_batchKey if given, the statement has two parameters bounding the key range
     * of the rows to copy.
     *
     * when we repopulate the data to a newly renamed table "XF_PROPERTY_VALUES6x"
     * "INSERT INTO XF_PROPERTY_VALUES SELECT a, b, c FROM XF_PROPERTY_VALUES6x"
     */
    public String getRepopulateTableStatement( SqlTable p_table, String p_versionPrefix,
        int p_v1, int p_v2, int p_v3, IntColumn p_batchKey )
    {
        StringBuffer l_statement = new StringBuffer();
        l_statement.append( "INSERT INTO " );
        l_statement.append( p_table.getName() );

        //"a, b, c"
        l_statement.append( " (" );
        // The same list is used for both the INSERT target and the SELECT, so columns are matched
        // by name, not by their position in either table. Every column of that version must exist
        // in the renamed table.
        Column l_columns[] = p_table.getColumns( p_v1, p_v2, p_v3 );
        StringBuffer l_columnList = new StringBuffer();
        for( int i=0; i<l_columns.length; i++ )
        {
            if( i>0 )
                l_columnList.append( ", " );

            l_columnList.append( l_columns[i].getName() );
        }
        l_statement.append( l_columnList );
        l_statement.append( ") SELECT " );
        l_statement.append( l_columnList );

        //XF_PROPERTY_VALUES6x
        l_statement.append( " FROM " );
        l_statement.append( InstallerUtil.truncateTableName( p_table.getName(), p_versionPrefix ) );

        // Both bounds are exclusive: with parameters 0 and 1000, rows with keys 1 to 999 are
        // copied. The caller must bind both parameters and make consecutive batches overlap by one
        // so no boundary key is skipped.
        if( p_batchKey != null )
        {
            l_statement.append( " WHERE " );
            l_statement.append( p_batchKey.getName() );
            l_statement.append( " > ? AND " );
            l_statement.append( p_batchKey.getName() );
            l_statement.append( " < ? " );
        }

        return l_statement.toString();
    }

    /**
     * Generates the part of a column definition which defines its type
     * @param p_column      Column for which the type definition is required
     * @return portion of a SQL statement which defines the column's type
     */
    abstract public String getColumnTypeString( Column p_column );

    /**
     * @return escape clause needed for queries against XML string columns.
     */
    public String getUTF8EscapeClause()
    {
        // The escape character is '$', so a literal '$' in a LIKE pattern must be doubled.
        return " ESCAPE '$' ";
    }

    /**
     * @return text for substring operator, edited by database handler if differe names than SUBSTRING
     */
    public String getSubstringOperator()
    {
        return "SUBSTRING";
    }

    /**
     * @return text for substring FROM clause separator, edited by database handler if separator is
     *          anything but ", "
     */
    public String getSubstringFromSeparator()
    {
        return ", ";
    }

    /**
     * @return text for substring FOR clause separator, edited by database handler if separator is
     *          anything but ", "
     */
    public String getSubstringForSeparator()
    {
        return ", ";
    }

    /**
     * Constructs a create statement for creating a table using the provided column list and adding
     * any constraints on the table.  The statement does NOT end with a ';'.
     * @param p_table       Table for which to generate the SQL
     * @param p_columnList  List of columns that the table contains, as would be formatted in the
     *                      statement.
     * @return SQL statement to create the table
     */
    abstract protected String getCreateStatement( SqlTable p_table, String p_columnList );

    /**
     * Creates the column list for the table's current columns
     * @param p_table       Table for which to generate the SQL
     * @return parenthesized column list
     */
    protected String getCreateColumnList( SqlTable p_table )
    {
        return getColumnListString( p_table.getColumns() );
    }

    /**
     * Creates the column list for the columns the table had in the given version
     *
     * @param p_table       Table for which to generate the SQL
     * @param majorVersion  Database version major number
     * @param minorVersion  Database version minor number
     * @param patchVersion  Database version patch number
     * @return parenthesized column list
     */
    protected String getCreateColumnList( SqlTable p_table,
        int majorVersion, int minorVersion, int patchVersion )
    {
        return getColumnListString( p_table.getColumns( majorVersion, minorVersion, patchVersion ) );
    }

    /**
     * Creates an appropriate snippet of the specific database's SQL for the given column,
     * including NOT NULL if needed.
     * @param p_column      Column for which to generate SQL
     * @return SQL snippet describing the column
     */
    protected String getColumnString( Column p_column )
    {
        return getColumnString( p_column, true );
    }

    /**
     * Creates an appropriate snippet of the specific database's SQL for the given column
     * @param p_column          Column for which to generate SQL
     * @param p_includeNotNull  Should NOT NULL be added if needed
     * @return SQL snippet describing the column
     */
    protected String getColumnString( Column p_column, boolean p_includeNotNull )
    {
        StringBuffer l_column = new StringBuffer();

        l_column.append( p_column.getName() );
        l_column.append( " " );
        l_column.append( getColumnTypeString( p_column ) );
        // NOT NULL is added only when requested and only for columns that cannot be null;
        // otherwise nothing is appended.
        if( p_includeNotNull )
            l_column.append( p_column.canBeNull() ? "" : " NOT NULL" );

        return l_column.toString();
    }

    /**
     * Creates a column list string from the given array of columns
     *
     * @param p_columns     Columns to combine
     * @return SQL statement containing all columns in a parenthesis surrounded, comma separated list
     */
    private String getColumnListString( Column[] p_columns )
    {
        // An empty column array gives "()".
        StringBuffer l_columnList = new StringBuffer( "(" );

        for(int i = 0; i < p_columns.length; ++i)
        {
            if(i > 0)
                l_columnList.append( ", " );

            l_columnList.append( getColumnString( p_columns[i] ) );
        }

        l_columnList.append( ")" );
        return l_columnList.toString();
    }



    protected TableHandler()
    {
    }


}
