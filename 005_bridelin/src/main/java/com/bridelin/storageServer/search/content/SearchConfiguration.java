package com.bridelin.storageServer.search.content;

import com.bridelin.common.ParameterMaster;
import com.bridelin.common.StringUtil;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.MessageBundle;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.caches.CacheMaster;
import com.bridelin.common.caches.ContextCache;
import com.bridelin.common.caches.ContextCacheManager;
import com.bridelin.fileSystem.NullResource;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.admin.CriticalErrorReporterImpl;
import com.bridelin.storageServer.admin.JavaClassParameter;
import com.bridelin.storageServer.api.FileSystem;
import com.bridelin.storageServer.api.FileSystemDirectory;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.FileSystemFile;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.api.search.IndexSlice;
import com.bridelin.storageServer.api.search.content.ContentSearchFactory;
import com.bridelin.storageServer.api.search.content.IndexAdminManager;
import com.bridelin.storageServer.api.search.content.IndexingPath;
import com.bridelin.storageServer.api.search.content.SliceSet;
import com.bridelin.storageServer.api.search.content.parsers.ContentParser;
import com.bridelin.storageServer.api.search.content.parsers.ContentParserFactory;
import com.bridelin.storageServer.api.search.content.parsers.ContentParserFactoryBase;
import com.bridelin.storageServer.api.search.content.parsers.ContentParserFactoryManager;
import com.bridelin.util.MessageBundleImpl;
import com.bridelin.util.RuntimeProperties;
import com.bridelin.util.XSSLog;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.store.Directory;
import org.apache.lucene.util.Version;

import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * Singleton with the search configuration. Search configuration is loaded
 * from the global parameters. Index and slices configuration are handled
 * by the IndexManager instance.
 */
@SuppressWarnings(value = {"rawtypes", "unchecked"})
public class SearchConfiguration
{

    public enum IndexEntryTargetStatus {
        SR_NOT_AT_ALL,     // nothing should be in index for this entry
        SR_NO_CONTENT,     // only metadata should be in index for this entry
        SR_WITH_CONTENT;   // both metadata and content should be in index for this entry
    }
    
    /**
     * The kind of operation for which the index locations are checked.
     */
    public enum IndexCheckType {
        PARSING,
        INDEXING,
        SEARCHING;
    }
    
    /**
     * The class is singleton, so access to the (only) instance must be synchronized.
     * NOTE, that this is parameters we are talking about, to access to the instance where index
     * is stored, use IndexAdminManagerImpl.getIndexManager().
     */
    public synchronized static SearchConfiguration getInstance()
    {
        // The instance is published only after initialize() finishes, since this method holds the
        // class lock throughout.
        if (m_instance == null)
        {
            m_instance = new SearchConfiguration();
            m_instance.initialize();
        }
        return m_instance;
    }
    
    public static void reload()
    {
        // The index manager is reloaded before the parameters are reread; initialize() calls the
        // same reload again.
        getInstance().getIndexManager().reloadOnChangedConfiguration();
        getInstance().initialize();
    }
    
    public IndexManager getIndexManager()
    {
        return ((IndexAdminManagerImpl)getIndexAdminManager()).getIndexManager();
    }
    
    /**
     * The physical location of the default index, or null if there is none or the indexes cannot
     * be read.
     */
    public String getIndexLocation()
    {
        try
        {
            for (IndexSlice l_slice : getIndexManager().getIndexes().getAllIndexes())
            {
                if (l_slice.isDefault())
                    return l_slice.getPhysicalLocation();
            }
        }
        catch (BridelinException l_xe)
        {
            XSSLog.logException(50, "SearchConfiguration:120", "indexes cannot be loaded", l_xe);
        }
        return null;
    }

    /**
     * A new instance of the configured Lucene analyzer; if it cannot be created, the standard
     * analyzer is used instead.
     */
    public Analyzer getLuceneAnalyzer()
    {
        String l_analyzerClass = null;
        try
        {
            l_analyzerClass = Parameters.getGlobalParameter(Parameters.LUCENE_ANALYZER).getValue();
            return (Analyzer) Class.forName(l_analyzerClass).newInstance();
        }
        catch (Exception l_e)
        {
            XSSLog.logException(50, "SearchConfiguration:145", "Error instantiating Analyzer " + l_analyzerClass + ", using StandardAnalyzer instead", l_e);
            return new StandardAnalyzer(Version.LUCENE_24, StandardAnalyzer.STOP_WORDS_SET);
        }
    }

