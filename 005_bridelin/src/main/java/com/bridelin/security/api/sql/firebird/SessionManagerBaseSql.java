/*
 * Supplies a Firebird-specific statement that deletes one session row whose timeout or expiration
 * value is below the bound parameters.
 */
package com.bridelin.security.api.sql.firebird;

import com.bridelin.common.api.ClassVersionCache;

public class SessionManagerBaseSql extends com.bridelin.security.api.sql.SessionManagerBaseSql
    {

     static
        {
        ClassVersionCache.addClass("$Header: /usr/cvs/wfs60/src/com/bridelin/security/api/sql/firebird/SessionManagerBaseSql.java,v 51.2 2005/11/29 21:51:27 dev2 Exp $");
        }

    // Remove expired session ids, one row per execution (Firebird ROWS clause).
    public String getRemoveExpiredSessionStatement() 
        {
        // A null TIMEOUT_DATE becomes Long.MAX_VALUE, so that row never passes the timeout test
        // and is removed only by EXPIRATION_DATE; callers bind two parameters, the timeout bound
        // first and the expiration bound second.
        return "DELETE FROM IDG_SESSIONS " +
               "WHERE SESSION_ID IN (" +
               "SELECT SESSION_ID " +
               "FROM IDG_SESSIONS " +
               "WHERE " +
               " CASE WHEN TIMEOUT_DATE IS NULL " +
               " THEN 9223372036854775807" +
               " ELSE TIMEOUT_DATE END < ? " +
               "OR " +
               " EXPIRATION_DATE < ? " + 
               "ROWS 1)";
        }
    }
