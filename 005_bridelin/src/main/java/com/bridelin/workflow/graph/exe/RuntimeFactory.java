/*
 * Holds two static helpers. `instantiate` creates an object by class name and returns null on any
 * lookup, type or construction failure. `createNewRuntimeSession` looks up a JetEngine runtime
 * session held for a security context in `ContextHolderManager`, using the context's hash code as
 * the key, and builds a new `RuntimeSessionImpl` when none is found.
 */
package com.bridelin.workflow.graph.exe;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.security.api.Context;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.graph.exejetimpl.RuntimeSessionImpl;
import com.bridelin.workflow.jetengine.instances.ContextHolder;
import com.bridelin.workflow.jetengine.instances.ContextHolderManager;

public class RuntimeFactory
{
        static 
        {
                ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/releases/7.2.134/wfs/src/com/bridelin/workflow/graph/exe/RuntimeFactory.java#1 $");
        }


        // instantiates the named class if it is a subtype of the given base class, otherwise returns null
        public static Object instantiate(String p_className, Class p_baseClass) 
        {
                Class l_class;
                try 
                {
                        // A name that is not found gives null instead of an exception.
                        l_class= Class.forName(p_className);
                } 
                catch (ClassNotFoundException e) 
                {
                        return null;
                }
    
                // The type check runs before construction, so a class outside the base type is
                // never instantiated.
                if (!p_baseClass.isAssignableFrom(l_class)) 
                {
                        return null;
                }
    
                try 
                {
                        // This needs an accessible no-argument constructor; an abstract class, an
                        // interface or an inaccessible constructor ends in one of the null returns
                        // below.
                        Object l_instance = l_class.newInstance();
                        return l_instance;
                } 
                catch (InstantiationException e) 
                {
                        return null;
                } 
                catch (IllegalAccessException e) 
                {
                        return null;
                }
        }	


	// Returns the JetEngine RuntimeSession already held for the given context, or creates a new one.
	public static RuntimeSessionJet createNewRuntimeSession(Context p_context) throws WorkflowException
	{
                // The lookup key is the context's hash code as text, for example hash 42 gives
                // "42".
                ContextHolder l_holder = ContextHolderManager.getInstance().
                    findInstance(String.valueOf(p_context.hashCode()),
                                 RuntimeSessionImpl.class,
                                 p_context);
                // A found holder is cast to `RuntimeSessionImpl`, the class type used in the
                // lookup.
                if (l_holder != null)
                        return (RuntimeSessionImpl)l_holder;
                else
                        return new RuntimeSessionImpl(p_context);

	}

}
