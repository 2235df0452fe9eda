package com.bridelin.workflow.docflowjet;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.UserBase;
import com.bridelin.util.XSSLog;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.api.docflow.WorkflowProxySettings;

/**
 * Implementation of WorkflowProxySettings interface
 */
public class WorkflowProxySettingsImpl implements WorkflowProxySettings
{
    /**
     * Construcrs an instance of this class.
     *
     * @param p_directProxy The UserBase representating direct proxy for User.
     * @param p_proxySettingsOwner the owner of this proxy settings.
     * @param p_notificationDelegation <B>true</B> if caller wishes the proxy user get notified when 
     *             tasks are generated for him.
     * @param p_context The context 
     *
     * @throws WorkflowException In case that p_directProxy is <b>null</b> or 
     *         p_context is <b>null</b> or p_proxySettingsOwner is <b>null</b>.
     */
    public WorkflowProxySettingsImpl(UserBase p_directProxy,
            UserBase p_proxySettingsOwner, boolean p_notificationDelegation,
            Context p_context) throws WorkflowException
    {
        // All three arguments are required. The context is only checked here and is never stored.
        if(p_context == null || p_directProxy == null || p_proxySettingsOwner == null)
        {
            // The constructors' messages each carry their own "WorkflowProxySettingsImpl:NN" tag,
            // which lets log output be traced to the specific check.
            throw new WorkflowException("WorkflowProxySettingsImpl:70 Can not construct WorkflowProxySettings " +
                    "when null direct proxy or context or proxy settings owner is null");
        }
        // This constructor describes a valid proxy, so m_deletedDirectProxyPrincipalId stays null.
        m_proxyUser = p_directProxy;
        m_wofklowSettingsOwner = p_proxySettingsOwner;
        m_delegationNotification = p_notificationDelegation;
    }
    
    /**
     * Construct an instance of this class
     *
     * @param p_deletedProxyPrincipalId The String representing the principal ID of the deleted direct proxy user.
     * @param p_proxySettingsOwner the owner of this proxy settings.
     * @param p_notificationDelegation <B>true</B> if caller wishes the proxy user get notified when 
     *             tasks are generated for him.
     * @param p_context The context
     * 
     * @throws WorkflowException In case that p_deletedProxyPrincipalId <b>null</b> 
     *         or p_context is <b>null</b> or p_proxySettingsOwner is <b>null</b>.
     */
    public WorkflowProxySettingsImpl(String p_deletedProxyPrincipalId,
        UserBase p_proxySettingsOwner,
        boolean p_notificationDelegation, Context p_context) throws WorkflowException
    {
        // This constructor leaves m_proxyUser null. As a result, isDirectProxySet returns true,
        // isDirectProxyUserValid returns false, and only getInvalidProxyPrincipalId returns a
        // value.
        if(p_deletedProxyPrincipalId == null || p_context == null || p_proxySettingsOwner == null)
        {
            throw new WorkflowException("WorkflowProxySettingsImpl:86 Can not construct WorkflowProxySettings " +
                    "when deleted direct proxy principal id or context or proxy settings owner is null");
        }
        m_deletedDirectProxyPrincipalId = p_deletedProxyPrincipalId;
        m_wofklowSettingsOwner = p_proxySettingsOwner;
        m_delegationNotification = p_notificationDelegation;
    }
    
    
    /**
     * Constructs an instance of this class 
     * without proxy user assigned.
     *
     * @param p_proxySettingsOwner the owner of this proxy settings.
     *
     * @throws WorkflowException In case that p_proxySettingsOwner is <b>null</b>.
     */
    public WorkflowProxySettingsImpl(UserBase p_proxySettingsOwner) throws WorkflowException
    {
        // With only an owner, no proxy is set. Both proxy fields stay null, and delegation
        // notification keeps its default of true.
        if(p_proxySettingsOwner == null)
        {
            throw new WorkflowException("WorkflowProxySettingsImpl:108 Can not construct WorkflowProxySettings " +
                    "when proxy settings owner is null");
        }
        m_wofklowSettingsOwner = p_proxySettingsOwner;
    }
    /**
     * Returns an invalid proxy principal id. The invalid proxy can be retrieved only in case that direct proxy
     * was set and the direct proxy user is invalid.
     *
     * @return An invalid proxy principal id.
     * @throws WorkflowException In case that the direct proxy user is valid or the invalid proxy id is not set.
     */
    @Override
    public String getInvalidProxyPrincipalId() throws WorkflowException
    {
        // The deleted principal ID can be read only while no valid proxy user is held. A settings
        // object built with only an owner also throws here.
        if(isDirectProxyUserValid() || m_deletedDirectProxyPrincipalId == null)
        {
            throw new WorkflowException("WorkflowProxySettingsImpl:97 Can not obtain invalid proxy principal id in case proxy " +
                    "is valid or the invalid proxy id is not set");
        }
        return m_deletedDirectProxyPrincipalId;
    }
    /**
     * Determines if direct proxy for the owner its of this proxy settings instance is set.
     *
     * @return <b>true</b> if direct proxy is set, <b>false</b> otherwise.
     */
    @Override
    public boolean isDirectProxySet()
    {
        // "Set" covers both a live proxy user and a remembered deleted one. Validity is decided
        // separately by isDirectProxyUserValid.
        return m_proxyUser != null || m_deletedDirectProxyPrincipalId != null;
    }

