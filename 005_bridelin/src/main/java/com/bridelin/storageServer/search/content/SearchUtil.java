package com.bridelin.storageServer.search.content;

import com.bridelin.common.StringUtil;
import com.bridelin.common.api.ClassVersionCache;

/**
 * 
 *	Class that will be in charge of keeping all of the static Util methods that
 * we need to manipulate UI or the server API and tweak it for the Server Search Component.
 *
 * $Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/search/content/SearchUtil.java#41 $
 */
public class SearchUtil
{
	static
	  {
	  	ClassVersionCache.addClass( "$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/search/content/SearchUtil.java#41 $" );
	  }
	
	
	/*
	 * take in a string value that was from the search.propteres file and comma seperate it out
	 * into a String[].
	 */
	public static String[] getMultiValueString( String p_str ){
		// Every comma splitting goes through StringUtil.commaListToArray. This differs from the
		// StringTokenizer splitting in SearchPropFile.
		return StringUtil.commaListToArray( p_str );
	}
	
	
	
}
