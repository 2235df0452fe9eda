package com.bridelin.workflow.jetengine.sql;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCPreparedStatement;
import com.bridelin.common.dbConnect.JDBCResultSetWrapper;
import com.bridelin.workflow.jetengine.IdGenerator;
import com.bridelin.workflow.jetengine.IdGenerator.IdType;
import com.bridelin.workflow.jetengine.JetEngineException;
import com.bridelin.workflow.jetengine.StatementBuilder;
import com.bridelin.workflow.jetengine.StatementBuilder.ParameterType;
import com.bridelin.workflow.jetengine.VariableStorage;
import com.bridelin.workflow.jetengine.VariableStorage.Scope;
import com.bridelin.workflow.jetengine.VariableStorage.ValueType;
import com.bridelin.workflow.jetengine.VariableStorage.Visibility;
import com.bridelin.workflow.jetengine.tabdefs.DbTypes;
import com.bridelin.workflow.tables.XWFN_MULT_VAL;
import com.bridelin.workflow.tables.XWFN_PROCESS;
import com.bridelin.workflow.tables.XWFN_TASK;
import com.bridelin.workflow.tables.XWFN_VARIABLE;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

/**
 * This class is an implementation of specific parts of VariableStorage
 * interface working with relational databases via SQL statements and JDBC.
 */
public class VariableStorageSql
{
    /**
     * Registers the class version
     */
    static
    {
        ClassVersionCache.addClass( "$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/jetengine/sql/VariableStorageSql.java#22 $" );
    };

    /**
     * Maximum length of one STR_VALUE chunk stored in XWFN_MULT_VAL.
     */
    private static final int MAX_MULT_VAL_COLUMN_LENGTH = 900;

    /**
     * The time interval after which mult vals variables are unused
     */
    private static final long TIME_TO_DELETE_MULT_VALS = 1000l * 3600 * 336;

    /**
     * Creates a new variable in the system
     * @param p_workflowId workflow id where the variable will reside
     * @param p_taskId task id (can be null!) where the variable will reside
     * @param p_visibility internal or external
     * @param p_name variable name
     * @param p_initialValueType initial variable type
     * @param p_customType custom type
     * @param p_value variable value
     * @param p_saveAsStringValue this parameter determines if the saving mechanism should use the field STR_VALUE or INT_VALUE inside the XWFN_VARIABLE table.
     * @param p_dbcon connection to the database
     * @param p_dbconForMultVals a connection for saving multiple values. Necessary when the variable type is LONG_STRING.
     * @throws JetEngineException
     */
    public void createVariable (
        final String p_workflowId,
        final String p_taskId,
        final VariableStorage.Visibility p_visibility,
        final String p_name,
        final VariableStorage.ValueType p_initialValueType,
        final String p_customType,
        final String p_value,
        final boolean p_saveAsStringValue,
        final JDBCConnection p_dbcon,
        final JDBCConnection p_dbconForMultVals )
        throws JetEngineException
    {
        PreparedStatement l_stmt = null;

        try
        {
            l_stmt = p_dbcon.prepareStatement ( "INSERT INTO XWFN_VARIABLE (ID, PROCESS_ID, TASK_ID, NAME, VAR_TYPE, IS_INTERNAL, STR_VALUE, INT_VALUE, CUSTOM_TYPE, IS_LOCAL) "
                + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)" );

            l_stmt.setString ( 1, IdGenerator.getUniqueId( IdType.VARIABLE_ID, p_workflowId ) );
            l_stmt.setString ( 2, p_workflowId );

            // A null task ID is written as SQL NULL with an explicit VARCHAR type, and it also
            // makes the variable workflow-global.
            if ( p_taskId == null )
            {
                ( ( JDBCPreparedStatement ) l_stmt ).setNull ( 3, Types.VARCHAR );
            }
            else
            {
                l_stmt.setString ( 3, p_taskId );
            }
            l_stmt.setString ( 4, p_name );
            l_stmt.setString ( 5, p_initialValueType.toString() );
            // IS_INTERNAL stores the enum ordinal. Reordering the Visibility constants would
            // change how existing rows match the lookups that compare against this column.
            l_stmt.setInt ( 6, p_visibility.ordinal() );

            // l_multId stays non-null only for a LONG_STRING saved as a string value. In that case
            // STR_VALUE holds a generated ID, and the text itself goes to XWFN_MULT_VAL.
            String l_multId = null;
            if ( p_saveAsStringValue )
            {
                //save the value to the STR_VALUE column
                l_multId = setVariableStatement ( l_stmt, p_dbcon, 7, p_initialValueType, p_value, p_saveAsStringValue );
            }
            else
            {
                //save the value to the INT_VALUE column by setting the STR_VALUE column to null
                l_stmt.setNull ( 7, Types.VARCHAR );
            }

            if ( !p_saveAsStringValue )
            {
                //save the value to the INT_VALUE column
                l_multId = setVariableStatement ( l_stmt, p_dbcon, 8, p_initialValueType, p_value, p_saveAsStringValue );
            }
            else
            {
                //save the value to the STR_VALUE column by setting the INT_VALUE column to null
                l_stmt.setNull ( 8, Types.BIGINT );
            }

            if ( p_customType == null )
            {
                l_stmt.setNull ( 9, Types.VARCHAR );
            }
            else
            {
                l_stmt.setString ( 9, p_customType );
            }

            // A variable with no task is global to the workflow. This choice sets IS_LOCAL, which
            // getSimpleVariableValue then uses to tell the two scopes apart.
            Scope l_scope = Scope.TASK_LOCAL;
            if ( p_taskId == null )
            {
                l_scope = Scope.WORKFLOW_GLOBAL;
            }
            // IS_LOCAL is 1 for task-local variables and 0 for workflow-global ones.
            l_stmt.setInt ( 10, getIsLocalFlagForScope ( l_scope ) );

            l_stmt.executeUpdate();

            l_stmt.close();
            l_stmt = null;

            // The XWFN_MULT_VAL rows are written only after the variable row has been inserted and
            // its statement closed. They go through the second connection, under the ID that was
            // already stored in STR_VALUE. If this save fails, the variable row still points at
            // that ID.
            if ( l_multId != null )
            {
                //save the multiple value with the right actual ID
                saveMultipleRowStringValue ( p_value, l_multId, p_dbconForMultVals );
            }
        }
        catch ( final SQLException l_se )
        {

            throw new JetEngineException ( l_se );

        }
        finally
        {
            try
            {
                if ( l_stmt != null )
                {
                    l_stmt.close();
                    l_stmt = null;
                }
            }
            catch ( final SQLException l_se )
            {
                throw new JetEngineException ( l_se );
            }
        }
    }

