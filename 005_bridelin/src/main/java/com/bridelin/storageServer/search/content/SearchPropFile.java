/*
 * Reads the Search resource bundle once, in the constructor, and keeps every search setting in
 * fields that the getters return unchanged. The bundle is looked up by the base name "Search" and,
 * failing that, by the package-qualified name. Missing keys never throw: string settings become
 * "", list settings an empty array, and number settings -1 or a given default. The list of content
 * parser factory class names also drives a second lookup. For each name, keys made of the name
 * plus "@supportedMIME" or "@supportedEXT" are read into maps keyed by that name.
 */
package com.bridelin.storageServer.search.content;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.util.XSSLog;

import java.util.HashMap;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * 
 *	Class will load up and manipulate all the values in the Search.properties file.
 *
 * $Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/search/content/SearchPropFile.java#20 $
 */

public class SearchPropFile implements SearchProperties{
	static
	  {
	  	ClassVersionCache.addClass( "$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/search/content/SearchPropFile.java#20 $" );
	  }

	/**
	 * If neither bundle name resolves, the failure is logged and every field keeps its Java
	 * default: null, 0 or false.
	 */
	public SearchPropFile()
	{
		ResourceBundle l_luceneProp = null;
		
		try
		{
			// getBundle throws MissingResourceException when no bundle exists under this name,
			// which triggers the package-qualified fallback below.
			l_luceneProp = ResourceBundle.getBundle("Search");
		}catch( java.util.MissingResourceException l_mre )
		{
			//Additional check to see if property file could be located in component
			try
			{
				l_luceneProp = ResourceBundle.getBundle("com.bridelin.storageServer.search.content.Search");
			}catch( java.util.MissingResourceException l_MRE)
			{
				XSSLog.logException(49, "SearchPropFile:42", "Can't load Search.properties file", l_mre);
			}
		}
			
		if( l_luceneProp != null )
		{
			m_indexLocation = getSingleValueStringProperty( l_luceneProp, "IndexLocation", true);
			m_luceneAnalyzer = getSingleValueStringProperty( l_luceneProp, "LuceneAnalyzer", true);
			// Only a value equal to "true" in any letter case enables this. "yes" or a missing key
			// (read as "") gives false.
			m_eventBasedIndexingEnabled = getSingleValueStringProperty( l_luceneProp, "EventBasedIndexingEnabled", true ).toLowerCase().equals("true");
			// Integer settings go through Integer.parseInt, so a non-numeric value throws
			// NumberFormatException out of this constructor; a missing one yields -1.
			m_maxSearchResults = getSingleValueIntProperty( l_luceneProp, "MaxSearchResults", true );
			m_maxFileSizeToIndex = getSingleValueIntProperty( l_luceneProp, "MaxFileSizeToIndex", true );
			m_extensionsNotToIndex = getMultiValueStringProperty( l_luceneProp, "ExtensionsNotToIndex", true);
			// This one setting is optional: when absent it defaults to 100, and nothing is logged.
			m_indexLockReleaseEventInterval = getSingleValueIntProperty( l_luceneProp, "IndexLockReleaseEventInterval", 100, false );

			//set up the parsers
			m_contentParserFactories = getMultiValueStringProperty( l_luceneProp, "ContentParserFactories", true );
			// Must run after m_contentParserFactories is read, because its names become the map
			// keys. The per-factory keys are optional, so a missing one silently maps to an empty
			// array.
			m_supportedMimeTypes = getHashMapValueFromProperty( l_luceneProp, m_contentParserFactories, "@supportedMIME", false );
			m_supportedExtentions = getHashMapValueFromProperty( l_luceneProp, m_contentParserFactories, "@supportedEXT", false );

			//seting command line parser properties
			m_commandLineCommand = getSingleValueStringProperty( l_luceneProp, "CommandLineContentParserCommand", true );
			m_commandLineArgs = getMultiValueStringProperty( l_luceneProp, "CommandLineContentParserArguments", true );
			m_commandLineEnv = getMultiValueStringProperty( l_luceneProp, "CommandLineContentParserEnvironment", true );
			m_timeoutSeconds = getSingleValueIntProperty( l_luceneProp, "CommandLineContentParserTimeout", true );
			
			m_openOfficeExe = getSingleValueStringProperty( l_luceneProp, "OpenOfficeExe", true );
			m_openOfficeServer = getSingleValueStringProperty(l_luceneProp, "OpenOfficeServer", true );
			m_openOfficePort = getSingleValueIntProperty( l_luceneProp, "OpenOfficePort", true);
		}
	}
	
	public String getIndexLocation(){
		return m_indexLocation;
	}
	
	public boolean isEventBasedIndexingEnabled(){
		return m_eventBasedIndexingEnabled;
	}
	
	public String getLuceneAnalyzer(){
		return m_luceneAnalyzer;
	}
	
	public int getMaxSearchResults(){
		return m_maxSearchResults;
	}

	public int getMaxFileSizeToIndex(){
		return m_maxFileSizeToIndex;
	}

	public String[] getExtensionsNotToIndex(){
		return m_extensionsNotToIndex;
	}
	
	public int getIndexLockReleaseEventInterval()
	{
		return m_indexLockReleaseEventInterval;
	}
	
	public String[] getContentParserFactories()
	{
		return m_contentParserFactories;
	}

