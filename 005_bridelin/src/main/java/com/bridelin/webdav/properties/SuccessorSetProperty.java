/*
 * Reports the DAV successor-set of a version as the concatenated href elements of every version of
 * the same file with a higher number than this one.
 */
package com.bridelin.webdav.properties;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.properties.Namespace;
import com.bridelin.common.properties.PropertyDefinitionImpl;
import com.bridelin.common.properties.PropertyID;
import com.bridelin.fileSystem.File;
import com.bridelin.util.WebdavUtil;
import com.bridelin.util.XSSLog;
import com.bridelin.webdav.Version;

public class SuccessorSetProperty extends WebdavPropertyImpl
{

    public SuccessorSetProperty(Version p_revision)
    {
        super(SUCCESSOR_SET, p_revision);
    }
    
    /**
     * Walks the version numbers in array order. For example, with this version 2 and numbers {1,
     * 2, 3, 4}, it returns hrefs for 3 and then 4. On a BridelinException it logs the error and
     * returns whatever hrefs were built before the failure.
     */
    public String getValue()
    {
        // Starts empty, so a version with no successors yields an empty string.
        String l_return = "";
        try {
            int l_thisVersion = ((Version)m_resource).getVersionNumber();
            File l_file = (File)m_resource.getEntry();
            int[] l_verIDs = ((Version)m_resource).getVersionNumbers();
            for (int i = 0; i < l_verIDs.length; i++)
            {
                if (l_verIDs[i] > l_thisVersion)
                {
                    // Each successor needs its own Version lookup before its href can be built.
                    Version l_version = Version.getWebdavVersion(l_file, l_verIDs[i]);
                    l_return += WebdavUtil.getVersionHrefElement(l_version, m_resource.getServletOutPrefix());
                }
            }
        } catch (BridelinException l_xe) {
            XSSLog.logException(10, "CheckoutSetProperty:59", "Unexpected error getting property value", l_xe);
        }
        return l_return;
    }

    private static class SuccessorSetDefinition extends PropertyDefinitionImpl
    {
        public SuccessorSetDefinition()
        {
            super(new PropertyID(Namespace.findDavNamespace(), "successor-set"),
                        0,
                        true,
                        false,
                        false);
        }
    }

    /**
     * Shared definition created when the class loads.
     */
    public static final PropertyDefinitionImpl SUCCESSOR_SET = new SuccessorSetDefinition();
    
    /**
     * Records this class's version string in ClassVersionCache.
     */
    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/webdav/properties/SuccessorSetProperty.java#24 $");
    }
}
