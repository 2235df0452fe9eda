/*
 * Stores a Java class name as a parameter value and tests it by loading it through Class.forName.
 * setParameterValue tries to load and instantiate the class and checks it against the base class
 * name given at construction. Any failure or mismatch is only logged, and the value is then passed
 * to ParameterImpl to be stored. checkValid and the static checkLoadable overloads report problems
 * as a code string, with null meaning no problem was found.
 */
package com.bridelin.storageServer.admin;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.util.XSSLog;

public class JavaClassParameter extends ParameterImpl
{
    static
    {
        ClassVersionCache.addClass("$Header: /usr/cvs/wfs60/src/com/bridelin/storageServer/admin/JavaClassParameter.java,v 51.1 2005/11/15 01:02:42 devtwo Exp $");
    }

    /**
     * Fully qualified name that is looked up again on every set; a value that is not an instance
     * of it is logged but still accepted.
     */
    protected String m_baseClassName;

    public JavaClassParameter(int p_index,String p_name,String p_defaultValue,boolean p_isGlobal,String p_baseClassName)
    {
        super(p_index,p_name,p_defaultValue,p_isGlobal);
        m_baseClassName=p_baseClassName;
    }

    public void setParameterValue(String p_value,Context p_context) throws NumberFormatException,BridelinException
    {
        try
        {
            Class l_class=Class.forName(p_value);
            // newInstance needs an accessible no-argument constructor and runs the class's static
            // initialisation on first load.
            Object l_instance=l_class.newInstance();
            Class l_baseClass=Class.forName(m_baseClassName);
            // The info log is written only when XSSLog.m_bInfo is set, so a mismatch can pass
            // without any trace.
            if(!l_baseClass.isInstance(l_instance)) //the class is expected to extend the base class
                if(XSSLog.m_bInfo) XSSLog.log(1,"JavaClassParameter:58","Parameter "+getName()+" has value "+p_value+" which is not an instance of "+m_baseClassName);
        }
        catch (Exception l_e)
        {
            //the value is still stored even if the class could not be instantiated
            XSSLog.log(1,"JavaClassParameter:60","Parameter "+getName()+" has value "+p_value+" and could not be instantiated.");
        }

        // Reached after success and after a caught exception alike, so the value is stored whether
        // or not the class loaded.
        super.setParameterValue(p_value,p_context);
    }

    protected String checkValid(String p_value)
    {
        // Returns null when the class name loads, otherwise one of checkLoadable's code strings.
        return checkLoadable(p_value);
    }

    protected static String checkLoadable(String p_className)
    {
        try
        {
            // Only loads the class and does not instantiate it, so a class without a usable
            // constructor still passes this overload.
            Class.forName(p_className);
        }
        catch (Exception l_e)
        {
            if(l_e instanceof ClassNotFoundException)
            {
                return "CLASS_NOT_FOUND";
            }
            else if(l_e instanceof IllegalAccessException)
            {
                return "CLASS_NOT_ACCESSED";
            }
            else if(l_e instanceof InstantiationException)
            {
                return "CLASS_NOT_INSTANTIATED";
            }
            else
            {
               return "JavaClassParameter:82 Unknown error getting class instance";
            }
        }
        return null;
    }

    /**
     * Checks that the class loads and can be instantiated. A class that does not extend the base
     * class is only logged at info level, as setParameterValue does.
     */
    protected static String checkLoadable(String p_className, String p_baseClassName, String p_parameterName)
    {
        // A load failure is returned first, so instantiation is attempted only for a class that
        // resolves.
        String l_result = checkLoadable(p_className);
        if (l_result != null)
            return l_result;
        try
        {
            Object l_instance = Class.forName(p_className).newInstance();
            // If the base class name does not resolve, its ClassNotFoundException falls to the
            // generic catch and returns the unknown-error string.
            if (!Class.forName(p_baseClassName).isInstance(l_instance))
                if(XSSLog.m_bInfo) XSSLog.log(1,"JavaClassParameter:99","Parameter "+p_parameterName+" has value "+p_className+" which is not an instance of "+p_baseClassName);
        }
        catch (IllegalAccessException l_e)
        {
            return "CLASS_NOT_ACCESSED";
        }
        catch (InstantiationException l_e)
        {
            return "CLASS_NOT_INSTANTIATED";
        }
        catch (Exception l_e)
        {
            return "JavaClassParameter:82 Unknown error getting class instance";
        }
        // Null is also returned when the instance does not extend the base class, since that case
        // is only logged.
        return null;
    }
}
