package com.bridelin.workflow.docflowjet;

import com.bridelin.common.InternalException;
import com.bridelin.common.PrincipalIDCache;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.PrincipalManager;
import com.bridelin.security.api.UserBase;
import com.bridelin.storageServer.properties.api.BooleanProperty;
import com.bridelin.storageServer.properties.api.Property;
import com.bridelin.storageServer.properties.api.PropertyDefinition;
import com.bridelin.storageServer.properties.api.PropertyDefinitionManager;
import com.bridelin.storageServer.properties.api.StringProperty;
import com.bridelin.util.InternalUsersUtil;
import com.bridelin.util.RuntimeProperties;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.api.docflow.WorkflowProxySettings;
import com.bridelin.workflow.api.security.WorkflowStandardSecurityManager;

import org.apache.commons.lang.StringUtils;

/**
 * The class contains static utility methods used to set/retrieve workflow 
 * proxy user details.
 * 
 */
public class ProxyUserUtil
{
  // define class ID for getting the version
  static 
  {
    ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/docflowjet/ProxyUserUtil.java#5 $");
  }

  /**
   * Constant specifying the maximal length of proxy user chain after which 
   * the error should be written to server logs.
   */
  public static final int MAX_PROXY_USER_CHAIN_LENGTH = RuntimeProperties.getInstance().getIntegerValue("WorkflowProxySettingsImpl.maxProxyUserChainLengthToLogMessage", 20);

  /**
   * Constant specifying the maximal length of proxy user chain after which the error should be thrown.
   */
  private static final int MAX_PROXY_USER_CHAIN_LENGTH_TO_THROW_EXCEPTION = 500;

  /**
   * Internal name of property which stores proxy user principal id value.
   */
  private static final String XY_WF_TASKS_PROXY_USER_PRINCIPAL_ID = "XY_WF_TASKS_PROXY_USER_PRINCIPAL_ID";

  /**
   * Internal name of property which indicates on if the notification messages are to be sent 
   * to original user on task assignments.
   */
  private static final String XY_WF_TASKS_SEND_DELEGATION_NOTIFICATION =
        "XY_WF_TASKS_SEND_DELEGATION_NOTIFICATION";

  /**
   * A utility class instances of which are used to store nested proxy user and information on 
   * whether maximal proxy user chain length was exceeded during user retrieval.
   * 
   */
  static class NestedProxyInfo
  {
    /**
     * Constructor for NestedProxyInfo.
     * @param p_nestedProxyUser 
     *              the user which is in the end of proxy chain and is actual workflow proxy
     * @param p_maxProxyUserChainLengthExceeded
     *              True if the maximal lenght of proxy chain was exceeded during search 
     */
    public NestedProxyInfo(UserBase p_nestedProxyUser, 
                           boolean p_maxProxyUserChainLengthExceeded)
    {
      m_nestedProxyUser = p_nestedProxyUser;
      m_maxProxyUserChainLengthExceeded = p_maxProxyUserChainLengthExceeded;
    }

    /**
     * Accessor for the nested proxy user.
     * @return UserBase the nested workflow proxy
     */
    public UserBase getNestedProxy()
    {
      return m_nestedProxyUser;
    }

    /**
     * Accessor to get information wheter maximal proxy user chain length was exceeded. 
     * @return True if maximal proxy user chain length was exceeded during nested proxy user retrieval.
     */
    public boolean isProxyUserChainLengthExceeded()
    {
      return m_maxProxyUserChainLengthExceeded;
    }

    private UserBase m_nestedProxyUser = null;
    private boolean m_maxProxyUserChainLengthExceeded = false;
  }

