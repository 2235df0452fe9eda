/*
 * Renders the DAV supported-privilege-set value as a tree of nested supported-privilege elements
 * rooted at D:all. Each element carries its privilege, an abstract marker when flagged, and a
 * description localized through a message bundle. A static table holds the namespace prefix, name,
 * abstract flag and message key for each privilege, and the public int constants are row indexes
 * into it. The constructor must pick the bundle before getValue runs, because every description is
 * read from it. Static helpers render one privilege, map a prefix and name back to an index, and
 * test the abstract flag.
 */
package com.bridelin.webdav.properties;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.MessageBundle;
import com.bridelin.common.api.MessageBundleFactory;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.properties.Namespace;
import com.bridelin.common.properties.PropertyDefinitionImpl;
import com.bridelin.common.properties.PropertyID;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.BridelinServletContext;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.webdav.Collection;
import com.bridelin.webdav.WebdavResource;

/**
 *
 * <p>Title: SupportedPrivilegeSetProperty</p>
 *
 * <p>Description: See RFC 3744 </p>
 */
public class SupportedPrivilegeSetProperty extends WebdavPropertyImpl {

    static {
        // Registers this class's identification string with ClassVersionCache once, when the class
        // is loaded.
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/webdav/properties/SupportedPrivilegeSetProperty.java#22 $");
    }

    private static class SupportedPrivilegeSetDefinition extends PropertyDefinitionImpl {
        public SupportedPrivilegeSetDefinition() {// Base implementation works as is is
            super(new PropertyID(Namespace.findDavNamespace(), "supported-privilege-set"), 0, true, false, false);
        }
    }

    public static final PropertyDefinitionImpl SUPPORTED_PRIVILEGE_SET = new SupportedPrivilegeSetDefinition();

    // These are indexes into the m_privileges array, move with care!
    public static final int NOT_FOUND = -1; // Not found by findPrivilege()
    /**
     * Each constant must equal the position of its row in m_privileges; reordering or inserting
     * rows without renumbering makes getValue, privilege and isAbstract read the wrong entry.
     */
    public static final int D_WRITE = 0;
    public static final int X_WRITE = 1;
    public static final int D_WRITE_PROP = 2;
    public static final int D_WRITE_CONT = 3;
    public static final int D_UNLOCK = 4;
    public static final int X_DELETE = 5;
    public static final int D_READ = 6;
    public static final int D_READ_CUPS = 7;
    public static final int X_PERM = 8;
    public static final int D_READ_ACL = 9;
    public static final int D_WRITE_ACL = 10;
    public static final int X_I_READ = 11;
    public static final int X_I_WRITE = 12;
    public static final int X_I_DELETE = 13;
    public static final int X_I_PERM = 14;
    public static final int D_ALL = 15;
    public static final int D_BIND = 16;
    public static final int D_UNBIND = 17;

    public SupportedPrivilegeSetProperty(WebdavResource p_resource) throws StorageServerException{
        super(SUPPORTED_PRIVILEGE_SET, p_resource);
        // Records the ACL namespace in m_valueNamespaces, the set of namespaces the rendered value
        // depends on.
        m_valueNamespaces.add(Namespace.findAclNamespace());
        // Set up Message Bundle
        Context l_context = p_resource.getContext();
        // A servlet context chooses the bundle from its HTTP request; any other context uses its
        // user's language code, and a BridelinException there is wrapped in a
        // StorageServerException so construction fails rather than leaving m_msgBun unset.
        if (l_context instanceof BridelinServletContext) {
            m_msgBun = MessageBundleFactory.getPreferredMessageBundle(BUNDLE, ((BridelinServletContext)l_context).getHttpServletRequest());
        } else {
            try {
                m_msgBun = MessageBundleFactory.getPreferredMessageBundle(BUNDLE, l_context.getContextUser().getLanguageCode());
            } catch (BridelinException l_xe) {
                throw new StorageServerException("SupportedPrivilegeSetProperty:60", l_xe, l_context);
            }
        }
    }

