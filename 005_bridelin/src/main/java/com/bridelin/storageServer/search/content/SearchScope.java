/*
 * Turns an array of ContentSearch3.SCOPE values into four flags that tell which parts of an entry
 * a search should cover: file content, tags, file name and property values. SCOPE.ALL sets every
 * flag.
 */
package com.bridelin.storageServer.search.content;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.storageServer.api.search.content.ContentSearch3;

/**
 * 
 *	Class to wrap all of the ecnums needed for the search scope
 *
 * $Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/search/content/SearchScope.java#2 $
 */
public class SearchScope
{
	static
	  {
	  	ClassVersionCache.addClass( "$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/search/content/SearchScope.java#2 $" );
	  }
	
	/**
	 * Flags are only ever switched on, so order and repeated values do not matter, and any value
	 * that matches none of the branches (including a null element) is ignored. An empty array
	 * leaves all four flags false. The array itself must not be null.
	 */
	public SearchScope(ContentSearch3.SCOPE[] p_array)
	{
		//loop through the SCOPES and set what you nned to get
		for( int i = 0 ; i < p_array.length ; i++ )
		{
			if( p_array[i] == ContentSearch3.SCOPE.ALL )
			{
				m_isFileContent = true;
				m_isTags = true;
				m_isFileName = true;
				m_isPropertyValues = true;
			}else if( p_array[i] == ContentSearch3.SCOPE.FILE_CONTENT )
			{
				m_isFileContent = true;
			}else if( p_array[i] == ContentSearch3.SCOPE.FILE_NAME )
			{
				m_isFileName = true;
			}else if( p_array[i] == ContentSearch3.SCOPE.TAGS )
			{
				m_isTags = true;
			}else if( p_array[i] == ContentSearch3.SCOPE.PROPERTY_VALUES )
			{
				m_isPropertyValues = true;
			}
		}
	}
	
	public boolean isFileContent()
	{
		return m_isFileContent;
	}
	
	public boolean isTags()
	{
		return m_isTags;
	}
	
	public boolean isFileName()
	{
		return m_isFileName;
	}
	
	public boolean isPropertyValues()
	{
		return m_isPropertyValues;
	}
	
	private boolean m_isFileContent = false;
	private boolean m_isTags = false;
	private boolean m_isFileName = false;
	private boolean m_isPropertyValues = false;
}