    /**
     * Removes a write lock left on the default index, for example by a writer that was not closed.
     */
    public static void clearIndexWriterLockIfExists() throws IOException
    {
        String l_location = getInstance().getIndexLocation();
        if (l_location == null)
            return;
        Directory l_directory = IndexComponentFactoryHolder.getInstance().getFactory().getIndexDirectory(l_location);
        if (IndexWriter.isLocked(l_directory))
            IndexWriter.unlock(l_directory);
    }

    public IndexAdminManager getIndexAdminManager()
    {
        return ContentSearchFactory.getIndexAdminManager();        
    }
    
    /**
     * Return the temporary parsing location for Content Search, or null
     * if the location is not valid.
     * @return - The temporary parsing location.
     */
    public synchronized String getTempLocation()
    {
        if (m_tempLocation != null && m_tempLocation.isValid()) {
            return m_tempLocation.getLocation();
        } 
        return null;
    }
    
    /**
     * Return the parsed files location for Content Search, or null
     * if the location is not valid.
     * @return - The parsed files location.
     */
    public synchronized String getParsedFilesLocation()
    {
        if (m_parsedFilesLocation != null && m_parsedFilesLocation.isValid()) {
            return m_parsedFilesLocation.getLocation();
        } 
        return null;
    }
    
    /**
     * Create the parsed files and temporary locations if they are missing.
     */
    public void initializeParsedFilesLocation() {
        // Either location may be null when invalid, in which case nothing is created.
        initializeLocation(getParsedFilesLocation());
        initializeLocation(getTempLocation());
    }
    
    /**
     * Return whether or not Index Search objects is ready to be used.
     * @return - True: Ready and usable. False: Not Ready for usage.
     */
    public boolean isSearchReady()
    {
        return Parameters.isIndexingEnabled();
    }

    /**
     * Determine if the index is properly mounted for the specified index check type, without
     * using cached results. If the locations for the check type became unavailable, a critical
     * error is reported or an error is logged.
     */
    public void checkIndexMounted(IndexCheckType p_type)
    {
        internalCheckIndexMounted(p_type, CheckedLocation.DO_NOT_USE_CACHE);
    }

    /**
     * Determine if the index is properly mounted for the specified index check type, relying
     * on cached results that are not older than the max difference between checks.
     */
    public boolean isIndexProperlyMounted(IndexCheckType p_type)
    {
        // Results of location checks younger than MAX_DIFFERENCE_BETWEEN_CHECKS ms are reused.
        return internalCheckIndexMounted(p_type, MAX_DIFFERENCE_BETWEEN_CHECKS);
    }

    /**
     * Returns whether the Event Based Indexing is enabled.
     * @return - True: Event Based Indexing is enabled. False: Not enabled.
     */
    public synchronized boolean isEventBasedIndexingEnabled()
    {
        return isSearchReady() && m_eventBasedIndexingEnabled;
    }
    
    /**
     * Return the most results a search gives back, from the MaxSearchResults search property.
     */
    public int getMaxSearchResults()
    {
        return new SearchPropFile().getMaxSearchResults();
    }

    /**
     * Return the maximum file size that can be indexed.
     * @return - The maximum file size that can be indexed (In bytes).
     */
    public synchronized long getMaxFileSizeToIndex()
    {
        return m_maxFileSizeToIndex;
    }

    /**
     * Returns a mapping from MIME type to the parser factory for it, or an empty
     * map (not <code>null</code>) if there are no parsers at all.
     * Never returns <code>null</code>.
     */
    public Map<String, ContentParserFactory> getParsersByMime(Context p_context)
        throws BridelinException
    {
        Object l_item =
            ((ContextImpl)p_context).getContextCache(ContextCacheManager.SEARCH_CONFIG).get(PARSER_BY_MIME);

        // A per-context map put in the context cache by generateContextCache() takes precedence
        // over the instance-wide map; its keys are lower-cased.
        if(l_item != null && l_item instanceof Map)
        {

            return (Map)l_item;
        }
        ContentParserFactoryBase[] l_parserFactories =
            ContentParserFactoryManager.getContentParserFactories(p_context);
        // Factories are fetched outside the lock; the map is built at most once per instance, and
        // a later applyContextCache() can replace it.
        synchronized(this) {
            if (m_parsersByMime == null) {
                loadParsers(l_parserFactories);
            }
            return m_parsersByMime;
        }
    }
    
