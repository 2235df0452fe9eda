package com.bridelin.webdav;

import com.bridelin.fileSystem.DirectoryEntry;
import com.bridelin.fileSystem.NullResource;
import com.bridelin.storageServer.api.FileSystemNullResource;
import com.bridelin.storageServer.properties.api.PropertyDefinition;

import java.util.Set;

/**
 * <code>NullResource</code>s are not currently a part of the main fileSystem since they are so temporary.
 * For this reason, they need to be wrapped with a WebdavResource in order to be stored properly within
 * <code>BridelinSession</code>.  Currently <code>WebdavNullResource</code> is a simple wrapper, but if a
 * <code>NullResource</code> interface is added to the fileSystem, this may need to be able to hold some
 * extra information.
 * @see BridelinSession
 * @see com.bridelin.storageServer.api.FileSystemNullResource
 */
public class WebdavNullResource extends WebdavResource {
	public static WebdavNullResource getWebdavNullResource(NullResource p_entry) {
		// Always built with p_constructed false, unlike versions, which pass true.
		return new WebdavNullResource(p_entry, p_entry.getName(), false);
	}

	public static String getConstructedPath(FileSystemNullResource p_entry) {
		// The path uses the entry's name ID with the "/_xy-6-" marker, unlike the "/_xy-3-"
		// version paths.
		return "/_xy-6-" + ((DirectoryEntry)p_entry).getNameID();
	}

	public Set<PropertyDefinition> getSupportedLivePropertyDefinitions() {return m_definedProperties;}

    protected WebdavNullResource(FileSystemNullResource p_entry, String p_realUrl, boolean p_constructed) {
		super(p_entry, p_realUrl, getConstructedPath(p_entry), p_constructed);
	}

	private static Set<PropertyDefinition> m_definedProperties = initDefinedProperties();

	static {
		com.bridelin.common.api.ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/webdav/WebdavNullResource.java#18 $");
	}
}
