/*
 * Decides the stored value of the vital record indicator property. On store,
 * interpretStoredValueFromDisplayValue finds the entry's record category through
 * RecordsManagementUtil and, if that category holds the property, returns the category's boolean
 * in place of the value given. The display and search conversions return values unchanged. The
 * validator accepts every value and offers no default or choices.
 */
package com.bridelin.storageServer.api.recordsManagement.records5015;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.FileSystemDirectory;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.properties.api.BooleanProperty;
import com.bridelin.storageServer.properties.api.PropertyDefinition;
import com.bridelin.storageServer.properties.api.PropertyDefinitionValidator2;
import com.bridelin.storageServer.properties.api.PropertyOwner;
import com.bridelin.storageServer.recordsManagement.RecordsManagementUtil;

/**
 * Records Vital Record Indicator property - for entries inside a record category the value
 * is taken from the category
 */
public class VitalRecordIndicatorPropertyDefinitionValidator
    implements PropertyDefinitionValidator2
{

    public Object getDefaultValue()
    {
        return null;
    }

    public Object[] getValueChoices()
    {
        return null;
    }

    public boolean allowLikeSearch()
    {
        //we allow like searches
        return true;
    }

    public Object interpretDisplayValueFromStoredValue(Object p_value, PropertyDefinition p_propDef, PropertyOwner p_propertyOwner, Context p_context)
        throws BridelinException
    {
        return p_value;
    }

    public Object interpretStoredValueFromDisplayValue(Object p_value, PropertyDefinition p_propDef, PropertyOwner p_propertyOwner,
        Context p_context)
        throws BridelinException
    {
        //VitalRecord Indicator is taken from the parent record category when that category has it set
    	if(p_propertyOwner instanceof FileSystemEntry)
    	{
    		FileSystemEntry l_entry = (FileSystemEntry)p_propertyOwner;
    		FileSystemDirectory l_fsCategory = RecordsManagementUtil.getRecordCategory(l_entry, p_context);
    		// The equality check stops a category from reading its own property, so a category
    		// keeps the value the caller supplied.
    		if(l_fsCategory != null && !l_entry.equals(l_fsCategory))
    		{
    			// The cast requires the category to hold this property as a BooleanProperty; any
    			// other property type there throws ClassCastException.
    			BooleanProperty l_propParent = (BooleanProperty)l_fsCategory.getProperty(p_propDef, true, p_context);
    			// When the category has no value for this property, the value given by the caller
    			// is stored.
    			if(l_propParent != null)
    				return l_propParent.getBooleanValue();
    		}
    	}
    	// Owners that are not file system entries, or that have no record category, store the
    	// value given, unchanged.
    	return p_value;
    }

    public Object interpretSearchValueFromDisplayValue(Object p_value, PropertyDefinition p_propDef, VirtualServer p_searchServer,
        Context p_context)
        throws BridelinException
    {
        return p_value;
    }

    public boolean isValueValid(Object p_value, PropertyOwner p_propertyOwner, Context p_context)
        throws BridelinException
    {
        // Every value is accepted, including null and non-Boolean objects.
        return true;
    }

    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/api/recordsManagement/records5015/VitalRecordIndicatorPropertyDefinitionValidator.java#15 $");
    }
}
