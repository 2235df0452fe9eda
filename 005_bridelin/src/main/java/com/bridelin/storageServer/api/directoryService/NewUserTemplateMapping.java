package com.bridelin.storageServer.api.directoryService;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.storageServer.api.userTemplates.NewUserTemplate;

/**
 * Base for a value-to-template pair; subclasses set both fields.
 */
public abstract class NewUserTemplateMapping{

    static{ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/api/directoryService/NewUserTemplateMapping.java#14 $");}

    /**    
    * Return the value (for example: the group name) of this NewUserTemplateMapping.
    */
    public String getValue(){
        return m_value;
    }

    /** 
    * Return the NewUserTemplate that is associated with this NewUserTemplateMapping.
    * @return the NewUserTemplate that is associated with this NewUserTemplateMapping.
    */
    public NewUserTemplate getNewUserTemplate(){
        return m_template;
    }

    /**
     * Only subclasses can create instances.
     */
    protected NewUserTemplateMapping(){}
    protected String m_value;
    /**
     * May be null when the template could not be found.
     */
    protected NewUserTemplate m_template;
}