    /**
     * A SQL impl of this method.
     * @param p_taskId ID of the task to check
     * @return true if the task is valid (it is contained in the system. Useful for find variables by specific task.
     * @throws JetEngineException is thrown in case of a database error
     */
    public boolean isTaskValid (
        final String p_taskId,
        final JDBCConnection p_dbcon )
        throws JetEngineException
    {
        // A null ID is treated as invalid without querying the database.
        if ( p_taskId == null )
        {
            return false;
        }

        PreparedStatement l_stmt = null;
        ResultSet l_rset = null;

        try
        {
            l_stmt = p_dbcon.prepareStatement ( "SELECT 1 FROM XWFN_TASK WHERE ID = " + p_dbcon.getVarcharStmtParam ( XWFN_TASK.ID ) );
            l_stmt.setString ( 1, p_taskId );
            l_rset = l_stmt.executeQuery();
            if ( l_rset.next() )
            {
                return true;
            }

            return false;
        }
        catch ( final SQLException l_se )
        {

            throw new JetEngineException ( l_se );

        }
        finally
        {
            try
            {
                if ( l_rset != null )
                {
                    l_rset.close();
                    l_rset = null;
                }
                if ( l_stmt != null )
                {
                    l_stmt.close();
                    l_stmt = null;
                }
            }
            catch ( final SQLException l_se )
            {
                throw new JetEngineException ( l_se );
            }
        }
    }

    /**
     * A SQL impl of this method.
     * @param p_workflowId ID of the workflow to check
     * @return true if the workflow is valid (it is contained in the system. Useful for find variables by specific workflow.
     * @throws JetEngineException is thrown in case of a database error
     */
    public boolean isWorkflowValid (
        final String p_workflowId,
        final JDBCConnection p_dbcon )
        throws JetEngineException
    {
        // A null ID is treated as invalid without querying the database.
        if ( p_workflowId == null )
        {
            return false;
        }

        PreparedStatement l_stmt = null;
        ResultSet l_rset = null;

        try
        {
            l_stmt = p_dbcon.prepareStatement ( "SELECT 1 FROM XWFN_PROCESS WHERE ID = " + p_dbcon.getVarcharStmtParam ( XWFN_PROCESS.ID ) );
            l_stmt.setString ( 1, p_workflowId );
            l_rset = l_stmt.executeQuery();
            if ( l_rset.next() )
            {
                return true;
            }

            return false;
        }
        catch ( final SQLException l_se )
        {
            throw new JetEngineException ( l_se );
        }
        finally
        {
            try
            {
                if ( l_rset != null )
                {
                    l_rset.close();
                    l_rset = null;
                }
                if ( l_stmt != null )
                {
                    l_stmt.close();
                    l_stmt = null;
                }
            }
            catch ( final SQLException l_se )
            {
                throw new JetEngineException ( l_se );
            }
        }
    }

