/*
 * Presents an application folder (a directory whose content type starts with
 * CONTENT_TYPE_APPLICATION and that holds an index.html file) to WebDAV clients as one file
 * resource whose URL is the folder path. getApplicationFile finds the landing page only for
 * requests through a BridelinServletContext from a client that passes the cached version check,
 * and getApplicationFileResource wraps that result. Each instance keeps the folder in m_directory
 * and the landing page in the inherited m_entry. Locks come from the folder, while the name and
 * content length come from the landing page and its redirect HTML. doRedirectForFile separately
 * decides whether a request for such an index.html is answered with a redirect.
 */
package com.bridelin.webdav;

import com.bridelin.common.ContextException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.fileSystem.DirectoryEntry;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.BridelinServletContext;
import com.bridelin.storageServer.api.FileSystem;
import com.bridelin.storageServer.api.FileSystemDirectory;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.FileSystemFile;
import com.bridelin.storageServer.api.FileSystemUtil;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.properties.api.PropertyDefinition;
import com.bridelin.util.WebdavUtil;
import com.bridelin.util.XSSLog;
import com.bridelin.webdav.html.RedirectHtml;
import com.bridelin.webdav.properties.RevisionCommentProperty;

import java.util.Hashtable;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

/**
 * <code>ApplicationFile</code>. The ApplicationFile class is used to map GET
 * requests within an application directory ( xapp directory ) to an application
 * landing page. This class is only applicable for WebDAV requests with the
 * XApp client identifier.
 **/
public class ApplicationFile extends FileResource
{
	//SPECIAL FILE NAMES
	/** Reserved alias for XApp "applications" */
	public final static String APPFILENAME = "index.html";
	public final static String XAPP_EXT = ".xapp";
	/**
	 * Prefix that isXapp requires on the folder's content type; only a prefix match is made.
	 */
	public final static String CONTENT_TYPE_APPLICATION="xythosxapp/";
	/**
	 * Request attribute under which isBridelinDriveAndCorrectVersion caches its Boolean result for
	 * the rest of the request.
	 */
	private final static String XD_VERSION_ATTRIBUTE="XD_VERSION_ATTR";
	private final static int XD_MAJOR=4;
	private final static int XD_MINOR=5;
	private final static int XD_BUILD=7074;
	
	/**
	 * Get the ApplicationFile (if present) for the given directory.
	 */
	public static FileResource getApplicationFileResource(FileSystemDirectory p_directory)
	{
		FileResource l_return = null;

		// Null when the directory is not an application folder or the request does not qualify,
		// and then no wrapper is built.
		FileSystemFile l_appFile = getApplicationFile(p_directory);
		if ( l_appFile != null )
			l_return = new ApplicationFile(p_directory, l_appFile,false);
		return l_return;
	}

	/**
	 * Get the application file (if present) for the given directory. (No
	 * wrappers).
	 */
	public static FileSystemFile getApplicationFile(FileSystemDirectory p_directory)
	{
		FileSystemFile l_appFile = null;
		try
		{
			// The cheap content-type test runs first, so ordinary folders skip the context and
			// lookup work; isXapp checks the prefix later.
			if ( p_directory.getFileContentType() != null && !p_directory.getFileContentType().equals("") )
			{
				HttpServletRequest l_req = null;
				// Assumes the directory is a DirectoryEntry; without a servlet context there is no
				// request to check, so the result stays null.
				Context l_context = ((DirectoryEntry)p_directory).getContextImpl();
				if ( l_context instanceof BridelinServletContext )
				{
					l_req = ((BridelinServletContext)l_context).getHttpServletRequest();
					if (  isBridelinDriveAndCorrectVersion(l_req) )
					{
						// Appends APPFILENAME to the folder path, e.g. /apps/report.xapp becomes
						// /apps/report.xapp/index.html.
						FileSystemEntry l_entry = FileSystem.findEntry(
							p_directory.getVirtualServer(),p_directory.getName() + "/" + APPFILENAME,false,l_context);
						// A directory named index.html does not count; the entry must be a file
						// and the folder must carry the application content type.
						if ( l_entry != null && l_entry instanceof FileSystemFile && isXapp(p_directory) )
						{
							l_appFile = (FileSystemFile)l_entry;
						}
					}
				}
			}
		}
		catch(BridelinException l_xe)
		{
			// Lookup failures are logged and turned into a null result instead of being thrown.
			XSSLog.logException(31, "Error Initializing AppFile.", l_xe );
		}
		return l_appFile;
	}

