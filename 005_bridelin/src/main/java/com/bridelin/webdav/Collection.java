/*
 * Exposes a storage directory as a WebDAV collection. It reports quota, used size and remaining
 * quota by casting the inherited m_entry to Directory. Its constructed path is the directory name
 * with a trailing slash. initWebdavProperties adds quota, document class and description
 * properties, then ACL properties, after the inherited ones.
 */
package com.bridelin.webdav;

import com.bridelin.common.ContextException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.fileSystem.Directory;
import com.bridelin.security.ContextImpl;
import com.bridelin.storageServer.api.EntryConditionsException;
import com.bridelin.storageServer.api.EntryLockedException;
import com.bridelin.storageServer.api.EntryPermissionDeniedException;
import com.bridelin.storageServer.api.FileSystemDirectory;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.properties.api.PropertyDefinition;
import com.bridelin.util.XSSLog;
import com.bridelin.webdav.properties.AllowedDocumentClassesProperty;
import com.bridelin.webdav.properties.DefaultAllowedDocumentClassProperty;
import com.bridelin.webdav.properties.DescriptionProperty;
import com.bridelin.webdav.properties.DocumentClassProperty;
import com.bridelin.webdav.properties.MacQuotaProperty;
import com.bridelin.webdav.properties.MacQuotaUsedProperty;
import com.bridelin.webdav.properties.QuotaAvailableBytesProperty;
import com.bridelin.webdav.properties.QuotaProperty;
import com.bridelin.webdav.properties.QuotaUsedBytesProperty;

import java.util.Set;

public class Collection extends WebdavResource
{

	/**
	 * Returns the directory's path, ending with a slash.
	 */
	public static String getConstructedPath(FileSystemDirectory p_entry)
	{
		// Appends a slash only when one is missing, e.g. /docs becomes /docs/ while /docs/ is
		// unchanged.
		String l_path = p_entry.getName();
		if ( !l_path.endsWith("/") )
			l_path += "/";
		return l_path;
	}


	/** Callbacks ***********************************************************************************/

	public String getWebdavResourceType()
	{
		// Fragment for the DAV resourcetype property that marks this resource as a WebDAV
		// collection.
		return "<D:collection/>";
	}

	public long getQuota()
	{
		// Assumes the wrapped entry is a Directory implementation; the size and quota getters
		// share this cast.
		return ((Directory)m_entry).getDirectoryQuota();
	}

	public long getSize()
	{
		return (((Directory)m_entry).getEntrySize());
	}

	public long getAvailableQuota()
	{
		try
		{
			// Any exception is caught here, not only storage errors, so a property request still
			// gets a value.
			return ((Directory)m_entry).getAvailableDirectoryQuota();
		}
		catch (Exception l_sse )
		{
			// A ContextException is also removed from the context with popException; each failure
			// then yields 0, which callers cannot tell apart from no remaining quota.
			if (l_sse instanceof ContextException)
			{
				( (ContextImpl) getContext() ).popException();
			}
			// log the exception and return 0 instead of propagating it
			XSSLog.logException( 0, "Collection:10", l_sse );
		}
		return 0;
	}

	public void setQuota(long p_quota) throws EntryConditionsException, StorageServerException,  EntryLockedException, EntryPermissionDeniedException
	{
		((Directory)m_entry).setQuota(p_quota);
	}


	/**
	 * Static set built once by the inherited initDefinedProperties and shared by all collections.
	 */
	public Set<PropertyDefinition> getSupportedLivePropertyDefinitions()
	{
		return m_definedProperties;
	}
	
	/** Constructors ********************************************************************************/

	protected Collection(FileSystemDirectory p_entry, String p_realUrl)
	{
		// The constructed URL is the slash-terminated path, and a collection is never marked as
		// constructed.
		super(p_entry, p_realUrl, getConstructedPath(p_entry),false);
	}

	protected void initWebdavProperties() throws StorageServerException
	{
		// Inherited properties come first, then the quota, document class and description
		// properties, and the ACL properties last.
		super.initWebdavProperties();

		populateProperty(new QuotaProperty(this));
		populateProperty(new QuotaAvailableBytesProperty(this));
		populateProperty(new QuotaUsedBytesProperty(this));
		populateProperty(new MacQuotaProperty(this));
		populateProperty(new MacQuotaUsedProperty(this));
		populateProperty(new DocumentClassProperty(this));
		populateProperty(new AllowedDocumentClassesProperty(this));
		populateProperty(new DefaultAllowedDocumentClassProperty(this));
		populateProperty(new DescriptionProperty(this));
		initAclProperties();
	}
	
	/** Member Fields *******************************************************************************/

	private static Set<PropertyDefinition> m_definedProperties = initDefinedProperties();

	static
	{
		ClassVersionCache.addClass ("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/webdav/Collection.java#28 $");
	}
}
