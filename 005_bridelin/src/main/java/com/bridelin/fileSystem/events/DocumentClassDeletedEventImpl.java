/*
 * Records that a DocumentClass was removed, built from plain values rather than a DocumentClass
 * object. The constructor takes the name, description and virtual server as arguments. It adds the
 * acting principal and a timestamp from ServletUtil.getGMT(), and the getters return the stored
 * fields.
 */
package com.bridelin.fileSystem.events;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.storageServer.api.DocumentClassDeletedEvent;
import com.bridelin.storageServer.api.classification.RetentionSchedule;
import com.bridelin.storageServer.api.classification.properties.DocumentClassProperty;
import com.bridelin.util.api.ServletUtil;

import java.sql.Timestamp;

public class DocumentClassDeletedEventImpl implements DocumentClassDeletedEvent
{

    /**
     * Set only in the constructor, so it reflects when the event object was built rather than any
     * later moment of deletion.
     */
    private Timestamp m_eventDate;
    private String m_name;
    private String m_description;
    private VirtualServer m_virtualServer;
    private DocumentClassProperty[] m_properties;

    private RetentionSchedule m_retention;

    private String m_userPrincipalID;

    static
    {
	ClassVersionCache.addClass("$Header: /usr/cvs/wfs60/src/com/bridelin/fileSystem/events/DocumentClassDeletedEventImpl.java,v 51.2 2006/09/08 16:21:15 devuser1 Exp $");
    }

    /**
     * No argument is checked; null or empty values are stored as given and returned unchanged by
     * the matching getters.
     */
    public DocumentClassDeletedEventImpl(String p_docClassName, String p_docClassDesc, VirtualServer p_virtualServer, String p_userPrincipalID)
    {
	m_name = p_docClassName;
	m_description = p_docClassDesc;
	m_virtualServer = p_virtualServer;

	m_eventDate = ServletUtil.getGMT();
	m_userPrincipalID = p_userPrincipalID;
    }

    public String getDeletedDocumentClassName()
    {
	return m_name;
    }

    public VirtualServer getDeletedDocumentClassVirtualServer()
    {
	return m_virtualServer;
    }
	
    public String getDeletedDocumentClassDescription()
    {
	return m_description;
    }
    
    public DocumentClassProperty[] getDeletedDocumentClassProperties()
    {
	return m_properties;
    }

    public RetentionSchedule getDeletedDocumentClassRetentionSchedule()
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
