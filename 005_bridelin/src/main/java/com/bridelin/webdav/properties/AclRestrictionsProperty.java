/*
 * Builds the DAV:acl-restrictions value: fixed grant-only and no-invert elements, followed by a
 * required-principal list. The owner is always in that list, and the other principals depend on
 * the server's setting for sharing to system principals.
 */
package com.bridelin.webdav.properties;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.Xml;
import com.bridelin.common.properties.Namespace;
import com.bridelin.common.properties.PropertyDefinitionImpl;
import com.bridelin.common.properties.PropertyID;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.webdav.WebdavResource;

public class AclRestrictionsProperty extends WebdavPropertyImpl
{
    public AclRestrictionsProperty(WebdavResource p_resource) {
        super(ACL_RESTRICTIONS, p_resource);
    }

    public String getValue() {
        // Tracing the mode: 3 adds both authenticated and all, 2 adds only authenticated, 1 adds
        // only all, and any other value leaves owner as the sole required principal.
        int l_sysPrincMode = Parameters.getAllowSharingToSystemPrincipals();

        StringBuffer l_buf = new StringBuffer(Xml.DavElement("owner"));

        if (l_sysPrincMode == 3 || l_sysPrincMode == 2) {
            l_buf.append("\n   ");
            l_buf.append(Xml.DavElement("authenticated"));
        }

        if (l_sysPrincMode == 3 || l_sysPrincMode == 1) {
            l_buf.append("\n   ");
            l_buf.append(Xml.DavElement("all"));
        }

        // m_staticValue ends with a newline and indent, so required-principal starts on its own
        // indented line after no-invert.
        return m_staticValue +
               Xml.DavElement("required-principal",
                              Xml.DavElement("property",
                                             l_buf.toString()));
    }

    // Since this value will never change, I just make it once at start.
    private final static String m_staticValue =
        "\n  " + Xml.DavElement("grant-only") +
        "\n  " + Xml.DavElement("no-invert") + "\n  ";

    public final static PropertyDefinitionImpl ACL_RESTRICTIONS =
                                      new AclRestrictionsDefinition();

    private static class AclRestrictionsDefinition
        extends PropertyDefinitionImpl {
        public AclRestrictionsDefinition() {
            super(new PropertyID(Namespace.findDavNamespace(),
                                 "acl-restrictions"),
                                 0,
                                 true, false, false);
        }
    }

    static {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/webdav/properties/AclRestrictionsProperty.java#14 $");
    }
}
