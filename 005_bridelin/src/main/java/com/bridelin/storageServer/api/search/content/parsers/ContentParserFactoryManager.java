package com.bridelin.storageServer.api.search.content.parsers;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.search.content.SearchConfiguration;

/**
 * Public entry point; each change is followed by a context-cache rebuild so search picks it up.
 */
public class ContentParserFactoryManager
{
	static 
	{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/api/search/content/parsers/ContentParserFactoryManager.java#12 $");
	}
	
	/**
	 * Deletes a ContentParserFactoryBase
	 *  
	 * @param p_factory  The factory to delete
	 * @param p_context  The context to use.
	 * @throws BridelinException  If an error occurs
	 */
	public static void deleteContentParserFactory(ContentParserFactoryBase p_factory, Context p_context) throws BridelinException
	{
		p_factory.delete(p_context);
        // Rebuilt only after the delete succeeds; if it fails the cache is left as is.
        SearchConfiguration.generateContextCache( p_context );
	}
	
	 /**
     *  Creates a ContentParserFactoryBase.
     * 
     *  @param p_name             The name of the ContentParserFactoryBase
     *  @param p_className        The fully qualified class name of the ContentParserFactoryBase
     *  @param p_fileExtensions   The file extensions that the parser can parse
     *  @param p_mimeTypes        The MIME types that the parser can parse
     *  @param p_context   		  The context to use.
     *  @return                   The created ContentParserFactoryBase.
     *  @exception BridelinException  	If an error occurs
    **/	
	public static ContentParserFactoryBase createContentParserFactory(String p_name, String p_className, String[] p_fileExtensions, String[] p_mimeTypes, Context p_context) throws BridelinException
	{
		ContentParserFactoryBase l_cpfb = ContentParserFactoryBase.create(p_name, p_className, p_fileExtensions, p_mimeTypes, p_context);
        // Rebuilt after the row and its attribute rows have been created.
        SearchConfiguration.generateContextCache( p_context );
        return l_cpfb;
	}
	
	/**
    *  Returns a ContentParserFactoryBase.
    * 
    *  @param p_className  The name of the ContentParserFactoryBase class to find
    *  @param p_context    The context to use.
    *  @return The ContentParserFactoryBase with the specified class name.
    *  @exception BridelinException If an error occurs
   **/
	public static ContentParserFactoryBase findByClassName(String p_className, Context p_context) throws BridelinException
	{
		return ContentParserFactoryBase.findByClassName(p_className, p_context);
	}
	
	/**
    *  Returns a ContentParserFactoryBase.
    * 
    *  @param p_name     The name of the ContentParserFactoryBase to find
    *  @param p_context  The context to use.
    *  @return         The ContentParserFactoryBase with the specified name.
    *  @exception BridelinException  If an error occurs
   **/
	public static ContentParserFactoryBase findByName(String p_name, Context p_context) throws BridelinException
	{
		return ContentParserFactoryBase.findByName(p_name, p_context);
	}
	
	/**
    *  Returns all defined ContentParserFactorys
    * 
    *  @param p_context  The context to use.
    *  @return  An array of all defined ContentParserFactories
    *  @exception BridelinException  If an error occurs
   **/
	public static ContentParserFactoryBase[] getContentParserFactories(Context p_context) throws BridelinException
	{
		// Returns null, not an empty array, when no factories are defined.
		return ContentParserFactoryBase.getParserFactories(p_context);
	}
	
	/**
    *  Returns all defined ContentParserFactoryBase class names
    * 
    *  @param p_context  The context to use.
    *  @return  An array of all defined ContentParserFactoryBase class names
    *  @exception BridelinException  If an error occurs
   **/
	public static String[] getContentParserFactoryClassNames(Context p_context) throws BridelinException
	{
		// Returns null, not an empty array, when no factories are defined.
		return ContentParserFactoryBase.getParserFactoryClassNames(p_context);
	}

	
}
