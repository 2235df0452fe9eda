/*
 * Copies search settings from a SearchProperties source into the global Parameters and the stored
 * content parser factory records. The source is an instance of a class named CustomSearchProps,
 * created by reflection, or a SearchPropFile when that cannot be made. Each scalar setting is
 * turned into a string, compared with the current global parameter value, and written with the
 * caller's context only when it differs. Then, for each configured parser factory class name, its
 * extensions and mime types are read, filled with built-in defaults for four known factories when
 * empty, and used to create a new factory record or overwrite the existing one.
 */
package com.bridelin.storageServer.api.search.content;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.admin.StringArrayParameter;
import com.bridelin.storageServer.admin.api.Parameter;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.api.search.content.parsers.ContentParserFactoryBase;
import com.bridelin.storageServer.api.search.content.parsers.ContentParserFactoryManager;
import com.bridelin.storageServer.search.content.SearchPropFile;
import com.bridelin.storageServer.search.content.SearchProperties;
import com.bridelin.storageServer.search.content.SearchUtil;
import com.bridelin.util.XSSLog;

/**
 * The ContentSearchUtil class is a Utility class for common actions against Content Search data
 */
public class ContentSearchUtil
{   
    /**
     * Migrates the existing search properties into the global Parameters and content parser factories.
     */
    public static void migrateExistingProperty(Context p_context) throws InternalException, BridelinException
    {
        // first compare the property values with that set in Parameters and update if different
        
        SearchProperties l_luceneProp = null;
        // The class is looked up by the bare name CustomSearchProps and needs a public no-argument
        // constructor. Each of the three caught failures is only logged, and only when search
        // tracing is on, leaving l_luceneProp null. A ClassCastException from the cast is not
        // caught and propagates.
        try
        {
            l_luceneProp = (SearchProperties)
                Class.forName("CustomSearchProps").newInstance();
        }
        catch (InstantiationException l_ie)
        {
            if (XSSLog.m_bSearchTrace)
                XSSLog.log(48, "SearchUtil:294", "no CustomSearchProps present using properties file instead");
        }
        catch (IllegalAccessException l_iae)
        {
            if (XSSLog.m_bSearchTrace)
                XSSLog.log(48, "SearchUtil:296", "no CustomSearchProps present using properties file instead");
        }
        catch (ClassNotFoundException l_cnfe)
        {
            if (XSSLog.m_bSearchTrace)
                XSSLog.log(48, "SearchUtil:298", "no CustomSearchProps present using properties file instead");
        }

        // Reached whenever the custom class could not be created, so the file-based properties are
        // the normal path.
        if (l_luceneProp == null)
        {
            l_luceneProp = new SearchPropFile();
        }



        // Same pattern for every scalar setting: take the property, compare it as a string with
        // the global parameter's value, and call setParameterValue only when they differ.
        String l_indexLocation = l_luceneProp.getIndexLocation();
        Parameter l_indexLocationParam = Parameters.getGlobalParameter(Parameters.INDEX_LOCATION);
        if (!l_indexLocationParam.getValue().equals(l_indexLocation))
            l_indexLocationParam.setParameterValue(l_indexLocation, p_context);
            
        // The boolean is rendered as "TRUE" or "FALSE" before comparing, so a stored value of
        // "true" does not match "TRUE" and is rewritten.
        String l_eventBasedIndexingEnabled = l_luceneProp.isEventBasedIndexingEnabled()?"TRUE":"FALSE";
        Parameter l_eventBasedIndexingEnabledParam = Parameters.getGlobalParameter(Parameters.EVENT_BASED_INDEXING_ENABLED);
        if (!l_eventBasedIndexingEnabledParam.getValue().equals(l_eventBasedIndexingEnabled))
            l_eventBasedIndexingEnabledParam.setParameterValue(l_eventBasedIndexingEnabled, p_context);

        // The int limit is compared in decimal text form, for example 1024 becomes "1024".
        String l_maxFileSizeToIndex = Integer.valueOf(l_luceneProp.getMaxFileSizeToIndex()).toString();
        Parameter l_maxFileSizeToIndexParam = Parameters.getGlobalParameter(Parameters.MAX_FILE_SIZE_TO_INDEX);
        if (!l_maxFileSizeToIndexParam.getValue().equals(l_maxFileSizeToIndex))
            l_maxFileSizeToIndexParam.setParameterValue(l_maxFileSizeToIndex, p_context);

        String l_luceneAnalyzer = l_luceneProp.getLuceneAnalyzer();
        Parameter l_luceneAnalyzerParam = Parameters.getGlobalParameter(Parameters.LUCENE_ANALYZER);
        if (!l_luceneAnalyzerParam.getValue().equals(l_luceneAnalyzer))
            l_luceneAnalyzerParam.setParameterValue(l_luceneAnalyzer, p_context);
   
        // The extension array is joined into one delimited string for comparison. The cast
        // requires the global parameter to be a StringArrayParameter, otherwise a
        // ClassCastException is thrown.
        String l_extensionsNotToIndex = SearchUtil.getDelimitedString(l_luceneProp.getExtensionsNotToIndex());
        StringArrayParameter l_extensionsNotToIndexParam = (StringArrayParameter) Parameters.getGlobalParameter(Parameters.EXTENSIONS_NOT_TO_INDEX);
        if (!l_extensionsNotToIndexParam.getValue().equals(l_extensionsNotToIndex))
            l_extensionsNotToIndexParam.setParameterValue(l_extensionsNotToIndex, p_context);
           
        // Each class name listed here is looked up or created as a content parser factory record
        // below.
        String[] l_parserFactoriesProp = l_luceneProp.getContentParserFactories();
        
        for (int i=0; i<l_parserFactoriesProp.length; i++)
        {
            String l_parserFactoryClassName = l_parserFactoriesProp[i];
            String[] l_extensions = l_luceneProp.getSupportedExtentions(l_parserFactoryClassName);
            String[] l_mimes = l_luceneProp.getSupportedMimeTypes(l_parserFactoryClassName);
        
            // Defaults apply only when the properties give no extensions. The class names must
            // match exactly, and any other factory keeps the null or empty array it was given.
            if (l_extensions == null || l_extensions.length == 0) 
            {
                if ("com.bridelin.storageServer.search.content.parsers.HTMLContentParserFactory".equals(l_parserFactoryClassName))
                    l_extensions = new String [] {"html", "htm"};
                else if ("com.bridelin.storageServer.search.content.parsers.TextContentParserFactory".equals(l_parserFactoryClassName))
                    l_extensions = new String [] {"txt", "text", "asc"};
                else if ("com.bridelin.storageServer.search.content.parsers.PDFContentParserFactory".equals(l_parserFactoryClassName))
                    l_extensions = new String [] {"pdf"};
                else if ("com.bridelin.storageServer.search.content.parsers.WordContentParserFactory".equals(l_parserFactoryClassName))
                    l_extensions = new String [] {"doc", "dot"};
            }
            
            // Mime type defaults follow the same rule, using the same four class names.
            if (l_mimes == null || l_mimes.length == 0)
            {
                if ("com.bridelin.storageServer.search.content.parsers.HTMLContentParserFactory".equals(l_parserFactoryClassName))
                    l_mimes = new String [] {"text/html"};
                else if ("com.bridelin.storageServer.search.content.parsers.TextContentParserFactory".equals(l_parserFactoryClassName))
                    l_mimes = new String [] {"text/plain"};
                else if ("com.bridelin.storageServer.search.content.parsers.PDFContentParserFactory".equals(l_parserFactoryClassName))
                    l_mimes = new String [] {"application/pdf"};
                else if ("com.bridelin.storageServer.search.content.parsers.WordContentParserFactory".equals(l_parserFactoryClassName))
                    l_mimes = new String [] {"application/msword"};            
            }
            // A null result means no factory record exists yet for this class name.
            ContentParserFactoryBase l_contentParserFactoryToMigrate = 
                ContentParserFactoryManager.findByClassName(l_parserFactoryClassName, p_context);
            
            
            if (l_contentParserFactoryToMigrate == null)
            {
                // The class name is passed as both the factory's name and its implementing class.
                ContentParserFactoryManager.createContentParserFactory(
                        l_parserFactoryClassName, l_parserFactoryClassName, l_extensions, l_mimes, p_context);
            }
            else
            {
                try
                {
                    // The two setters are separate calls, so if the mime type update fails, the
                    // extension update has already run.
                    l_contentParserFactoryToMigrate.setParsableExtensions(l_extensions, p_context);
                    l_contentParserFactoryToMigrate.setParsableMimeTypes(l_mimes, p_context);
                }
                catch (BridelinException l_xe)
                {
                    // Logging and then rethrowing stops the migration at this factory. Parameters
                    // and factories handled earlier keep the values already written.
                    XSSLog.logException(50, "SearchUtil:467", "Error occurred while updating properties during migration", l_xe);
                    throw l_xe;
                }
            }
        }
    }

    /**
     * Registers this class's revision identifier string with ClassVersionCache when the class
     * loads.
     */
    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/releases/7.2.119/wfs/src/com/bridelin/storageServer/api/search/content/ContentSearchUtil.java#1 $");
    }
   
}