    /**
     * Return a mapping from extension to the parser factory for it or an empty
     * map (not <code>null</code>) if there are no parsers at all.
     * Never returns <code>null</code>
     */
    public Map<String, ContentParserFactory> getParsersByExt(Context p_context)
        throws BridelinException
    {
        Object l_item =
            ((ContextImpl)p_context).getContextCache(ContextCacheManager.SEARCH_CONFIG).get(PARSER_BY_EXT);

        if(l_item != null && l_item instanceof Map)
        {

            return (Map)l_item;
        }
        ContentParserFactoryBase[] l_parserFactories =
            ContentParserFactoryManager.getContentParserFactories(p_context);
        // Same lazy build as getParsersByMime(); one loadParsers() call fills both maps.
        synchronized(this) {
            if (m_parsersByExt == null) {
                loadParsers(l_parserFactories);
            }
            return m_parsersByExt;
        }
    }

    /**
     * Get the set of extensions to skip in indexing.
     * @return - Set of extensions to skip in indexing.
     */
    public synchronized Set<String> getExtentionsToSkip()
    {
        return m_extensionsToSkip;
    }
    
    /**
     * Get the set of MIME Types to skip in indexing.
     * @return - Set of MIME Types to skip in indexing.
     */
    public synchronized Set<String> getMIMETypesToSkip()
    {
        return m_MIMETypesToSkip;
    }

    /**
     * Load the parsers into context specific maps and place those maps
     * in the context cache.
     * @param p_context the context to create the maps under.
     */
    public static void generateContextCache(
        Context p_context) throws BridelinException
    {
        ContentParserFactoryBase[] l_parserFactories =
            ContentParserFactoryManager.getContentParserFactories(p_context);
        
        Map l_parsersByExt = new HashMap();
        Map l_parsersByMime = new HashMap();

        // unlike loadParsers(), the keys are stored lower-cased here
        if(l_parserFactories != null)
        {
            for (int i = 0; i < l_parserFactories.length; i++)
            {
                String[] l_ext  = l_parserFactories[i].getParsableExtensions();
                String[] l_mime = l_parserFactories[i].getParsableMimeTypes();

                for (int j = 0; j < l_ext.length; j++) {
                    l_parsersByExt.put(l_ext[j].toLowerCase(), l_parserFactories[i]);
                }

                for (int j = 0; j < l_mime.length; j++) {
                    l_parsersByMime.put(l_mime[j].toLowerCase(), l_parserFactories[i]);
                }
            }
        }
        ContextCache l_cache = ((ContextImpl)p_context).getContextCache(ContextCacheManager.SEARCH_CONFIG);
        l_cache.add(PARSER_BY_EXT, l_parsersByExt);
        l_cache.add(PARSER_BY_MIME, l_parsersByMime);

        // Marks the search configuration for reload so the new maps get picked up through
        // applyContextCache().
        CacheMaster.setReloadSearchConfig(p_context);
    }

    public static void applyContextCache(
        ContextCache p_contextCache)
    {
        // Either entry may be missing from the cache; a null map leaves the current one in place.
        HashMap l_parsersByExt =
            (HashMap)p_contextCache.get(PARSER_BY_EXT);
        HashMap l_parsersByMime =
            (HashMap)p_contextCache.get(PARSER_BY_MIME);

        getInstance().initializeParsersFromCache(l_parsersByExt, l_parsersByMime);
    }
    
    /**
     * Return the release time interval for the index lock.
     * @return - The release time interval for the index lock.
     */
    public synchronized int getIndexLockReleaseInterval()
    {
        return m_indexLockReleaseInterval;
    }
    
