package com.bridelin.storageServer.admin;

/**
 * Notified when the value of a parameter it is registered with changes, so the change takes effect
 * without a server restart.
 *
 * @see ParameterImpl#registerParameterChangeWatcher
 */
public interface ParameterChangeWatcher
{
    /**
     * @param p_parameter the parameter, already holding its new value
     * @param p_oldValue the value before the change
     */
    public void parameterHasChanged(ParameterImpl p_parameter, String p_oldValue);
}