    /**
     * Return the value for the property
     *
     * @return the value of the property as XML
     */
    @Override
    public String getValue() {
        // Nesting in the output follows nesting of the calls, because each child string is passed
        // as its parent's third argument. D:write holds XA:delete (with D:unbind beneath) and
        // XA:write (write-properties, write-content, bind); D:read holds
        // read-current-user-privilege-set, unlock and read-acl; XA:permissions holds write-acl.
        // The indent arguments affect only whitespace.
        String l_value = supportedPrivilege(SP1, D_WRITE,
                                            supportedPrivilege(SP2, X_DELETE,
                                                               supportedPrivilege(SP3, D_UNBIND)) +
                                            supportedPrivilege(SP2, X_WRITE,
                                                               supportedPrivilege(SP3, D_WRITE_PROP) +
                                                               supportedPrivilege(SP3, D_WRITE_CONT) +
                                                               supportedPrivilege(SP2, D_BIND))) +
                          supportedPrivilege(SP1, D_READ,
                                             supportedPrivilege(SP2, D_READ_CUPS) +
                                             supportedPrivilege(SP2, D_UNLOCK) +
                                             supportedPrivilege(SP2, D_READ_ACL)) +
                          supportedPrivilege(SP1, X_PERM,
                                             supportedPrivilege(SP2, D_WRITE_ACL));
        // Only collections list the four inherit privileges, as extra top-level siblings under
        // D:all.
        if (m_resource instanceof Collection) {
            l_value += supportedPrivilege(SP1, X_I_READ) +
                       supportedPrivilege(SP1, X_I_WRITE) +
                       supportedPrivilege(SP1, X_I_DELETE) +
                       supportedPrivilege(SP1, X_I_PERM);
        }
        // The root D:all gets an empty indent so the SP1-and-deeper branches appear nested beneath
        // it; the leading newline starts the tree on its own line.
        return "\n" + supportedPrivilege("", D_ALL, l_value);
    }

    /**
     * For example, X_WRITE gives "<D:privilege><XA:write/></D:privilege>" plus a newline. The
     * index must be a valid row; NOT_FOUND (-1) or any value past the table throws
     * ArrayIndexOutOfBoundsException.
     */
    public static String privilege(int p_privilege) {
        return "<D:privilege><" + m_privileges[p_privilege][0] + m_privileges[p_privilege][1] + "/></D:privilege>\n";
    }

    /**
     * Both prefix and name must match, and the prefix includes the colon: ("XA:", "write") returns
     * 1 while ("XA", "write") returns NOT_FOUND. The first matching row wins, which is why a
     * prefix and name pair may appear in only one row.
     */
    public static int findPrivilege(String p_ns, String p_privilege) {
        for (int i = 0; i < m_privileges.length; i++) {
            if (m_privileges[i][0].equals(p_ns) &&
                m_privileges[i][1].equals(p_privilege)) {
                return i;
            }
        }
        return NOT_FOUND; // Not found
    }

    /**
     * Unlike privilege, this tolerates bad indexes: NOT_FOUND or anything outside the table yields
     * false instead of an exception.
     */
    public static boolean isAbstract(int p_privilege) {
        if (p_privilege < 0 || p_privilege >= m_privileges.length) {
            return false;
        }
        return (m_privileges[p_privilege][2].equals(ABSTRACT));
    }

    private String supportedPrivilege(String p_indent, int p_privilege) {
        return supportedPrivilege(p_indent, p_privilege, null);
    }

    /**
     * Inner lines are indented by p_indent plus SP1. For example, supportedPrivilege(SP2,
     * D_READ_ACL) writes them at six spaces, adds <D:abstract/> because row 9 is ABSTRACT, and
     * takes its description from key DAV_READ_ACL_PRIVILEGE. A non-null p_child is inserted
     * verbatim before the closing tag.
     */
    private String supportedPrivilege(String p_indent, int p_privilege, String p_child) {
        StringBuffer l_value = new StringBuffer(p_indent);
        l_value.append("<D:supported-privilege>\n");
        l_value.append(p_indent);
        l_value.append(SP1);
        l_value.append(privilege(p_privilege));
        if (m_privileges[p_privilege][2].equals(ABSTRACT)) {
            l_value.append(p_indent);
            l_value.append(SP1);
            l_value.append("<D:abstract/>\n");
        }
        l_value.append(p_indent);
        l_value.append(SP1);
        l_value.append("<D:description xml:lang=\"");
        // The bundle's locale becomes xml:lang, so the tag matches the language the description
        // text came from.
        l_value.append(m_msgBun.getLocale());
        l_value.append("\">");
        // Column 3 holds the bundle key; the cast is needed because the table is typed Object.
        l_value.append(m_msgBun.getString((String)m_privileges[p_privilege][3]));
        l_value.append("</D:description>\n");
        if (p_child != null) {
            l_value.append(p_child);
        }
        l_value.append(p_indent);
        l_value.append("</D:supported-privilege>\n");
        return l_value.toString();
    }