    /**
     * A SQL implementation of this method.
     * @throws JetEngineException
     */
    public void setSimpleVariableValue (
        final Visibility p_visibility,
        final Scope p_scope,
        final String p_name,
        final String p_containerId,
        final ValueType p_valueType,
        final String p_customType,
        String p_value,
        final boolean p_saveAsStringValue,
        final JDBCConnection p_dbcon,
        final JDBCConnection p_dbconForMulValues )
        throws JetEngineException
    {
        PreparedStatement l_stmt = null;

        try
        {

            // A null value is turned into an empty string when saving to STR_VALUE. A non-LONG_STRING
            // string value is then stored empty rather than NULL. When saving to INT_VALUE, a null
            // value is stored as NULL.
            if ( p_value == null && p_saveAsStringValue )
            {
                p_value = "";
            }

            /*************************************************************** 
             * 
             * find the corresponding variable, taking into acount the scope 
             *                       
             **************************************************************/
            final StringBuilder l_sqlStatement = new StringBuilder();
            l_sqlStatement.append ( "UPDATE XWFN_VARIABLE SET VAR_TYPE = ?, " );
            l_sqlStatement.append ( p_saveAsStringValue ? "STR_VALUE" : "INT_VALUE" );
            l_sqlStatement.append ( " = ?," );
            l_sqlStatement.append ( " CUSTOM_TYPE = ? WHERE " );
            // For a global variable the container ID is matched against PROCESS_ID, and otherwise
            // against TASK_ID. The caller must pass the ID that belongs to the given scope.
            l_sqlStatement.append (
                                    p_scope == Scope.WORKFLOW_GLOBAL ? " PROCESS_ID = " + p_dbcon.getVarcharStmtParam ( XWFN_VARIABLE.PROCESS_ID ) : " TASK_ID = "
                                        + p_dbcon.getVarcharStmtParam ( XWFN_VARIABLE.TASK_ID ) );

            l_sqlStatement.append ( " AND NAME = " );
            l_sqlStatement.append ( p_dbcon.getVarcharStmtParam ( XWFN_VARIABLE.NAME ) );
            l_sqlStatement.append ( " AND IS_INTERNAL = ?" );

            l_stmt = p_dbcon.prepareStatement ( l_sqlStatement.toString() );
            l_stmt.setString ( 1, p_valueType.toString() );

            // For a LONG_STRING this writes a newly generated ID into the value column. The text
            // is saved under that ID after the update succeeds.
            String l_multId = setVariableStatement ( l_stmt, p_dbcon, 2, p_valueType, p_value, p_saveAsStringValue );

            if ( p_customType == null )
            {
                l_stmt.setNull ( 3, Types.VARCHAR );
            }
            else
            {
                l_stmt.setString ( 3, p_customType );
            }

            l_stmt.setString ( 4, p_containerId );
            l_stmt.setString ( 5, p_name );
            l_stmt.setInt ( 6, p_visibility.ordinal() );

            final int l_updated = l_stmt.executeUpdate();
            // The update must touch exactly one row. Zero rows means no such variable, and more
            // than one means the name, container and visibility are not unique.
            if ( l_updated == 0 )
            {
                throw new JetEngineException ( "Variable " + p_name + " in " + p_containerId + " visibility " + p_visibility + " scope " + p_scope
                    + " does not exist" );
            }
            else if ( l_updated > 1 )
            {
                throw new JetEngineException ( "Variable " + p_name + " in " + p_containerId + " visibility " + p_visibility + " scope " + p_scope
                    + " exists more than once" );
            }

            l_stmt.close();
            l_stmt = null;

            // The new chunks are saved under a new ID, and the rows of any previous ID are not
            // deleted here. Those left-over rows are what the unused mult-value cleanup later
            // finds.
            if ( l_multId != null )
            {
                //save the multiple value with the right actual ID
                if ( p_dbconForMulValues == null )
                {
                    throw new JetEngineException ( "setSimpleVariableValue internal"
                        + "error - mult ID connection not available. Value type = " + p_valueType + " name = " + p_name + " container id = " + p_containerId );
                }
                saveMultipleRowStringValue ( p_value, l_multId, p_dbconForMulValues );
            }

        }
        catch ( final SQLException l_se )
        {

            throw new JetEngineException ( l_se );

        }
        finally
        {
            try
            {
                if ( l_stmt != null )
                {
                    l_stmt.close();
                    l_stmt = null;
                }
            }
            catch ( final SQLException l_se )
            {
                throw new JetEngineException ( l_se );
            }
        }
    }

