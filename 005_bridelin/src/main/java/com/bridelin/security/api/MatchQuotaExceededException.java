/*
 * Signals that a principal query matched more principals than allowed. As a PreconditionException
 * it reports status 403 and names the failed DAV precondition.
 */
package com.bridelin.security.api;

import com.bridelin.common.PreconditionException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.Xml;

public class MatchQuotaExceededException extends WFSSecurityException implements PreconditionException{

    static {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/releases/7.2.134/wfs/src/com/bridelin/security/api/MatchQuotaExceededException.java#1 $");
    }

    public MatchQuotaExceededException() {
        super("Too many principals match the query.");
    }

    public int getStatusCode() {
        return 403;
    }

    /**
     * Returns the precondition name passed through Xml.DavElement.
     */
    public String getPrecondition() {
        return Xml.DavElement("number-of-matches-within-limits");
    }
}
