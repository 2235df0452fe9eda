/*
 * Wraps a Ticket as a UserBase so that a ticket holder can be handled where a user is expected.
 * getTicketUser is the only way to get an instance: it returns null for a ticket without an owner
 * ID, and otherwise calls the private constructor. That constructor fills the UserBase fields from
 * the ticket's principal ID and display name, plus server-wide defaults from Parameters. The
 * ticket is kept for getTicket and getPrincipalURL. Group and contact lookups return empty arrays
 * and the email address is null. The remaining profile getters, each setter, the contact changes
 * and validateAuthenticator all throw WFSSecurityException, so no profile can be read or changed
 * through this class.
 */
package com.bridelin.security;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.AuthenticationException;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.Principal;
import com.bridelin.security.api.PrincipalManager;
import com.bridelin.security.api.Property;
import com.bridelin.security.api.Ticket;
import com.bridelin.security.api.UserBase;
import com.bridelin.security.api.WFSSecurityException;
import com.bridelin.security.api.BridelinCorePrincipalManager;
import com.bridelin.security.api.BridelinServletContext;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.util.XSSLog;
import com.bridelin.util.api.ServletUtil;

import java.sql.Timestamp;

public class TicketUser extends UserBase
{

    /**
     * p_ticket must be non-null, since its owner ID is read first. A ticket whose getOwnerID is
     * null yields null instead of a user, so callers must check the result before use.
     */
    public static TicketUser getTicketUser(Ticket p_ticket) throws com.bridelin.common.api.BridelinException
    {
      if(p_ticket.getOwnerID() == null)
        return null;
      else
        return new TicketUser(p_ticket);
    }

    public Ticket getTicket()
    {
      return m_ticket;
    }

    //implemented abstracts

    public java.lang.String[] getGroupMembership() throws com.bridelin.common.api.BridelinException
    {
      // A new empty array is built on each call, so a ticket user belongs to no groups and callers
      // can iterate the result without a null check.
      return new String[] {
      };
    }
    public Principal[] getContactList() throws com.bridelin.common.api.BridelinException
    {
        // Likewise empty: ticket users have no contact list, and addContact and removeContact
        // refuse any change to it.
        return new Principal[] {
        };
    }

    public String getPrincipalURL(BridelinServletContext p_context) throws com.bridelin.common.api.BridelinException
    {
      // Delegates to the wrapped ticket, so the URL comes from the ticket rather than from the
      // UserBase fields set in the constructor.
      return m_ticket.getPrincipalURL(p_context);
    }

    //unsupported methods

    public java.lang.String getLocation() throws com.bridelin.common.api.BridelinException
    {
      throw new WFSSecurityException("TicketUser:105 - method not supported for this class.");
    }
    public byte[] getAuthenticator() throws com.bridelin.common.api.BridelinException
    {
      throw new WFSSecurityException("TicketUser:111 - method not supported for this class.");
    }
    public Timestamp getLastUpdateDate() throws com.bridelin.common.api.BridelinException
    {
      throw new WFSSecurityException("TicketUser:175 - method not supported for this class.");
    }
    public String getEmailAddress() throws com.bridelin.common.api.BridelinException
    {
      // Returns null rather than throwing, matching the null email address passed to the
      // superclass in the constructor, so code that only reads the address does not fail for
      // ticket users.
      return null;
    }
    public String getRegisterUserToken() throws com.bridelin.common.api.BridelinException
    {
      throw new WFSSecurityException("TicketUser:205 - method not supported for this class.");
    }
    public boolean isRegistered() throws com.bridelin.common.api.BridelinException
    {
      throw new WFSSecurityException("TicketUser:211 - method not supported for this class.");
    }
    public Property[] getProperties(BridelinServletContext p_context) throws com.bridelin.common.api.BridelinException
    {
      throw new WFSSecurityException("TicketUser:215 - method not supported for this class.");
    }