    /**
     * Implements SQL loading of a variable 
     * @param p_containerId parameter that specifies process ID (workflow ID) or task ID depending on the scope of the variable
     * @param p_scope scope of the variable - workflow global or task local
     * @param p_name name of the variable
     * @param p_dbcon SQL connection to the database
     * @return a JDBCResultSetWrapper with result of this dynamic SQL statement
     * @throws JetEngineException
     */
    public JDBCResultSetWrapper getSimpleVariableValue (
        final String p_containerId,
        final Scope p_scope,
        final Visibility p_visibility,
        final String p_name,
        final JDBCConnection p_dbcon )
        throws JetEngineException
    {
        PreparedStatement l_stmt = null;
        ResultSet l_rset = null;

        try
        {

            final StringBuffer l_sqlStatement = new StringBuffer();
            l_sqlStatement.append ( "SELECT V.ID, V.VAR_TYPE, V.CUSTOM_TYPE, V.STR_VALUE, V.INT_VALUE " );
            l_sqlStatement.append ( "FROM XWFN_VARIABLE V WHERE V.NAME = " );
            l_sqlStatement.append ( p_dbcon.getVarcharStmtParam ( XWFN_VARIABLE.NAME ) );
            l_sqlStatement.append ( " AND V.IS_INTERNAL = ? AND " );
            // A task-local lookup requires IS_LOCAL = 1. A global lookup also accepts rows where
            // IS_LOCAL is NULL.
            if ( p_scope.equals ( Scope.TASK_LOCAL ) )
            {
                l_sqlStatement.append ( "V.TASK_ID = " );
                l_sqlStatement.append ( p_dbcon.getVarcharStmtParam ( XWFN_VARIABLE.TASK_ID ) );
                l_sqlStatement.append ( " AND IS_LOCAL = ?" );
            }
            else
            {
                l_sqlStatement.append ( "V.PROCESS_ID = " );
                l_sqlStatement.append ( p_dbcon.getVarcharStmtParam ( XWFN_VARIABLE.PROCESS_ID ) );
                l_sqlStatement.append ( " AND ( IS_LOCAL = ? OR IS_LOCAL IS NULL ) " );
            }

            l_stmt = p_dbcon.prepareStatement ( l_sqlStatement.toString() );
            l_stmt.setString ( 1, p_name );
            l_stmt.setInt ( 2, p_visibility.ordinal() );
            l_stmt.setString ( 3, p_containerId );
            // The IS_LOCAL parameter is bound as the 4th placeholder in both branches, because the
            // container placeholder always comes before it.
            l_stmt.setInt ( 4, getIsLocalFlagForScope ( p_scope ) );

            l_rset = l_stmt.executeQuery();

            // On success the statement and result set are handed to the wrapper open, so the
            // caller owns them and must close them. They are closed here only when an error
            // occurs.
            return p_dbcon.getJDBCResultSetWrapper ( l_stmt, l_rset );
        }
        catch ( final SQLException l_se )
        {
            try
            {
                if ( l_rset != null )
                {
                    l_rset.close();
                    l_rset = null;
                }
                if ( l_stmt != null )
                {
                    l_stmt.close();
                    l_stmt = null;
                }
            }
            catch ( final SQLException l_se2 )
            {
                //nothing
            }

            throw new JetEngineException ( l_se );

        }
    }

    /**
     * Loads multiple values for a variable from the database. This method executes
     * a SELECT statement on the XWFN_MULT_VAL table to load all values for the multiple-row variable. 
     * @param p_multId
     * @param p_dbcon
     * @return a JDBCResultSetWrapper with result of this dynamic SQL statement
     * @throws JetEngineException
     */
    public JDBCResultSetWrapper getMultVariableValue (
        final String p_multId,
        final JDBCConnection p_dbcon )
        throws JetEngineException
    {
        PreparedStatement l_stmt = null;
        ResultSet l_rset = null;

        try
        {
            // Rows come back in SEQUENCE_NR order so that concatenating the chunks in order
            // rebuilds the original text.
            l_stmt = p_dbcon.prepareStatement ( "SELECT STR_VALUE FROM XWFN_MULT_VAL WHERE " + "VARIABLE_ID = "
                + p_dbcon.getVarcharStmtParam ( XWFN_MULT_VAL.VARIABLE_ID ) + " ORDER BY SEQUENCE_NR ASC" );
            l_stmt.setString ( 1, p_multId );
            l_rset = l_stmt.executeQuery();

            return p_dbcon.getJDBCResultSetWrapper ( l_stmt, l_rset );
        }
        catch ( final SQLException l_se )
        {

            // Cleanup
            try
            {
                if ( l_rset != null )
                {
                    l_rset.close();
                    l_rset = null;
                }
                if ( l_stmt != null )
                {
                    l_stmt.close();
                    l_stmt = null;
                }
            }
            catch ( final SQLException l_se2 )
            {
                // Nothing
            }

            throw new JetEngineException ( l_se );

        }
    }

    /**
     * An SQL implementation of this method.
     * @param p_workflowId
     * @param p_dbcon
     * @throws JetEngineException
     */
    public void deleteAllFlowVariables (
        final String p_workflowId,
        final JDBCConnection p_dbcon )
        throws JetEngineException
    {
        PreparedStatement l_stmt = null;
        ResultSet l_rset = null;

        try
        {
            //delete all mult-row values for this workflow
            //first, find ids
            l_stmt = p_dbcon.prepareStatement ( "SELECT STR_VALUE FROM XWFN_VARIABLE WHERE "
                + "PROCESS_ID = " + p_dbcon.getVarcharStmtParam ( XWFN_VARIABLE.PROCESS_ID ) + " AND "
                + "VAR_TYPE = " + p_dbcon.getVarcharStmtParam ( XWFN_VARIABLE.VAR_TYPE ) );

            l_stmt.setString ( 1, p_workflowId );
            l_stmt.setString ( 2, ValueType.LONG_STRING.toString() );
            l_rset = l_stmt.executeQuery();

            //second, collect the ids
            final List<String> l_variableIdList = new ArrayList<String>();
            while ( l_rset.next() )
            {
                l_variableIdList.add ( l_rset.getString ( 1 ) );
            }

            l_stmt.close();
            l_stmt = null;

            l_rset.close();
            l_rset = null;

            //third, delete from XWFN_MULT_VAL
            for ( final String l_variableId : l_variableIdList )
            {
                // The chunk rows are removed before the variable rows. Deleting the variables
                // first would lose the STR_VALUE IDs that point to the chunks.
                deleteMultiRowStringValue ( l_variableId, p_dbcon );
            }

            //now, delete from XWFN_VARIABLE
            l_stmt = p_dbcon.prepareStatement ( "DELETE FROM XWFN_VARIABLE WHERE "
                + "PROCESS_ID = " + p_dbcon.getVarcharStmtParam ( XWFN_VARIABLE.PROCESS_ID ) );

            l_stmt.setString ( 1, p_workflowId );
            l_stmt.executeUpdate();
        }
        catch ( final SQLException l_se )
        {
            throw new JetEngineException ( l_se );
        }
        finally
        {
            try
            {
                if ( l_stmt != null )
                {
                    l_stmt.close();
                    l_stmt = null;
                }
                if ( l_rset != null )
                {
                    l_rset.close();
                    l_rset = null;
                }
            }
            catch ( final SQLException l_se )
            {
                throw new JetEngineException ( l_se );
            }
        }
    }

