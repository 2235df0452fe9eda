/*
 * Turns a storage file entry into a WebDAV resource whose live property values are read from the
 * file or from its latest revision. Each property object registered in initWebdavProperties holds
 * this resource and reads its value through these getters. When storage fails, most getters log
 * the error and return a fallback value instead of throwing. Subclasses add their own
 * version-comment handling, and build on the static property-definition set that
 * initFileResourceDefinedProperties returns.
 */
package com.bridelin.webdav;

import com.bridelin.common.ContextException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.fileSystem.File;
import com.bridelin.fileSystem.Revision;
import com.bridelin.security.ContextImpl;
import com.bridelin.storageServer.api.EntryPermissionDeniedException;
import com.bridelin.storageServer.api.FileSystemFile;
import com.bridelin.storageServer.api.InvalidRequestException;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.properties.api.PropertyDefinition;
import com.bridelin.util.XSSLog;
import com.bridelin.webdav.properties.AccessLoggingProperty;
import com.bridelin.webdav.properties.ContentLengthProperty;
import com.bridelin.webdav.properties.DescriptionProperty;
import com.bridelin.webdav.properties.DigestProperty;
import com.bridelin.webdav.properties.DocumentClassProperty;
import com.bridelin.webdav.properties.ETagProperty;
import com.bridelin.webdav.properties.GetContentLanguageProperty;
import com.bridelin.webdav.properties.GetContentTypeProperty;
import com.bridelin.webdav.properties.LatestVersionProperty;
import com.bridelin.webdav.properties.RetentionScheduleProperty;
import com.bridelin.webdav.properties.TagsProperty;
import com.bridelin.webdav.properties.VersionProperty;
import com.bridelin.webdav.properties.VersioningProperty;

import java.util.Set;

/** Files/Resources currently either have one or no versions (unversioned), in either case, there is a VHR for every file/resource
 * Distinction between versioning and unversioned at the moment is whether the file is under version control or not.
 */
public abstract class FileResource extends WebdavResource
{
	/**
	 * Returns the stored content type; on a StorageServerException it logs and returns an empty
	 * string rather than failing the whole property response.
	 */
	public String getContentType()
	{
		try
		{
			return ((File)m_entry).getFileContentType();
		}
		catch (StorageServerException l_sse)
		{
			XSSLog.logException(0, "FileResource:43", "Could not get value for property", l_sse); //$NON-NLS-1$ //$NON-NLS-2$
			return ""; //$NON-NLS-1$
		} 
	}

	/**
	 * Works like getContentType but for the content language, with the same empty-string fallback.
	 */
	public String getContentLanguage()
	{
		try
		{
			return ((File)m_entry).getFileContentLanguage();
		}
		catch (StorageServerException l_sse)
		{
			XSSLog.logException(0, "FileResource:56", "Could not get value for property", l_sse); //$NON-NLS-1$ //$NON-NLS-2$
			return ""; //$NON-NLS-1$
		} 
	}

	/**
	 * Reads the ETag from the latest revision. It catches every Exception type, so any failure
	 * yields the fixed string "-99" instead of a tag.
	 */
	public String getETag()
	{
		try
		{
			return ((File)m_entry).getLatestRevision().getETag();
		} 
		catch (Exception l_sse)
		{
			// Only a ContextException causes popException on the context; any other exception is
			// just logged.
			if(l_sse instanceof ContextException)
				((ContextImpl)getContext()).popException();
			XSSLog.logException(0, "ETagProperty:10", l_sse); //$NON-NLS-1$
			return "-99"; //$NON-NLS-1$
		}
	}

	/**
	 * Returns null when the revision lookup throws a BridelinException, so callers such as the
	 * subclasses' getVersionComment must check for null.
	 */
	public Revision getLatestRevision()
	{
		try
		{
			return((File)m_entry).getLatestRevision();
		} 
		catch (BridelinException l_sse)
		{
			if(l_sse instanceof ContextException)
				((ContextImpl)getContext()).popException();
			XSSLog.logException(0, "DigestProperty:70", l_sse); //$NON-NLS-1$
			return null;
		}
	}

	/**
	 * Gives the same value as getVersionNumber, since both read getLatestFileVersion.
	 */
	public int getLatestVersion() { return((File)m_entry).getLatestFileVersion(); }
	public boolean isAccessLoggingEnabled() { return ((File)getEntry()).isLogging(); }
	public boolean isVersioningEnabled() { return ((File)getEntry()).isRevisionable(); }

