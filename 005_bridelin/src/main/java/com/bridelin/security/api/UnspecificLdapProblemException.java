package com.bridelin.security.api;

import com.bridelin.common.api.ClassVersionCache;

import javax.naming.NamingException;

/**
 * Exception class that is used when an unspecific LDAP problem occured on an
 * external identity provider.
 *
 * Usually occurs when the identity provider does not provide a more specific
 * exception during an operation.
 */
public class UnspecificLdapProblemException extends WFSSecurityException {

    static {
        ClassVersionCache.addClass(
            "$Id: //BRIDELIN/EDM/releases/7.2.134/wfs/src/com/bridelin/security/api/UnspecificLdapProblemException.java#1 $");
    }

    /**
     * Generic constructor for LDAPException
     */
    public UnspecificLdapProblemException(String p_msg) {
        super(p_msg);
    }

    /**
     * Constructor with exception reference.
     * <p>
     * Queries the {@link NamingException} for specific details, and adds those
     * to the exception message.
     */
    public UnspecificLdapProblemException(String p_msg, Exception p_e) {
        // The message is built before the superclass sees it, so the cause's details end up in the
        // message text as well as in the chain.
        super(parseExceptionIntoMessage(p_msg, p_e), p_e);
    }

    /**
     * Helper method to parse the details of the thrown exception into a human
     * readable form
     *
     * @param p_msg         message of external caller
     * @param p_e           cause
     * @return              the message to be set for this exception
     */
    private static String parseExceptionIntoMessage(
            String p_msg,
            Exception p_e) {
        // The caller's text always comes first and is never null-checked, so a null message yields
        // "null LDAP operation failed.".
        String l_message = p_msg + " LDAP operation failed.";

        // Only a NamingException carries name details; any other cause keeps just the base message
        // and is still attached as the cause.
        if (p_e instanceof NamingException) {
            NamingException l_namingEx = (NamingException)p_e;
            l_message += " Details: ";

            // Explanation and resolved object are appended only when non-null; the remaining and
            // resolved names are concatenated as they are, so they may print as "null".
            l_message +=
                " Remaining name: " + l_namingEx.getRemainingName()
                + " Resolved name: " + l_namingEx.getResolvedName()
                + (l_namingEx.getExplanation() != null ?
                   " Explanation: " + ((NamingException)p_e).getExplanation().toString() :
                   "")
                + (l_namingEx.getResolvedObj() != null ?
                   " Resolved object: " + l_namingEx.getResolvedObj().toString():
                   "")
                + " Debug details: " + l_namingEx.toString(true);
        }
        return l_message;
    }
}
