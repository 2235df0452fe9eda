/*
 * Renders a resource's access control entries as the DAV:acl property value, one ace element per
 * shown entry. getValue walks all principal entries and skips those with no privileges, except the
 * two public principals that must always appear. It also drops principals the WebdavUtil filter
 * marks, and sends the owner entry to constructOwnerAces and every other entry to constructAce.
 * constructAce turns the stored principal ID into a principal element through
 * constructPrincipalElement, which deletes entries whose principal no longer exists, so reading
 * the property can change the resource.
 */
package com.bridelin.webdav.properties;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.CustomLog;
import com.bridelin.common.api.Xml;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.properties.Namespace;
import com.bridelin.common.properties.PropertyDefinitionImpl;
import com.bridelin.common.properties.PropertyID;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Principal;
import com.bridelin.security.api.PrincipalManager;
import com.bridelin.security.api.BridelinServletContext;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.permissions.api.AccessControlEntry;
import com.bridelin.storageServer.permissions.api.DirectoryAccessControlEntry;
import com.bridelin.util.WebdavUtil;
import com.bridelin.webdav.WebdavResource;

public class AclProperty
    extends com.bridelin.webdav.properties.WebdavPropertyImpl
{
    public AclProperty(WebdavResource p_resource)
    {
        super(ACL, p_resource);
        // The ACL namespace is added to m_valueNamespaces alongside whatever the superclass sets
        // up for this property's value.
        m_valueNamespaces.add(Namespace.findAclNamespace());
    }

    public String getValue()
    {
        StringBuffer l_return = new StringBuffer();
        try
        {
            AccessControlEntry[] l_aces = m_resource.getAllPrincipalAccessControlEntryies();
            // The owner entry is recognised by this fixed principal ID and rendered with
            // constructOwnerAces instead of constructAce.
            String l_ownerID = "OWNER@PUBLIC";
            for(int i = 0; i < l_aces.length; i++)
            {
                String l_principalID = l_aces[i].getPrincipalID();
                //we are mapping these internal principal ids to a description in the acl property, so we have to always include these ace's in case there are no permission set
                boolean l_required =  (l_principalID.equals("ALL_PRINCIPALS@PUBLIC") ||
                                        l_principalID.equals("AUTHENTICATED@PUBLIC"));
                //don't show ace's that don't have anything set
                if(l_aces[i]  instanceof DirectoryAccessControlEntry)
                {
                    DirectoryAccessControlEntry l_dace = (DirectoryAccessControlEntry)l_aces[i];
                    // A directory entry is skipped only when all eight flags, own and
                    // child-inherit, are false; an entry granting nothing but inherited read is
                    // still shown.
                    if (!l_dace.isDeleteable() && !l_dace.isPermissionable() &&
                        !l_dace.isReadable() && !l_dace.isWriteable() &&
                        !l_dace.isChildInheritDeleteable() && !l_dace.isChildInheritPermissionable() &&
                        !l_dace.isChildInheritReadable() && !l_dace.isChildInheritWriteable() &&
                        !l_required)
                        continue;
                }
                else if (!l_aces[i].isDeleteable() && !l_aces[i].isPermissionable() &&
                         !l_aces[i].isReadable() && !l_aces[i].isWriteable() &&
                         !l_required)
                    continue;

                //principals marked by the principal filter are never shown
                if(!WebdavUtil.filterPrincipal(l_principalID))
                {
                    // Aces are appended in the order getAllPrincipalAccessControlEntryies returns
                    // them.
                    if(l_principalID.equals(l_ownerID))
                        l_return.append(constructOwnerAces(l_aces[i]));
                    else
                        l_return.append(constructAce(l_aces[i]));
                }
            }
        }
        catch(BridelinException l_sse)
        {
            // A BridelinException stops the loop and is swallowed without logging, so the value
            // keeps only the aces appended before the failure, or is empty if the first entry
            // fails.
            CustomLog.swallowExceptionWithoutLogging("Historical reasons, should be once checked and corrected", l_sse);
        }
        return l_return.toString();
    }

    /**
     * <!ELEMENT ace (principal, (grant|deny), protected?, inherited?)>
     */
    protected String constructAce(AccessControlEntry p_ace)
        throws StorageServerException, InternalException
    {
        String l_principalID = null;
        try
        {
            l_principalID = p_ace.getPrincipalID();
        }
        catch(BridelinException l_xe)
        {
            // Storage errors are rethrown as they are; any other Bridelin error is wrapped as an
            // internal error.
            if(l_xe instanceof StorageServerException)
                throw (StorageServerException)l_xe;
            else
                throw new InternalException("AclProperty:143", l_xe);
        }

        // An empty principal element means the principal could not be resolved or was deleted, and
        // the whole ace is then left out by returning "".
        String l_principalElement = constructPrincipalElement(l_principalID);
        if(l_principalElement.length() == 0)
            return "";
        // The ace body is the principal element followed by a grant element, each on its own
        // indented line.
        String l_ace = "\n  " + Xml.DavElement("principal", l_principalElement);
        boolean l_read = p_ace.isReadable();
        boolean l_write = p_ace.isWriteable();
        boolean l_delete = p_ace.isDeleteable();
        boolean l_permissions = p_ace.isPermissionable();
        if(p_ace instanceof DirectoryAccessControlEntry)
        {
            DirectoryAccessControlEntry l_dace = (DirectoryAccessControlEntry)p_ace;
            boolean l_inheritRead = l_dace.isChildInheritReadable();
            boolean l_inheritWrite = l_dace.isChildInheritWriteable();
            boolean l_inheritDelete = l_dace.isChildInheritDeleteable();
            boolean l_inheritPermissions = l_dace.isChildInheritPermissionable();
            // Directory entries pass all eight flags, so child-inherit privileges appear in the
            // grant; plain entries pass only read, write, delete and permission.
            l_ace += "\n  " + Xml.DavElement("grant", (CurrentUserPrivilegeSetProperty.genPrivileges(l_read, l_write, l_delete, l_permissions, l_inheritRead, l_inheritWrite, l_inheritDelete, l_inheritPermissions))) + "\n";
        }
        else
            l_ace += "\n  " + Xml.DavElement("grant", (CurrentUserPrivilegeSetProperty.genPrivileges(l_read, l_write, l_delete, l_permissions))) + "\n";

        return "\n" + Xml.DavElement("ace",l_ace);
    }

    /**
     * Formats the owner access control entries: one protected ace granting the read and
     * permission privileges, plus a second ace granting write and delete privileges
     * when the owner has any of them.
     *
     * @param   p_ace   Access control entry for the owner
     * @return String containing correctly formatted XML
     */
    protected String constructOwnerAces(AccessControlEntry p_ace)
        throws StorageServerException, InternalException
    {
        // The owner is named not by href but by a principal holding a property element that wraps
        // an owner element.
        String l_owner = Xml.DavElement("property", Xml.DavElement("owner"));

        //place the protected privileges
        String l_protectedPrivs = "";
        String l_otherPrivs = "";
        if(p_ace instanceof DirectoryAccessControlEntry)
        {
            DirectoryAccessControlEntry l_dace = (DirectoryAccessControlEntry)p_ace;
            // Read and permission, and their child-inherit forms for directories, are always
            // granted in the protected ace whatever the entry's own flags say.
            l_protectedPrivs = CurrentUserPrivilegeSetProperty.genPrivileges(true, false, false, true, true, false, false, true);
            //if the owner is allowed to modify or delete, add an ace that grants the privileges
            if(l_dace.isDeleteable() || l_dace.isWriteable() || l_dace.isChildInheritDeleteable() || l_dace.isChildInheritWriteable())
            {
                // Example: a directory owner whose only set flag is isChildInheritWriteable gets a
                // second ace granting just inherited write; read and permission are passed false
                // here because the protected ace already grants them.
                l_otherPrivs = "\n" + Xml.DavElement("ace",
                                        Xml.DavElement("principal", l_owner) + "\n" +
                                        Xml.DavElement("grant", (CurrentUserPrivilegeSetProperty.genPrivileges(false, l_dace.isWriteable(), l_dace.isDeleteable(), false,
                                        false, l_dace.isChildInheritWriteable(), l_dace.isChildInheritDeleteable(), false))));
            }
        }
        else
        {
            l_protectedPrivs = CurrentUserPrivilegeSetProperty.genPrivileges(true, false, false, true);
            //if the owner is allowed to modify or delete, add an ace that grants the privileges
            if(p_ace.isDeleteable() || p_ace.isWriteable())
            {
                l_otherPrivs = "\n" + Xml.DavElement("ace",
                                        Xml.DavElement("principal", l_owner) + "\n" +
                                        Xml.DavElement("grant", (CurrentUserPrivilegeSetProperty.genPrivileges(false, p_ace.isWriteable(), p_ace.isDeleteable(), false))));
            }
        }
        // The protected ace comes first, followed by the optional second ace, which is an empty
        // string when no write or delete flag is set.
        return "\n" + Xml.DavElement("ace",
                                                Xml.DavElement("principal", l_owner) + "\n" +
                                                Xml.DavElement("grant", l_protectedPrivs) + "\n" +
                                                Xml.DavElement("protected")) + l_otherPrivs;
    }

    /* this is called for non owner users to convert the stored
    *  principal id into an api href that can be parsed */
    protected String constructPrincipalElement(String p_principalID)
        throws StorageServerException, InternalException
    {
        // The empty string is what constructAce treats as "leave this ace out".
        String l_userElement = "";
        // The three public pseudo-principals map to fixed DAV elements without a principal lookup.
        if(p_principalID.equals("ALL_PRINCIPALS@PUBLIC"))
            l_userElement = PRINCIPAL_ALL;
        else if(p_principalID.equals("AUTHENTICATED@PUBLIC"))
            l_userElement = PRINCIPAL_AUTH;
        else if(p_principalID.equals(PrincipalManager.UNAUTHENTICATED_PRINCIPAL_ID))
            l_userElement = PRINCIPAL_UNAUTH;
        else {
            try {
                // an ace whose principal no longer exists is removed
                Principal l_principal = ((ContextImpl)m_resource.getContext()).findPrincipal(p_principalID);
                if (l_principal == null) {
                    // When the principal cannot be found, its access control entry is deleted from
                    // the resource and the element stays empty.
                    m_resource.deleteAccessControlEntry(p_principalID);
                } else {
                    // use this as the principal-href
                    BridelinServletContext l_context = null;
                    // The servlet context is passed to getPrincipalURL only when the resource's
                    // context is a BridelinServletContext; otherwise it gets null.
                    if(m_resource.getContext() instanceof BridelinServletContext)
                        l_context = (BridelinServletContext)m_resource.getContext();
                    l_userElement = Xml.DavElement("href", l_principal.getPrincipalURL(l_context));
                }
            } catch (BridelinException l_xe) {
                // A lookup, delete or URL failure is swallowed without logging; since
                // l_userElement is assigned last, it stays empty and the ace is dropped.
                CustomLog.swallowExceptionWithoutLogging("Historical reasons, should be once checked and corrected", l_xe);
            }
        }
        return l_userElement;
    }

    /**
     * Prebuilt DAV principal elements, created for each property instance.
     */
    protected String PRINCIPAL_ALL = Xml.DavElement("all");
    protected String PRINCIPAL_AUTH = Xml.DavElement("authenticated");
    protected String PRINCIPAL_UNAUTH = Xml.DavElement("unauthenticated");
    protected String PRINCIPAL_PROP = Xml.DavElement("property");
    protected String PRINCIPAL_SELF = Xml.DavElement("self");


    public static final PropertyDefinitionImpl ACL = new AclPropertyDefinition();

    private static class AclPropertyDefinition extends PropertyDefinitionImpl
    {
        public AclPropertyDefinition()
        {
            super(new PropertyID(Namespace.findDavNamespace(), "acl"), 0, true, false, false);
        }
    }

    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/webdav/properties/AclProperty.java#22 $");
    }
}
