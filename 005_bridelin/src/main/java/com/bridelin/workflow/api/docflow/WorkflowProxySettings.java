package com.bridelin.workflow.api.docflow;

import com.bridelin.security.api.Context;
import com.bridelin.security.api.UserBase;
import com.bridelin.workflow.api.WorkflowException;

/**
 * This interface provides easy access to all properties of workflow user necessary
 * for managing proxy user settings for a workflow user. Use this interface
 * <b>only</b> in combination with methods that create and set
 * instance of WorkflowProxySettings like
 * <ul>
 * <li>WorkflowManager.loadWorkflowProxySettings() - for loading
 * <li>WorkflowManager.createWorkflowProxySettings() - for creating
 * <li>WorkflowManager.setWorkflowProxy() - for setting
 * </ul>
 *
 *
 */
public interface WorkflowProxySettings
{
	/**
	 * Returns an invalid proxy user id that was set for the workflow settings
	 * owner user.
	 * This can be the case when the workflow proxy settings are loaded.
	 * If an invalid proxy user id was set, the value of getDirectProxyUser()
	 * will be null, and isDirectProxyUserValid() will be false.
	 *
	 * @return an invalid proxy user id, or null if not existing
	 * @exception WorkflowException
	 */
	public String getInvalidProxyPrincipalId () throws WorkflowException;


	/**
	 * Returns whether or not a proxy user is set.
	 *
	 * @return true, if a proxy user is set
	 */
	public boolean isDirectProxySet ();


	/**
     *
     * Returns whether the currently set proxy user (as given by getDirectProxyUser()) exists
     * and is enabled.
	 *
	 * @return true if there is a proxy user set and it is existing and not disabled
	 */
	public boolean isDirectProxyUserValid ();


	/**
	 * Returns the currently set proxy user.
	 *
	 * @return user that is currently set as workflow proxy for the owner of these settings
	 */
	public UserBase getDirectProxyUser () throws WorkflowException;


    /**
     * Returns the user on whose behalf these workflow proxy settings were loaded.
     *
     * @return
     */
    public UserBase getWorkflowSettingsOwner ();


    /**
     * Returns the user that should really get the proxy calls. This will be the direct proxy user
     * (getDirectProxyUser()), if set and it doesn't have a proxy user; otherwise that one's proxy user
     * will be traversed further.
     *
     * @param p_context - user who wants to have this information
     * @return user that will receive notifications or null if there is no proxy
     */
    public UserBase getNestedProxyUser (Context p_context) throws WorkflowException;
    
    

    /**
     * Returns whether or not proxy user will receive notifications of the proxied user.
     * If there is no proxy user, this method will always return false.
     *
     * @return true, if delegation says the proxy user may receive notifications for workflow
     *         tasks of proxed user
     */
    public boolean isDelegationNotificationEnabled ();


    /**
     * Sets on or off whether or not proxy user may substitute notifications of the user.
     *
     * @param p_replaceMode - true, if proxy user will substitute notifications of user.
     */
    public void setDelegationNotification (boolean p_replaceMode);
}