    /**
     * Method which determines if direct proxy user which is represented by this proxy setting instance
     * is valid.
     *
     * @return <b>true</b> in case that the direct proxy user is set, otherwise <b>false</b>
     */
    @Override
    public boolean isDirectProxyUserValid()
    {
        // Only the UserBase constructor fills m_proxyUser, so validity is decided entirely by
        // which constructor was used.
        return m_proxyUser != null;
    }
    
    
    /**
     * Method which returns the user representing the direct proxy for user which owns this proxy settings
     * @return The user representing direct proxy for the owner of this proxy settings.
     * @throws WorkflowException If the direct proxy user is not valid.
     */
    @Override
    public UserBase getDirectProxyUser() throws WorkflowException
    {
        // For deleted-proxy or owner-only settings this always throws, so callers should check
        // isDirectProxyUserValid first.
        if(!isDirectProxyUserValid())
        {
            throw new WorkflowException("WorkflowProxySettingsImpl:96 Can't get direct proxy user because " +
                    "he isnt't a valid user");
        }
        return m_proxyUser;
    }

    /**
     * Method which returns the user which owns this proxy settings.
     *
     * @return The user which owns this proxy settings.
     */
    @Override
    public UserBase getWorkflowSettingsOwner()
    {
        return m_wofklowSettingsOwner;
    }
    
    /**
     * Method which returns the user representing the actual proxy from the point of direct
     * proxy user for user which owns this proxy settings. What it actually means : "If user A has proxy user defined
     * to user B, in case of nested proxies (user B has another proxy tu user C), this method will return User C". This 
     * is the actual user technically responsible for executing user <b>A</b>'s tasks.
     * The result is calculated once and then cached.
     *
     * @param p_context The system context.
     *
     * @return The user representing the current proxy user for other user having this user
     * set as proxy.
     *
     * @throws WorkflowException If this WorkflowProxySettings does not have a valid direct proxy set
     *                                        or if no nested proxy could be calculated.
     */
    @Override
    public UserBase getNestedProxyUser(Context p_context)
            throws WorkflowException
    {
        // Nested resolution starts from the direct proxy user, so it cannot run without one.
        if(!isDirectProxyUserValid())
        {
            throw new WorkflowException("WorkflowProxySettingsImpl:120 Can't get nesteted proxy user " +
                    "if there is no direct proxy user!");
        }
        // The chain is resolved once per instance. Later calls return the cached user and ignore
        // the context passed to them, so chain changes made after the first call are not seen by
        // this object.
        if(!m_isLastNestedUserCalculated)
        {
            // The direct proxy user is the starting point. The result carries the last user
            // reached and whether the chain exceeded ProxyUserUtil.MAX_PROXY_USER_CHAIN_LENGTH.
            ProxyUserUtil.NestedProxyInfo l_nestedProxyInfo = ProxyUserUtil.doCalculateNestedProxyUser(m_proxyUser, p_context);
            UserBase l_lastNestedProxyUser = l_nestedProxyInfo.getNestedProxy();
            // this should never happen
            if(l_lastNestedProxyUser == null)
            {
                // Throwing here leaves the cached flag false, so a later call tries the
                // calculation again.
                throw new WorkflowException("WorkflowProxySettingsImpl:58 The last nested direct proxy " +
                        "can not be null when direct proxy is set");
            }
            // The user is cached before the length check. An over-long chain is still accepted,
            // and the last user reached is returned.
            m_lastNestedProxyUser = l_lastNestedProxyUser;
            // An over-long chain is only logged. It does not fail the call, and it is logged only
            // on the first calculation.
            if(l_nestedProxyInfo.isProxyUserChainLengthExceeded())
            {
                XSSLog.log(53,
                           "WorkflowProxySettingsImpl:125",
                           "The workflow tasks proxy user chain for user (" + getWorkflowSettingsOwner().getPrincipalID()
                                + ") is longer than " + ProxyUserUtil.MAX_PROXY_USER_CHAIN_LENGTH);
            }
            // The flag is set only after a non-null user is stored, so the cache never holds an
            // unresolved result.
            m_isLastNestedUserCalculated = true;
        }
        return m_lastNestedProxyUser;
    }
    
    /**
     * Method which determines if caller wishes the direct proxy user 
     * (or the nested proxy - for more information see the method getNestedProxyUser())
     * to be notified when some tasks are generated to him.
     *
     * @return <B>true</B> if the proxy user/nested proxy user should be notified, false otherwise.
     */
    @Override
    public boolean isDelegationNotificationEnabled()
    {
        return m_delegationNotification;
    }
    
    /**
     * Method to set whether the user should notified when some tasks are generated for him.
     * 
     * @param p_notificationDelegation If <B>true</B> the user want to get notification about tasks
     * generated for him. 
     */
    @Override
    public void setDelegationNotification(boolean p_notificationDelegation)
    {
        // Changing this flag does not clear the cached nested proxy user. Only the notification
        // preference changes.
        m_delegationNotification = p_notificationDelegation;
    }
    
    //the user which is directly proxy user for user owning this proxy settings
    private UserBase m_proxyUser = null;
    //the user which is actually the nested proxy user for user owning this 
    //proxy settings
    private UserBase m_lastNestedProxyUser = null;
    
    //indicates whether the user should get notification about tasks 
    //delegated (generated) for him.
    private boolean m_delegationNotification = true;
    
    //the String principal ID of the original proxy user in case user's proxy user is deleted or 
    //disabled
    private String m_deletedDirectProxyPrincipalId = null;
    
    //the direct proxy settings owner 
    private UserBase m_wofklowSettingsOwner = null;

    //indicates whether the m_lastNestedProxyUser is calculated
    private boolean m_isLastNestedUserCalculated = false;
        
    // Class version cache
    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/docflowjet/WorkflowProxySettingsImpl.java#2 $");
    }
}
