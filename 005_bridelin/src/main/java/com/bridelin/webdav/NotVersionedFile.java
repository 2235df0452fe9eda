/*
 * Represents a file that is not under version control. Its constructed URL comes from the entry's
 * name ID behind a fixed prefix. The only addition to FileResource is the revision comment
 * property, which is read from and written to the latest revision. The supported definition set is
 * built once, when the class loads.
 */
package com.bridelin.webdav;

import com.bridelin.common.ContextException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.fileSystem.DirectoryEntry;
import com.bridelin.security.ContextImpl;
import com.bridelin.storageServer.api.FileSystemFile;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.properties.api.PropertyDefinition;
import com.bridelin.util.XSSLog;
import com.bridelin.webdav.properties.RevisionCommentProperty;

import java.util.Set;

public class NotVersionedFile extends FileResource
{
	/** Retrieve the unique constructed path for the file.
	 * The name ID of the DirectoryEntry is used, prefixed with <code>"/_xy-4-"</code>.
	 * @param p_entry FileSystemFile you want to construct a path for
	 * @return Unique path for this resource
	 */
	public static String getConstructedPath(FileSystemFile p_entry)
	{
		// The entry must be a DirectoryEntry, or this cast throws ClassCastException.
		return  "/_xy-4-" + ((DirectoryEntry)p_entry).getNameID(); //$NON-NLS-1$
	}

	public Set<PropertyDefinition> getSupportedLivePropertyDefinitions()
	{
		return m_definedProperties;
	}

	/**
	 * Returns null when there is no latest revision, and also when reading the comment throws.
	 * getLatestRevision is called twice, so each call looks up the revision again.
	 */
	public String getVersionComment()
	{
		try
		{
			if (getLatestRevision() == null)
				return null;
			return getLatestRevision().getDeltaVComment();
		} 
		catch (BridelinException l_xe)
		{
			if(l_xe instanceof ContextException)
				((ContextImpl)getContext()).popException();
			XSSLog.logException(0, "NotVersionedFile:60", l_xe); //$NON-NLS-1$
			return null;
		}
	}
	
	/**
	 * Writes the comment onto the latest revision; exceptions from changeComment reach the caller.
	 */
	public void setVersionComment(String p_comment) throws StorageServerException
	{
		getLatestRevision().changeComment(p_comment);
	}
	
	/**
	 * The constructed URL is worked out from the entry itself, so callers pass only the real URL.
	 */
	protected NotVersionedFile(FileSystemFile p_entry, String p_realUrl, boolean p_constructed)
	{ super(p_entry, p_realUrl, getConstructedPath(p_entry), p_constructed); }

	/**
	 * The comment property is added after every inherited file and ACL property.
	 */
	protected void initWebdavProperties() throws StorageServerException
	{
		super.initWebdavProperties();
		populateProperty(new RevisionCommentProperty(this));
	}

	private static Set<PropertyDefinition> initNotVersionedDefinedProperties()
	{
		Set<PropertyDefinition> l_return = FileResource.initFileResourceDefinedProperties();
		l_return.add(RevisionCommentProperty.COMMENT);
		return l_return;
	}

	/**
	 * Static and shared by every instance; it holds the file definitions plus COMMENT.
	 */
	private static Set<PropertyDefinition> m_definedProperties = initNotVersionedDefinedProperties();

	static { ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/webdav/NotVersionedFile.java#19 $"); }
}
