package com.bridelin.storageServer.api.recordsManagement.records5015;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.properties.api.LongProperty;
import com.bridelin.storageServer.properties.api.Property;
import com.bridelin.storageServer.properties.api.PropertyDefinition;
import com.bridelin.storageServer.properties.api.PropertyDefinitionValidator2;
import com.bridelin.storageServer.properties.api.PropertyOwner;

/**
 * Records search criteria property magic field
 */
public class VersionNumberPropertyDefinitionValidator
    implements PropertyDefinitionValidator2
{

    public boolean allowLikeSearch()
    {
        //we allow like searches
        return true;
    }

    public Object interpretDisplayValueFromStoredValue(Object p_value, PropertyDefinition p_propDef, PropertyOwner p_propertyOwner, Context p_context) throws BridelinException
    {
        return p_value;
    }


    public Object interpretStoredValueFromDisplayValue(Object p_value, PropertyDefinition p_propDef, PropertyOwner p_propertyOwner, Context p_context) throws BridelinException
    {
        //VersionNumber can only be set if it hasn't been set previously, i.e. only during add to repository for new files
        Property l_curProp = p_propertyOwner.getProperty(p_propDef, true, p_context);
        // Once a value exists it can only be re-submitted unchanged; any different value throws.
        if ((l_curProp != null))
        {
            //changing VersionNumber properties once they have been set is invalid
            if (l_curProp instanceof LongProperty && !(((LongProperty)l_curProp).getLongValue().equals(p_value)))
            {
                //can not change VersionNumber properties once they have been set
                throw new StorageServerException("VersionNumberPropertyDefinitonValidator:91 - Can not change VersionNumber properties once they have been set.", p_context);
            }
        }
        else
        {
            //create a new versionnumber value for a new revision
            if (p_value instanceof Long)
            {
                // On first set the submitted number is incremented, e.g. an input of 3 is stored
                // as 4.
                return ((Long)p_value).longValue() + 1;
            }
        }

        // Non-Long first values and unchanged re-submissions are stored as given.
        return p_value;
    }


    public Object interpretSearchValueFromDisplayValue(Object p_value, PropertyDefinition p_propDef, VirtualServer p_searchServer, Context p_context) throws BridelinException
    {
        return p_value;
    }


    /**
     * No validation here; the only guard is the change check when the value is stored.
     */
    public boolean isValueValid(Object p_value, PropertyOwner p_propertyOwner, Context p_context) throws BridelinException
    {
        //we allow any value
        return true;
    }


    public Object getDefaultValue()
    {
        return null;
    }


    public Object[] getValueChoices()
    {
        return null;
    }


    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/api/recordsManagement/records5015/VersionNumberPropertyDefinitionValidator.java#16 $");
    }

}
