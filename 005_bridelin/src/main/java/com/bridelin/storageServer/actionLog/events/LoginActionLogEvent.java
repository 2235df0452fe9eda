package com.bridelin.storageServer.actionLog.events;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.UserBase;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.api.actionLog.ActionType;
import com.bridelin.storageServer.api.actionLog.actions.UserLoggedInSuccessfullyActionType;
import com.bridelin.storageServer.api.actionLog.actions.UserLoggedInUnsuccessfullyActionType;
import com.bridelin.storageServer.api.actionLog.events.GlobalActionLoggingEvent;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Stores the login or failed login actions so that they may be logged to the audit log.
 * This class stores the virtualserver that the login logging is under.
 */
public class LoginActionLogEvent extends GlobalActionLoggingEvent {

    static {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/actionLog/events/LoginActionLogEvent.java#2 $");
    }
    
    private boolean m_successful;
    private String m_principalId;
    private Timestamp m_stamp;
    private VirtualServer m_virtualServer;
    private String m_ipAddress;
    private String m_userName;
    
    /**
     * Creates a new action log event.
     * @param p_successful True if the login was successful.
     * @param p_virtualServer The virtual server to perform the login in.
     * @param p_user The logging in user.
     * @param p_timestamp The timestamp of the login.
     * @param p_ipAddress The ipaddress of the logging in user.
     * @param p_userName user name entered when logging in.
     */
    public LoginActionLogEvent(boolean p_successful, VirtualServer p_virtualServer, UserBase p_user, 
            Timestamp p_timestamp, String p_ipAddress, String p_userName) throws BridelinException {
        
        m_successful = p_successful;
        m_stamp = p_timestamp;
        m_ipAddress = p_ipAddress;
        // With no user, the user name is only set if a non-blank name was entered.
        if ( p_user != null ) {
            m_principalId = p_user.getPrincipalID();
            m_userName = p_user.getID();
        }
        else {
            m_principalId = null;
        }
        
        // The entered name takes precedence over the user's id, so failed logins record what was
        // typed.
        if ( StringUtils.isNotBlank(p_userName) ) {
            m_userName = p_userName;
        }
        
        m_virtualServer = p_virtualServer;
        
        // Blank strings are turned to null so getAdditionalValues leaves those keys out entirely.
        if ( StringUtils.isBlank(m_userName) ) {
            m_userName = null;
        }
        
        if ( StringUtils.isBlank(m_ipAddress) ) {
            m_ipAddress = null;
        }
        
        if ( StringUtils.isBlank(m_principalId) ) {
            m_principalId = null;
        }
    }
    
    @Override
    public VirtualServer getVirtualServer() {
        return m_virtualServer;
    }
    
    @Override
    public ActionType getType() {
        // A new action type object is returned on each call.
        if ( m_successful )
            return new UserLoggedInSuccessfullyActionType();
        return new UserLoggedInUnsuccessfullyActionType();
    }

    @Override
    public Timestamp getLoggingTimestamp() {
        return m_stamp;
    }
    
    @Override
    public Map<String, String> getAdditionalValues() {
        // A fresh map is built per call, so callers may change it freely.
        Map<String,String> l_map = new HashMap<String,String>();
        if ( m_ipAddress != null ) {
            l_map.put(ActionLoggingEventWrapper.IP_ADDRESS, m_ipAddress);
        }
        if ( m_userName != null ) {
            l_map.put(ActionLoggingEventWrapper.USER_NAME, m_userName);
        }
        if ( m_principalId != null ) {
            l_map.put(ActionLoggingEventWrapper.PRINCIPAL_ID, m_principalId);
        }
        
        return l_map;
    }
    
    @Override
    public boolean isEnabled() {
        // Successful and unsuccessful logins are audited only if their own parameter switch is on.
        return (m_successful && Parameters.getSuccessfulLoginsAuditEnabled()) || 
                (!m_successful && Parameters.getUnsuccessfulLoginsAuditEnabled()); 
    }
}
