package com.bridelin.storageServer.admin;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.util.XSSLog;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public class ParameterUtil
{
    /** 
     * Scans reflectable fields from p_class and inits fields of type ParameterImpl 
     * to point to a running ParameterImpl for p_serverGroup
     *  
     * @param p_instance - actual object of type p_class, where a ParameterImpl
     * field in this instance will nominate a skeleton parameter that must be bound
     * to the applicable facts to be later used by the client; null to init static fields.
     *   
     * @param p_class - Class object to use to scan for fields
     * @param p_serverGroup - name of the ParameterMaster group that is applicable for the
     * caller for getting a live ParameterImpl object for the appropriate scope from ParameterData
     */
    public static void initParameterFields(Object p_instance, Class p_class, String p_serverGroup )
    {
       try
       {
            // getDeclaredFields covers only fields declared on p_class itself; inherited
            // ParameterImpl fields are not bound.
            Field[] l_fields = p_class.getDeclaredFields();
            for (  int i = 0; i < l_fields.length; i++ )
            {
                Field l_field = l_fields[i];
    
                // See if we care about this field
    
                if ( ParameterImpl.class.isAssignableFrom(l_field.getType()) )
                {
                
                    // It needs to be public and non-final in the current scope.
    
                    boolean l_staticIsCorrect = false;
                    // A null p_instance binds only static fields and a non-null one binds only
                    // instance fields, so one class can be scanned once per scope.
                    if ( p_instance == null ) // if we're inspecting for a static ParameterImpl client
                    {
                        l_staticIsCorrect = Modifier.isStatic(l_field.getModifiers());
                    }
                    else // if we're inspecting for a dynamic ParameterImpl client
                    {
                        l_staticIsCorrect = ! Modifier.isStatic(l_field.getModifiers());
                    }
                    if ( l_staticIsCorrect
                         && Modifier.isPublic(l_field.getModifiers())
                         && ! Modifier.isFinal(l_field.getModifiers())
                       )
                    {
                        // Find its corresponding index in Parameters
    
                        Field l_index = null;
                        try
                        {
                            // The link between a field and its parameter is by name: the field
                            // must have the same name as an int constant declared in Parameters.
                            // If no such constant exists, it is logged and the field is left
                            // unset.
                            l_index = Parameters.class.getDeclaredField(l_field.getName());
                        }
                        catch ( NoSuchFieldException l_nsfe )
                        {
                            // The field has no index in Parameters, so it is left unset.
                            XSSLog.log( 0, "ParameterUtil:1135", l_field.getName() + ": " + l_nsfe.toString() );
                        }
                        if ( l_index != null )
                        {
                            try
                            {
                                // The constant is static, so getInt ignores p_instance here.
                                int l_i = l_index.getInt(p_instance);
                                ParameterImpl l_value = ParameterData.getParameterInstance(l_i, true, p_serverGroup);
                                l_field.set(p_instance, l_value);
                            }
                            catch ( IllegalAccessException l_iae )
                            {
                                XSSLog.log( 0, "ParameterUtil:1172", l_field.getName() + ": " + l_iae.toString() );
                            }
                        }
                    }
                    else
                    {
    
                        // Field cannot be initialized from Parameters
                        XSSLog.log( 0, "ParameterUtil:1149", l_field.getName() + ": Wrong modifiers in declaration" );
                    }
                }
            }
        }
        catch ( RuntimeException e )
        {
            // Runtime failures, for example from ParameterData or a type mismatch on set, are
            // logged and rethrown, so binding stops at the first such field.
            XSSLog.log( 0, "ParameterUtil:1159", e.toString() );
            throw e;
        }
    }

    static
    {
        ClassVersionCache.addClass(
            "$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/admin/ParameterUtil.java#15 $"
        );
    }



}
