/*
 * Listens for both successful and failed logins and turns them into login action log events raised
 * on the given context. On success it may first let a non-default web application module set up
 * the user's account. One shared instance is handed out through getInstance, since the constructor
 * is private.
 */
package com.bridelin.storageServer.events;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.fileSystem.events.UserLoginSuccessfulEventImpl;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.PrincipalManager;
import com.bridelin.storageServer.actionLog.events.LoginActionLogEvent;
import com.bridelin.storageServer.api.UserLoginSuccessfulEvent;
import com.bridelin.storageServer.api.UserLoginSuccessfulEventListener;
import com.bridelin.storageServer.api.UserLoginUnsuccessfulEvent;
import com.bridelin.storageServer.api.UserLoginUnsuccessfulEventListener;
import com.bridelin.storageServer.api.VetoEventException;
import com.bridelin.storageServer.api.directoryService.DirectoryServicePrincipalManager;
import com.bridelin.storageServer.api.webApplication.ServletContextConfigData;
import com.bridelin.storageServer.api.webApplication.WebApplicationManager;
import com.bridelin.storageServer.api.webApplication.WebApplicationModule;

/**
 * Handles login events by raising login action log events.
 */
public class UserLoginEventListenerImpl implements UserLoginSuccessfulEventListener, UserLoginUnsuccessfulEventListener
{
    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/events/UserLoginEventListenerImpl.java#4 $");
    }


    /**
     * Called when authentication fails; logs the failed login.
     */
    public void userLogin(Context p_context, UserLoginUnsuccessfulEvent p_event) throws Exception, VetoEventException
    {

        // A failed login has no user object, so null is passed and only the typed user name
        // identifies the attempt; failures are logged without any audit check.
        new LoginActionLogEvent(false, p_event.getVirtualServer(), null, p_event.getEventDate(), p_event.getIpAddress(), p_event.getUserName()).raiseEvent(p_context);
    } // userLogin



    /**
     * Called when authentication succeeds; initializes the account for a custom web
     * application module and logs the login if it should be audited.
     */
    public void userLogin(Context p_context, UserLoginSuccessfulEvent p_event) throws Exception, VetoEventException
    {
        WebApplicationModule l_appModule = null;
        ServletContextConfigData l_configData = null;
		VirtualServer l_acctVServer = null;

        // Get module references from the Event, if available.
        if(p_event instanceof UserLoginSuccessfulEventImpl)
        {
            // For other event implementations all three values stay null, so account setup is
            // skipped and the audit event gets a null virtual server.
            l_appModule = ((UserLoginSuccessfulEventImpl)p_event).getWebApplicationModule();
            l_configData = ((UserLoginSuccessfulEventImpl)p_event).getServletContextConfigData();
			l_acctVServer = ((UserLoginSuccessfulEventImpl)p_event).getVirtualServer();
        }

        // Only initialize the account when the instigating module is custom (not the default).
        if(l_appModule != null && l_configData != null && (!(l_appModule.equals(WebApplicationManager.getDefaultWebApplicationModule()))))
        {
            // The flag passed to initializeUserAccount stays true unless the preferred principal
            // manager for this configuration is a directory-service one.
            boolean l_useDefault = true;

            if(PrincipalManager.getPreferredPrincipalManagerImpl(l_configData) instanceof DirectoryServicePrincipalManager)
            {
                l_useDefault = false;
            }
            
            // Exceptions thrown here propagate, and the audit event below is then not raised.
            l_appModule.initializeUserAccount(p_event.getUser(),
                                              l_acctVServer,
                                              l_useDefault);
        }

        // Only successful logins check the audit flag; failed ones are always logged.
        if (p_event.getLoginShouldBeAudited())
        {
            new LoginActionLogEvent(true, l_acctVServer, p_event.getUser(), p_event.getEventDate(), p_event.getIpAddress(), p_event.getUsername()).raiseEvent(p_context);
        } // if login should be audited

    } // userLogin



    public static UserLoginEventListenerImpl getInstance()
    {
      // The instance is created on the first call and reused afterwards.
      if (m_singleton == null)
      {
        m_singleton = new UserLoginEventListenerImpl();
      }
      return m_singleton;
    } // getInstance



  /**
   * Private, so getInstance is the only way to obtain an instance.
   */
  private UserLoginEventListenerImpl()
  {
  } // Constructor



  private static UserLoginEventListenerImpl m_singleton = null;


} // class UserLoginEventListenerImpl
