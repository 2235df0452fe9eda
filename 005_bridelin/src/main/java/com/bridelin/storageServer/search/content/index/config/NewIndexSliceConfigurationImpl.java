package com.bridelin.storageServer.search.content.index.config;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.storageServer.api.search.content.IndexingPath;
import com.bridelin.storageServer.api.search.content.index.config.NewIndexSliceConfiguration;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Default implementation of {@link NewIndexSliceConfiguration} interface
 * 
 */
public class NewIndexSliceConfigurationImpl implements NewIndexSliceConfiguration
{
	/** Slice name */
	private final String m_name;
	/** Slice location */
	private final String m_location;
	/** Slice covered path */
	private final Set<IndexingPath> m_paths;
	/** Is slice default */
	private final boolean m_default;
	
	/**
	 * Creates an instance of new slice configuration with parameters 
	 * @param p_name name of slice
	 * @param p_location initial location of slice
	 * @param p_paths covered paths
	 * @param p_isDefault if slice should be default or not
	 */
	public NewIndexSliceConfigurationImpl(String p_name, String p_location, Set<IndexingPath> p_paths,
		boolean p_isDefault)
	{
		m_name = p_name;
		m_location = p_location;
		// The paths are copied and wrapped, so the returned set cannot be modified and does not
		// track the caller's set.
		m_paths = Collections.unmodifiableSet(new HashSet<IndexingPath>(p_paths));
		m_default = p_isDefault;
	}
	
	@Override
	public String getName() 
	{
		return m_name;
	}

	@Override
	public String getLocation() 
	{
		return m_location;
	}

	@Override
	public Set<IndexingPath> getIndexedPaths()
	{
		// This returns the same unmodifiable set on every call.
		return m_paths;
	}

	@Override
	public boolean isDefault() 
	{
		return m_default;
	}

	
	static 
	{
		ClassVersionCache.addClass(
				"$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/search/content/index/config/NewIndexSliceConfigurationImpl.java#2 $");
	}
}
