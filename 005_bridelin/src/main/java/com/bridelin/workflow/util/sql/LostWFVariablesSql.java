package com.bridelin.workflow.util.sql;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCPreparedStatement;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.jetengine.VariableStorage;
import com.bridelin.workflow.jetengine.instances.ProcessBase;
import com.bridelin.workflow.tables.XWFN_VARIABLE;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * This class contains SQL queries to find broken workflow variables, i.e. variables that were meant
 * to store a long string (defined by VariableStorage.ValueType.LONG_STRING) but failed to do so.
 */
public class LostWFVariablesSql
{
    static
    {
        // Registers this file's revision string with the version cache once, when the class is
        // loaded.
        ClassVersionCache.addClass( "$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/util/sql/LostWFVariablesSql.java#3 $" );
    }

    /**
     * Container to store all the information about a broken workflow variable
     */
    public static class BrokenVariableInfo
    {
        /**
         * Package-private constructor so only LostWFVariablesSql can create instances of BrokenVariableInfo.
         * The class is public so it can be used in collections and loops.
         */
        BrokenVariableInfo( String p_wfId, int p_wfStatus, long p_createDate, String p_variableId, String p_variableName, String p_multValId, String p_runtimeClass)
        {
            m_wfId = p_wfId;
            m_variableId = p_variableId;
            m_variableName = p_variableName;
            m_mulValId = p_multValId;
            m_runtimeClass = p_runtimeClass;
            // The status is kept as the raw integer from XWFN_PROCESS.STATUS and converted to a
            // name only in getFields.
            m_wfStatus = p_wfStatus;
            // The creation date is the process START_DATE read as a long and treated as
            // milliseconds.
            m_creationDate = p_createDate;
        }

        /**
         * @return workflow ID that stored this variable.
         */
        public String getWFId()
        {
            return m_wfId;
        }

        /**
         * @return workflow status that defines if the workflow is active, finished, aborted, etc.
         * Status value is defined by ProcessBase.Status.
         */
        public int getWFStatus()
        {
            return m_wfStatus;
        }

        /**
         * @return workflow creation date in milliseconds.
         */
        public long getCreationDate()
        {
            return m_creationDate;
        }

        /**
         * @return the actual variable ID.
         */
        public String getId()
        {
            return m_variableId;
        }

        /**
         * @return the variable name. The name could either be 'docflowVar_STEPID_varname' or
         * 'docflowStepVar_STEPID_varname' where STEPID is the name of the activity that
         * created the variable, and 'varname' is the value suffix that holds the long string
         * in the XWFN_MULT_VAL table.
         * @see #getMultValId()
         */
        public String getName()
        {
            return m_variableName;
        }

        /**
         * @return the variable multi-value ID that is used to store the long string data.
         * If this string is found in the XWFN_MULT_VAL table then this is an indication that the
         * variable is not broken anymore.
         * @see #getName()
         */
        public String getMultValId()
        {
            return m_mulValId;
        }

        /**
         * @return if the value must be used as a workflow step variable, this field will be null.
         * Otherwise, this is a docflow variable that is used like a normal workflow variable and
         * this field will hold the runtime-class of the action that created this variable.
         */
        public String getRuntimeClass()
        {
            return m_runtimeClass;
        }

        /**
         * Gets this object info in a list of string fields.
         * @param p_runtimeClass flag that indicates if the runtime-class field should be added to the list
         * @param p_dateFormat date formatter to use when creating the list
         * @return a list of String fields that represent the information used to identify this broken
         * variable (workflow ID, workflow status, creation date, etc).
         */
        public List<String> getFields( boolean p_runtimeClass, DateFormat p_dateFormat )
                throws BridelinException
        {
            // Field order is fixed: workflow ID, status name, creation date, variable ID, name,
            // then optionally runtime class. Consumers rely on this column order.
            List<String> l_info = new ArrayList<String>();
            l_info.add( getWFId() );
            // Converting the status can throw BridelinException for a code that ProcessBase.Status
            // does not define.
            l_info.add( ProcessBase.Status.valueOf( getWFStatus() ).toString() );
            l_info.add( p_dateFormat.format( new Date( getCreationDate() ) ) );
            l_info.add( getId() );
            l_info.add( getName() );
            if ( p_runtimeClass )
                l_info.add( getRuntimeClass() == null ? "" : getRuntimeClass() );

            return l_info;
        }