    /**
     * Sets an alias name for a variable.
     * @param p_workflowId the workflow where the variable is
     * @param p_variableName name of the variable
     * @param p_alias alias name for the variable
     * @param p_dbcon a database connection
     * @throws JetEngineException 
     */
    public void setSearchingAliasForVariableName (
        final String p_workflowId,
        final String p_variableName,
        final String p_alias,
        final JDBCConnection p_dbcon )
        throws JetEngineException
    {
        PreparedStatement l_stmt = null;

        try
        {
            l_stmt = p_dbcon.prepareStatement ( "UPDATE XWFN_VARIABLE SET ALIAS = ?" + " WHERE NAME = "
                + p_dbcon.getVarcharStmtParam ( XWFN_VARIABLE.NAME ) + " AND PROCESS_ID = " + p_dbcon.getVarcharStmtParam ( XWFN_VARIABLE.PROCESS_ID ) );
            l_stmt.setString ( 1, p_alias );
            l_stmt.setString ( 2, p_variableName );
            l_stmt.setString ( 3, p_workflowId );

            final int l_updated = l_stmt.executeUpdate();
            // Both alias methods assume a name is unique within a workflow regardless of task and
            // visibility. More than one match is an error and is not updated.
            if ( l_updated == 0 )
            {
                throw new JetEngineException ( "Variable " + p_variableName + " does not exist for workflow " + p_workflowId );
            }
            else if ( l_updated > 1 )
            {
                throw new JetEngineException ( "Variable " + p_variableName + " exists more than once for workflow " + p_workflowId );
            }
        }
        catch ( final SQLException l_se )
        {
            throw new JetEngineException ( l_se );
        }
        finally
        {
            try
            {
                if ( l_stmt != null )
                {
                    l_stmt.close();
                    l_stmt = null;
                }
            }
            catch ( final SQLException l_se )
            {
                throw new JetEngineException ( l_se );
            }
        }
    }

    /**
     * Interconnects a variable to a specific task
     * @param p_workflowId ID of the workflow where this variable resides
     * @param p_variableName the name of the variable
     * @param p_taskId an ID of a real workflow's task
     * @param p_dbcon a SQL connection to use
     * @throws JetEngineException 
     */
    public void interconnectVariableWithTask (
        final String p_workflowId,
        final String p_variableName,
        final String p_taskId,
        final JDBCConnection p_dbcon )
        throws JetEngineException
    {
        PreparedStatement l_stmt = null;

        try
        {
            l_stmt = p_dbcon.prepareStatement ( "UPDATE XWFN_VARIABLE SET TASK_ID = ?" + " WHERE NAME = "
                + p_dbcon.getVarcharStmtParam ( XWFN_VARIABLE.NAME ) + " AND PROCESS_ID = " + p_dbcon.getVarcharStmtParam ( XWFN_VARIABLE.PROCESS_ID ) );
            l_stmt.setString ( 1, p_taskId );
            l_stmt.setString ( 2, p_variableName );
            l_stmt.setString ( 3, p_workflowId );

            final int l_updated = l_stmt.executeUpdate();
            if ( l_updated == 0 )
            {
                throw new JetEngineException ( "Variable " + p_variableName + " for process ID: " + p_workflowId + " does not exist" );
            }
            else if ( l_updated > 1 )
            {
                throw new JetEngineException ( "Variable " + p_variableName + " for process ID: " + p_workflowId + " exists more than once" );
            }
        }
        catch ( final SQLException l_se )
        {
            throw new JetEngineException ( l_se );
        }
        finally
        {
            try
            {
                if ( l_stmt != null )
                {
                    l_stmt.close();
                    l_stmt = null;
                }
            }
            catch ( final SQLException l_se )
            {
                throw new JetEngineException ( l_se );
            }
        }
    }

