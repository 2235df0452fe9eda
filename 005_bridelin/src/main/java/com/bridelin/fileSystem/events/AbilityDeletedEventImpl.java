/*
 * Describes an Ability that has been removed. Unlike the created and changed events, it reads
 * nothing from an Ability object. The key, name, description, virtual server and dependency array
 * all arrive as plain arguments. The constructor stores them with the principal ID and a timestamp
 * from ServletUtil.getGMT().
 */
package com.bridelin.fileSystem.events;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.storageServer.security.api.roles.Ability;
import com.bridelin.storageServer.security.api.roles.AbilityDeletedEvent;
import com.bridelin.util.api.ServletUtil;

import java.sql.Timestamp;

/**
 *	An Ability is deleted
 *
 */
public class AbilityDeletedEventImpl implements AbilityDeletedEvent
{
    private Timestamp m_eventDate;
    private String m_name;
    private String m_description;
    private VirtualServer m_virtualServer;
    /**
     * Kept as the reference passed in; no copy is made in this class.
     */
    private Ability[] m_dependencies;
    private String m_key;

    private String m_userPrincipalID;

    static
    {
	ClassVersionCache.addClass("$Header: /usr/cvs/wfs60/src/com/bridelin/fileSystem/events/AbilityDeletedEventImpl.java,v 51.2 2006/09/08 16:21:15 devuser1 Exp $");
    }

    /**
     * Nothing is checked: null or empty arguments are stored as given and come back unchanged from
     * the matching getters.
     */
    public AbilityDeletedEventImpl(String p_abilityKey, String p_name, String p_desc, VirtualServer p_virtualServer, Ability[] p_dependencies, String p_userPrincipalID)
    {
	m_name = p_name;
	m_key = p_abilityKey;
	m_description = p_desc;
	m_virtualServer = p_virtualServer;
	m_dependencies = p_dependencies;

	m_eventDate = ServletUtil.getGMT();
	m_userPrincipalID = p_userPrincipalID;
    }

    public String getDeletedAbilityKey()
    {
	return m_key;
    }
	
    public VirtualServer getDeletedAbilityVirtualServer()
    {
	return m_virtualServer;
    }

    public String getDeletedAbilityName()
    {
	return m_name;
    }

    public String getDeletedAbilityDescription()
    {
	return m_description;
    }

    public Ability[] getDeletedAbilityDependencies()
    {
	return m_dependencies;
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
