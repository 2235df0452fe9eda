package com.bridelin.webdav.properties;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.properties.Namespace;
import com.bridelin.common.properties.PropertyDefinitionImpl;
import com.bridelin.common.properties.PropertyID;
import com.bridelin.webdav.Version;

/**
 * The version-name property of a version
 *  is an opaque string that uniquely identifies the version within the version history to which it belongs.
 */
public class VersionNameProperty extends WebdavPropertyImpl {

    static {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/webdav/properties/VersionNameProperty.java#19 $");
    }

    /**
     * Definition of the DAV "version-name" property. The second constructor argument is 1 here,
     * compared with 0 for most other definitions.
     */
    private static class VersionNameDefinition extends PropertyDefinitionImpl {
        public VersionNameDefinition() {// Base implementation works as is is
            super(new PropertyID(Namespace.findDavNamespace(), "version-name"), 1, true, false, false);
        }
    }

    public static final PropertyDefinitionImpl VERSION_NAME = new VersionNameDefinition();

    public VersionNameProperty(Version p_revision){
        super(VERSION_NAME, p_revision);
    }

    /**
     * Return the value for the property
     *
     * @return the version name
     *
     */
    @Override
    public String getValue() {
        // The cast is safe because the constructor only accepts a Version.
        return ((Version)m_resource).getVersionName();
    }

}