    /**
     * Return whether a FileSystem entry, with the given absolute path in the 
     * specified virtual server, should be added to the index.
     * 
     * @param p_fullPath VS absolute path of the FS entry
     * @param p_virtualServer the VS to which the FS entry belongs to
     * 
     * @return IndexEntryTargetStatus
     *   SR_NOT_AT_ALL, the FS entry should not be added to the index at all
     *   SR_NO_CONTENT, only metadata of the FS entry should be added to the index
     *   SR_WITH_CONTENT, both metadata and content of the FS entry should be added to the index 
     *      
     * @throws BridelinException
     */
    public IndexEntryTargetStatus shouldBeInIndex (String p_fullPath, 
                                                   VirtualServer p_virtualServer,
                                                   Context p_context)
        throws BridelinException
    {
        boolean l_searchReady = isSearchReady();
        if (l_searchReady) {
            // Blank paths and a missing virtual server are never indexed.
            if (StringUtils.isBlank(p_fullPath) || p_virtualServer == null) {
                return IndexEntryTargetStatus.SR_NOT_AT_ALL;
            }
            FileSystemEntry l_fse = FileSystem.findEntry(p_virtualServer, p_fullPath, false, p_context);
            // A NullResource stands for a missing entry and is treated like null.
            if (l_fse != null && !(l_fse instanceof NullResource)) {
                
                //check if the entry is in any indexing path or not
                SliceSet l_slices = getIndexManager().getIndexes();
                boolean l_covered = false;
                for (IndexSlice l_slice : l_slices.getAllIndexes()) {
                    if (l_slice.covers(new IndexingPath(p_fullPath, p_virtualServer))) {
                        l_covered = true;
                        break;
                    }
                }
                
                // An entry outside every slice is never indexed, whatever its type.
                if (l_covered) {
                    //true folder or file
                    if (l_fse instanceof FileSystemFile) {
                        FileSystemFile l_file = (FileSystemFile) l_fse;
                        ContentParser l_parser = ContentParserUtil.getContentParser(l_file, p_context);
                        // A file with no matching parser still gets its metadata indexed.
                        if (l_parser == null) {
                            return IndexEntryTargetStatus.SR_NO_CONTENT;
                        }
                        return IndexEntryTargetStatus.SR_WITH_CONTENT;
                    }
                    // Entries that are neither files nor directories fall through to
                    // SR_NOT_AT_ALL.
                    if (l_fse instanceof FileSystemDirectory) {
                        return IndexEntryTargetStatus.SR_NO_CONTENT;
                    }
                }
            }
        }
        return IndexEntryTargetStatus.SR_NOT_AT_ALL;
    }
    
    //switches the index parameters to the given values
    void setIndexParameters (String p_parseBaseLocation,
                                    String p_analyzerClass,
                                    int p_indexLockReleaseInterval,
                                    boolean p_eventBasedIndexingEnabled,
                                    long p_maxFileSizeToIndex,
                                    String[] p_extensionsNotToIndex,
                                    String[] p_MIMETypesNotToIndex)
        throws BridelinException
    {
        initialize(p_parseBaseLocation, p_analyzerClass, p_indexLockReleaseInterval, 
                     p_eventBasedIndexingEnabled, p_maxFileSizeToIndex, p_extensionsNotToIndex, p_MIMETypesNotToIndex);
    }
    
    private SearchConfiguration()
    {
        
    }

    /**
     * Initialize the instance of the SearchConfiguration class. Get indexing
     * parameters and try to reload the configuration. If the parameters cannot
     * be loaded, search settings are reset.
     */
    private void initialize()
    {
        try
        {
            getIndexManager().reloadOnChangedConfiguration();
            String l_parseBaseLocation = Parameters.getParseTemporaryLocation();
            
            String l_analyzerClass = ((JavaClassParameter)Parameters.getGlobalParameter(Parameters.LUCENE_ANALYZER)).getValue();
            // A non-numeric value here throws NumberFormatException, which the handler below
            // catches along with BridelinException.
            int l_indexLockReleaseInterval = Integer.parseInt(Parameters.getGlobalParameter(Parameters.INDEX_LOCK_RELEASE_INTERVAL).getValue());
            // Only the exact upper-case string "TRUE" enables event based indexing.
            boolean l_eventBasedIndexingEnabled = Parameters.getGlobalParameter(Parameters.EVENT_BASED_INDEXING_ENABLED).getValue().equals("TRUE");
            long l_maxFileSizeToIndex = Long.parseLong(Parameters.getGlobalParameter(Parameters.MAX_FILE_SIZE_TO_INDEX).getValue());
            String[] l_extensionsNotToIndex = StringUtil.commaListToArray(Parameters.getGlobalParameter(Parameters.EXTENSIONS_NOT_TO_INDEX).getValue());
            String[] l_MIMETypesNotToIndex = StringUtil.commaListToArray(Parameters.getGlobalParameter(Parameters.MIME_TYPES_NOT_TO_INDEX).getValue());
            
            initialize(l_parseBaseLocation, l_analyzerClass, l_indexLockReleaseInterval, 
                             l_eventBasedIndexingEnabled, l_maxFileSizeToIndex, l_extensionsNotToIndex, l_MIMETypesNotToIndex);
        }
        catch (BridelinException | NumberFormatException l_xe)
        {
            // turn the search off
            reset();
            //Not necessarily error. Possibly this just means that search configuration is not set.
            // search-related operations will be turned off in any way.
            XSSLog.logException(50, 
                    "SearchConfiguration:241", 
                    "parameters cannot be loaded", 
                    l_xe);
        }
    }
    