    /**
     * Returns alias name for a variable
     * @param p_workflowId the workflow where the variable is
     * @param p_variableName name of the variable
     * @param p_dbcon a database connection
     * @throws JetEngineException 
     */
    public JDBCResultSetWrapper getSearchingAliasForVariableName (
        final String p_workflowId,
        final String p_variableName,
        final JDBCConnection p_dbcon )
        throws JetEngineException
    {
        PreparedStatement l_stmt = null;
        ResultSet l_rset = null;

        try
        {
            l_stmt = p_dbcon
                .prepareStatement ( "SELECT ALIAS FROM XWFN_VARIABLE" + " WHERE NAME = " + p_dbcon.getVarcharStmtParam ( XWFN_VARIABLE.NAME ) + " AND PROCESS_ID = "
                    + p_dbcon.getVarcharStmtParam ( XWFN_VARIABLE.PROCESS_ID ) );
            l_stmt.setString ( 1, p_variableName );
            l_stmt.setString ( 2, p_workflowId );

            l_rset = l_stmt.executeQuery();

            return p_dbcon.getJDBCResultSetWrapper ( l_stmt, l_rset );
        }
        catch ( final SQLException l_se )
        {
            try
            {
                if ( l_rset != null )
                {
                    l_rset.close();
                    l_rset = null;
                }
                if ( l_stmt != null )
                {
                    l_stmt.close();
                    l_stmt = null;
                }
            }
            catch ( final SQLException l_se2 )
            {
                //nothing
            }

            throw new JetEngineException ( l_se );

        }
    }

    /**
     * Executes the compound search query.
     * @param p_cstmt StatementBuilder implementation
     * @param p_dbcon SQL connection
     * @return a JDBCResultSetWrapper with result of this dynamic SQL statement
     * @throws JetEngineException
     */
    public JDBCResultSetWrapper executeSearchQuery (
        final StatementBuilder p_cstmt,
        final JDBCConnection p_dbcon )
        throws JetEngineException
    {
        PreparedStatement l_stmt = null;
        ResultSet l_rset = null;

        try
        {
            // The StatementBuilder creates and binds the statement. On success the caller owns the
            // returned wrapper and must close it.
            l_stmt = p_cstmt.createPreparedStatement ( p_dbcon );

            l_rset = l_stmt.executeQuery();

            return p_dbcon.getJDBCResultSetWrapper ( l_stmt, l_rset );

        }
        catch ( final SQLException l_se )
        {
            try
            {
                if ( l_rset != null )
                {
                    l_rset.close();
                    l_rset = null;
                }
                if ( l_stmt != null )
                {
                    l_stmt.close();
                    l_stmt = null;
                }
            }
            catch ( final SQLException l_se2 )
            {
                //nothing
            }

            throw new JetEngineException ( l_se );

        }
    }

    /**
     * A SQL implementation of this method.
     * @param p_value a String value for this variable
     * @param p_id a new ID (for update purposes)
     * @param p_dbcon a SQL connection
     * @return assigned ID for the value
     * @throws JetEngineException
     */
    public String saveMultipleRowStringValue (
        final String p_value,
        final String p_id,
        final JDBCConnection p_dbcon )
        throws JetEngineException
    {

        PreparedStatement l_stmt = null;
        String l_variableId = null;

        if ( p_id != null )
        {
            l_variableId = p_id;
        }
        else
        {
            // When no ID is passed, a new one is generated and returned. The caller must store it
            // for the value to be found again.
            l_variableId = IdGenerator.getUniqueId ( IdType.MULT_VAR_ID, IdGenerator.UNKNOWN_WORKFLOW_ID );
        }

        int l_rowsLength = 1;
        String[] l_rows = null;

        String l_value = p_value;

        if ( l_value != null )
        {
            if ( l_value.length() > 0 )
            {
                // Number of chunks is the length divided by 900, rounded up: 1800 characters give
                // 2 rows, 1801 give 3. An empty string keeps the single row set above and is
                // stored as one empty chunk.
                l_rowsLength = ( ( l_value.length() / MAX_MULT_VAL_COLUMN_LENGTH ) + ( ( l_value.length() % MAX_MULT_VAL_COLUMN_LENGTH > 0 ) ? 1 : 0 ) );
            }

            l_rows = new String[l_rowsLength];

            // Each pass peels off the first 900 characters, and the last pass stores whatever
            // remains. For 2000 characters the rows hold 900, 900 and 200.
            for ( int i = 0; i < l_rows.length; i++ )
            {
                if ( l_value.length() <= MAX_MULT_VAL_COLUMN_LENGTH )
                {
                    l_rows[i] = l_value;
                }
                else
                {
                    l_rows[i] = l_value.substring ( 0, MAX_MULT_VAL_COLUMN_LENGTH );
                    l_value = l_value.substring ( MAX_MULT_VAL_COLUMN_LENGTH );
                }
            }
        }

        try
        {
            l_stmt = p_dbcon.prepareStatement ( "INSERT INTO XWFN_MULT_VAL (VARIABLE_ID, SEQUENCE_NR, STR_VALUE, CREATED) " + "VALUES (?, ?, ?, ?)" );

            final long l_now = System.currentTimeMillis();

            // A null value leaves the row array unset, so this branch is the only guard against
            // indexing it. Null is stored as a single row with SEQUENCE_NR 1 and a null STR_VALUE.
            if ( l_value != null )
            {
                for ( int i = 0; i < l_rows.length; i++ )
                {
                    l_stmt.setString ( 1, l_variableId );
                    // SEQUENCE_NR is 1-based. getMultVariableValue orders by it ascending to put
                    // the chunks back together, and getUnusedMultValIDs looks only at row 1, so
                    // every stored value must have a row 1.
                    l_stmt.setInt ( 2, i + 1 );
                    ( ( JDBCPreparedStatement ) l_stmt ).setUTF8String ( 3, l_rows[i] );
                    // All chunks of one value share the same CREATED time. This is the time the
                    // unused-value cleanup compares against.
                    l_stmt.setLong ( 4, l_now );

                    l_stmt.executeUpdate();
                    l_stmt.close();
                    l_stmt = null;
                    // A fresh statement is prepared after each insert because the previous one has
                    // just been closed. The one prepared on the last pass is closed in the finally
                    // block.
                    l_stmt = p_dbcon.prepareStatement ( "INSERT INTO XWFN_MULT_VAL (VARIABLE_ID, SEQUENCE_NR, STR_VALUE, CREATED) " + "VALUES (?, ?, ?, ?)" );
                }
            }
            else
            {
                l_stmt.setString ( 1, l_variableId );
                ( ( JDBCPreparedStatement ) l_stmt ).setInt ( 2, 1 );
                l_stmt.setNull ( 3, Types.VARCHAR );
                l_stmt.setLong ( 4, l_now );

                l_stmt.executeUpdate();
            }

            return l_variableId;
        }
        catch ( final SQLException l_sqe )
        {
            throw new JetEngineException ( l_sqe );
        }
        finally
        {
            try
            {
                if ( l_stmt != null )
                {
                    l_stmt.close();
                    l_stmt = null;
                }
            }
            catch ( final SQLException l_se )
            {
                throw new JetEngineException ( l_se );
            }
        }
    }

