/*
 * Builds the per-request context for WebDAV-style HTTP handling. The constructor resolves the
 * inbound and outbound servlet prefixes, taking them from the arguments or else from the web
 * application module of the context config. It then strips the inbound prefix from the request URI
 * to get the requested resource name, which later drives a lazy, cached lookup of the file system
 * entry. Lock and conditional-header checks go to an IfHeaderValidator built around this context,
 * and the request-wide If header result is computed once and reused for every entry checked.
 * Relative URLs passed in are mapped the same way, but with the outbound prefix.
 */
package com.bridelin.security;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.fileSystem.DirectoryEntry;
import com.bridelin.security.api.HTTPContext;
import com.bridelin.storageServer.admin.api.ServerGroup;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.InvalidRequestException;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.api.webApplication.ContextConfigData;
import com.bridelin.storageServer.api.webApplication.WebApplicationManager;
import com.bridelin.storageServer.api.webApplication.WebApplicationModule;
import com.bridelin.util.XSSLog;
import com.bridelin.util.api.ServletUtil;

import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class HTTPContextImpl extends BridelinServletContextImpl implements HTTPContext {

	/**
	 * Both prefixes are set before getEntryNameFromTargetURI runs, because that method matches the
	 * URI against the inbound prefix. The web application module is looked up at most once, and
	 * only when a prefix argument is null. For example, inbound prefix /dav with URI
	 * /dav/docs/a.txt gives the resource name /docs/a.txt. A URI outside the prefix makes the
	 * constructor throw InvalidRequestException.
	 */
	public HTTPContextImpl (HttpServletRequest p_req, HttpServletResponse p_res, Properties p_prop,String p_davInServletPrefix,String p_davOutServletPrefix) throws StorageServerException, InvalidRequestException, BridelinException {
		super(p_req,p_res,p_prop);
		m_ifHeaders = new IfHeaderValidator(this);
		m_baseOnPrincipalID = false;
		
		ContextConfigData l_config = getContextConfigData();
		WebApplicationModule l_app = null;
		m_davInServletPrefix = p_davInServletPrefix;
		if (m_davInServletPrefix==null) {
			l_app =  WebApplicationManager.getWebApplicationModuleFromContextConfig(l_config);
			m_davInServletPrefix = l_app.getWebdavServletInPrefix();
		}
		
		m_davOutServletPrefix = p_davOutServletPrefix;
		if (m_davOutServletPrefix==null) {
			if(l_app==null) {
				l_app =  WebApplicationManager.getWebApplicationModuleFromContextConfig(l_config);
			}
			
			m_davOutServletPrefix = l_app.getWebdavServletOutPrefix();
		}
		
		m_requestedResourceName = getEntryNameFromTargetURI(p_req.getRequestURI());
		m_contentType = p_req.getContentType();
	}

	
	public String getRequestedResourceName() {
		return m_requestedResourceName;
	}

	/**
	 * Looks up the entry on the first call and caches it. If the lookup yields null, the next call
	 * tries again, because null is also the not-yet-loaded marker.
	 */
	public FileSystemEntry getRequestedResource () throws StorageServerException {
		if (m_requestedResource==null) {
			m_requestedResource = DirectoryEntry.findNormalized(getVirtualServer(),m_requestedResourceName,false,this);
		}
		return m_requestedResource;
	}

	/**
	 * Without lock checking, the superclass decides. Otherwise an entry with no locks can always
	 * be unlocked. A locked entry needs isLockTokenProvided to accept it and doesUserOwnALock to
	 * hold, and the cast assumes the entry is a DirectoryEntry.
	 */
	public boolean canUnlock (FileSystemEntry p_entry) throws BridelinException {

		// bypass iflock headers and if-conditions if you don't check locks to begin with
		if (m_dontCheckLockHeaders) return super.canUnlock(p_entry);

		boolean l_canUnlock = !p_entry.hasExistingLocks();
		if (!l_canUnlock) {
			// The && short-circuits, so the ownership check only runs once the token check has
			// passed.
			l_canUnlock = m_ifHeaders.isLockTokenProvided(p_entry,this) && doesUserOwnALock((DirectoryEntry)p_entry);
		}
		return l_canUnlock;
	}

	public String checkHTTPConditionHeaders () throws StorageServerException {
		return m_ifHeaders.validateHTTPIfHeaders();
	}

	public FileSystemEntry getEntryFromRelativeUrl (String p_fullUrl) throws InvalidRequestException, StorageServerException {
		return DirectoryEntry.find(getVirtualServer(),getEntryNameFromRelativeUrl(p_fullUrl),false,this);
	}

	/**
	 * Once the overall If header check fails, every later call returns false without looking at
	 * the entry. Otherwise only the per-entry conditions are checked on repeat calls.
	 */
	public boolean areConditionsValid (FileSystemEntry p_entry) throws StorageServerException, InvalidRequestException {
		if (!m_haveCalculatedIfHeader)
			{
			// The flag is set before the check runs. If checkIfHeader throws, later calls see the
			// default false pass value and return false.
			m_haveCalculatedIfHeader = true;
			m_ifHeaderOverallPass = m_ifHeaders.checkIfHeader();
			}

		if (!m_ifHeaderOverallPass) return false;

		if (!m_ifHeaders.checkConditionsForEntry((DirectoryEntry)p_entry)) return false;

		return true;
	}

	public void removeLockFromRequest (String p_lockToken) {
		m_ifHeaders.removeLockToken(p_lockToken);
	}

	/**
	 * Resolves lazily when the prefix is still null by reloading the module. On a lookup failure
	 * it logs and uses the global Parameters value. Whichever value it gets is cached.
	 */
	public String getWebdavServletInPrefix () {
		if (m_davInServletPrefix==null) {
			try {
				ContextConfigData l_config = getContextConfigData();
				WebApplicationModule l_app =  WebApplicationManager.getWebApplicationModuleFromContextConfig(l_config);
				m_davInServletPrefix = l_app.getWebdavServletInPrefix();
			} catch (BridelinException l_xe) {
				XSSLog.logException(0,"HTTPContextImpl:153"
					,l_xe
				);
				m_davInServletPrefix = Parameters.getWebdavServletInPrefix();
			}
		}
		return m_davInServletPrefix;
	}

	/**
	 * Same lazy resolution and fallback as the inbound prefix, applied to the outbound one.
	 */
	public String getWebdavServletOutPrefix () {
		if (m_davOutServletPrefix==null) {
			try {
				ContextConfigData l_config = getContextConfigData();
				WebApplicationModule l_app =  WebApplicationManager.getWebApplicationModuleFromContextConfig(l_config);
				m_davOutServletPrefix = l_app.getWebdavServletOutPrefix();
			} catch (BridelinException l_xe) {
				XSSLog.logException(0,"HTTPContextImpl:172"
					,l_xe
				);
				m_davOutServletPrefix = Parameters.getWebdavServletOutPrefix();
			}
		}
		return m_davOutServletPrefix;
	}


	/**
	 * Only OPTIONS with * or /, and PROPFIND with /, return / directly. Any other URI is decoded
	 * when the server group asks for it, must start with the inbound prefix, and has that prefix
	 * cut off. For example, prefix /dav with URI /dav gives the empty string, not /.
	 */
	private String getEntryNameFromTargetURI (String p_fullUrl) throws InvalidRequestException {
		String l_return = "/";
		
		// Root requests for OPTIONS and PROPFIND map to the root without decoding or prefix check
		
		if ((getHttpServletRequest().getMethod().equals("OPTIONS") && p_fullUrl.equals("*")) ||
				(getHttpServletRequest().getMethod().equals("OPTIONS") && p_fullUrl.equals("/")) || 
				getHttpServletRequest().getMethod().equals("PROPFIND") && p_fullUrl.equals("/")) {
			return l_return;
		}
		
		if (ServerGroup.getCurrentServerGroup().isDecodeURLs()) {
			l_return = ServletUtil.httpFormSafe2String(p_fullUrl, m_contentType);
		} else {
			l_return = p_fullUrl;
		}
		// The test runs on the decoded value, while the exception message quotes the raw URI.
		if (!l_return.startsWith(m_davInServletPrefix)) {
			throw new InvalidRequestException("HTTPContextImpl:166 - URI '"+p_fullUrl
			   				     +"' does not begin with servlet prefix '"
				   			     +m_davInServletPrefix+"'.",this);
		}
		return l_return.substring(m_davInServletPrefix.length());
	}


	/**
	 * Same mapping as for the target URI, but against the outbound prefix and without the root
	 * shortcuts.
	 */
	private String getEntryNameFromRelativeUrl (String p_fullUrl) throws InvalidRequestException {
		String l_return;
		if (ServerGroup.getCurrentServerGroup().isDecodeURLs()) {
			l_return = ServletUtil.httpFormSafe2String(p_fullUrl, m_contentType);
		} else {
			l_return = p_fullUrl;
		}
		if (!l_return.startsWith(m_davOutServletPrefix)) {
			throw new InvalidRequestException("DAVContextImpl:168 - URI '"+p_fullUrl
			   				     +"' does not begin with servlet prefix '"
				   			     +m_davOutServletPrefix+"'.",this);
		}
		return l_return.substring(m_davOutServletPrefix.length());
	}


	private IfHeaderValidator m_ifHeaders;
	private String m_davInServletPrefix;
	private String m_davOutServletPrefix;
	private String m_requestedResourceName;
	private String m_contentType;
	/**
	 * Stays null until getRequestedResource finds the entry.
	 */
	private FileSystemEntry m_requestedResource;
	/**
	 * Holds the request-wide If header result, which only counts once m_haveCalculatedIfHeader is
	 * true.
	 */
	private boolean m_ifHeaderOverallPass = false;
	private boolean m_haveCalculatedIfHeader = false;
	private boolean m_dontCheckLockHeaders = false;

	static {
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/security/HTTPContextImpl.java#34 $");
	}

}
