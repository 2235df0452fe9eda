/*
 * Represents the version history of a file entry. Its constructed URL is always marked as
 * constructed and is built from the entry's local entry ID. It reports a version-history resource
 * type. On top of the base properties it registers latest-version, version-set and root-version
 * properties, with ACL properties added last.
 */
package com.bridelin.webdav;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.fileSystem.DirectoryEntry;
import com.bridelin.fileSystem.File;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.properties.api.PropertyDefinition;
import com.bridelin.webdav.properties.LatestVersionProperty;
import com.bridelin.webdav.properties.RootVersionProperty;
import com.bridelin.webdav.properties.VersionSetProperty;

import java.util.Set;

/** Implements RFC3253, WebDAV Versioning extensions to manage resource histories and populates
 * and supports properties for the version-history resource.
 */
public class VHR extends WebdavResource
{
	public static String getConstructedPath(FileSystemEntry p_entry)
	{
		// Uses the local entry ID, not the name ID that VCR and NotVersionedFile use; a
		// non-DirectoryEntry argument fails the cast.
		return "/_xy-2-" + ((DirectoryEntry)p_entry).getLocalEntryID();
	}

	/**
	 * The entry's name is used as the real URL.
	 */
	public static VHR getVHR(File p_entry)
	{
		return new VHR(p_entry, p_entry.getName());
	}

	/**
	 * Returned as a literal XML element string, with a prefix and no namespace declaration.
	 */
	public String getWebdavResourceType(){ return "<D:version-history/>"; }

	public int getLatestVersion() { return((File)m_entry).getLatestFileVersion(); }

	public Set<PropertyDefinition> getSupportedLivePropertyDefinitions()
	{
		return m_definedProperties;
	}

	/**
	 * Passes true for constructed, so every version history is addressed through its constructed
	 * path.
	 */
	protected VHR(FileSystemEntry p_entry, String p_realUrl)
	{ super(p_entry, p_realUrl, VHR.getConstructedPath(p_entry), true); }

	protected void initWebdavProperties() throws StorageServerException
	{
		super.initWebdavProperties();
		populateProperty(new LatestVersionProperty(this));
		populateProperty(new VersionSetProperty(this));
		populateProperty(new RootVersionProperty(this));
		initAclProperties();
	}

	/**
	 * Builds the static set of definitions: the base ones plus three version-history properties.
	 */
	private static Set<PropertyDefinition> initCollectionDefinedProperties()
	{
		Set<PropertyDefinition> l_return = WebdavResource.initDefinedProperties();
		l_return.add(LatestVersionProperty.LATEST_VERSION);
		l_return.add(VersionSetProperty.VERSION_SET);
		l_return.add(RootVersionProperty.ROOT_VERSION);
		return l_return;
	}

	private static Set<PropertyDefinition> m_definedProperties = initCollectionDefinedProperties();

	static { ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/webdav/VHR.java#20 $"); }
}