	/** Return true if this is an appFile and the request wants a redirect */
	public static boolean doRedirectForFile(FileSystemFile p_file, BridelinServletContext p_context)
	{
		// When the RedirectHtml.REDIRECT_PARAM parameter equals true, ignoring case, no redirect
		// is reported; if it is absent or has another value, the name and parent are checked.
		String l_redirect = p_context.getHttpServletRequest().getParameter(RedirectHtml.REDIRECT_PARAM);
		if ( ((l_redirect == null) || (!l_redirect.equalsIgnoreCase("true"))) 
			&& FileSystemUtil.getBaseName(p_file.getName()).equals(APPFILENAME) )
		{
			try
			{
				// Only a non-empty content type on the parent is tested here, not the
				// CONTENT_TYPE_APPLICATION prefix.
				FileSystemEntry l_parent = 
					FileSystem.findEntry(p_file.getVirtualServer(),FileSystemUtil.getParentFullName(p_file.getName()),false,p_context);
				if ( l_parent == null )
				{
					return false;
				}
				else
				{
					return ( l_parent.getFileContentType() != null 
						&& !l_parent.getFileContentType().equals("") );
				}
			}
			catch(BridelinException l_xe)
			{
				XSSLog.logException( 31, "Error deciding if we need to redirect: " + p_file.getName(), l_xe );
				// Errors during the parent lookup are logged and answered with no redirect.
				return false;
			}
		}
		else
		{
			return false;
		}
	}

	/**
	 * Get the actual XApp folder associated with this file.
	 */
	public FileSystemEntry getEntry()
	{
		return m_directory;
	}

	/**
	 * Get the actual application landing page file in XApp folder
	 */
	public FileSystemEntry getAppFileEntry()
	{
		return m_entry;
	}

	/** Callbacks ***********************************************************************************/

	public String getDisplayName()
	{
		// Shows the folder's name, e.g. /apps/report.xapp/index.html yields report.xapp.
		return FileSystemUtil.getBaseName(FileSystemUtil.getParentFullName(m_entry.getName()));
	}

	/**
	 * Reports the length of the generated redirect HTML, not the stored file size; the request
	 * passed on is null when the context is not a servlet context.
	 */
	public long getContentLength()
	{
		HttpServletRequest l_req = null;
		if ( getContext() instanceof BridelinServletContext )
		{
			l_req = ((BridelinServletContext)getContext()).getHttpServletRequest();
		}
		return RedirectHtml.getRedirectContent(m_entry,l_req,m_servletOutPrefix,getContext()).length();
	}

	/**
	 * Static set built once by initApplicationFileDefinedProperties, so every instance returns the
	 * same object.
	 */
	public Set<PropertyDefinition> getSupportedLivePropertyDefinitions()
	{
		return m_definedProperties;
	}
	
	public String getVersionComment()
	{
		try
		{
			if (getLatestRevision() == null)
				return null;
			return getLatestRevision().getDeltaVComment();
		}
		catch (BridelinException l_xe )
		{
			// A ContextException is also removed from the context with popException before
			// logging, and null is returned.
			if (l_xe instanceof ContextException)
			{
				( (ContextImpl) getContext() ).popException();
			}
			XSSLog.logException( 0, "ApplicationFile:60", l_xe );
		}
		return null;
	}
	
	public void setVersionComment(String p_comment) throws StorageServerException
	{
		getLatestRevision().changeComment(p_comment);
	}
	
	public Hashtable getLocks()
	{
		try
		{
			// Locks are read from the folder, not the landing page; EMPTY_HASHTABLE is returned
			// when there are none or the check fails.
			if ( ((DirectoryEntry) m_directory).hasExistingLocks())
			{
				return ((DirectoryEntry)m_directory).internalGetLocks();
			}
			else
			{
				return EMPTY_HASHTABLE;
			}
		} catch (StorageServerException l_sse )
		{
			XSSLog.logException( 0, "ApplicationFile:158", l_sse );
		}
		return EMPTY_HASHTABLE;
	}
	

	/** Constructors ********************************************************************************/