        private String m_wfId = null;
        private int    m_wfStatus;
        private long   m_creationDate;
        private String m_variableId = null;
        private String m_variableName = null;
        private String m_mulValId = null;
        private String m_runtimeClass = null;
    }

    /**
     * Finds all workflow variables in the database that are broken. Broken variables are the variables
     * that were meant to store long strings but failed. A long-string documentflow-internal variable
     * can be identified as the variable type value defined by VariableStorage.ValueType.LONG_STRING
     * as well as a name like: 'docflowVar_STEPID_varname' or 'docflowStepVar_STEPID_varname'.
     * A broken variable will not have an entry in the table XWFN_MULT_VAL.
     * @param p_dbConn Database connection to use to retrieve the variables. Cannot be null.
     * @return list of broken variables.
     * @throws SQLException
     * @throws WorkflowException
     */
    public List<BrokenVariableInfo> getBrokenVariables( JDBCConnection p_dbConn )
            throws SQLException, WorkflowException
    {
        // With no name given, every broken long-string variable is returned, ordered. The step
        // flag is irrelevant here because a null name forces it to true internally.
        return getBrokenWorkflows( p_dbConn, null, null, false, true );
    }

    /**
     * Same as getBrokenVariables but only for the given variable name.
     * @param p_variableName the name of the variable to search for. Cannot be empty.
     * @param p_stepVariables flag to know if the given variable is used as a workflow step variable,
     * nor a docflow internal variable.
     * @param p_orderResult indicates if the returned list must be ordered.
     * @see #getBrokenVariables(JDBCConnection)
     */
    public List<BrokenVariableInfo> getBrokenVariablesWithName( JDBCConnection p_dbConn,
                                                                String p_variableName,
                                                                boolean p_stepVariables,
                                                                boolean p_orderResult )
            throws SQLException, WorkflowException
    {
        // An empty name is rejected here, because getBrokenWorkflows would otherwise treat it as
        // "all variables".
        if ( StringUtils.isEmpty( p_variableName ) )
            throw new WorkflowException( "Variable name cannot be empty" );

        return getBrokenWorkflows( p_dbConn, p_variableName, null, p_stepVariables, p_orderResult );
    }

    /**
     * Same as getBrokenVariables but only for the given variable name and, of course,
     * the runtime class that created the variable.
     * @param p_variableName the name of the variable to search for. Cannot be empty.
     * @param p_runtimeClass name of the runtime-class to look for. Cannot be empty.
     * @see #getBrokenVariables(JDBCConnection)
     */
    public List<BrokenVariableInfo> getBrokenVariablesWithNameAndClass( JDBCConnection p_dbConn,
                                                                        String p_variableName,
                                                                        String p_runtimeClass )
            throws SQLException, WorkflowException
    {
        // Both values are required. The step flag is passed as false because a runtime-class
        // filter is accepted only for docflow variables.
        if ( StringUtils.isEmpty( p_variableName ) || StringUtils.isEmpty( p_runtimeClass ) )
            throw new WorkflowException( "Variable name and runtime class cannot be empty." );

        return getBrokenWorkflows( p_dbConn, p_variableName, p_runtimeClass, false, false );
    }

