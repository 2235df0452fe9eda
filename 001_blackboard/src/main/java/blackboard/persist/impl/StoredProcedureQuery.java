package blackboard.persist.impl;

import blackboard.db.BbDatabase;
import blackboard.db.DbTypeFunctions;
import blackboard.db.DbUtil;
import blackboard.persist.Container;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;

import com.google.common.collect.Lists;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base class for running a stored procedure call.
 *
 */
public abstract class StoredProcedureQuery
    extends Query
{
    /**
     * The constructor requires the simple name of the stored procedure.
     * @param strProcedureName
     */
    protected StoredProcedureQuery(String strProcedureName)
    {
        _strProcedureName = strProcedureName;
    }

    /**
     * Constructor with the input parameter names, in the order required by the procedure.
     *
     * @param strProcedureName - the simple name of the procedure.
     * @param inParameters - the input parameter names in the order required by the procedure.
     */
    protected StoredProcedureQuery(String strProcedureName, String[] inParameters)
    {
        // Passes an empty out list so every constructor funnels into the same setup.
        this(strProcedureName, inParameters, new String[0]);
    }

    /**
     * Constructor requires the parameter names and in the order defined by the procedure.
     * @param strProcedureName
     * @param inParameters
     */
    protected StoredProcedureQuery(String strProcedureName, String[] inParameters, String[] outParameters)
    {
        this(strProcedureName, Arrays.asList(inParameters), Arrays.asList(outParameters));
    }

    /**
     * Constructor with an in-parameter list to define what is input.
     *
     * @param strProcedureName
     * @param inParameterList
     */
    protected StoredProcedureQuery(String strProcedureName, List<String> inParameterList)
    {
        this(strProcedureName, inParameterList, new ArrayList<String>());
    }

    /**
     * Constructor with an in-parameter list and an out-parameter list in the order defined by the procedure.
     * 
     * @param strProcedureName
     * @param inParameterList
     * @param outParameterList
     */
    protected StoredProcedureQuery(String strProcedureName, List<String> inParameterList, List<String> outParameterList)
    {
        _strProcedureName = strProcedureName;

        for(int i = 0; i < inParameterList.size(); i++)
        {
            String strName = inParameterList.get(i);
            _parameterList.add(new Parameter(strName, false));
            // Input positions are 1-based and follow list order. Later outputs are numbered after
            // all inputs.
            _parameterMap.put(strName, i + 1);
        }

        for(int i = 0; i < outParameterList.size(); i++)
        {
            String strName = outParameterList.get(i);
            _outParameterList.add(new Parameter(strName, true));
        }
    }

    /** {@inheritDoc} */
    public final void init(BbDatabase bbDatabase, Container container)
    {
        super.init(bbDatabase, container);

        // Output parameters join the positional list only once, and only when outputs come back
        // through the callable statement. In result-set mode they stay out of positions, and
        // getColumnPosition returns -1 for them.
        if(!_outputParamsAdded && !getUseResultSet())
        {
            // Outputs are numbered after the inputs. For example, with 2 inputs and 2 outputs, the
            // outputs get positions 3 and 4.
            int nIndex = _parameterList.size() + 1;
            Parameter param = null;
            for(int i = 0; i < _outParameterList.size(); i++)
            {
                param = _outParameterList.get(i);
                _parameterList.add(param);
                _parameterMap.put(param._strName, Integer.valueOf(nIndex++));
            }

            _outputParamsAdded = true;
        }
    }

    /**
     * To execute a new procedure, the output type must be determined dynamically based on the connected database.
     *
     *
     * @return true if we are returning output via a ResultSet or false if we will use CallableStatements and
     *         get the output directly from populated Out-parameters.
     */
    public boolean getUseResultSet()
    {
        if (_bUseResultSet == null)
        {
            BbDatabase bbDatabase = getBbDatabase();
            // Fails if called before init has supplied the database, because the answer depends on
            // the database type.
            if (bbDatabase == null) throw new RuntimeException("Unable to make output type determination for query yet.");
            DbTypeFunctions dbTypeFunctions = bbDatabase.getType().getFunctions();
            _bUseResultSet = dbTypeFunctions.requiresResultSetForProcedureOutput();
        }

        return _bUseResultSet;
    }

    /**
     * Register simple or complex parameter that will be used for input.  This method must impact ordering.
     *
     * @param strInputParameter
     */
    public final void addInputParameter(String strInputParameter)
    {
        _parameterList.add(new Parameter(strInputParameter, false));

        // The position is the new list size, which is 1-based. Inputs added after init would be
        // numbered after any outputs already appended.
        _parameterMap.put(strInputParameter, _parameterList.size());
    }

    /**
     * Register a simple or complex parameter that will be used to indicate this is an output parameter.
     * @param strOutputParameter
     */
    public final void addOutputParameter(String strOutputParameter)
    {
        _outParameterList.add(new Parameter(strOutputParameter, true));
    }

    /**
     * Typed access to the statement for subclasses.
     * 
     * @return the CallableStatement object
     */
    protected final CallableStatement getStatement()
    {
        return (CallableStatement)getStatementHandle();
    }

    /**
     * Use the JDBC method to get a callable statement, as subclasses must all be able to do this.
     * 
     * {@inheritDoc}
     */
    protected Statement prepareStatement(Connection con) throws SQLException
    {
        // The SQL depends on getUseResultSet, so this must run only after init.
        return con.prepareCall(getSql());
    }

    /** {@inheritDoc} */
    protected void doExecute(Connection con)
        throws KeyNotFoundException, SQLException, PersistenceException
    {
        CallableStatement stmt = getStatement();

        marshallParams(stmt);

        // With no outputs the call is only executed, and neither processResults variant runs.
        if(_outParameterList.size() == 0)
        {
            stmt.execute();
        }
        else
        {
            if(getUseResultSet())
            {
                ResultSet rst = stmt.executeQuery();

                try
                {
                    // Only the first row is processed, and an empty result set skips
                    // processResults entirely.
                    if(rst != null && rst.next())
                    {
                        processResults(rst);
                    }
                }
                finally
                {
                    DbUtil.close(rst);
                }
            }
            else
            {
                stmt.execute();
                processResults(stmt);
            }
        }
    }

    /**
     * Convert the saved list of parameters to a DbTypeFunctions-formatted sql string.
     *
     * @return a sql string that calls the stored procedure
     */
    protected final String getSql()
    {
        List<String> inputParameters = Lists.newArrayList();
        List<String> outputParameters = Lists.newArrayList();

        // Inputs and outputs are split but keep their relative order. In result-set mode no
        // outputs are present here.
        for (Parameter parameter : _parameterList)
        {
            if (parameter._bIsOutput)
            {
                outputParameters.add(parameter._strName);
            }
            else
            {
                inputParameters.add(parameter._strName);
            }
        }

        DbTypeFunctions dbTypeFunctions = getBbDatabase().getType().getFunctions();

        // The last argument asks for output placeholders only when outputs come back through the
        // statement.
        return dbTypeFunctions.executeProcedure(_strProcedureName, inputParameters, outputParameters, !getUseResultSet());
    }


    /**
     * Subclasses must implement to bind parameters to a stored procedure call based on subclass's structures.
     *
     * @param stmt
     */
    protected abstract void marshallParams(CallableStatement stmt)
        throws SQLException, PersistenceException;

    /**
     * If the out parameters are returned via the statement, this method is called so that the
     * subclass can handle them as necessary.
     *
     * @param stmt
     */
    public void processResults(CallableStatement stmt)
        throws PersistenceException, SQLException
    {
    }

    /**
     * If the out parameters are returned via a result set, this method is called with the result set
     * positioned on its first row so that the subclass can handle them as necessary.
     *
     * @param rst
     */
    public void processResults(ResultSet rst)
        throws SQLException, PersistenceException
    {
    }

    /**
     * Given a column name, get the position of the associated parameter.
     *
     * @param strColumnName
     * @return the one based index associated with the given column name, or -1 if unknown
     */
    public final int getColumnPosition(String strColumnName)
    {
        Integer columnValue = _parameterMap.get(strColumnName);
        if (columnValue == null)
        {
            return -1;
        }
        
        return columnValue.intValue();
    }

    /**
     * Simple representation of a named procedure parameter.
     *
     */
    protected final static class Parameter
    {
        public final String _strName;

        protected final boolean _bIsOutput;

        /**
         * Parameter constructor
         * @param strName
         */
        protected Parameter(String strName, boolean bIsOutput)
        {
            _strName = strName;
            _bIsOutput = bIsOutput;
        }

        public String toString()
        {
            return String.format("(%s; isOutput=%b)", _strName, _bIsOutput);
        }
    }

    /**
     * Mapping from parameter name to its one-based position within the parameter list.
     */
    protected final Map<String, Integer> _parameterMap = new HashMap<String, Integer>();

    protected final List<Parameter> _outParameterList = new ArrayList<Parameter>();
    private final List<Parameter> _parameterList = new ArrayList<Parameter>();
    protected String _strProcedureName;
    /** Lazily determined from the connected database type. */
    protected Boolean _bUseResultSet;
    private boolean _outputParamsAdded = false;

}