  /**
   *  Follows the proxy user chain starting from p_proxyUser to find the "real proxy".
   *  If the chain length exceeds the MAX_PROXY_USER_CHAIN_LENGTH_TO_THROW_EXCEPTION 
   *  stops and throws an exception.
   * 
   * @param p_proxyUser
   *             direct proxy user
   * @param p_context
   *             - the context
   * @return NestedProxyInfo
   *             instance
   * @exception WorkflowException
   *                - if an error occurs
   */
  public static NestedProxyInfo doCalculateNestedProxyUser(UserBase p_proxyUser, Context p_context) 
         throws WorkflowException
  {
    UserBase l_nestedProxyTmp = p_proxyUser;
    int l_recursionLength = 0;

    try
    {
      Property l_delegatedProxyUserProperty = null;
      UserBase l_newProxyUser = null;
  
      // check if delegation chain length is still acceptable and we have new delegated proxy user
      while (l_recursionLength==0 || l_newProxyUser!=null)
      {
        // This must be reset every pass. Otherwise the value from the previous level would keep
        // the loop going when the current user has no proxy.
        l_newProxyUser = null;
        l_recursionLength++;
        // if chain length is too big stop and throw an exception 
        if (l_recursionLength > MAX_PROXY_USER_CHAIN_LENGTH_TO_THROW_EXCEPTION)
        {
          throw new WorkflowException("ProxyUserUtil:67 Maximal length of workflow proxy user chain exceeded " + MAX_PROXY_USER_CHAIN_LENGTH_TO_THROW_EXCEPTION);
        }

        // if the delegation chain doesn't exceeds maximal length look for the delegated proxy user
        l_delegatedProxyUserProperty = l_nestedProxyTmp.getProperty(getProxyUserPropertyDef(p_context), false, p_context);
        if (l_delegatedProxyUserProperty!=null)
        {
          // The stored value is treated as a principal id. If no user exists for it,
          // l_newProxyUser stays null and the chain ends at the current user.
          l_newProxyUser = PrincipalManager.findUser(l_delegatedProxyUserProperty.getValue());
        }

        // if nested proxy user exists go one level deep
        if (l_newProxyUser!=null) 
        {
          l_nestedProxyTmp = l_newProxyUser;
        }
      }
    }
    catch (BridelinException l_ex)
    {
      throw new WorkflowException(l_ex);
    }

    // return proxy user and whether the maximal proxy user chain length was exceeded
    return new NestedProxyInfo(l_nestedProxyTmp, 
                               (l_recursionLength>=MAX_PROXY_USER_CHAIN_LENGTH));
  }

  /**
   * Set's workflow proxy for the user and stores details of setting in property store.
   * @param p_proxySettings
   *              the proxy settings
   * @param p_context
   *              the context
   * @exception WorkflowException
   *                - if an error occurs
   */
  public static void setWorkflowProxy(WorkflowProxySettings p_proxySettings,
                                      Context p_context)
                                     throws WorkflowException 
  {
    if (p_proxySettings == null ||
        p_proxySettings.getWorkflowSettingsOwner() == null || 
        p_context == null)
    {
      throw new WorkflowException("ProxyUserUtil:185 WorkflowProxySettings and worfklow settings owner and context mustn't be null");
    }

    UserBase l_settingsOwner = p_proxySettings.getWorkflowSettingsOwner();
    // Only a valid proxy is passed on for locking. For an invalid or unset proxy this is null, and
    // then only the delegator is locked.
    UserBase l_proxyToSet = (p_proxySettings.isDirectProxyUserValid()) ? p_proxySettings.getDirectProxyUser() : null;

    // lock the delegator and his proxy,
    // lock order is according to internal principal id value
    // to avoid deadlocks
    lockDelegatorAndProxy(l_settingsOwner, l_proxyToSet, p_context);

    if (p_proxySettings.isDirectProxySet())
    {
      // the new proxy user must not have any proxy set
      // otherwise there may be a loop in proxy chain
      WorkflowProxySettings l_newProxySettings = loadWorkflowProxySettings(p_proxySettings.getDirectProxyUser().getPrincipalID(),
                                                                           p_context);
    
      if (!p_proxySettings.isDirectProxyUserValid()) 
      {
        throw new WorkflowException("ProxyUserUtil:200 You have to delegate your workflow tasks to the user which exists and is a valid user.");
      }
      try
      {
        if (!WorkflowStandardSecurityManager.getInstance().canDelegateWorkflowTasks(l_settingsOwner.getPrincipalID(), p_context))
        {
          throw new WorkflowException("ProxyUserUtil:101 " +
                                      " The user " + l_settingsOwner.getDisplayName() + 
                                      " doesn't have privileges to set workflow task forwarding.");
        }
  
        StringProperty l_userProxyProperty = getUserProxyProperty(l_settingsOwner, p_context);
        // If a proxy is already stored, it is rewritten only when the new proxy differs. Re-saving
        // the same proxy skips the check on the proxy's own delegation.
        if (l_userProxyProperty != null)
        {
          String l_currentProxy = l_userProxyProperty.getValue();
          // A stored empty id is rejected rather than treated as unset. Removing the property is
          // the only way to mark the user as having no proxy.
          if (StringUtils.isEmpty(l_currentProxy))
          {
            throw new WorkflowException("ProxyUserUtil:114 The current proxy user principal id mustn't be an empty string");
          }
          else if (!l_currentProxy.equals(p_proxySettings.getDirectProxyUser().getPrincipalID()))
          {
            // if the proxy user is changed then the proxy user of new proxy user  
            // mustn't be set. the workflow tasks can't be delegated in chain.
            if (l_newProxySettings.isDirectProxySet())
            {
              throw new WorkflowException("ProxyUserUtil:195 You can not delegate your workflow tasks" +
                                          " to the user which already has delegated his tasks to another user");
            }
            else
            {
              l_userProxyProperty.setPropertyValue(p_proxySettings.getDirectProxyUser().getPrincipalID(),
                                                    false,
                                                   p_context);
            }
          }
        }
        else
        {
          // No proxy property exists yet, so a new one is created. The same one-hop rule applies
          // as when replacing an existing proxy.
          if (l_newProxySettings.isDirectProxySet())
          {
            throw new WorkflowException("ProxyUserUtil:141 You can not delegate your workflow tasks" +
                                        " to the user which already has delegated his tasks to another user");
          }
          else
          {
            l_settingsOwner.addStringProperty(getProxyUserPropertyDef(p_context),
                                              p_proxySettings.getDirectProxyUser().getPrincipalID(),
                                              false,
                                              p_context);
          }
        }

        // The notification flag is written whenever a proxy is set, even when the proxy id itself
        // did not change.
        BooleanProperty l_notificationProperty = getDelegationNotificationProperty(l_settingsOwner, p_context);
        if (l_notificationProperty!=null)
        {
          l_notificationProperty.setBooleanValue(p_proxySettings.isDelegationNotificationEnabled(),
                                                 false,
                                                 p_context);
        }
        else
        {
          l_settingsOwner.addBooleanProperty(getSendDelegationNotificationPropertyDef(p_context),
                                             p_proxySettings.isDelegationNotificationEnabled(),
                                             false, 
                                             p_context);
        }
      }
      catch (BridelinException l_ex)
      {
        throw new WorkflowException(l_ex); 
      }
    }
    else 
    {
      // clean up the properties and make the new user a unassigned
      removeProxyUserProperties(l_settingsOwner, p_context);
    }
  }