    /**
     * Retrieves information about a broken variable, i.e. a variable without an entry in the
     * XWFN_MULT_VAL table.
     * @param p_dbConn database connection to retrieve broken variable.
     * @param p_variableId ID of the variable to look for
     * @param p_overwriteMod flag to indicate if the broken variable is not broken anymore and can be
     * ignored, using a non-nullable column as a clause in an SQL query. The probability of this happen
     * is almost zero, unless someone is using this API to overwrite the value of a variable that was
     * broken, fixing it in the process.
     * @return an object that represents a broken variable as defined in getBrokenVariables; null
     * if this is not a broken variable.
     * @throws SQLException
     */
    public BrokenVariableInfo getBrokenVariable( JDBCConnection p_dbConn,
                                                 String p_variableId,
                                                 boolean p_overwriteMod )
            throws SQLException
    {
        PreparedStatement l_stmt = null;
        ResultSet         l_rset = null;
        BrokenVariableInfo l_brokenVariable = null;
        try
        {
            // When p_overwriteMod is true, the XWFN_MULT_VAL check is dropped, so a variable that
            // now has its long-string row is still returned.
            String l_notExistsClause = p_overwriteMod ? "" :
                "AND NOT EXISTS (SELECT M.VARIABLE_ID FROM XWFN_MULT_VAL M WHERE M.SEQUENCE_NR = 1 AND M.VARIABLE_ID = V.STR_VALUE)";

            // Parameter 1 is the variable type and parameter 2 is the variable ID. The binding
            // order below must match the placeholder order in this text.
            l_stmt = p_dbConn.prepareStatement( "SELECT V.ID, V.PROCESS_ID, P.START_DATE, P.STATUS, V.NAME, V.STR_VALUE FROM XWFN_VARIABLE V, XWFN_PROCESS P " +
                "WHERE V.VAR_TYPE = " + p_dbConn.getVarcharStmtParam( XWFN_VARIABLE.VAR_TYPE ) +
                "AND V.PROCESS_ID = P.ID " +
                "AND V.ID = " + p_dbConn.getVarcharStmtParam( XWFN_VARIABLE.ID ) +
                l_notExistsClause );
            l_stmt.setString( 1, VariableStorage.ValueType.LONG_STRING.toString() );
            l_stmt.setString( 2, p_variableId );

            l_rset = l_stmt.executeQuery();
            // Only the first row is read; at most one match is expected for a given variable ID.
            if ( l_rset.next() )
            {
                String l_varId = l_rset.getString( 1 );
                String l_wfId = l_rset.getString( 2 );
                long   l_startDate = l_rset.getLong( 3 );
                int l_wfStatus = l_rset.getInt( 4 );
                String l_varName = l_rset.getString( 5 );
                // STR_VALUE of a long-string variable holds the ID under which its data would be
                // stored in XWFN_MULT_VAL.
                String l_multValId = l_rset.getString( 6 );

                // The runtime class is always null here, because this lookup does not join the
                // docflow runtimeClass variables.
                l_brokenVariable = new BrokenVariableInfo( l_wfId, l_wfStatus, l_startDate, l_varId, l_varName,
                                                           l_multValId, null );
            }
        }
        finally
        {
            // The result set is closed before the statement, and both are closed even when the
            // query throws.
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
        return l_brokenVariable;
    }

    /*------------------------------------------------
                        PRIVATE METHODS
    -------------------------------------------------*/

    /**
     * Gets the runtime classes across all workflows so they can be associated with
     * documentflow internal variables.
     * Documentflow variables are identified as 'docflowVar_STEPID_varname' where 'STEPID' is the name
     * of the activity that creates the variable, and 'varname' is the name of the value suffix, which
     * must always be 'runtimeClass' for this case.
     * @param p_runtimeClass name of the runtime-class to search for.
     * @return a dictionary where the key is the combination of the workflow ID that has a particular
     * documentflow variable where the runtime-class was specified as a value.
     * @throws java.sql.SQLException
     */
    private Map<String, String> getStepClasses( JDBCConnection p_dbConn,
                                                String p_runtimeClass )
            throws SQLException
    {
        PreparedStatement l_stmt = null;
        ResultSet         l_rset = null;
        Map<String, String> l_runtimeClassVariables = new HashMap<String, String>();
        try
        {
            // With no class given, any non-null value other than the empty string matches.
            // Otherwise only the exact class matches. Either way, placeholder 2 is bound below.
            String l_runtimeQuery = StringUtils.isEmpty( p_runtimeClass ) ? 
                "AND V.STR_VALUE IS NOT NULL AND V.STR_VALUE <> " : "AND V.STR_VALUE = ";

            l_stmt = p_dbConn.prepareStatement( "SELECT V.PROCESS_ID, V.NAME, V.STR_VALUE " +
                "FROM XWFN_VARIABLE V WHERE V.VAR_TYPE = " + p_dbConn.getVarcharStmtParam( XWFN_VARIABLE.VAR_TYPE ) +
                l_runtimeQuery + p_dbConn.getVarcharStmtParam( XWFN_VARIABLE.STR_VALUE ) +
                "AND V.NAME LIKE " + p_dbConn.getVarcharStmtParam( XWFN_VARIABLE.NAME ) );
            // The runtimeClass entries are plain STRING variables, unlike the LONG_STRING
            // variables being checked.
            l_stmt.setString( 1, VariableStorage.ValueType.STRING.toString() );
            if ( StringUtils.isEmpty( p_runtimeClass ) )
                ( (JDBCPreparedStatement) l_stmt ).setString( 2, "" );
            else
                ( (JDBCPreparedStatement) l_stmt ).setUTF8String( 2, p_runtimeClass );

            // The LIKE pattern selects names such as "docflowVar_12_runtimeClass". Any step ID
            // between the two fixed parts matches.
            l_stmt.setString( 3, "docflowVar_%" + "_runtimeClass" );
            l_rset = l_stmt.executeQuery();
            int l_runtimeClassLength = "runtimeClass".length();
            while ( l_rset.next() )
            {
                String l_wfId = l_rset.getString( 1 );
                String l_varName = l_rset.getString( 2 );
                String l_actionClass = l_rset.getString( 3 );

                // The key drops the trailing "runtimeClass" but keeps the underscore. For workflow
                // "w1", "docflowVar_12_runtimeClass" keys as "w1_docflowVar_12_", which is the
                // same key getBrokenWorkflows builds from "docflowVar_12_body". A later row with
                // the same key overwrites an earlier one.
                l_runtimeClassVariables.put( l_wfId + "_" + l_varName.substring( 0, l_varName.length() - l_runtimeClassLength ), l_actionClass );
            }
        }
        finally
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
        return l_runtimeClassVariables;
    }

    /**
     * Gets all broken variables, i.e. variables that are supposed to store a long string but there
     * is no record of that variable in the XWFN_MULT_VAL table. The search can be limited to only one
     * variable.
     * @param p_dbConn database connection to use to fetch the variables.
     * @param p_variableName name of the variable to search. If this parameter is null then ALL variables
     * in the database will be returned.
     * @param p_runtimeClass name of the runtime-class to search. For this parameter to have effect,
     * the variable name must be specified. The search should give more or less the same results as
     * searching by variable name only, except when a customer has multiple steps with the same name that
     * were executed by different runtime-classes, and the variable stored is a docflow variable instead
     * of a workflow step variable.
     * @param p_stepVariables if variable name was specified, this flag determines if the variable is a
     * workflow step variable or no (docflow internal variable).
     * @param p_orderResult determines if the result should be ordered. Ordering the results has a
     * performance penalty.
     * @throws SQLException 
     */
    private List<BrokenVariableInfo> getBrokenWorkflows( JDBCConnection p_dbConn,
                                                         String p_variableName,
                                                         String p_runtimeClass,
                                                         boolean p_stepVariables,
                                                         boolean p_orderResult )
            throws SQLException, WorkflowException
    {
        PreparedStatement l_stmt = null;
        ResultSet         l_rset = null;
        // A null name means "all variables", which is handled like the step-variable path so that
        // no runtime-class map is built.
        if ( p_variableName == null )
            p_stepVariables = true;
        // A runtime class is only meaningful together with a name for a docflow (non-step)
        // variable; any other combination is rejected.
        if ( ( p_runtimeClass != null ) && ( ( p_variableName == null ) || p_stepVariables ) )
            throw new WorkflowException( "Internal error:272" );

        List<BrokenVariableInfo> l_brokenVariables = new ArrayList<BrokenVariableInfo>();
        try
        {
            Map<String, String> l_runtimeClasses = null;
            // The class map is needed only for named docflow variables, because it is consulted
            // only in that branch below.
            if ( StringUtils.isNotEmpty( p_variableName ) && !p_stepVariables )
                l_runtimeClasses = getStepClasses( p_dbConn, p_runtimeClass );

            // Ordering is optional because it adds sorting cost to a potentially large scan.
            String l_orderBy =  p_orderResult ? " ORDER BY V.PROCESS_ID, P.START_DATE, V.ID" : "";
            // The name filter and its placeholder 2 appear only when a name is given. The binding
            // below uses the same condition so the parameter count matches.
            String l_taskName = StringUtils.isNotEmpty( p_variableName ) ? "AND V.NAME LIKE " + p_dbConn.getVarcharStmtParam( XWFN_VARIABLE.NAME ) : "";
            l_stmt = p_dbConn.prepareStatement( "SELECT V.ID, V.PROCESS_ID, P.START_DATE, P.STATUS, V.NAME, V.STR_VALUE FROM XWFN_VARIABLE V, XWFN_PROCESS P " +
                "WHERE V.VAR_TYPE = " + p_dbConn.getVarcharStmtParam( XWFN_VARIABLE.VAR_TYPE ) +
                "AND V.PROCESS_ID = P.ID " +
                l_taskName + "AND NOT EXISTS (SELECT M.VARIABLE_ID FROM XWFN_MULT_VAL M WHERE " + 
                "M.SEQUENCE_NR = 1 AND M.VARIABLE_ID = V.STR_VALUE" +
                ")" + l_orderBy );
            // Only LONG_STRING variables are candidates; a variable is broken when its first
            // XWFN_MULT_VAL row (SEQUENCE_NR 1) is absent.
            l_stmt.setString( 1, VariableStorage.ValueType.LONG_STRING.toString() );

            if ( StringUtils.isNotEmpty( p_variableName ) )
                if ( p_stepVariables )
                    l_stmt.setString( 2, "docflowStepVar_" +
                                         "%" + "_" + p_variableName );
                else
                    l_stmt.setString( 2, "docflowVar_" +
                                         "%" + "_" + p_variableName );

            // The LIKE match is loose, for example "_" is itself a wildcard, so names are
            // rechecked in Java below.
            l_rset = l_stmt.executeQuery();
            while ( l_rset.next() )
            {
                String l_varId = l_rset.getString( 1 );
                String l_wfId = l_rset.getString( 2 );
                long   l_startDate = l_rset.getLong( 3 );
                int l_wfStatus = l_rset.getInt( 4 );
                String l_varName = l_rset.getString( 5 );
                String l_multValId = l_rset.getString( 6 );
                if ( StringUtils.isNotEmpty( p_variableName ) )
                {
                    // This is definitely a workflow step variable, not a documentflow internal variable
                    if ( p_stepVariables )
                    {
                        // Only step names that are numbers are accepted
                        if ( l_varName.startsWith( "docflowStepVar_" ) &&
                             l_varName.endsWith( p_variableName ) )
                        {
                            // This extracts the step ID between the prefix and "_name". For
                            // "docflowStepVar_7_body" and name "body", the length is 21, the end
                            // index is 21 - 4 - 1 = 16, and substring(15, 16) is "7".
                            int    l_beginIndex = "docflowStepVar_".length();
                            int    l_endIndex = l_varName.length() - p_variableName.length() - 1;
                            String l_number = l_varName.substring( l_beginIndex, l_endIndex );
                            try
                            {
                                // The parsed value is unused; the parse serves only to reject
                                // non-numeric step IDs, which skips the variable.
                                @SuppressWarnings("unused")
                                Integer l_stepId = Integer.valueOf( l_number );
                                l_brokenVariables.add( new BrokenVariableInfo( l_wfId, l_wfStatus, l_startDate, l_varId, l_varName, l_multValId, null ) );
                            }
                            catch( NumberFormatException l_nfe ) { /* Step name is not a number; skip the variable */ }
                        }
                    }
                    else
                    {
                        // We need to double check up to the runtime class to make sure the variable is being broken.
                        // An easy prerequisite is that there is the runtime variable entry associated with the process ID.
                        // Variables are identified as 'docflowVar_STEPID_varname' where 'STEPID' is the name of the activity that
                        // creates the variable, and 'varname' is the name of the value suffix that is holding the long string data.
                        if ( !l_varName.startsWith( "docflowVar_" ) || !l_varName.endsWith( "_" + p_variableName ) )
                            continue;
                        String l_foundRuntimeClass = l_runtimeClasses.get( l_wfId + "_" + l_varName.substring( 0, l_varName.length() - p_variableName.length() ) );
                        // When a class filter is given, rows whose process has no matching
                        // runtimeClass entry, or a different one, are dropped. Without a filter, a
                        // missing entry yields a null runtime class but the row is kept.
                        if ( ( p_runtimeClass != null ) && !p_runtimeClass.equals( l_foundRuntimeClass ) )
                            continue;

                        l_brokenVariables.add( new BrokenVariableInfo( l_wfId, l_wfStatus, l_startDate, l_varId, l_varName, l_multValId, l_foundRuntimeClass ) );
                    }
                }
                else
                    l_brokenVariables.add( new BrokenVariableInfo( l_wfId, l_wfStatus, l_startDate, l_varId, l_varName, l_multValId, null ) );
            }
        }
        finally
        {
            // The result set is closed before the statement, and both are closed even when reading
            // fails partway.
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
        return l_brokenVariables;
    }
}
