package com.bridelin.webdav;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.storageServer.properties.api.PropertyDefinition;

import java.util.Set;

/** A WebDAV resource that is not backed by a storage entry; it is
 * only a wrapper around a plain URL string.
 */
public class NoBridelinResource extends WebdavResource
{
	/**
	 * Only the base WebdavResource definitions apply, because no storage entry is involved.
	 */
	public Set<PropertyDefinition> getSupportedLivePropertyDefinitions()
	{
		return m_definedProperties;
	}

	/**
	 * The entry is null, so the real and constructed URLs are the same string.
	 */
	protected NoBridelinResource(String p_url, boolean p_constructed)
	{
		super(null, p_url, p_url, p_constructed);
	}

	private static Set<PropertyDefinition> m_definedProperties = initDefinedProperties();
	static { ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/webdav/NoBridelinResource.java#20 $"); }
}