    /**
     * A SQL implementation of this method.
     * @param p_variableId ID of the multiple-row value to delete
     * @param p_dbcon a SQL connection
     * @throws JetEngineException 
     */
    public void deleteMultiRowStringValue (
        final String p_variableId,
        final JDBCConnection p_dbcon )
        throws JetEngineException
    {

        PreparedStatement l_stmt = null;

        try
        {
            l_stmt = p_dbcon.prepareStatement ( "DELETE FROM XWFN_MULT_VAL WHERE " + "VARIABLE_ID = "
                + p_dbcon.getVarcharStmtParam ( XWFN_MULT_VAL.VARIABLE_ID ) );
            l_stmt.setString ( 1, p_variableId );

            l_stmt.executeUpdate();
        }
        catch ( final SQLException l_sqe )
        {
            throw new JetEngineException ( l_sqe );
        }
        finally
        {
            try
            {
                if ( l_stmt != null )
                {
                    l_stmt.close();
                    l_stmt = null;
                }
            }
            catch ( final SQLException l_se )
            {
                throw new JetEngineException ( l_se );
            }
        }
    }

    /**
     * Builds SQL statement for compound query.
     * @param p_cstmt StatementBuilder implementation that will be modified
     * @param p_searchForWorkflows defines in we search for workflows or for tasks
     * @param p_maxCount maximal number of results
     * @return StatementBuilder implementation (will return the same implementation that is passed as an argument)
     */
    public StatementBuilder addBeginStmtForCompoundQuery (
        final StatementBuilder p_cstmt,
        final boolean p_searchForWorkflows,
        final int p_maxCount )
        throws JetEngineException
    {

        if ( p_searchForWorkflows )
        {
            p_cstmt.appendSql ( "SELECT ID FROM XWFN_PROCESS WHERE " );
        }
        else
        {
            p_cstmt.appendSql ( "SELECT ID FROM XWFN_TASK WHERE " );

        }
        return p_cstmt;
    }

    /**
     * Builds the end of SQL statement for compound query.
     * @param p_cstmt StatementBuilder implementation that will be modified
     * @param p_maxCount maximal number of results
     * @return StatementBuilder implementation (will return the same implementation that is passed as an argument)
     */
    public StatementBuilder addEndStmtForCompoundQuery (
        final StatementBuilder p_cstmt,
        final int p_maxCount )
        throws JetEngineException
    {

        // -1 means no limit. Any other count adds a ROWNUM bound as an integer parameter.
        if ( p_maxCount != -1 )
        {
            p_cstmt.appendSql ( " AND ROWNUM <= ? " );
            p_cstmt.addParameter ( ParameterType.INTEGER, p_maxCount );
        }

        return p_cstmt;

    }

