/*
 * Stores an integer setting as a string in ParameterImpl and keeps it within a minimum, 0 unless
 * given, and a maximum, Integer.MAX_VALUE unless given. setParameterValue first checks that the
 * base maximum connections is not set below the base minimum, or the minimum above the maximum. It
 * then runs checkValid and turns the returned key into an AdminInputException whose arguments name
 * the parameter and the limit that was broken; only a value that passes both checks reaches the
 * parent's store.
 */
package com.bridelin.storageServer.admin;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.admin.api.AdminInputException;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.util.XSSLog;

public class IntegerParameter extends ParameterImpl
{
	/**
	 * Builds on the minimum-only constructor, then sets the upper bound.
	 */
	public IntegerParameter(int p_index, String p_name, int p_defaultValue, 
                            boolean p_isGlobal, int p_minimumValue, int p_maximumValue)
    {
        this(p_index, p_name, p_defaultValue, p_isGlobal, p_minimumValue);
        m_maximumValue = p_maximumValue;
    }

    public IntegerParameter(int p_index, String p_name, int p_defaultValue, 
                            boolean p_isGlobal, int p_minimumValue)
    {
        // The default is kept in string form, like every value the parent stores.
        super(p_index, p_name, Integer.toString(p_defaultValue), p_isGlobal);

        m_minimumValue = p_minimumValue;
    }
	
	public int getIntValue()
	{
		// Throws NumberFormatException if the stored string is not a valid int.
		return Integer.parseInt(getValue());
	}

    /**
     * Calls the parent's setter directly, so neither the connection-limit check nor the checkValid
     * range check below runs for values set this way.
     */
    public void setIntValue(int p_value, Context p_context) throws NumberFormatException,
                                                                   BridelinException
    {
        super.setParameterValue(Integer.toString(p_value), p_context);
    }

	@Override
	public void setParameterValue(String p_value, Context p_context) throws NumberFormatException, 
                                                                             BridelinException
	{
        try
        {
            // E.g. setting BASE_MAX_CONNECTIONS to 5 while the base minimum is 10 is rejected
            // here; non-numeric input throws NumberFormatException in this test, but only for
            // these two parameter indexes.
            if ((getIndex() == Parameters.BASE_MAX_CONNECTIONS &&
                 Integer.parseInt(p_value) < Parameters.getBaseMinConnections()) ||
                (getIndex() == Parameters.BASE_MIN_CONNECTIONS &&
                 Integer.parseInt(p_value) > Parameters.getBaseMaxConnections()))
            {
                throw new AdminInputException("IntegerParameter:60",
                                              "MAX_CONNECTIONS_MUST_EXCEED_MIN",
                                              p_context);
            }
            String l_problem = checkValid(p_value);
            if (l_problem != null)
            {
                // The rejected value is logged only while admin tracing is on.
                if (XSSLog.m_bAdminTrace)
                    XSSLog.log(35, "IntegerParameter:65",
                               "Invalid value (" + p_value + ") set attempted for parameter '" +
                               this.getName() + "'.");
                
                
                // TOO_LOW and TOO_HIGH messages get the parameter name plus the broken limit,
                // while NOT_VALID gets only the name.
                if (TOO_LOW_KEY.equals(l_problem))
                {
                    throw new AdminInputException("IntegerParameter:69",
                                                  l_problem,
                                                  new String[] { this.getName(), String.valueOf(m_minimumValue)},
                                                  p_context);
                }
                else if (TOO_HIGH_KEY.equals(l_problem))
                {
                    throw new AdminInputException("IntegerParameter:72",
                                                  l_problem,
                                                  new String[] { this.getName(), String.valueOf(m_maximumValue)},
                                                  p_context);
                }
                else
                {
                    throw new AdminInputException("IntegerParameter:75",
                                                  l_problem,
                                                  new String[] { this.getName()},
                                                  p_context);
                }
            }
            super.setParameterValue(p_value, p_context);
        }
        catch (NumberFormatException l_nfe)
        {
            // only reached from the connection limit check above, before checkValid runs
            throw new AdminInputException("IntegerParameter:81",
                                          TOO_LOW_KEY,
                                          new String[] { this.getName()},
                                          p_context);
        }
	}
    
    @Override
    protected String checkValid(String p_value)
    {
        try
        {
            int l_iValue = Integer.parseInt(p_value);

            if (l_iValue < m_minimumValue)
            {
                return TOO_LOW_KEY;
            }
            else if (l_iValue > m_maximumValue)
            {
                return TOO_HIGH_KEY;
            }
            else
            {
                return null;
            }
        }
        catch (NumberFormatException l_nfe)
        {
            return NOT_VALID_KEY;
        }
    }

    
    private int m_minimumValue = 0;
    /**
     * With no maximum given, any int at or above the minimum passes.
     */
    private int m_maximumValue = Integer.MAX_VALUE;

    private static final String TOO_HIGH_KEY = "INT_VALUE_TOO_HIGH_FORMAT";
    private static final String TOO_LOW_KEY = "INT_VALUE_TOO_LOW_FORMAT";
    private static final String NOT_VALID_KEY = "MUST_BE_VALID_INTEGER_FORMAT";
    
    static
    {
        ClassVersionCache.addClass
            ("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/admin/IntegerParameter.java#28 $");  
    }
}