  /**
   * Loads the workflow proxy from property store for the user.
   * 
   * @param p_userId
   *            the user id
   * @param p_context
   *            the context used
   * @return the proxy settings
   * @exception WorkflowException
   *                - if an error occurs
   */
  public static WorkflowProxySettings loadWorkflowProxySettings(String p_userId,
                                                                Context p_context)
                                                               throws WorkflowException
  {
    WorkflowProxySettingsImpl l_workflowProxySettings = null;
    // This defaults to true when the user has no notification property.
    boolean l_sendDelegationNotification = true;

    try
    {
      UserBase l_user = PrincipalManager.findUser(p_userId);
      // The user is looked up before the context is checked. A null context still reaches
      // findUser.
      if (p_context == null || l_user == null)
      {
        throw new WorkflowException("ProxyUserUtil:206 getWorkflowProxy called without valid Context or" +
                                    " non-existent user " + p_userId);
      }

      StringProperty l_userProxyProperty = getUserProxyProperty(l_user, p_context);

      BooleanProperty l_sendNotificationProperty = getDelegationNotificationProperty(l_user, p_context);
      if (l_sendNotificationProperty!=null)
      {
        l_sendDelegationNotification = l_sendNotificationProperty.getBooleanValue();
      }

      if (l_userProxyProperty!=null)
      {
        UserBase l_proxyUser = PrincipalManager.findUser(l_userProxyProperty.getValue());
        if (l_proxyUser!=null)
        {
          l_workflowProxySettings = new WorkflowProxySettingsImpl(l_proxyUser,
                                                                  l_user,
                                                                  l_sendDelegationNotification,
                                                                  p_context);
        }
        else
        {
          // The proxy id is stored but no user matches it. The settings are then built from the
          // raw id string, so a stale proxy still appears as set.
          l_workflowProxySettings = new WorkflowProxySettingsImpl(l_userProxyProperty.getValue(),
                                                                  l_user,
                                                                  l_sendDelegationNotification,
                                                                  p_context);
        }
      }
      else
      {
        // With no proxy property, the notification property is read but not used.
        l_workflowProxySettings = new WorkflowProxySettingsImpl(l_user);
      }

    }
    catch (BridelinException l_ex)
    {
      throw new WorkflowException(l_ex);
    }

    return l_workflowProxySettings;
  }

