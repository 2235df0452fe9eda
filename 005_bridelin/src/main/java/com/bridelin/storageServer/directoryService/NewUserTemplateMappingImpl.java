/*
 * Holds one NewUserTemplate mapping: a value string, the template it belongs to, and a numeric ID.
 * Its database value is whatever the inherited getValue() returns.
 */
package com.bridelin.storageServer.directoryService;

import com.bridelin.storageServer.api.directoryService.NewUserTemplateMapping;
import com.bridelin.storageServer.api.userTemplates.NewUserTemplate;

/**
 * Represents a NewUserTemplate's LDAP attribute mapping.
 */
public class NewUserTemplateMappingImpl extends NewUserTemplateMapping {

    /**
     * Constructor only called internally
     */
    public NewUserTemplateMappingImpl(String p_value, NewUserTemplate p_template, int p_id) {
        m_value = p_value;
        m_template = p_template;
        m_id = p_id;
    }

    private int m_id;

    protected String internalGetDBValue() {
        return getValue();
    }

    /**
     * Routes through the protected internalGetDBValue, so a subclass that overrides that method
     * changes what is stored without overriding this one.
     */
    public String getDBValue() {
        return internalGetDBValue();
    }

    static {
        com.bridelin.common.api.ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/directoryService/NewUserTemplateMappingImpl.java#12 $");
    }

    public int getID() {
        return m_id;
    }

}
