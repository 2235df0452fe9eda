/*
 * A comma-separated list parameter whose entries must each name a class that
 * JavaClassParameter.checkLoadable accepts for m_baseClassName. It returns the first problem
 * found, either from the parent's own list check or from the first entry that fails.
 */
package com.bridelin.storageServer.admin;

import com.bridelin.common.StringUtil;
import com.bridelin.common.api.ClassVersionCache;

/**
 * A comma separated list of java class names; each name is checked to be
 * loadable against the configured base class.
 */
public class JavaClassArrayParameter extends StringArrayParameter
{
    static
    {
        ClassVersionCache.addClass
            ("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/admin/JavaClassArrayParameter.java#6 $");  
    }

    private String m_baseClassName = null;

    public JavaClassArrayParameter(int p_index, String p_name, String p_defaultValue,
                                   boolean p_isGlobal, String p_baseClassName)
    {
        super(p_index, p_name, p_defaultValue, p_isGlobal);
        m_baseClassName = p_baseClassName;
    }

    @Override
    protected String checkValid(String p_valueList)
    {
        // The parent's list check runs first; only a list it accepts is split and checked entry by
        // entry.
        String l_ret = super.checkValid(p_valueList);
        if (l_ret != null)
            return l_ret;

        String[] l_arrayValues = StringUtil.commaListToArray(p_valueList);
        for (int i=0; i<l_arrayValues.length; i++)
        {
            // Stops at the first entry that fails, so later entries go unchecked.
            String l_result = JavaClassParameter.checkLoadable
                (l_arrayValues[i], m_baseClassName, getName());
            if (l_result != null)
                return l_result;
        }
        return null;
    }

}