  /**
   * Creates a WorkflowProxySettings instance for the user.
   * 
   * @param p_delegatedUser
   *            the proxy user
   * @param p_settingsOwner
   *            the user who sets the proxy settings
   * @param p_sendDelegationNotification
   *            the flag indicating if the notifications will be sent to user
   *            whose tasks will be forwarded
   * @param p_context          
   *            the context
   * @exception WorkflowException
   *                - if an error occurs
   */
  public static WorkflowProxySettings createWorkflowProxySettings(UserBase p_delegatedUser,
                                                                  UserBase p_settingsOwner,
                                                                  boolean p_sendDelegationNotification,
                                                                  Context p_context) 
                                                                 throws WorkflowException
  {
    return new WorkflowProxySettingsImpl(p_delegatedUser, 
                                         p_settingsOwner,
                                         p_sendDelegationNotification,
                                         p_context);
  }

  /**
   * Creates not set workflow proxy settings.
   * 
   * @param p_proxySettingsOwner
   *            the user which proxy settings are returned
   * @return the proxy settings
   * @exception WorkflowException
   *                - if an error occurs
   */
  public static WorkflowProxySettings createUnassignedWorkflowProxySettings(UserBase p_proxySettingsOwner)
                                                                           throws WorkflowException
  {
    return new  WorkflowProxySettingsImpl(p_proxySettingsOwner);
  }


  /**
   * Returns the proxy user property definition for the context.
   * @param p_context
   *            the context
   * @return the PropertyDefinition
   * @exception WorkflowException
   *                - if an error occurs
   */
  private static PropertyDefinition getProxyUserPropertyDef(Context p_context)
                                                            throws WorkflowException
  {
    try
    {
      // Both definitions live in the same namespace URI. Only the internal property names differ.
      return PropertyDefinitionManager.findPropertyDefinition("http://www.bridelin.com/namespaces/StorageServer",
                                                              XY_WF_TASKS_PROXY_USER_PRINCIPAL_ID, 
                                                              p_context);
    }
    catch (BridelinException l_ex)
    {
      throw new WorkflowException(l_ex);
    }
  }

  /**
   * Returns the send notification property which indicates if the delegated proxy user is notified
   * of tasks assigned to the original user.
   * @param p_user
   *            the user 
   * @param p_context
   *            the context
   * @return the BooleanProperty
   * @exception WorkflowException
   *                - if an error occurs
   */
  private static BooleanProperty getDelegationNotificationProperty (UserBase p_user, Context p_context)
                                                                   throws WorkflowException
  {
    PropertyDefinition l_propertyDef = getSendDelegationNotificationPropertyDef(p_context);
    BooleanProperty l_property = null;
    try
    {
      // The cast assumes the definition always yields a BooleanProperty. Any other property type
      // fails with ClassCastException rather than WorkflowException.
      l_property = (BooleanProperty) p_user.getProperty(l_propertyDef, false, p_context);
    }
    catch (BridelinException l_ex)
    {
      throw new WorkflowException(l_ex);
    }
    return l_property;
  }

  /**
   * Returns the property definition which indicates if the delegated proxy user is notified
   * of tasks assigned to the original user.
   * @param p_context
   *            the context
   * @return the PropertyDefinition
   * @exception WorkflowException
   *                - if an error occurs
   */
  private static PropertyDefinition getSendDelegationNotificationPropertyDef(Context p_context) 
                                                                            throws WorkflowException
  {
    try
    {
      return PropertyDefinitionManager.findPropertyDefinition("http://www.bridelin.com/namespaces/StorageServer",
                                                              XY_WF_TASKS_SEND_DELEGATION_NOTIFICATION, 
                                                              p_context);
    }
    catch (BridelinException l_ex)
    {
      throw new WorkflowException(l_ex);
    }
  }

  /**
   * Returns the user's proxy user property, returns null if it is not set.
   * @param p_user
   *            the user 
   * @param p_context
   *            the context
   * @return the StringProperty
   * @exception WorkflowException
   *                - if an error occurs
   */
  private static StringProperty getUserProxyProperty(UserBase p_user, Context p_context)
                                                           throws WorkflowException
  {
    StringProperty l_userProxyProperty = null;
    try
    {
      PropertyDefinition l_delegatedProxyUserPropertyDef = ProxyUserUtil.getProxyUserPropertyDef(p_context);
      l_userProxyProperty = (StringProperty) p_user.getProperty(l_delegatedProxyUserPropertyDef, false, p_context);
    }
    catch (BridelinException l_ex)
    {
      throw new WorkflowException(l_ex);
    }
    return l_userProxyProperty; 
  }

