package com.bridelin.security.api.sql.postgres;

import com.bridelin.common.api.ClassVersionCache;

/**
 * PostgreSQL specific SQL for the session manager.
 */
public class SessionManagerBaseSql extends com.bridelin.security.api.sql.SessionManagerBaseSql
{
    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/security/api/sql/postgres/SessionManagerBaseSql.java#11 $");
    }
    
    /********************************************************** 
    * A missing TIMEOUT_DATE is treated as never timing out.
    **********************************************************/
    @Override
    public String getSessionIdleTimeoutClause()
    { 
        // BIGINT '9223372036854775807' is Long.MAX_VALUE, so a null TIMEOUT_DATE compares greater
        // than any bound timestamp and the session always passes the idle check.
        return "AND CASE WHEN TIMEOUT_DATE IS NULL THEN BIGINT '9223372036854775807' ELSE TIMEOUT_DATE END > ?";
    }
}
