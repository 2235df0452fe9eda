package com.bridelin.webdav.properties;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.properties.Namespace;
import com.bridelin.common.properties.PropertyDefinitionImpl;
import com.bridelin.common.properties.PropertyID;
import com.bridelin.fileSystem.Lock;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.HTTPContext;
import com.bridelin.security.api.UserBase;
import com.bridelin.security.api.BridelinServletContext;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.util.InternalUsersUtil;
import com.bridelin.util.WebdavUtil;
import com.bridelin.util.XSSLog;
import com.bridelin.util.api.ServletUtil;
import com.bridelin.webdav.WebdavResource;
import com.bridelin.webdav.api.WebappOptionsProvider;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 *	This class is type LOCKDISCOVERY property (advanced webdav standard property).
 *
 */
public class LockDiscoveryProperty extends WebdavPropertyImpl {

	public static final PropertyDefinitionImpl LOCK_DISCOVERY = new LockDiscoveryDefinition();

	/**
	 * Every lock token in the response is this URI scheme followed by the lock ID.
	 */
	public static final String LOCK_TOKEN = "opaquelocktoken:";
	/**
	 * An owner equal to this exact string marks an AppModule auto-lock; the match is exact, so any
	 * other spacing or case is not treated as one.
	 */
	private static final String AUTO_LOCK_OWNER = "<D:href>http://www.bridelin.com/namespaces/StorageServer/autolock/</D:href>";
	private static final String LOCK_OWNER_PREFIX = "xyappmodule::";
	private static final String ADOBE_CONTRIBUTE = "Contribute";
	
	/**
	 * Minimum Bridelin Drive version (major, minor, service pack) whose lock
	 * owner is returned without stripping the application lock owner prefix.
	 */
	private static final int XD_MAJOR = 4;
	private static final int XD_MINOR = 5;
	private static final int XD_SERVICE_PACK = 5;

	static {
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/webdav/properties/LockDiscoveryProperty.java#24 $");
	}

	public LockDiscoveryProperty(WebdavResource p_resource) {
		super(LOCK_DISCOVERY, p_resource);
	}


	/**
	 * Return the lock locks string representation for webdav response.
	 * Returns "" if the resource has no locks.
	 * @return String As specified in the webdav standard.
	 */
	public String getValue() {
		StringBuffer l_returnValue;
		Hashtable<String,Lock> l_locks = m_resource.getLocks();

		// With no locks the result is "", not an empty lockdiscovery element.
		if (l_locks.size() > 0) {
			l_returnValue = new StringBuffer("");
		} else {
			return "";
		}

		for (Enumeration<Lock> l_enum = l_locks.elements(); l_enum.hasMoreElements(); ) {
			Lock l_lock = l_enum.nextElement();
			l_returnValue.append("<D:activelock><D:locktype><D:write/></D:locktype>");

			// scope (eg) <D:shared/>
			l_returnValue.append("<D:lockscope>");
			// Lock type 2 is reported as shared; every other value is reported as exclusive.
			if (l_lock.getType() == 2) {
				l_returnValue.append("<D:shared/>");
			} else {
				l_returnValue.append("<D:exclusive/>");
			}
			l_returnValue.append("</D:lockscope>");

			// depth Infinity
			l_returnValue.append("<D:depth>");

			// Depth 2 is reported as Infinity; every other value is reported as 0.
			if (l_lock.getDepth() == 2) {
				l_returnValue.append("Infinity");
			} else {
				l_returnValue.append("0");
			}
			l_returnValue.append("</D:depth>");

			// owner
			l_returnValue.append("<D:owner>");
			String l_lockOwner = stringLockOwnerPrefix(l_lock);
			// The owner is wrapped in CDATA unless the client is Adobe Contribute, which gets it
			// raw.
			if (doesClientSupportEncodedLockOwner(m_resource)) {
				l_returnValue.append("<![CDATA[");
				l_returnValue.append(l_lockOwner);
				l_returnValue.append("]]>");
			} else {
				l_returnValue.append(l_lockOwner);
			}
			l_returnValue.append("</D:owner>");

			/*cal. timeout
			* the remaining lock time is reduced by the lock refresh latency,
			* so the client has time to refresh the lock.
			* The value in 'second'.
			*/
			int l_lockLatency = Parameters.getLockRefreshLatencySeconds();
			l_returnValue.append("<D:timeout>Second-");
			// Seconds left until expiry from the current GMT time; an expired lock gives zero or a
			// negative value.
			int l_lockExpires = (int)( (l_lock.getExpirationDate().getTime() -
									  ServletUtil.getGMT().getTime())/
									  1000);
			int l_lockTime;

			// Subtracting the latency here would make the value negative, so the remaining time is
			// reported as is.
			if (l_lockExpires < l_lockLatency) {
				// less time left than the latency: report the remaining time as is
				l_lockTime = l_lockExpires;
			} else {
				// Example: 600 s left with a 60 s latency reports Second-540, so the client
				// refreshes early.
				l_lockTime = l_lockExpires - l_lockLatency;

			}

			l_returnValue.append(l_lockTime);
			l_returnValue.append("</D:timeout>");
			l_returnValue.append("<D:locktoken><D:href>");
			l_returnValue.append(LOCK_TOKEN);
			l_returnValue.append(l_lock.getID());
			l_returnValue.append("</D:href></D:locktoken>");
			l_returnValue.append("</D:activelock>");
		}
		return l_returnValue.toString();
	}



