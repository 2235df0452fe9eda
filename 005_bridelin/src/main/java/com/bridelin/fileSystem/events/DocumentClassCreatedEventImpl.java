/*
 * Snapshots a newly created DocumentClass. The constructor reads its name, description, property
 * array, retention schedule, protected flag and virtual server once, together with a timestamp
 * from ServletUtil.getGMT() and the creator's principal ID. The getters return these stored
 * values. The scalar fields keep the state at creation, while the property array is held by
 * whatever reference the class returned.
 */
package com.bridelin.fileSystem.events;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.storageServer.api.DocumentClassCreatedEvent;
import com.bridelin.storageServer.api.classification.DocumentClass;
import com.bridelin.storageServer.api.classification.RetentionSchedule;
import com.bridelin.storageServer.api.classification.properties.DocumentClassProperty;
import com.bridelin.util.api.ServletUtil;

import java.sql.Timestamp;

public class DocumentClassCreatedEventImpl implements DocumentClassCreatedEvent
{
    private Timestamp m_eventDate;
    private String m_name;

    private String m_description;

    private DocumentClassProperty[] m_properties;
    
    /**
     * Taken as a primitive from isProtected() at construction, so it cannot change afterwards.
     */
    private boolean m_protected;

    private RetentionSchedule m_retention;

    private VirtualServer m_virtualServer;

    private String m_userPrincipalID;

    static
    {
	ClassVersionCache.addClass("$Header: /usr/cvs/wfs60/src/com/bridelin/fileSystem/events/DocumentClassCreatedEventImpl.java,v 51.2 2006/09/08 16:21:15 devuser1 Exp $");
    }

    /**
     * A null p_newDocumentClass throws NullPointerException on the first getter call; nothing else
     * is validated.
     */
    public DocumentClassCreatedEventImpl(DocumentClass p_newDocumentClass, String p_userPrincipalID)
    {
	m_name = p_newDocumentClass.getName();
	m_description = p_newDocumentClass.getDescription();
	m_properties = p_newDocumentClass.getDocumentClassProperties();
	m_retention = p_newDocumentClass.getRetentionSchedule();
	m_protected = p_newDocumentClass.isProtected();
	m_virtualServer = p_newDocumentClass.getVirtualServer();
	m_eventDate = ServletUtil.getGMT();

	m_userPrincipalID = p_userPrincipalID;
    }

    public String getDocumentClassName()
    {
	return m_name;
    }

    public String getDocumentClassDescription()
    {
	return m_description;
    }

    public VirtualServer getDocumentClassVirtualServer()
    {
	return m_virtualServer;
    }
    
    public DocumentClassProperty[] getDocumentClassProperties()
    {
	return m_properties;
    }
    
    /**
     * Returns the flag as read when the event was built, not the class's current value.
     */
    public boolean getDocumentClassProtectedFlag()
    {
	return m_protected;
    }

    public RetentionSchedule getDocumentClassRetentionSchedule()
    {
	return m_retention;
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
