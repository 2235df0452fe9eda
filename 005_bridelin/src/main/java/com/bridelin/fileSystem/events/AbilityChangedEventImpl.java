/*
 * Records one edit to an Ability as a fixed snapshot. The constructor reads the key, the virtual
 * server and the new name and description from the edited ability. The caller supplies the old
 * name, the old description and both dependency arrays. The event is stamped with
 * ServletUtil.getGMT() and the acting principal, and the getters return only what was captured
 * then.
 */
package com.bridelin.fileSystem.events;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.storageServer.security.api.roles.Ability;
import com.bridelin.storageServer.security.api.roles.AbilityChangedEvent;
import com.bridelin.util.api.ServletUtil;

import java.sql.Timestamp;

/**
 *	Changes to Ability
 *
 */
public class AbilityChangedEventImpl implements AbilityChangedEvent
{
    /**
     * Set once in the constructor from ServletUtil.getGMT(); there is no setter, so it marks when
     * the event object was built.
     */
    private Timestamp m_eventDate;
    private String m_key;
    private VirtualServer m_virtualServer;
	
    /**
     * Both dependency arrays are stored as the references passed in, and no copy is made here, so
     * later changes to them by the caller show through the getters.
     */
    private Ability[] m_dependenciesBefore;
    private Ability[] m_dependenciesAfter;
    
    private String m_nameBefore;
    private String m_nameAfter;

    private String m_descBefore;
    private String m_descAfter;

    private String m_userPrincipalID;


    static
    {
	ClassVersionCache.addClass("$Header: /usr/cvs/wfs60/src/com/bridelin/fileSystem/events/AbilityChangedEventImpl.java,v 51.2 2006/09/08 16:21:15 devuser1 Exp $");
    }

    /**
     * The ability must already hold its new name and description, because the after values are
     * read from it here. A null p_changedAbility throws NullPointerException at the first call.
     */
    public AbilityChangedEventImpl(Ability p_changedAbility, String p_nameBefore, String p_descBefore, Ability[] p_dependenciesBefore, Ability[] p_dependenciesAfter, String p_userPrincipalID)
    {
	m_key = p_changedAbility.getKey();
	m_virtualServer = p_changedAbility.getVirtualServer();
	m_nameBefore = p_nameBefore;
	m_nameAfter = p_changedAbility.getName();
	m_descBefore = p_descBefore;
	m_descAfter = p_changedAbility.getDescription();
	m_dependenciesBefore = p_dependenciesBefore;
	m_dependenciesAfter = p_dependenciesAfter;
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

    public String getAbilityNameBefore()
    {
	return m_nameBefore;
    }

    public String getAbilityNameAfter()
    {
	return m_nameAfter;
    }

    public String getAbilityDescriptionBefore()
    {
	return m_descBefore;
    }

    public String getAbilityDescriptionAfter()
    {
	return m_descAfter;
    }

    public Ability[] getAbilityDependenciesBefore()
    {
	return m_dependenciesBefore;
    }

    public Ability[] getAbilityDependenciesAfter()
    {
	return m_dependenciesAfter;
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
