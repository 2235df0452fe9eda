package com.bridelin.storageServer.search.content;

/**
 * 
 * Interface to manipulate the Search.properties file.
 */
public interface SearchProperties
{
	/**
	 * method to grab the Index location from the property file
	 */
	public String getIndexLocation();
	
	/**
	 * method to grab the list of ContentParserFactories that are 
	 * configured in the search.properties file.
	 * @return - String[]
	 */
	public String[] getContentParserFactories();

	/**
	 * method to get the number of max search results to send back to the UI
	 */
	public int getMaxSearchResults();
	
	/**
	 * 
	 * @return the max file size only file sizes <= to this number will be indexed
	 */
	public int getMaxFileSizeToIndex();
	
	/**
	 * 
	 * @return a String[] that has all the extensions that you do not want indexed.
	 */
	public String[] getExtensionsNotToIndex();
	
	/**
	 * Method to get the list of supported extensions for the specified ContentParserFactory.
	 * @return String[] - list of file extentions
	 * @param p_contentParserFactoryClassName - name of the ContentParserFactory to load extensions for
	 */
	public String[] getSupportedExtentions( String p_contentParserFactoryClassName );
	
	/**
	 * Method to get the list of supported MimeTypes for the specified ContentParserFactory.
	 * @return String[] - list of MIME types
	 * @param p_contentParserFactoryClassName - name of the ContentParserFactory to load MIME types for
	 */
	public String[] getSupportedMimeTypes( String p_contentParserFactoryClassName );
	
	/**
	 * 
	 * @return a String that is to name the analyzer you want to use
	 */
	 public String getLuceneAnalyzer();
	 
	/**
	 * 
	 * @return true if the event-based indexing is set to "on", false otherwise
	 */
	public boolean isEventBasedIndexingEnabled();
	
	/**
	 * Max time between Index lock releases triggered by events during indexing process
	 */
	public int getIndexLockReleaseEventInterval();
	
}