    public void setAuthenticator(byte[] p_password) throws com.bridelin.common.api.BridelinException
    {
      throw new WFSSecurityException("TicketUser:221 - method not supported for this class.");
    }
    public void setID(String p_id) throws com.bridelin.common.api.BridelinException
    {
      throw new WFSSecurityException("TicketUser:225 - method not supported for this class.");
    }
    public void setDisplayName(String p_displayName) throws com.bridelin.common.api.BridelinException
    {
      throw new WFSSecurityException("TicketUser:231 - method not supported for this class.");
    }

    public void setHomeDirectory(String p_homeDirectoryName, VirtualServer p_homeDirectoryVirtualServer) throws com.bridelin.common.api.BridelinException
    {
        throw new WFSSecurityException("TicketUser:253 - method not supported for this class.");
    }

    public void setUserDateTimeFormat(int p_formatCode) throws com.bridelin.common.api.BridelinException
    {
        throw new WFSSecurityException("TicketUser:251 - method not supported for this class.");
    }

    public void setUserTimezoneCode(String p_timezoneCode, Context p_context) throws BridelinException
    {
        throw new WFSSecurityException("TicketUser:255 - method not supported for this class.");
    }

    public void setUserLanguageCode(String p_languageCode, Context p_context) throws BridelinException
    {
        throw new WFSSecurityException("TicketUser:261 - method not supported for this class.");
    }

    public void setEmailAddress(String p_emailAddress) throws com.bridelin.common.api.BridelinException
    {
      throw new WFSSecurityException("TicketUser:265 - method not supported for this class.");
    }

    public void addContact(Principal p_contact) throws com.bridelin.common.api.BridelinException
    {
      throw new WFSSecurityException("TicketUser:281 - method not supported for this class");
    }
    public void removeContact(Principal p_contact) throws com.bridelin.common.api.BridelinException
    {
      throw new WFSSecurityException("TicketUser:285 - method not supported for this class");
    }

    /**
     * Always throws, so no authenticator check can succeed for a ticket user through this method.
     */
    public void validateAuthenticator(byte[] p_authenticator) throws AuthenticationException, WFSSecurityException
    {
      throw new WFSSecurityException("TicketUser:301 - method not supported for this class");
    }

    /**
     * Asks PrincipalManager for the core principal manager instance and returns the name of its
     * runtime class. If that lookup throws BridelinException, the exception is logged and null is
     * returned, so callers must cope with a missing class name.
     */
    protected String getDefaultPrincipalManagerImplClassName()
    {
      try
      {
        BridelinCorePrincipalManager l_xyCoreInstance = PrincipalManager.getBridelinCorePrincipalManagerImpl();
        return l_xyCoreInstance.getClass().getName();
      }
      catch(BridelinException l_xe)
      {
        XSSLog.logException(25, "TicketUser:181", l_xe);
        return null;
      }
    }

    private TicketUser(Ticket p_ticket) throws com.bridelin.common.api.BridelinException
    {
      // The superclass receives the ticket's principal ID, its display name in two argument
      // positions, and Parameters defaults for the home directory of unauthenticated users, the
      // language and the timezone. Both timestamp arguments come from ServletUtil.getGMT(), and
      // the email argument is null. Argument order must match the UserBase constructor exactly.
      super(p_ticket.getPrincipalID(),
            p_ticket.getDisplayName(),
            p_ticket.getDisplayName(),
            null,
            null,
            Parameters.getHomeDirForUnauthUsers(),
            Parameters.getDefaultLanguage(),
            Integer.valueOf(1),
            Parameters.getDefaultTimezone(),
            "",
            null, //no email address support
            ServletUtil.getGMT(),
            ServletUtil.getGMT(),
            null);
      // Field initializers run after super returns and before this line, so the null initializer
      // on m_ticket does not overwrite the ticket. Until this assignment, m_ticket is null,
      // including during the superclass constructor.
      m_ticket = p_ticket;
    }

    private Ticket m_ticket = null;

    static {
        // Registers this class's identifier string with ClassVersionCache once, when the class is
        // loaded.
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/security/TicketUser.java#18 $");
    }
}