    private void initialize (String p_parseBaseLocation, String p_analyzerClass, int p_indexLockReleaseInterval,
                                    boolean p_eventBasedIndexingEnabled, long p_maxFileSizeToIndex, 
                                    String[] p_extensionsNotToIndex, String[] p_MIMETypesNotToIndex)
        throws BridelinException
    {
        // Both a parse location and an analyzer class are required; if either is blank, search
        // settings are reset instead.
        if(StringUtils.isNotBlank(p_parseBaseLocation) && StringUtils.isNotBlank(p_analyzerClass))
        {
            // HashSet has Arrays.asList() as a constructor to make it
            // easier to set up an HashSet without manually adding everything
            Set<String> l_extensionsToSkip = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(p_extensionsNotToIndex)));
            Set<String> l_MIMETypesToSkip = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(p_MIMETypesNotToIndex)));
            
            CheckedLocation l_tempLocation = 
                CheckedLocation.getLocationInstance(getSubdirectoryName(p_parseBaseLocation, TEMP_DIRECTORY_NAME));
            CheckedLocation l_parsedFilesLocation = 
                CheckedLocation.getLocationInstance(getSubdirectoryName(p_parseBaseLocation, PARSED_DIRECTORY_NAME));
            
            // The new values are built first and swapped in under one lock so readers never see a
            // half-applied configuration.
            synchronized (this)
            {

                //Set index settings.
                m_indexLockReleaseInterval = p_indexLockReleaseInterval;
                m_eventBasedIndexingEnabled = p_eventBasedIndexingEnabled;
                m_maxFileSizeToIndex = p_maxFileSizeToIndex;
                m_extensionsToSkip = l_extensionsToSkip;
                m_MIMETypesToSkip = l_MIMETypesToSkip;
                
                m_tempLocation = l_tempLocation;
                m_parsedFilesLocation = l_parsedFilesLocation;
            }
        }
        else
        {
            // turn the search off
            reset();
        }
    }
    
    /**
     * Build the maps from extensions and MIME types to the given parser
     * factories and store them in this instance.
     */
    private void loadParsers (ContentParserFactoryBase[] p_factories)
    {
        Map<String, ContentParserFactory> l_parsersByMime = new HashMap<String, ContentParserFactory>();
        Map<String, ContentParserFactory> l_parsersByExt = new HashMap<String, ContentParserFactory>();

        if (p_factories != null) {
            // build the maps from Mime types and extensions to ContentParserFactory
            for (ContentParserFactoryBase l_cpf : p_factories) {
                for (String l_ext : l_cpf.getParsableExtensions()) {
                    // Keys keep their original case here, unlike generateContextCache(); when two
                    // factories claim the same key the later one wins.
                    l_parsersByExt.put(l_ext, l_cpf);
                }
    
                for (String l_mime : l_cpf.getParsableMimeTypes()) {
                    l_parsersByMime.put(l_mime, l_cpf);
                }
            }

            // log the registrations if search trace enabled
            if (XSSLog.m_bSearchTrace == true) {
                for (String l_ext : l_parsersByExt.keySet()) {
                    XSSLog.log(
                               48,
                               "SearchConfiguration:133",
                               "Registered ContentParserFactories by File Extension:");
                    ContentParserFactory l_cpf = l_parsersByExt.get(l_ext);
                    XSSLog.log(48,
                               "",
                               "                        " + l_ext + "=" + 
                               l_cpf.getClass().getName());
                }
    
                for (String l_mime : l_parsersByMime.keySet()) {
                    XSSLog.log(48,
                               "SearchConfiguration:133",
                               "Registered ContentParserFactories by File Extension:");
                    ContentParserFactory l_cpf = l_parsersByMime.get(l_mime);
                    XSSLog.log(48,
                               "",
                               "                        " + l_mime + "=" + 
                               l_cpf.getClass().getName());
                }
            }
        }
        // Maps produced here are never null, so this always replaces both fields.
        initializeParsersFromCache(l_parsersByExt, l_parsersByMime);
    }

    /**
     * Update the class' ContentParser instances from the given
     * maps.
     * @param p_parsersByExt the map of extentions to ContentParserFactory.
     * @param p_parsersByMime the map of mime types to ContentParserFactory.
     */
    private synchronized void initializeParsersFromCache(
        Map<String, ContentParserFactory> p_parsersByExt,
        Map<String, ContentParserFactory> p_parsersByMime)
    {
        // A null map keeps the previous mapping instead of clearing it.
        if(p_parsersByExt != null){
            m_parsersByExt = p_parsersByExt;
        }
        if(p_parsersByMime != null){
            m_parsersByMime = p_parsersByMime;
        }
    }
    
    /**
     * Reset the locations and other parameters of the SearchConfiguration,
     * which turns the search settings off.
     */
    private void reset()
    {
        synchronized(this)
        {
            // Empty locations are never valid, so getTempLocation() and getParsedFilesLocation()
            // return null after a reset.
            m_tempLocation = CheckedLocation.getLocationInstance("");
            m_parsedFilesLocation = CheckedLocation.getLocationInstance("");
            // Sentinel values that mark the configuration as off: interval -1 and the smallest
            // possible long as the size limit.
            m_indexLockReleaseInterval = -1;
            m_eventBasedIndexingEnabled = false;
            m_maxFileSizeToIndex = Long.MIN_VALUE;
            m_extensionsToSkip = java.util.Collections.EMPTY_SET;
            m_MIMETypesToSkip = java.util.Collections.EMPTY_SET;
        }
    }
    
    /**
     * Given the parent directory and the subdirectory name return the location of
     * the subdirectory. It doesn't actually do anything, just append the subdirectory
     * to the parent to get the subdirectory location.
     * @param p_parentDirectory - The parent directory where the subdirectory resides in.
     * @param p_childDirectoryName - The name of the subdirectory
     * @return - Path to the subdirectory.
     */
    private static String getSubdirectoryName(String p_parentDirectory, String p_childDirectoryName)
    {
        //assume thereis no separator in parentDirectory
        return p_parentDirectory + FileSystems.getDefault().getSeparator() + p_childDirectoryName;
    }
    
    /**
     * Test that the locations needed for the given check type are available and
     * update the availability flags. If a feature became unavailable, a critical
     * error is reported or an error is logged.
     * @param p_type - The type of check we are doing.
     * @param p_maxAge -  See CheckedLocation.isWritable(long) for details.
     * @return - True: It is writable and available, False not.
     */
    private boolean internalCheckIndexMounted(IndexCheckType p_type, long p_maxAge)
    {
        boolean l_searchReady = true;
        boolean l_returnValue = false;
        boolean l_indexingAvailable = true;
        boolean l_parsingAvailable = true;
        boolean l_searchingAvailable = true;
        CheckedLocation l_tempLocation = null;
        CheckedLocation l_parsedFilesLocation = null;
        
        // Fields are copied under the lock so the slow location checks below run without holding
        // it.
        synchronized (this)
        {
            l_searchReady = isSearchReady();
            l_tempLocation = m_tempLocation;
            l_parsedFilesLocation = m_parsedFilesLocation;
            l_indexingAvailable = m_indexingAvailable;
            l_parsingAvailable = m_parsingAvailable;
            l_searchingAvailable = m_searchingAvailable;
        }
        
        // With indexing disabled there is nothing to check, so the index is treated as properly
        // mounted.
        if (!l_searchReady)
        {
            return true;
        }
        
        boolean l_indexingSwitchedOff = false;
        boolean l_parsingSwitchedOff = false;
        boolean l_searchingSwitchedOff = false;
        List<String> l_switchedOff = new ArrayList<String>();
        
        
        if (IndexCheckType.INDEXING == p_type)
        {
            l_switchedOff = getUnavailableLocations(p_type, p_maxAge);
            // Indexing needs every slice location to pass and, in addition, the parsed files
            // location to be writable; note this reads the field rather than the snapshot taken
            // above.
            boolean l_indexingEnabled = (l_switchedOff.isEmpty() && m_parsedFilesLocation.isWritable(p_maxAge));
            // Only a transition from available to unavailable counts as switched off, so the
            // critical error or log entry fires once per outage rather than on every failed check.
            l_indexingSwitchedOff = (l_indexingAvailable && !l_indexingEnabled);
            l_returnValue = l_indexingEnabled;
            synchronized (this)
            {
                m_indexingAvailable = l_indexingEnabled;
            }
        }
        else if (IndexCheckType.PARSING == p_type)
        {
            // The property is read in megabytes and scaled by 1,000,000, so the default of 200
            // gives a threshold of 200,000,000 bytes of free space required in each of the temp
            // and parsed locations.
            long l_threshold = 1000000 * RuntimeProperties.getInstance().getLongValue("SearchConfiguration.indexMinSpace", 200l);
            boolean l_parsingEnabled = (l_tempLocation.isWritable(p_maxAge) && 
                                        (l_tempLocation.getFreeSpace(p_maxAge) > l_threshold) &&
                                         l_parsedFilesLocation.isWritable(p_maxAge) &&
                                        (l_parsedFilesLocation.getFreeSpace(p_maxAge) > l_threshold));
            l_parsingSwitchedOff = (l_parsingAvailable && !l_parsingEnabled);
            l_returnValue = l_parsingEnabled;
            synchronized (this)
            {
                m_parsingAvailable = l_parsingEnabled;
            }
        }
        else if (IndexCheckType.SEARCHING == p_type)
        {
            l_switchedOff = getUnavailableLocations(p_type, p_maxAge);
            boolean l_searchingEnabled = l_switchedOff.isEmpty();
            l_searchingSwitchedOff = (l_searchingAvailable && !l_searchingEnabled);
            l_returnValue = l_searchingEnabled;
            synchronized (this)
            {
                m_searchingAvailable = l_searchingEnabled;
            }
        }

        //check again double locking search configurtation
        if (l_indexingSwitchedOff || l_parsingSwitchedOff || l_searchingSwitchedOff)
        {
            synchronized (this)
            {
                // The configuration may have been reloaded while the checks ran outside the lock;
                // comparing the snapshotted locations with the current ones detects that, and a
                // stale result is not reported.
                boolean l_configValid = StringUtils.equals(l_tempLocation.getLocation(), m_tempLocation.getLocation()) && 
                                        StringUtils.equals(l_parsedFilesLocation.getLocation(), m_parsedFilesLocation.getLocation());
                //config changed return true since config has been picked up and values were cleared (see initialize())
                if (!l_configValid || (l_searchReady && !isSearchReady()) || (!l_searchReady && isSearchReady()))
                {
                    return true;
                }
            }
            
            // Depending on the parameter, a lost location is raised as a critical error or only
            // logged.
            if (Parameters.reportCriticalErrorOnUnmountIndex())
            {
                MessageBundle l_msgBundle = MessageBundleImpl.getStorageServerMessageBundle(Parameters.getDefaultLanguage());
                StringBuilder l_missing = new StringBuilder();
                String l_feature = null;
                if (IndexCheckType.INDEXING == p_type)
                {
                    // For indexing the failed slice locations come first, followed by the parsed
                    // files location.
                    if (!l_switchedOff.isEmpty())
                    {
                        l_missing.append(Arrays.toString(l_switchedOff.toArray(new String[0])));
                        l_missing.append(", ");
                    }                
                    l_missing.append(l_parsedFilesLocation.getLocation());
                    l_feature = l_msgBundle.getString("XM_ERROR_INDEX_FEATURE");
                }
                else if (IndexCheckType.PARSING == p_type)
                {
                    l_missing.append(l_tempLocation.getLocation());
                    l_missing.append(", ");
                    l_missing.append(l_parsedFilesLocation.getLocation());
                    l_feature = l_msgBundle.getString("XM_ERROR_PARSE_FEATURE");
                }
                else if (IndexCheckType.SEARCHING == p_type)
                {
                    l_missing.append(Arrays.toString(l_switchedOff.toArray(new String[0])));
                    l_feature = l_msgBundle.getString("XM_ERROR_SEARCH_FEATURE");
                }
                String l_message = l_msgBundle.getFormattedString("XM_ERROR_INDEX_DIR_MISSING_DETAILS", new Object[]{
                    ParameterMaster.getServerIPAddress(),
                    String.valueOf(ParameterMaster.getServerInternalAdminPort()),
                    l_missing,
                    l_feature});
                CriticalErrorReporterImpl.getInstance().reportCriticalError(17, l_message);
            }
            else
            {
                XSSLog.log(
                        50,
                        "SearchConfiguration:497",
                        "Indexing location or its sub-folders are not " +
                        "accessible in the local file system. Content search subsystem is blocked " +
                        "on this server.");
            }
        }
        
        return l_returnValue;
    }
    
    // Returns the physical locations of slices whose check failed; searching looks only at
    // production slices, parsing and indexing at all slices. On an error getting slices the list
    // stays empty, so the check passes.
    private List<String> getUnavailableLocations(IndexCheckType p_type, long p_maxAge)
    {
        IndexManager l_mgr = getIndexManager();
        List<String> l_switchedOff = new ArrayList<String>();
        try
        {
            SliceSet l_sliceSet = l_mgr.getIndexes();
            Set<IndexSlice> l_toCheck = null;
            if (p_type == IndexCheckType.SEARCHING)
            {
                l_toCheck = l_sliceSet.getProductionIndexes();
            }
            else
            {
                l_toCheck = l_sliceSet.getAllIndexes();
            }
            for (IndexSlice l_slice : l_toCheck)
            {
                // The cast assumes every slice comes from this package's implementation.
                IndexSliceImpl l_checked = (IndexSliceImpl) l_slice;
                
                LuceneDriver l_driver = l_checked.getLuceneDriver();
                if (!l_driver.checkIndexLocation(p_type, p_maxAge))
                {
                    l_switchedOff.add(l_checked.getPhysicalLocation());
                }
            }
        }
        catch (BridelinException l_xe)
        {
            XSSLog.logException(
                                50,
                                "SearchConfiguration:586",
                                "Error getting index slices",
                                l_xe);
        }
        
        return l_switchedOff;
    }
    
    /**
     * Create the given directory if it doesn't exist yet and its parent is writable.
     * @param p_locationToCreate The directory to create.
     */
    private static void initializeLocation(String p_locationToCreate) {
        if (StringUtils.isNotBlank(p_locationToCreate)) {
            // Creates only the last directory level and only when its parent is writable; a path
            // without a parent would make getParent() return null.
            String l_parent = Paths.get(p_locationToCreate).getParent().toString();
            if (! ContentParserUtil.pathExists(p_locationToCreate) 
                    && ContentParserUtil.pathWritable(l_parent)) {
                try {
                    Files.createDirectory(Paths.get(p_locationToCreate));
                } catch (FileAlreadyExistsException fae) {
                    // already created, just ignore
                } catch (IOException l_e) {
                    XSSLog.logException(
                        37,
                        "SearchConfiguration:641",
                        "Could not initialize parsed files location at " + p_locationToCreate,
                        l_e);
                }
            }
        }
    }
    
    private static SearchConfiguration m_instance = null;
    
    // Parameters which are cached in this singleton
    private CheckedLocation m_tempLocation = CheckedLocation.getLocationInstance("");
    private CheckedLocation m_parsedFilesLocation  = CheckedLocation.getLocationInstance("");
    private boolean m_indexingAvailable = true;
    private boolean m_parsingAvailable = true;
    private boolean m_searchingAvailable = true;
    private int m_indexLockReleaseInterval;
    private boolean m_eventBasedIndexingEnabled;
    private long m_maxFileSizeToIndex;
    private Map<String, ContentParserFactory> m_parsersByMime;
    private Map<String, ContentParserFactory> m_parsersByExt;
    private Set<String> m_extensionsToSkip;
    private Set<String> m_MIMETypesToSkip;
   
    private static final String PARSER_BY_EXT = "PARSER_BY_EXT";
    private static final String PARSER_BY_MIME = "PARSER_BY_MIME";
    private static final String TEMP_DIRECTORY_NAME = "temp";
    private static final String PARSED_DIRECTORY_NAME = "xyparsed";
    private static final long MAX_DIFFERENCE_BETWEEN_CHECKS = 5000l;

    static {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/search/content/SearchConfiguration.java#42 $");
    }
}