	/**
	 * Implemented by the subclasses through the latest revision's comment.
	 */
	public abstract void setVersionComment(String p_comment) throws StorageServerException;
	public abstract String getVersionComment();

	/**
	 * Works like getETag, with the literal "ERROR" as the fallback digest.
	 */
	public String getDigest()
	{
		try
		{
			return ((File)m_entry).getLatestRevision().getDigest();
		} 
		catch (Exception l_sse)
		{
			if(l_sse instanceof ContextException)
				((ContextImpl)getContext()).popException();
			XSSLog.logException(0, "DigestProperty:70", l_sse); //$NON-NLS-1$
			return "ERROR"; //$NON-NLS-1$
		}
	}

	/**
	 * Taken from the entry's size, not from any revision.
	 */
	public long getContentLength() { return m_entry.getEntrySize(); }
	public int getVersionNumber(){ return((File)m_entry).getLatestFileVersion(); }
	/**
	 * These resources are never working resources.
	 */
	public boolean isWorkingResource() { return false; }
	public boolean isCheckedOutInPlace() { return ((File)m_entry).isCheckedOutInPlace(); }
	public boolean isCheckedOut() { return ((File)m_entry).isCheckedOut(); }
	/**
	 * Points to the version-history resource that belongs to this same entry, whose path is built
	 * by VHR.
	 */
	public String getVHRConstructedPath() { return VHR.getConstructedPath(m_entry); }
	public void setAccessLogging(boolean p_setMe) throws EntryPermissionDeniedException, StorageServerException
	{
		((File)m_entry).setFileLogging(p_setMe); 
	}
	public void setFileVersioning(boolean p_setMe) throws EntryPermissionDeniedException, 
									StorageServerException, InvalidRequestException
	{
		((File)m_entry).setFileRevisionable(p_setMe); 
	}


	/**
	 * If the lookup fails, this logs and returns the shared empty array, so callers get a
	 * zero-length array rather than null.
	 */
	public int[] getVersionNumbers()
	{
		try
		{
			return Revision.getVersionIDs((File)m_entry);
		} 
		catch (BridelinException l_xe)
		{
			XSSLog.logException(10, "CheckoutSetProperty:59", "Unexpected error getting property value", l_xe); //$NON-NLS-1$ //$NON-NLS-2$
			return INT_ARRAY;
		}
	}

	protected FileResource(FileSystemFile p_entry, String p_realUrl, String p_constructedUrl, boolean p_constructed)
	{ super(p_entry, p_realUrl, p_constructedUrl, p_constructed); }

	/**
	 * Base properties are registered first, then the file properties, and ACL properties last;
	 * subclasses call this through super before they add their own.
	 */
	protected void initWebdavProperties() throws StorageServerException
	{
		super.initWebdavProperties();
		populateProperty(new GetContentTypeProperty(this));
		populateProperty(new GetContentLanguageProperty(this));
		populateProperty(new ETagProperty(this));
		populateProperty(new LatestVersionProperty(this));
		populateProperty(new AccessLoggingProperty(this));
		populateProperty(new VersioningProperty(this));
		populateProperty(new DigestProperty(this));
		populateProperty(new ContentLengthProperty(this));
		populateProperty(new VersionProperty(this));
		populateProperty(new DocumentClassProperty(this));
		populateProperty(new RetentionScheduleProperty(this));
		populateProperty(new DescriptionProperty(this));
		populateProperty(new TagsProperty(this));

		initAclProperties();
	}

	/**
	 * Starts from the base definitions and adds nine file definitions. Subclasses call this from
	 * their static field initialisers and extend the returned set.
	 */
	protected static Set<PropertyDefinition> initFileResourceDefinedProperties()
	{
		Set<PropertyDefinition> l_return = WebdavResource.initDefinedProperties();
		l_return.add(GetContentTypeProperty.GET_CONTENT_TYPE);
		l_return.add(GetContentLanguageProperty.GET_CONTENT_LANGUAGE);
		l_return.add(ETagProperty.ETAG);
		l_return.add(LatestVersionProperty.LATEST_VERSION);
		l_return.add(AccessLoggingProperty.ACCESS_LOGGING);
		l_return.add(VersioningProperty.VERSIONING);
		l_return.add(DigestProperty.DIGEST);
		l_return.add(ContentLengthProperty.CONTENT_LENGTH);
		l_return.add(VersionProperty.VERSION);
		return l_return;
	}

	/**
	 * Shared zero-length result for failed version-number lookups.
	 */
	private static final int[] INT_ARRAY = new int[0];

	static { ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/webdav/FileResource.java#24 $"); }
}