	/**
	 * Determine wherther the HTTP client supports a CDATA encoded lock owner.
	 * <p>
	 * Clients whose User-Agent contains "Contribute" (Adobe Contribute) get the
	 * lock owner without CDATA encoding.
	 *
	 * @param p_resource the Webdav resource that is currently LockDiscovery'd.
	 * @return <code>true</code> if this client supports an encoded Lock Owner element.
	 */
	private boolean doesClientSupportEncodedLockOwner(WebdavResource p_resource) {
		boolean l_return = true;
		Context l_resourceContext = p_resource.getContext();
		if (l_resourceContext instanceof HTTPContext) {
			// The User-Agent header may be absent; a missing header keeps CDATA encoding on.
			String l_userAgent = ((HTTPContext)l_resourceContext).getHttpServletRequest().getHeader("User-Agent");
			if (l_userAgent != null &&
					l_userAgent.indexOf(LockDiscoveryProperty.ADOBE_CONTRIBUTE) > -1) {
				l_return = false;
			}
		}
		return l_return;
	}

	/**
	 * Return the String value of the lock owner.
	 * <p>
	 * For servlet requests from clients other than a recent Bridelin Drive, the
	 * application lock owner prefix is stripped. If the lock is an AppModule
	 * auto-lock, the lock owner becomes 'xyappmodule::' followed by the user ID.
	 * </p>
	 * @param p_lock the Lock to get the lock context from.
	 */
	private String stringLockOwnerPrefix(Lock p_lock) {
		Context l_context = getWebdavResource().getContext();
		
		String l_lockOwner = p_lock.getWebdavLockOwner();

		boolean l_lockPrfxReq = false;
		 
		if(l_context instanceof BridelinServletContext) 
		{
			// Only servlet contexts are checked; for any other context the prefix is never
			// stripped. Bridelin Drive at or above version 4.5.5 keeps the prefix.
			l_lockPrfxReq = !WebdavUtil.isBridelinDriveWithMinVersion(
				((BridelinServletContext)l_context).getHttpServletRequest(),
				new int[]{XD_MAJOR, XD_MINOR, XD_SERVICE_PACK, -1});
		}
		
		if (l_lockPrfxReq) 
		{
			WebappOptionsProvider  l_options = WebdavUtil.getOptionsProvider(l_context);
			// Strip app-added prefix (if prefix matches option)
			String l_lockPrefix = (l_options != null ? l_options.getLockOwnerPrefix() : null);
			// Strips only when the configured prefix is non-empty and the owner starts with it.
			if (l_lockPrefix != null &&
					!"".equals(l_lockPrefix) &&
					l_lockOwner.indexOf(l_lockPrefix) == 0) {
				l_lockOwner = l_lockOwner.substring(l_lockPrefix.length());
			}
		}

		// For AppModule auto-lock, use user ID if there is one
		if (AUTO_LOCK_OWNER.equals(l_lockOwner)) {
			// A failed user lookup is logged and the auto-lock owner string is returned unchanged.
			try {
				UserBase l_user = InternalUsersUtil.findUserCached(p_lock.getLockOwnerPrincipalID());
				if (l_user != null) {
					// Example: an auto-lock owned by user "jdoe" is reported as
					// "xyappmodule::jdoe".
					l_lockOwner = LockDiscoveryProperty.LOCK_OWNER_PREFIX + l_user.getID();
				}
			} catch (BridelinException l_xe) {
				XSSLog.logException(25, "LockDiscoveryProperty:185", l_xe);
			}
		}

		return l_lockOwner;
	}

    /**
     *	Inner class for the property definition
     */
private static class LockDiscoveryDefinition extends PropertyDefinitionImpl{
    public LockDiscoveryDefinition(){
        // Registered as "lockdiscovery" in the DAV namespace; the last flag is true here, unlike
        // the fixed-value properties.
        super(new PropertyID(Namespace.findDavNamespace(), "lockdiscovery"), 0, true, false, true);
    }
}
}
