package com.bridelin.webdav.properties;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.properties.Namespace;
import com.bridelin.common.properties.PropertyDefinitionImpl;
import com.bridelin.common.properties.PropertyID;
import com.bridelin.webdav.Collection;

/**
 * This is a webdav property is defined for the MAC compatibilty.
 * It reports the collection quota in blocks of 512 bytes each.
 *
 */
public class MacQuotaProperty extends WebdavPropertyImpl {


    public static final PropertyDefinitionImpl MAC_QUOTA = new MacQuotaDefinition();

    static {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/webdav/properties/MacQuotaProperty.java#19 $");
    }

    public MacQuotaProperty(com.bridelin.webdav.Collection p_collection) {
        super(MAC_QUOTA, p_collection);
    }

    /**
     *	Return Mac Quota avaialable in blocks(512bytes each)
     *	@return String The string representation of the quota
     */
     public String getValue() {
        long quotaInBytes = ((com.bridelin.webdav.Collection)m_resource).getQuota();
        long quotaForMac = 0;
        // A quota of -1 means unlimited and is passed through unchanged rather than divided.
        if (quotaInBytes == -1) {
        	// unlimited quota stays -1
        	quotaForMac = -1;
        }
        else {
        	// Integer division rounds down: 1,000,000 bytes gives 1953 blocks of 512 bytes.
        	quotaForMac = quotaInBytes / 512;
        }
        return Long.toString(quotaForMac);
    }
    
    /**
     * Inner class for the property definition
     *
     */
    private static class MacQuotaDefinition extends PropertyDefinitionImpl {
    	public MacQuotaDefinition() {
    		// Registered as "quota" in the DAV namespace.
    		super(new PropertyID(Namespace.findDavNamespace(), "quota"), 1, true, false, false);
    	}
    }
}
