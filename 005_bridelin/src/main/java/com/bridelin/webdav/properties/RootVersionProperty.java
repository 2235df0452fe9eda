/*
 * Reports the DAV root-version of a version-history resource as an href. The href points to the
 * lowest positive version number of the underlying file, with its path built by
 * Version.getConstructedVersionPath.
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
import com.bridelin.webdav.VHR;
import com.bridelin.webdav.Version;

public class RootVersionProperty extends WebdavPropertyImpl
{

    public RootVersionProperty(VHR p_file)
    {
        super(ROOT_VERSION, p_file);
    }
    
    /**
     * After picking the root number, builds its version path and wraps it in an href element using
     * the resource's servlet prefix and context. Any BridelinException is logged and yields an
     * empty string.
     */
    public String getValue()
    {
        try {
            // For example, {3, 0, 1, 2} gives 1: it starts at 3, skips 0, replaces 3 with the
            // smaller 1, and keeps 1 when it sees 2.
            int[] l_rgVersions = ((File)getFileSystemEntry()).getFileVersions();
            // Starts from the first entry and skips entries that are zero or negative. If no
            // entry is positive, the first entry is the result, for example {0,
            // -1} gives 0. An empty array throws ArrayIndexOutOfBoundsException, which this
            // catch block does not handle.
            int l_root = l_rgVersions[0];
            for (int i = 0; i < l_rgVersions.length; i++)
            {
                if (l_rgVersions[i] > 0)
                    l_root = (l_root <= 0 || l_root > l_rgVersions[i]) ? l_rgVersions[i] : l_root;
            }
            String l_path = Version.getConstructedVersionPath((File)getFileSystemEntry(), l_root);
            return WebdavUtil.getHrefElement(l_path, m_resource.getServletOutPrefix(), m_resource.getContext());
        } catch (BridelinException l_xe) {
            XSSLog.logException(10, "VersionSetProperty:60", "Unexpected error getting property value", l_xe);
            return "";
        }
    }
    
    private static class RootVersionDefinition extends PropertyDefinitionImpl
    {
        public RootVersionDefinition()
        {
            super(new PropertyID(Namespace.findDavNamespace(), "root-version"),
                        0,
                        true,
                        false,
                        false);
        }
    }
    
    /**
     * Shared definition created when the class loads.
     */
    public static final PropertyDefinitionImpl ROOT_VERSION = new RootVersionDefinition();
    
    
    /**
     * Records this class's version string in ClassVersionCache.
     */
    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/webdav/properties/RootVersionProperty.java#19 $");
    }
}
