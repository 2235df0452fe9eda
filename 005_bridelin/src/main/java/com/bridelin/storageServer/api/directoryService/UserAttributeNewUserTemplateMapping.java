package com.bridelin.storageServer.api.directoryService;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.storageServer.api.userTemplates.NewUserTemplate;
import com.bridelin.storageServer.directoryService.NewUserTemplateMappingImpl;

/**
* The UserAttributeNewUserTemplateMapping is a mapping between a user attribute (for example: department name) and the NewUserTemplate that should be used for that user attribute (in this case: the department name).
*/
public class UserAttributeNewUserTemplateMapping extends NewUserTemplateMappingImpl{

    static{ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/api/directoryService/UserAttributeNewUserTemplateMapping.java#16 $");}

    /**
    * equals method that can be used when getting a UserAttributeNewUserTemplateMapping back from a Collection.
    * This method will check to see if the values of the two UserAttributeNewUserTemplateMapping objects are equal and return true if they are.
    * Otherwise, this method will return false.
    */
    public boolean equals(Object p_obj){
        // Equality depends on the value alone, so two mappings with the same value and different
        // templates or ids are equal.
        if(p_obj instanceof UserAttributeNewUserTemplateMapping){
            UserAttributeNewUserTemplateMapping l_mapping = (UserAttributeNewUserTemplateMapping) p_obj;
            // A null value on the other mapping throws NullPointerException.
            if(l_mapping.getValue().equals(getValue()))
                return true;
        }
        return false;
    }
    
    public int hashCode(){
        // Hashes the value only, matching equals; needs a non-null value.
        return getValue().hashCode();
    }

    protected UserAttributeNewUserTemplateMapping(String p_value, NewUserTemplate p_template, int p_id){
        super(p_value, p_template, p_id);
    }
}
