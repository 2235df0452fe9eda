package com.bridelin.workflow.jetengine;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCPreparedStatement;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
* Class-helper for building prepared statements. Apart from UTF-8 string parameters, all
* communication with the RDBMS is via JDBC interface.
* <p>
* The <code>PreparedStatement</code> created using this class depends on the correct dynamic building of the generated SQL.
* This restriction limits the uses of this class to cases when the list of elements in the generated 'in-list'
* can be established in advance, so the SQL is built accordingly.
*/
public class StatementBuilder
{
    // CVS version id: "$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/jetengine/StatementBuilder.java#9 $"
    static { ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/jetengine/StatementBuilder.java#9 $"); }

	/**
	 * Parameters are bound in insertion order, so each addParameter call must match the position
	 * of its '?' in the accumulated SQL.
	 */
	private List<Parameter> m_parameters = new ArrayList<Parameter>();
	private StringBuffer m_sql = new StringBuffer();

	/**
	* Types of paramaters.
	*/
	public static enum ParameterType
	{
		/** String value, set with <code>setString</code>. */
		STRING,
		/** String value, set with <code>setUTF8String</code>. */
		UTF8STRING,
		/** Integer value. */
		INTEGER,
		/** Long value. */
		LONG
	}

	/**
	* A data structure that defines one parameter of the generated prepared statement.
	*/
	private static class Parameter
	{
		public ParameterType m_type;
		public Object m_value;

		Parameter(ParameterType p_type, Object p_value)
		{
			m_type = p_type;
			m_value = p_value;
		}
	}

	/**
	* Constructor.
	*
	* @param p_initSql	An initial SQL with one or more place holders to be formatted ('?').
	*/
	public StatementBuilder(String p_initSql)
	{
		m_sql.append(p_initSql);
	}

	/**
	* Appends additional string to the generated SQL.
	*
	* @param p_sql	The string to be appended.
	*/
	public void appendSql(String p_sql)
	{
		m_sql.append(p_sql);
	}

	/**
	* Appends additional string buffer to the generated SQL.
	*
	* @param p_sql	The string buffer to be appended.
	*/
	public void appendSql(StringBuffer p_sql)
	{
		m_sql.append(p_sql);
	}

	/**
	* Adds parameter.
	*
	* @param p_type		The parameter type.
	* @param p_value	The parameter value.
	* @exception JetEngineException	If the <code>p_value</code> does not have the correct type
	*									established by <code>p_type</code> argument.
	*/
	public void addParameter(ParameterType p_type, Object p_value) throws JetEngineException
	{
		// Validate types
		switch (p_type)
		{
			case STRING :
			case UTF8STRING:
				// Values are type-checked when added so the casts in createPreparedStatement
				// cannot fail later; a null value is rejected for every type.
				if (!(p_value instanceof String))
					throw new JetEngineException ("CreateStatement:31 Invalid parameter value in "+StatementBuilder.class.getName()+"("+p_type.toString()+" expected)");
				break;
			case INTEGER :
				if (!(p_value instanceof Integer))
					throw new JetEngineException ("CreateStatement:35 Invalid parameter value in "+StatementBuilder.class.getName()+"("+p_type.toString()+" expected)");
				break;
			case LONG :
				if (!(p_value instanceof Long))
					throw new JetEngineException ("CreateStatement:35 Invalid parameter value in "+StatementBuilder.class.getName()+"("+p_type.toString()+" expected)");
				break;
		}

		m_parameters.add(new Parameter(p_type, p_value));
	}

	/**
	* Creates a <code>PreparedStatement</code>.
	*
	* @param p_dbcon	The database connection to be used to create the statement.
	* @return PreparedStatement	A new prepared statement.
	* @exception SQLException	If there was an error during creation of the prepared statement.
	*/
	public PreparedStatement createPreparedStatement(JDBCConnection p_dbcon) throws SQLException
	{
		PreparedStatement l_stmt = p_dbcon.prepareStatement(m_sql.toString());
		// JDBC parameter indexes start at 1.
		int i = 1;
		for (Parameter l_parameter : m_parameters)
		{
			switch (l_parameter.m_type)
			{
				case STRING :
					l_stmt.setString(i++, (String)(l_parameter.m_value));
					break;
				// Only works when the connection returns a JDBCPreparedStatement; other statement
				// types fail with a ClassCastException.
				case UTF8STRING :
					((JDBCPreparedStatement) l_stmt).setUTF8String(i++, (String)(l_parameter.m_value));
					break;
				case INTEGER :
					l_stmt.setInt(i++, (Integer)(l_parameter.m_value));
					break;
				case LONG :
					l_stmt.setLong(i++, (Long)(l_parameter.m_value));
					break;
			}
		}

		return l_stmt;
	}

	/**
	*  Gets the parameterized SQL represented by this object as a <code>String</code> instance.
	*
	* @return String	The SQL statement in a string format, possibly with '?' placeholders.
	*/
	public String getSqlAsString()
	{
		return m_sql.toString();
	}

	/**
	 * Joins values with ", " for diagnostic output, e.g. "abc, 5, 12".
	 */
	String parametersAsString()
	{
		StringBuffer l_parameters = new StringBuffer();
		for (Parameter l_parameter : m_parameters)
		{
			switch (l_parameter.m_type)
			{
				case STRING :
					l_parameters.append((String)(l_parameter.m_value));
					break;
				case UTF8STRING :
					l_parameters.append((String)(l_parameter.m_value));
					break;
				case INTEGER :
					l_parameters.append(l_parameter.m_value);

					break;
				case LONG :
					l_parameters.append(l_parameter.m_value);
					break;
			}
			// indexOf finds the first equal entry, so with duplicate values an earlier position
			// may be matched and a trailing separator can be added or dropped.
			if (m_parameters.indexOf(l_parameter) < m_parameters.size()-1)
				l_parameters.append(", ");
		}

		return l_parameters.toString();
	}
}