	protected ApplicationFile(FileSystemDirectory p_directory, boolean p_constructed)
	{
		// Resolves the landing page from the directory first, while both URLs are derived from the
		// folder.
		super(getApplicationFile(p_directory), getUrl(p_directory),getConstructedUrl(p_directory),p_constructed);
		m_directory = p_directory;
	}

	protected ApplicationFile(FileSystemFile p_appFile, boolean p_constructed)
	{
		super(p_appFile,getUrl(p_appFile),getConstructedUrl(p_appFile),p_constructed);
		try
		{
			// Finds the folder from the file's parent path using the file's own context; if that
			// throws, the error is logged and m_directory is left unset.
			Context l_context = ((DirectoryEntry)p_appFile).getContextImpl();
			m_directory = (FileSystemDirectory)FileSystem.findEntry( p_appFile.getVirtualServer(), FileSystemUtil.getParentFullName(p_appFile.getName()),false,l_context);
		}
		catch (BridelinException l_xe)
		{
			XSSLog.logException(31, "Error constructing AppFile from " + p_appFile.getName(), l_xe );
		}
	}

	protected ApplicationFile(FileSystemDirectory p_directory, FileSystemFile p_appFile, boolean p_constructed)
	{
		// The real URL is the folder path, while the constructed URL uses the landing page's name
		// ID.
		super(p_appFile,getUrl(p_directory),getConstructedUrl(p_appFile),p_constructed);
		m_directory = p_directory;
	}

	protected void initWebdavProperties() throws StorageServerException
	{
		// Adds the revision comment property after the inherited file properties, matching
		// RevisionCommentProperty.COMMENT in the defined set.
		super.initWebdavProperties();
		populateProperty(new RevisionCommentProperty(this));
	}
	
	/** Private Methods *****************************************************************************/
	
	/**
	 * Determine if the request came from XD and is version 4.5.7074 or higher.
	 * The result is cached as a request attribute.
	 */
	private static boolean isBridelinDriveAndCorrectVersion(HttpServletRequest p_req)
	{
		// Computed once per request: the first call checks the client version and stores the
		// Boolean, and later calls reuse it.
		Boolean l_isCorrect = (Boolean)p_req.getAttribute(XD_VERSION_ATTRIBUTE);
		if ( l_isCorrect == null )
		{
			// The version parts go in the array order major, minor, -1, build.
			l_isCorrect = WebdavUtil.isBridelinDriveWithMinVersion(p_req, new int[]{XD_MAJOR,XD_MINOR,-1,XD_BUILD});
			p_req.setAttribute(XD_VERSION_ATTRIBUTE,l_isCorrect);
		}
		return l_isCorrect;
	}
	
	private static Set<PropertyDefinition> initApplicationFileDefinedProperties()
	{
		Set<PropertyDefinition> l_return = initFileResourceDefinedProperties();
		l_return.add(RevisionCommentProperty.COMMENT);
		return l_return;
	}

	private static String getUrl(FileSystemEntry p_entry)
	{
		String l_url = p_entry.getName();
		if ( p_entry instanceof FileSystemFile )
			l_url = FileSystemUtil.getParentFullName(l_url);
		return l_url;
	}

	private static String getConstructedUrl(FileSystemEntry p_entry)
	{
		DirectoryEntry l_entry = (DirectoryEntry)p_entry;
		// For a folder the name ID comes from its landing page, so a folder and its index.html
		// produce the same constructed URL.
		if ( p_entry instanceof FileSystemDirectory )
		{
			l_entry = (DirectoryEntry)getApplicationFile((FileSystemDirectory)p_entry);
		}
		return "/_xy-7-" + l_entry.getNameID();
	}

	private static boolean isXapp(FileSystemEntry p_entry) throws BridelinException
	{
		String l_contentType = p_entry.getFileContentType();
		// Requires a directory with a non-empty content type beginning with
		// CONTENT_TYPE_APPLICATION.
		return ( p_entry instanceof FileSystemDirectory
			&& l_contentType != null
			&& l_contentType.length() > 0
			&& l_contentType.startsWith(CONTENT_TYPE_APPLICATION) );	
	}
	
	/** Member Fields *******************************************************************************/

	private static Set<PropertyDefinition> m_definedProperties = initApplicationFileDefinedProperties();
	private FileSystemDirectory m_directory;

	static
	{
		ClassVersionCache.addClass ("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/webdav/ApplicationFile.java#23 $");
	}

}