  /**
   * Removes user's proxy settings properties.
   * @param p_userToRemoveProxySettings
   *            the user 
   * @param p_context
   *            the context
   * @exception WorkflowException
   *                - if an error occurs
   */
  private static void removeProxyUserProperties(UserBase p_userToRemoveProxySettings,
                                                Context p_context)
                                               throws WorkflowException
  {
    try
    {
      StringProperty l_userProxyProperty = getUserProxyProperty(p_userToRemoveProxySettings, p_context);
      BooleanProperty l_delegationNotificationProperty = getDelegationNotificationProperty(p_userToRemoveProxySettings, p_context);

      // remove the proxy property
      if (l_userProxyProperty != null)
      {
        p_userToRemoveProxySettings.deleteProperty(l_userProxyProperty,
                                                   false, 
                                                   p_context);
      }

      // remove the send notification property
      if (l_delegationNotificationProperty !=null) 
      {
        p_userToRemoveProxySettings.deleteProperty(l_delegationNotificationProperty,
                                                   false,
                                                   p_context);
      }
    }
    catch (BridelinException l_ex)
    {
      throw new WorkflowException(l_ex);
    }
  }

  /**
   * Locks the delegator and his proxy, lock order is according to internal 
   * principal id value to avoid deadlocks.
   * @param p_delegator
   *              the delegator
   * @param p_proxy
   *              the proxy
   * @param p_context 
   *              the context
   * @exception WorkflowException
   *                - if an error occurs
   */
  private static void lockDelegatorAndProxy(UserBase p_delegator, 
                                            UserBase p_proxy,  
                                            Context p_context)
                                           throws WorkflowException
  {
    // This only records whether a proxy object was passed, not whether it is valid.
    boolean l_isProxySet = (p_proxy!=null) ? true : false;

    if (p_delegator == null)
    {
      throw new WorkflowException("ProxyUserUtil:873 The delegator can't be null.");
    }

    // When no proxy is set, l_proxyPrincipalId keeps this 0. The equality test below then rejects
    // only a delegator whose internal id is also 0.
    int l_delegatorPrincipalId = 0;
    int l_proxyPrincipalId = 0;

    try
    {
      l_delegatorPrincipalId = PrincipalIDCache.getInternalPrincipalID("BRIDELIN_POOL", 
                                                                       p_delegator,
                                                                       p_context);
      if (l_isProxySet)
      {
        l_proxyPrincipalId = PrincipalIDCache.getInternalPrincipalID("BRIDELIN_POOL", 
                                                                     p_proxy, 
                                                                     p_context);
      }
    }
    catch (InternalException l_ex)
    {
      throw new WorkflowException(l_ex);
    }
    // A user cannot be his own proxy. This is checked on internal ids, so two UserBase objects for
    // the same principal are also caught.
    if (l_delegatorPrincipalId == l_proxyPrincipalId)
    {
      throw new WorkflowException("ProxyUserUtil:878 The delegator and his proxy can't be the same user.");
    }

    try
    {
      // lock the local user from local pool
      // locking order should be according to principal id values - from smaller to larger
      if (l_delegatorPrincipalId < l_proxyPrincipalId)
      {
        // lock the delegator first
        if (!InternalUsersUtil.lockUser(l_delegatorPrincipalId,
                                        false,
                                        p_context))
        {
          // A failed lock of the delegator aborts the change before any property is written.
          throw new WorkflowException("ProxyUserUtil:334 Can not lock the delegator before changing his proxy settings.");
        }

        // lock the proxy after delegator if it is set
        if (l_isProxySet)
        {
          InternalUsersUtil.lockUser(l_proxyPrincipalId,
                                     false,
                                     p_context);
        }
      }
      else 
      {
        // lock the proxy before delegator if it is set
        if (l_isProxySet)
        {
          InternalUsersUtil.lockUser(l_proxyPrincipalId,
                                    false,
                                    p_context);
        }

        // lock the delegator
        if (!InternalUsersUtil.lockUser(l_delegatorPrincipalId,
                                        false,
                                        p_context))
        {
          throw new WorkflowException("ProxyUserUtil:344 Can not lock the delegator before changing his proxy settings.");
        }
      }
    }
    catch (BridelinException l_ex)
    {
      throw new WorkflowException(l_ex);
    }
  }

} // ProxyUserUtil class
