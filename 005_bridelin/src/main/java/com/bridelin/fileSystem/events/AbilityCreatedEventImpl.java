/*
 * Captures a newly created Ability as a fixed record. The constructor reads the key, name,
 * description and virtual server from the ability once, then adds a timestamp from
 * ServletUtil.getGMT() and the creator's principal ID. The getters return these stored values
 * unchanged.
 */
package com.bridelin.fileSystem.events;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.storageServer.security.api.roles.Ability;
import com.bridelin.storageServer.security.api.roles.AbilityCreatedEvent;
import com.bridelin.util.api.ServletUtil;

import java.sql.Timestamp;

/**
 *	A new Ability is created
 *
 */
public class AbilityCreatedEventImpl implements AbilityCreatedEvent
{
    private Timestamp m_eventDate;
    private String m_name;

    private String m_description;

    private String m_key;
    private VirtualServer m_virtualServer;

    private String m_userPrincipalID;

    /**
     * Registers this class's version header string with ClassVersionCache once, when the class is
     * loaded.
     */
    static
    {
	ClassVersionCache.addClass("$Header: /usr/cvs/wfs60/src/com/bridelin/fileSystem/events/AbilityCreatedEventImpl.java,v 51.2 2006/09/08 16:21:15 devuser1 Exp $");
    }

    /**
     * Values are read only at construction, so later edits to p_newAbility are not reflected here.
     * A null ability throws NullPointerException.
     */
    public AbilityCreatedEventImpl(Ability p_newAbility, String p_userPrincipalID)
    {
	m_key = p_newAbility.getKey();
	m_name = p_newAbility.getName();
	m_description = p_newAbility.getDescription();
	m_virtualServer = p_newAbility.getVirtualServer();
	
	m_eventDate = ServletUtil.getGMT();
	
	m_userPrincipalID = p_userPrincipalID;
    }

    public String getAbilityKey()
    {
	return m_key;
    }
	
    public VirtualServer getAbilityVirtualServer()
    {
	return m_virtualServer;
    }

    public String getAbilityName()
    {
	return m_name;
    }

    public String getAbilityDescription()
    {
	return m_description;
    }

    public Timestamp getEventDate()
    {
	return m_eventDate;
    }
    
    public String getEventUserPrincipalID()
    {
	return m_userPrincipalID;
    }
}
