/*
 * Logs a file action for a principal known only by name. logAction looks that name up as a user,
 * then passes the user and all the other details unchanged to the inherited logFileAction.
 */
package com.bridelin.storageServer.actionLog;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.UserBase;
import com.bridelin.storageServer.api.actionLog.ActionLogger;
import com.bridelin.storageServer.api.actionLog.FileActionType;
import com.bridelin.util.InternalUsersUtil;

import java.sql.Timestamp;
import java.util.Hashtable;

/**
 * Internal action logging for a principal given by name.
 */
public class InternalActionLogger extends ActionLogger
{
/**
 * version string
 */
static { ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/actionLog/InternalActionLogger.java#5 $"); }

/**
 * Log a file action
 */
public static void logAction (FileActionType                 p_type,
                              String                         p_docstoreName,
                              VirtualServer                  p_vServer,
                              int                            p_docID,
                              String                         p_docName,
                              String                         p_principal,
                              Timestamp                      p_date,
                              Hashtable                      p_properties,
                              Context                        p_context)
	throws BridelinException
{
	// The user comes from a cached lookup by principal name, so callers only need the name and do
	// not have to supply a UserBase.
	UserBase l_user = InternalUsersUtil.findUserCached(p_principal);
	// The Context is cast to ContextImpl because logFileAction takes that type. A Context of any
	// other implementation fails here with a ClassCastException.
	logFileAction(p_type, p_docstoreName, p_vServer, p_docID, p_docName,
	              l_user, p_date, p_properties, (ContextImpl) p_context);
}

}
