package com.bridelin.storageServer.admin.api;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;

/**
 * Subclasses supply storage, validation and inheritance; equals and hashCode are redeclared
 * abstract so every subclass must define both, and define them consistently.
 */
public abstract class Parameter
{
	static
	{
		// Registers this file's revision string with ClassVersionCache once, when the class is
		// first loaded.
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/admin/api/Parameter.java#36 $");
	}

	/**
	 * Determines if this parameter is a global one.
	 */
	public abstract boolean isGlobal();
	
	/**
	 * Returns the parameter name.
	 */
	public abstract String getName();

	/**
	 * Returns the parameter's value as a string.
	 * 
	 * @see #getDefaultValue
	 */
	public abstract String getValue();
	
	/**
	 * Returns <code>true</code> if this parameter is inherited.
	 */
	public abstract boolean isInherited();
	
	/**
	 * Returns the invalid string that was assigned to the parameter, if any.
	 */
	public abstract String getInvalidValue();
	
	/**
	 * Returns <code>true</code> if the assigned parameter value is valid.
	 */
	public abstract boolean isValid();
	
	/**
	 * Modifies the inheritance of a parameter.
	 * 
	 * @see Context#commitContext
	 * 
	 * @param p_inherit <code>true</code> if the parameter should be inherited.
	 * @param p_context
	 * @throws BridelinException
	 */
    public abstract void setInherited(boolean p_inherit, Context p_context) throws BridelinException;
	
	/**
	 * Sets a new value to a parameter.
	 * 
	 * @throws NumberFormatException If the value cannot be parsed for a numeric parameter.
	 * @see Parameter#setInherited
	 * @see Parameter#getInvalidValue
	 * @see Parameter#getValue
	 */
	public abstract void setParameterValue(String p_val, Context p_context) throws NumberFormatException, BridelinException;
	
	/**
	 * Returns the parameter's default value, in the same form as returned by the <code>getValue</code> method.
	 * 
	 * @see #getValue
	 */
	public abstract String getDefaultValue();
	
	/**
	 * Overridden to compare the object against another <code>Parameter</code> object.
	 */
	public abstract boolean equals(Object p_obj);

	/**
	 * Returns a hashcode in agreement to the <code>equals</code> method.
	 */
	public abstract int hashCode();
	
	/**
	 * Does the parameter value contain sensitive data and therefore not suitable for display in plain text?
	 */
	public abstract boolean isValueHidden();
	
	/**
	 * Protected so only subclasses can create instances.
	 */
	protected Parameter()
	{}
}
