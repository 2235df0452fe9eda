package com.bridelin.webdav.properties;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.properties.Namespace;
import com.bridelin.common.properties.PropertyDefinitionImpl;
import com.bridelin.common.properties.PropertyID;
import com.bridelin.util.WebdavUtil;
import com.bridelin.util.XSSLog;
import com.bridelin.webdav.FileResource;

/**
 *  A URI for the resource that identifies the root element of the versions history of this file.
 */
public class VersionHistoryProperty extends WebdavPropertyImpl {

    static {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/webdav/properties/VersionHistoryProperty.java#18 $");
    }

    /**
     * Definition of the DAV "version-history" property. The constructor arguments are passed
     * through unchanged.
     */
    private static class VersionHistoryDefinition extends PropertyDefinitionImpl {
        public VersionHistoryDefinition() {// Base implementation works as is is
            super(new PropertyID(Namespace.findDavNamespace(), "version-history"), 0, true, false, false);
        }
    }

    public static final PropertyDefinitionImpl VERSION_HISTORY = new VersionHistoryDefinition();

    public VersionHistoryProperty(FileResource p_resource){
        super(VERSION_HISTORY, p_resource);
    }

    /**
     * Return the value for the property
     *
     * @return the value of the property as XML
     *
     */
    @Override
    public String getValue() {
        try {
            // Wraps the file's version-history path in an href element using the servlet output
            // prefix. On failure the error is logged and the property value is empty.
            return WebdavUtil.getHrefElement(((FileResource)m_resource).getVHRConstructedPath(), m_resource.getServletOutPrefix(), m_resource.getContext());
        } catch (BridelinException l_xe) {
            XSSLog.logException(10, "VersionHistoryProperty:51", "Unexpected error getting property value", l_xe);
            return "";
        }
    }
}
