/*
 * Reports the DAV:auto-update property of a file. For a working resource the value is an href to
 * the path VHR builds from the entry; otherwise it is empty.
 */
package com.bridelin.webdav.properties;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.properties.Namespace;
import com.bridelin.common.properties.PropertyDefinitionImpl;
import com.bridelin.common.properties.PropertyID;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.util.WebdavUtil;
import com.bridelin.util.XSSLog;
import com.bridelin.webdav.FileResource;
import com.bridelin.webdav.VHR;

public class AutoUpdateProperty
    extends com.bridelin.webdav.properties.WebdavPropertyImpl
{
    public AutoUpdateProperty(FileResource p_resource)
    {
        super(AUTO_UPDATE, p_resource);
    }

    public String getValue()
    {
        // A resource that is not a working resource returns the empty string without touching its
        // entry.
        if(((FileResource)m_resource).isWorkingResource())
        {
            try
            {
                return WebdavUtil.getHrefElement(VHR.getConstructedPath(m_resource.getEntry()), m_resource.getServletOutPrefix(), m_resource.getContext());
            }
            catch(StorageServerException l_sse)
            {
                // A storage failure while building the path or href is logged, and the property
                // reads as empty, the same as for a resource that is not a working resource.
                XSSLog.logException(10, "CheckedOutProperty:64", "Error getting value", l_sse);
                return "";
            }
        }
        else
            return "";
    }

    public static final PropertyDefinitionImpl AUTO_UPDATE = new AutoUpdateDefinition();

    private static class AutoUpdateDefinition extends PropertyDefinitionImpl
    {
        public AutoUpdateDefinition()
        {
            super(new PropertyID(Namespace.findDavNamespace(), "auto-update"), 0, true, false, false);
        }
    }

    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/webdav/properties/AutoUpdateProperty.java#19 $");
    }
}
