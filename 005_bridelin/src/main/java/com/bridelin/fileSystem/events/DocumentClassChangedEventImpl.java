/*
 * Records an edit to a DocumentClass as before-and-after pairs of name, description, property
 * array and retention schedule. The caller supplies every before value. The after values and the
 * virtual server are read from p_changedDocumentClass when the constructor runs, so the class must
 * already hold its new state at that point. The event also keeps the acting principal and a
 * timestamp from ServletUtil.getGMT(), and its getters return the captured fields without further
 * work.
 */
package com.bridelin.fileSystem.events;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.storageServer.api.DocumentClassChangedEvent;
import com.bridelin.storageServer.api.classification.DocumentClass;
import com.bridelin.storageServer.api.classification.RetentionSchedule;
import com.bridelin.storageServer.api.classification.properties.DocumentClassProperty;
import com.bridelin.util.api.ServletUtil;

import java.sql.Timestamp;

public class DocumentClassChangedEventImpl implements DocumentClassChangedEvent
{
    private Timestamp m_eventDate;
    private VirtualServer m_virtualServer;
	
    /**
     * The before array is the caller's, and the after array is whatever
     * getDocumentClassProperties() returned at construction. Nothing here compares the two.
     */
    private DocumentClassProperty[] m_propertiesBefore;
    private DocumentClassProperty[] m_propertiesAfter;

    private String m_nameBefore;
    private String m_nameAfter;

    private String m_descBefore;
    private String m_descAfter;
    
    /**
     * Paired the same way as the properties: the before schedule comes from the caller, the after
     * schedule from getRetentionSchedule() on the changed class.
     */
    private RetentionSchedule m_retentionBefore;
    private RetentionSchedule m_retentionAfter;

    private String m_userPrincipalID;

    static
    {
	ClassVersionCache.addClass("$Header: /usr/cvs/wfs60/src/com/bridelin/fileSystem/events/DocumentClassChangedEventImpl.java,v 51.2 2006/09/08 16:21:15 devuser1 Exp $");
    }

    /**
     * Unlike the Ability change event, no key is captured, so the class is identified only by its
     * names and virtual server. A null p_changedDocumentClass throws NullPointerException on the
     * first call.
     */
    public DocumentClassChangedEventImpl(DocumentClass p_changedDocumentClass, String p_nameBefore, String p_descBefore, DocumentClassProperty[] p_docClassPropsBefore, RetentionSchedule p_retentionBefore, String p_userPrincipalID)
    {
	m_virtualServer = p_changedDocumentClass.getVirtualServer();
	m_propertiesAfter = p_changedDocumentClass.getDocumentClassProperties();
	m_propertiesBefore = p_docClassPropsBefore;
	m_nameBefore = p_nameBefore;
	m_nameAfter = p_changedDocumentClass.getName();
	m_descBefore = p_descBefore;
	m_descAfter = p_changedDocumentClass.getDescription();
	m_retentionBefore = p_retentionBefore;
	m_retentionAfter =  p_changedDocumentClass.getRetentionSchedule();
	
	m_eventDate = ServletUtil.getGMT();

	m_userPrincipalID = p_userPrincipalID;
    }

    public VirtualServer getDocumentClassVirtualServer()
    {
	return m_virtualServer;
    }
    
    public RetentionSchedule getDocumentClassRetentionScheduleBefore()
    {
	return m_retentionBefore;
    }
    
    public RetentionSchedule getDocumentClassRetentionScheduleAfter()
    {
	return m_retentionAfter;
    }
    
    public DocumentClassProperty[] getDocumentClassPropertiesBefore()
    {
	return m_propertiesBefore;
    }
    
    public DocumentClassProperty[] getDocumentClassPropertiesAfter()
    {
	return m_propertiesAfter;
    }
    
    public String getDocumentClassNameBefore()
    {
	return m_nameBefore;
    }
    
    public String getDocumentClassNameAfter()
    {
	return m_nameAfter;
    }
    
    public String getDocumentClassDescriptionBefore()
    {
	return m_descBefore;
    }
    
    public String getDocumentClassDescriptionAfter()
    {
	return m_descAfter;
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
