package com.bridelin.storageServer.api.search.content.index.config;

import com.bridelin.storageServer.api.search.content.IndexingPath;

import java.util.Set;

/**
 * The configuration of an index slice to be created.
 */
public interface NewIndexSliceConfiguration
{
	/**
	 * The name of the slice to create.
	 */
	String getName();

	/**
	 * @return the directory to hold the index files.
	 */
	String getLocation();

	/**
	 * @return the top level directories the new slice covers.
	 */
	Set<IndexingPath> getIndexedPaths();

	/**
	 * True to make the new slice the default one.
	 */
	boolean isDefault();
}
