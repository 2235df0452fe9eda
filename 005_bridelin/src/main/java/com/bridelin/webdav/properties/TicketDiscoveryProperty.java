package com.bridelin.webdav.properties;

import com.bridelin.common.ContextException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.properties.Namespace;
import com.bridelin.common.properties.PropertyDefinitionImpl;
import com.bridelin.common.properties.PropertyID;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.PrincipalManager;
import com.bridelin.security.api.Ticket;
import com.bridelin.security.api.BridelinCorePrincipalManager;
import com.bridelin.storageServer.permissions.api.AccessControlEntry;
import com.bridelin.util.XSSLog;
import com.bridelin.webdav.WebdavResource;
import com.bridelin.webdav.xml.TicketXml;

/**
 * The ticketdiscovery property is defined on a resource to the discovery URIs and other metadata of outstanding tickets that apply to that resource.
 * If the resource doesn't have any tickets applied to it, then the ticketdiscovery property should be empty.
 * TicketDiscoveryProperty
 */
public class TicketDiscoveryProperty extends WebdavPropertyImpl {
    static {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/webdav/properties/TicketDiscoveryProperty.java#27 $");
    }

    /**
     * Definition of the XA "ticketdiscovery" property. The constructor arguments are passed
     * through unchanged.
     */
    private static class TicketDiscoveryDefinition extends PropertyDefinitionImpl {
        public TicketDiscoveryDefinition() {// Base implementation works as is is
            super(new PropertyID(Namespace.findBridelinNamespace(), "ticketdiscovery"), 0, true, false, false);
        }
    }

    public static final PropertyDefinitionImpl TICKET_DISCOVERY = new TicketDiscoveryDefinition();

    public TicketDiscoveryProperty(WebdavResource p_resource){
        super(TICKET_DISCOVERY, p_resource);
    }

    /**
     *
     * @return String the value of the ticketdiscovery property of this resource.
     */
    @Override
    public String getValue() {
        StringBuffer l_returnValue = new StringBuffer("");
        // Every principal ACE on the resource is checked. Only ACEs whose principal resolves to a
        // ticket with an owner are reported. Ordinary user and group ACEs are skipped.
        AccessControlEntry[] l_aces = m_resource.getAllPrincipalAccessControlEntryies();
        try{
            // get the instance of the BridelinCorePrincipalManager
            BridelinCorePrincipalManager l_xyCoreInstance = PrincipalManager.getBridelinCorePrincipalManagerImpl();
            if (l_aces != null){
                if (l_aces.length>0){
                    for (int i=0; i<l_aces.length; i++){
                        // now let's find the ticket corresponding to this ACE
                        Ticket l_ticket = l_xyCoreInstance.findTicket(l_aces[i].getPrincipalID());
                        // if not the ticket is null, then we have a ticket (if there's no ticket, there may very well be an aces for this principalID, but then it's a normal ACE and not a ticket).
                        if (l_ticket != null && l_ticket.getOwnerID() != null){
                            l_returnValue.append(TicketXml.getTicketDiscoveryValue(m_resource.getContext(), m_resource.getEntry(), l_ticket));
                        }
                    }
                }
            }

        }
        catch(BridelinException l_sse){
            // Any lookup failure is popped from the context if needed and logged. The whole
            // property then becomes empty, discarding any tickets already appended.
            if (l_sse instanceof ContextException)
            {
                ((ContextImpl)m_resource.getContext()).popException();
            }
            XSSLog.logException(0, "TicketDiscoveryProperty:266", l_sse);
            return "";
        }

        return l_returnValue.toString();
    }
}