    /**
     * Flags are compared with equals, so these Boolean values decide whether <D:abstract/> is
     * emitted and what isAbstract returns.
     */
    private static final Boolean ABSTRACT = Boolean.TRUE;
    private static final Boolean CONCRETE = Boolean.FALSE;

    // Used to reduce line wrapping below
    private static final String SP1 = "  "; // Spaces for indent level 1
    private static final String SP2 = "    "; // Spaces for indent level 2
    private static final String SP3 = "      "; // Spaces for indent level 3

    /**
     * The array is:
     * 0. XML Namespace prefix
     * 1. Privilege name (RESTRICTION: the combination of prefix & name cannot appear in more than one entry!)
     * 2. Is privilege abstract (ABSTRACT) or concrete (CONCRETE)
     * 3. Message Bundle entry name
     */
    private static final Object[][] m_privileges = {
        { "D:", "write", ABSTRACT, "DAV_WRITE_PRIVILEGE" },                                                   /*  0 */
        { "XA:", "write", CONCRETE, "BRIDELIN_WRITE_PRIVILEGE" },                                               /*  1 */
        { "D:", "write-properties", ABSTRACT, "DAV_WRITE_PROPERTIES_PRIVILEGE" },                             /*  2 */
        { "D:", "write-content", ABSTRACT, "DAV_WRITE_CONTENT_PRIVILEGE" },                                   /*  3 */
        { "D:", "unlock", ABSTRACT, "DAV_UNLOCK_PRIVILEGE" },                                                 /*  4 */
        { "XA:", "delete", CONCRETE, "BRIDELIN_DELETE_PRIVILEGE" },                                             /*  5 */
        { "D:", "read", CONCRETE, "DAV_READ_PRIVILEGE" },                                                     /*  6 */
        { "D:", "read-current-user-privilege-set", ABSTRACT, "DAV_READ_CUPS_PRIVILEGE" },                      /*  7 */
        { "XA:", "permissions", CONCRETE, "BRIDELIN_PERMISSIONS_PRIVILEGE" },                                   /*  8 */
        { "D:", "read-acl", ABSTRACT, "DAV_READ_ACL_PRIVILEGE" },                                             /*  9 */
        { "D:", "write-acl", ABSTRACT, "DAV_WRITE_ACL_PRIVILEGE" },                                           /* 10 */
        { "XA:", "inherit-read", CONCRETE, "BRIDELIN_INHERIT_READ_PRIVILEGE" },                                 /* 11 */
        { "XA:", "inherit-write", CONCRETE, "BRIDELIN_INHERIT_WRITE_PRIVILEGE" },                               /* 12 */
        { "XA:", "inherit-delete", CONCRETE, "BRIDELIN_INHERIT_DELETE_PRIVILEGE" },                             /* 13 */
        { "XA:", "inherit-permissions", CONCRETE, "BRIDELIN_INHERIT_PERMISSIONS_PRIVILEGE" },                   /* 14 */
        { "D:", "all", CONCRETE, "DAV_ALL_PRIVILEGE" },                                                       /* 15 */
        { "D:", "bind", ABSTRACT, "DAV_BIND_PRIVILEGE" },                                                     /* 16 */
        { "D:", "unbind", ABSTRACT, "DAV_UNBIND_PRIVILEGE" },                                                 /* 17 */
    };

    /**
     * Set only by the constructor and read by every supportedPrivilege call, so descriptions vary
     * per instance while the privilege table is shared.
     */
    private MessageBundle m_msgBun;
    private static final String BUNDLE = "com.bridelin.storageServer.messages.Common";
}