    /**
     * Retrieves IDs of mult values that are not used by any variables (in XWFN_VARIABLE,
     * XWFN_VARIABLE_DEF nor XWFN_DEFINITION_XML). They can be used for cleanup purposes of the XWFN_MULT_VAL table
     * @param p_limit a int limit for the size of ids
     * @param p_dbcon a SQL connection to work with the database
     * @return IDs of mult values that are not connected with any variables and can be deleted
     * @throws JetEngineException 
     */
    public JDBCResultSetWrapper getUnusedMultValIDs (
        final int p_limit,
        final JDBCConnection p_dbcon )
        throws JetEngineException
    {

        PreparedStatement l_stmt = null;
        ResultSet l_rset = null;

        try
        {
            // A mult value counts as unused when its first row is referenced by no
            // XWFN_VARIABLE.STR_VALUE, no long-string XWFN_VARIABLE_DEF.VAL2 and no
            // XWFN_DEFINITION_XML.MULT_VAR_ID. It must also have been created before the cutoff.
            // Each ID appears once because only SEQUENCE_NR 1 is selected.
            l_stmt = p_dbcon.prepareStatement ( "SELECT M.VARIABLE_ID FROM XWFN_MULT_VAL M " + "LEFT JOIN XWFN_VARIABLE V ON M.VARIABLE_ID = V.STR_VALUE "
                + "LEFT JOIN XWFN_VARIABLE_DEF VD ON M.VARIABLE_ID = VD.VAL2 AND VD.TYPE = ? " + "LEFT JOIN XWFN_DEFINITION_XML D ON M.VARIABLE_ID = D.MULT_VAR_ID "
                + "WHERE M.SEQUENCE_NR = 1 AND " + "V.STR_VALUE IS NULL AND " + "VD.VAL2 IS NULL AND "
                // not referenced by a definition in XWFN_DEFINITION_XML
                + "D.MULT_VAR_ID IS NULL AND "
                // the variable should be created before that long in order to be deleted
                + "M.CREATED < ? AND " + "ROWNUM <= ?" );

            l_stmt.setInt ( 1, DbTypes.getVariableDefLongStringType() );
            l_stmt.setLong ( 2, getMultValuesTimeToDelete() );
            l_stmt.setInt ( 3, p_limit );

            l_rset = l_stmt.executeQuery();

            return p_dbcon.getJDBCResultSetWrapper ( l_stmt, l_rset );
        }
        catch ( final SQLException l_sqe )
        {
            try
            {
                if ( l_rset != null )
                {
                    l_rset.close();
                    l_rset = null;
                }
                if ( l_stmt != null )
                {
                    l_stmt.close();
                    l_stmt = null;
                }
            }
            catch ( final SQLException l_se2 )
            {
                //nothing
            }

            throw new JetEngineException ( l_sqe );

        }
    }

    /**
     * Returns the creation time before which unused mult values may be deleted.
     * @return a long value - the creation time before which unused mult values may be deleted
     */
    public long getMultValuesTimeToDelete()
    {
        // The cutoff is now minus 336 hours, that is 1000 * 3600 * 336 = 1,209,600,000 ms, or 14
        // days. Values newer than this are kept even if nothing references them yet.
        return System.currentTimeMillis() - TIME_TO_DELETE_MULT_VALS;
    }

    /**
     * Implements SQL functionality for setting a variable value inside a prepared statement.
     * Deals with SQL specifics.
     * @param p_statement - SQL statement
     * @param p_dbcon connection
     * @param p_startAt parameter defines where we start setting the variable
     * @param p_valueType type of the variable
     * @param p_value a value to set
     * @param p_isStringValue this parameter determines if the setting mechanism should use the field STR_VALUE or INT_VALUE when saving.
     * @return the mult val ID for this value (a LONG_STRING is mult val)
     * @throws JetEngineException
     * @throws SQLException
     */
    protected String setVariableStatement (
        final PreparedStatement p_statement,
        final JDBCConnection p_dbcon,
        final int p_startAt,
        final ValueType p_valueType,
        final String p_value,
        final boolean p_isStringValue )
        throws JetEngineException,
        SQLException
    {

        final PreparedStatement l_stmt = p_statement;
        final boolean stringValue = p_isStringValue;
        String l_id = null;

        if ( stringValue )
        {

            //saving into the column STR_VALUE
            if ( p_valueType == ValueType.LONG_STRING )
            {

                //we have to save the value in the multiple table
                l_id = IdGenerator.getUniqueId ( IdType.MULT_VAR_ID, IdGenerator.UNKNOWN_WORKFLOW_ID );

                l_stmt.setString ( p_startAt, l_id );
            }
            else
            {
                //we use the unicode method for simple strings
                ( ( JDBCPreparedStatement ) l_stmt ).setUTF8String ( p_startAt, p_value );
            }
        }
        else
        //saving into the column INT_VALUE
        if ( p_value == null )
        {
            l_stmt.setNull ( p_startAt, Types.BIGINT );
        }
        else
        {
            // The INT_VALUE path parses the text as a long. Text that is not a number, including
            // the empty string, throws NumberFormatException rather than SQLException, so it is
            // not wrapped in JetEngineException.
            l_stmt.setLong ( p_startAt, Long.valueOf ( p_value ).longValue() );
        }

        return l_id;
    }

    /**
     * Converts scope to an 1/0 value that is put in the IS_LOCAL column. 
     * @param p_scope scope
     * @return integer 1/0 for the scope
     */
    protected int getIsLocalFlagForScope (
        final Scope p_scope )
    {
        // Any scope other than TASK_LOCAL maps to 0.
        if ( p_scope.equals ( Scope.TASK_LOCAL ) )
        {
            return 1;
        }
        return 0;
    }
}
