package com.bridelin.storageServer.search.content;

import com.bridelin.common.StringUtil;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.storageServer.api.FileSystemEntry;

import java.io.IOException;

import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;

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

	/*
	 * The reverse of getMultiValueString: join the values into one comma separated string, the
	 * form a string array parameter stores.
	 */
	public static String getDelimitedString( String[] p_values ){
		return StringUtil.stringArrayToString( p_values, "," );
	}

	/*
	 * The query for the document of one entry: its full path in "filename" and its virtual
	 * server id in "vs".
	 */
	public static Query getQueryForItem( String p_fullPath, String p_virtualServerId ){
		BooleanQuery l_query = new BooleanQuery();
		l_query.add( new TermQuery( new Term( "filename", p_fullPath ) ), BooleanClause.Occur.MUST );
		l_query.add( new TermQuery( new Term( "vs", p_virtualServerId ) ), BooleanClause.Occur.MUST );
		return l_query;
	}

	/*
	 * Delete the document of one entry from the index.
	 */
	public static void removeEntry( String p_fullPath, String p_virtualServerId, IndexWriter p_writer ) throws IOException {
		p_writer.deleteDocuments( getQueryForItem( p_fullPath, p_virtualServerId ) );
	}

	/*
	 * Delete the document of an entry before it is added again with new data.
	 */
	public static void removeEntryForUpdate( FileSystemEntry p_entry, IndexWriter p_writer ) throws IOException {
		removeEntry( p_entry.getName(), String.valueOf( p_entry.getVirtualServer().getID() ), p_writer );
	}

	/*
	 * Today's date as yyyyMMdd, the fixed-width form stored in the "dateindexed" field.
	 */
	public static String getDateIndexed(){
		return LuceneDriver.getDateIndexed();
	}
	
	
	
}