	public String[] getSupportedExtentions( String p_contentParserFactoryClassName )
	{
		// Returns null for a class name that was not in the configured factory list, because the
		// map only has keys for those names.
		return (String[])m_supportedExtentions.get( p_contentParserFactoryClassName );
	}

	public String[] getSupportedMimeTypes( String p_contentParserFactoryClassName )
	{
		return (String[])m_supportedMimeTypes.get( p_contentParserFactoryClassName );
	}

	//methods for the command line parser

	public String getCommandLineParserCommand()
	{
		return m_commandLineCommand;
	}
	
	public String[] getCommandLineParserArguments()
	{
		return m_commandLineArgs;
	}

	public String[] getCommandLineParserEnv()
	{
		return m_commandLineEnv;
	}

	public int getCommandLineParserTimeoutSeconds()
	{
		return m_timeoutSeconds;
	}
	
	
	public String getOpenOfficeExe()
	{
		return m_openOfficeExe;
	}
	
	public String getOpenOfficeServer()
	{
		return m_openOfficeServer;
	}
	
	public int getOpenOfficePort()
	{
		return m_openOfficePort;
	}

	/*
	 *get a value off the SearchProperty file with a comma seperator
	 */
	 private String[] getMultiValueStringProperty( ResourceBundle p_bundle, String p_propName, boolean p_logMissingResourceError ){
		// An empty array is returned when the key is missing, so callers can loop without a null
		// check.
		String[] l_return = new String[0];
		try{
			String l_propValue = p_bundle.getString( p_propName );
			// StringTokenizer merges consecutive commas, and each token is trimmed. For example, "
			// pdf , doc,,txt" gives pdf, doc and txt, while "a, ,b" gives a, an empty string and
			// b.
			StringTokenizer l_t = new StringTokenizer( l_propValue, "," );
			Vector l_props = new Vector();
			while( l_t.hasMoreTokens() )
				l_props.add( l_t.nextToken().trim() );
			l_return = (String[])l_props.toArray( new String[l_props.size()] );
			
		}catch( MissingResourceException l_mre ){
			// we may not always want to report a MissingResourceException
			if( p_logMissingResourceError )
				XSSLog.logException( 50, "SearchPropFile:132", "Can't load property " + p_propName, l_mre );
		}
		return l_return;
	
	}
	
	/*
	 * method that loads a string value in from the properties file and is just
	 * one single string
	 */
	private String getSingleValueStringProperty( ResourceBundle p_bundle, String p_propName, boolean p_logMissingResourceError )
	{
		// "" doubles as the missing marker for the number readers, so a key present with an empty
		// value looks the same as an absent one.
		String l_return = "";
		try{
			l_return = p_bundle.getString( p_propName );
		}catch( MissingResourceException l_mre ){
			// we may not always want to report a MissingResourceException
			if( p_logMissingResourceError )
				XSSLog.logException( 50, "SearchPropFile:166", "Can't load property " + p_propName, l_mre );
		}
		return l_return;
	}

	/*
	 * method that loads a string value in from the properties file and is just
	 * one single number
	 */
	private int getSingleValueIntProperty( ResourceBundle p_bundle, String p_propName, boolean p_logMissingResourceError )
	{
		String l_stringValue = getSingleValueStringProperty( p_bundle, p_propName, p_logMissingResourceError );
		if( !l_stringValue.equals( "" ) ) return Integer.parseInt( l_stringValue );
		// -1 also results from a key with an empty value.
		return -1;//returned when error is needed or there was no property in the file
	}

	private int getSingleValueIntProperty( ResourceBundle p_bundle, String p_propName, int l_default, boolean p_logMissingResourceError )
	{
		String l_stringValue = getSingleValueStringProperty( p_bundle, p_propName, p_logMissingResourceError );
		if( !l_stringValue.equals( "" ) ) return Integer.parseInt( l_stringValue );
		return l_default;//returned when error is needed or there was no property in the file
	}

	private HashMap getHashMapValueFromProperty( ResourceBundle p_bundle, String[] p_keys, String p_suffix, boolean p_logMissingResourceError )
	{
		HashMap l_hashMap = new HashMap();
		// Each factory name gets an entry even when its key is missing, so the map size always
		// equals the number of configured factories.
		for( int i = 0 ; i < p_keys.length ; i++ )
			l_hashMap.put( p_keys[i], getMultiValueStringProperty( p_bundle, p_keys[i]+p_suffix, p_logMissingResourceError ) );
		return l_hashMap;
	}


	
	
	
	private String m_indexLocation;
	private String m_luceneAnalyzer;
	private boolean m_eventBasedIndexingEnabled;
	private int m_maxSearchResults;
	private int m_maxFileSizeToIndex;
	private String[] m_extensionsNotToIndex;
	private int m_indexLockReleaseEventInterval;

	//list of ContentParserFactories.
	private String[] m_contentParserFactories;
	private HashMap m_supportedExtentions;
	private HashMap m_supportedMimeTypes;

	//command line parser variables
	private String m_commandLineCommand;
	private String[] m_commandLineArgs;
	private String[] m_commandLineEnv;
	private int m_timeoutSeconds;
	
	//variables for OpenOffice
	private String m_openOfficeExe;
	private String m_openOfficeServer;
	private int m_openOfficePort;
	
	
	
}
