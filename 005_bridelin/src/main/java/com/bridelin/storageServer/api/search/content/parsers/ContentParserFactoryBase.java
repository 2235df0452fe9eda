/*
 * Stores the configuration of a content parser factory in a database table: display name,
 * comma-separated file extensions and MIME types, a numeric id, and named custom attributes. Every
 * query goes through a SearchParserFactorySql object looked up by this base class's name. An
 * instance loads its row lazily: the first getter call finds the row by the runtime subclass's
 * class name and marks the object loaded. Instances built by the static finders are instead filled
 * straight from the row they were read from. Setters load first, change one field, write the whole
 * row back, and then rebuild the search configuration cache for the context. The static methods
 * create, list and look up factories, building each subclass by reflection and substituting a
 * NullContentParserFactory when that fails.
 */
package com.bridelin.storageServer.api.search.content.parsers;

import com.bridelin.common.InternalException;
import com.bridelin.common.StringUtil;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCConnectionPool;
import com.bridelin.common.dbConnect.JDBCResultSetWrapper;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.FileSystemFile;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.search.content.SearchConfiguration;
import com.bridelin.storageServer.search.content.parsers.sql.SearchParserFactorySql;
import com.bridelin.util.XSSLog;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Subclasses supply getContentParser and may override getAttributeNames; they need an accessible
 * no-argument constructor, because constructParserFactory builds them with Class.newInstance.
 */
abstract public class ContentParserFactoryBase implements ContentParserFactory
{
	static 
	{
		// Registers this class's version string with ClassVersionCache when the class is loaded.
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/api/search/content/parsers/ContentParserFactoryBase.java#25 $");
	}
    
	/**
	 * Holds the stored comma-joined list, for example "pdf,doc"; it stays null until the row is
	 * loaded, and also if no row exists.
	 */
	private String     	m_fileExtensions  		= null;
	private String		m_mimeTypes             = null;
    private String		m_name             		= null;
    /**
     * Set once a load has been attempted, even if no row was found, so a missing row is not
     * queried again.
     */
    private boolean		m_isPopulatedFromDB    	= false;
    /**
     * Tracks the attribute cache separately, because attributes come from a different query than
     * the main row.
     */
    private boolean     m_isAttrPopulatedFromDB = false;
    /**
     * Stays 0 until the row is loaded or populate is called.
     */
    private int         m_id;
    /**
     * Maps each name from getAttributeNames to its stored value; it is null until
     * populateAttrFromDB runs.
     */
    private HashMap     m_attributesHash        = null;

    private final static String DELIMITER = ",";
    /**
     * Key passed to every sqlClassLookup call; it names the base class, so all subclasses share
     * one SQL helper.
     */
    private final static String m_className = "com.bridelin.storageServer.api.search.content.parsers.ContentParserFactoryBase";

    /**
     * @return Returns the ContentParser for this FileSystemFile type
    **/
    abstract public ContentParser getContentParser(FileSystemFile p_file);
    
    /**
     * @return An array of the file extensions that this ContentParser can handle
    **/
    public String[] getParsableExtensions()
    {
        
        try
        {            
            // A load failure is logged and swallowed here, so the method still returns whatever
            // the field holds, possibly null.
            if( ! m_isPopulatedFromDB ){ populateFromDB(); }
        }
        catch(InternalException l_e)
        {
            XSSLog.logException(50, "ContentParserfactoryBase:79", "Error occurred while getting file extensions", l_e);    
        }
        
        // Splits the stored list on commas, so "pdf,doc" becomes {"pdf", "doc"}.
        return StringUtil.commaListToArray( m_fileExtensions );
    }
    
    /**
     * @return An array of the MIME types that this ContentParser can handle
    **/
    public String[] getParsableMimeTypes()
    {
        try
        {            
            if( ! m_isPopulatedFromDB ){ populateFromDB(); }
        }
        catch(InternalException l_e)
        {
            XSSLog.logException(50, "ContentParserfactoryBase:102", "Error occurred while getting mime types", l_e);    
        }
        
        return StringUtil.commaListToArray( m_mimeTypes );
    }
        
    /**
     * @return The name of this Class, including all package names, e.g., com.bridelin.storageServer.api.search.content.parsers.ContentParserFactoryBase
    **/
    public String getClassName()
    {
        // Gives the runtime subclass name, not the base name; update writes this value as the
        // class column, and populateFromDB searches by it.
        return this.getClass().getName();
    }
    
    /**
     * @return The name of this ContentParser that gets displayed in the Administrative GUI
    **/
    public String getName() throws BridelinException
    {
        if( ! m_isPopulatedFromDB ){ populateFromDB(); }    
        return m_name;
    }


    /**
     * Sets the file extensions that the ContentParser can parse
     * 
     * @param p_exts          The file extensions that the parser can parse. 
     * @param p_context       The context to use   
     * @throws BridelinException If an error occurs   
    **/
    public void setParsableExtensions(String[] p_exts, Context p_context) throws BridelinException
    {
        // The connection belongs to the context rather than the pool, so it is not returned here;
        // the cast requires the ContextImpl implementation.
        JDBCConnection l_dbcon = ((ContextImpl)p_context).getBaseDBConnection();
        // Loads first so that update writes the other columns with their stored values instead of
        // nulls.
        if( ! m_isPopulatedFromDB ){ populateFromDB(l_dbcon); }
        // Joins with the comma delimiter, so {"pdf", "doc"} is stored as "pdf,doc".
        m_fileExtensions = StringUtil.stringArrayToString( p_exts, DELIMITER );
        // Writes the whole row: id, name, class, extensions and MIME types.
        update( l_dbcon );
        // Rebuilds the search configuration cache so that later lookups see the new list.
        SearchConfiguration.generateContextCache( p_context );        
    }

    /**
     * Sets the MIME types that the ContentParser can parse
     * 
     * @param p_mimes          The MIME types that the parser can parse. 
     * @param p_context       The context to use   
     * @throws BridelinException If an error occurs   
    **/
    public void setParsableMimeTypes(String[] p_mimes, Context p_context) throws BridelinException
    {
        JDBCConnection l_dbcon = ((ContextImpl)p_context).getBaseDBConnection();
        // Follows the same load, overwrite, write and rebuild order as setParsableExtensions.
        if( ! m_isPopulatedFromDB ){ populateFromDB(l_dbcon); }
        m_mimeTypes = StringUtil.stringArrayToString( p_mimes, DELIMITER );
        update( l_dbcon );
        SearchConfiguration.generateContextCache( p_context );         
    }

    /**
     * Sets the name of this ContentParser that is displayed in the administrative GUI
     * 
     * @param p_name         	The name of this ContentParser that will be displayed in the drop down list in the Administrative GUI
     * @param p_context       The context to use   
     * @throws BridelinException If an error occurs   
    **/
    public void setName(String p_name, Context p_context) throws BridelinException
    {
        JDBCConnection l_dbcon = ((ContextImpl)p_context).getBaseDBConnection();
        // Follows the same load-before-write order, so the extension and MIME columns keep their
        // stored values.
        if( ! m_isPopulatedFromDB ){ populateFromDB(l_dbcon); }
        m_name = p_name;
        update( l_dbcon );
        SearchConfiguration.generateContextCache( p_context );         
    }
    
    /**
     * @return The custom attributes for this Class
    **/
    public String[] getAttributeNames()
    {
        // The base declares no attributes; create inserts a row for each name a subclass returns
        // here, and populateAttrFromDB caches only these names.
        String[] l_str = new String[0];
        return l_str;
    }
    
    /**
     * @param p_attrName  The name of the attribute
     * @return The value of this custom attribute
    **/
    public String getAttributeValue(String p_attrName) throws BridelinException
    {
        if( ! m_isAttrPopulatedFromDB ){ populateAttrFromDB(); }    
        // Returns null for a name not declared by getAttributeNames, and "" for a declared name
        // that has no stored value.
        String ret_str = (String) m_attributesHash.get(p_attrName);
        return ret_str;
    }
    
    /**
     * @param p_attrName    The name of the attribute
     * @param p_attrVal     The value of the attribute
     * @param p_context     A valid context
    **/
    public void setAttributeValue(String p_attrName, String p_attrVal, Context p_context) throws BridelinException
    {
        JDBCConnection l_dbcon  = ((ContextImpl)p_context).getBaseDBConnection();
        // Writes straight to the database by id. The in-memory map of this instance is not
        // touched, and getAttributeValue reads from that map once it has been loaded.
        SearchParserFactorySql  l_parserFactorySql = (SearchParserFactorySql)l_dbcon.sqlClassLookup( m_className );            
        // getID may load the row through its own pool connection if this instance is not yet
        // loaded.
        l_parserFactorySql.updateAttr( l_dbcon, this.getID(), p_attrName, p_attrVal );        
        SearchConfiguration.generateContextCache( p_context );        
    }
    
    /**
     * Deletes the row by id and wraps database errors; it does not rebuild the search cache, which
     * ContentParserFactoryManager does after calling it.
     */
    protected void delete(Context p_context) throws StorageServerException
    {
    	try
    	{
    		JDBCConnection l_dbcon  = ((ContextImpl)p_context).getBaseDBConnection();
    		SearchParserFactorySql l_parserFactorySql = (SearchParserFactorySql)l_dbcon.sqlClassLookup( m_className );
    		l_parserFactorySql.delete( l_dbcon, getID() );
    	}
    	catch (InternalException l_ie)
    	{
    		throw new StorageServerException("ContentParserFactoryBase:238", l_ie, p_context);
    	}
    }
    
    /**
     * Checks uniqueness, inserts the row, builds the instance from the new id, then inserts an
     * empty value for each declared attribute.
     */
    protected static ContentParserFactoryBase create(
    		String p_name, 
    		String p_className, 
    		String[] p_fileExtensions, 
    		String[] p_mimeTypes, 
    		Context p_context) throws BridelinException 
    {
        JDBCConnection l_dbcon               = null;
        ContentParserFactoryBase l_parserFactory    = null;
        
        try
        {
            // Checked before inserting, so a clash on either name or class leaves the table
            // unchanged.
            if (! ContentParserFactoryBase.validateUniqueNameAndClass(p_name, p_className, p_context) )
            {
                throw new DuplicateContentParserFactoryException("ContentParserFactoryBase:237 - A ContentParserFactory already exists with name '" + p_name + "' or for class '" + p_className +"'", p_context);
            }
            
            l_dbcon               = ((ContextImpl)p_context).getBaseDBConnection();
            SearchParserFactorySql  l_parserFactorySql = (SearchParserFactorySql)l_dbcon.sqlClassLookup( m_className );
            
            // convert extensions and mime types back to CSV list
            String  l_extensions = StringUtil.stringArrayToString( p_fileExtensions, ContentParserFactoryBase.DELIMITER );
            String  l_mimes      = StringUtil.stringArrayToString( p_mimeTypes, ContentParserFactoryBase.DELIMITER );
            
            // The SQL helper returns the new row's id, and the instance is populated with it
            // directly instead of querying again.
            int l_parserFactoryID = l_parserFactorySql.create( l_dbcon, p_name, p_className, l_extensions, l_mimes);
            // If the class cannot be loaded, this yields a NullContentParserFactory even though
            // the row has already been inserted.
            l_parserFactory = ContentParserFactoryBase.constructParserFactory(p_className, l_parserFactoryID, p_name, l_extensions, l_mimes);
            
            // create any attributes that the ContentParserFactory might want to get/set
            String[] l_attributes = l_parserFactory.getAttributeNames();
            // The attribute names come from the instance just built, so the subclass's override
            // decides which rows are created.
            if ( l_attributes != null )
            {
                for (int i=0; i < l_attributes.length; i++ )
                {
                    // Each declared attribute starts with an empty string as its value.
                    l_parserFactory.createAttribute(l_attributes[i], "", l_dbcon );
                }
            }
            
            return l_parserFactory;
        }
        catch( Exception l_e )
        {
            // InternalException is wrapped with the context, the duplicate and storage exceptions
            // are rethrown unchanged so callers can tell them apart, and anything else is wrapped.
            if ( l_e instanceof InternalException )
            {
                throw new StorageServerException("ContentParserFactoryBase:291", l_e, p_context);
            }
            else if (l_e instanceof DuplicateContentParserFactoryException)
            {
                // Rethrown as its own type so that callers can catch the name or class clash
                // specifically.
                throw (DuplicateContentParserFactoryException)l_e;
            }
            else if (l_e instanceof StorageServerException)
            {
                throw (StorageServerException)l_e;
            }
            else
            {
                throw new StorageServerException("ContentParserFactoryBase:313", l_e, p_context);
            }
        }
    }
    
    /**
     * Returns an array of all ContentParserFactory class names
     * 
     * @param p_context  A valid context
     * @return  An array of all ContentParserFactory class names
     * @exception BridelinException If an error occurs
    **/
    protected static String[] getParserFactoryClassNames(Context p_context) throws BridelinException 
    {
        ArrayList l_list = new ArrayList();
        
        JDBCConnection              l_dbcon             = null;
        JDBCResultSetWrapper        l_rset              = null;
        
        try
        {
            l_dbcon                 = ((ContextImpl)p_context).getBaseDBConnection();
            SearchParserFactorySql l_parserFactorySql    = (SearchParserFactorySql)l_dbcon.sqlClassLookup( m_className );            
            l_rset                  = l_parserFactorySql.getAllParserFactoryRows( l_dbcon );
            while( l_rset.next() )
            {
            	// Column 3 of the full-table query holds the class name, matching the column order
            	// used in getParserFactories.
            	String l_parser_factory_class = l_rset.getString(3);
            	l_list.add( l_parser_factory_class );
            }
            
            String[] l_return = null;
            // Gives null, not an empty array, when the table has no rows.
            if ( l_list.size() > 0 )
            {
                l_return = (String[])l_list.toArray( new String[0] );
            }
            return l_return;
        }
        catch(InternalException l_e)
        {
            throw new StorageServerException("ContentParserFactoryBase:330", l_e, p_context);
        }
        finally
        {
            // A failure while closing is thrown from the finally block and replaces any exception
            // already in flight.
            if ( l_rset != null )
            {
                try
                {
                    l_rset.close();
                }
                catch(InternalException l_ie)
                {
                    throw new StorageServerException("ContentParserFactoryBase:330", l_ie, p_context);
                }
            }
        }
    }
    
    /**
     *  Returns all defined ContentParserFactorys
     * 
     *  @param p_context  The context to use.
     *  @return  An array of all defined ContentParserFactories
     *  @exception BridelinException  If an error occurs
    **/
    protected static ContentParserFactoryBase[] getParserFactories(Context p_context) throws BridelinException 
    {
        ContentParserFactoryBase[] l_returnFactories = null;
        ArrayList l_factoryList = new ArrayList();
        
        JDBCConnection              l_dbcon             = null;
        ContentParserFactoryBase    l_parserFactory     = null;
        JDBCResultSetWrapper        l_rset              = null;
        
        try
        {
            l_dbcon                 = ((ContextImpl)p_context).getBaseDBConnection();
            SearchParserFactorySql l_parserFactorySql    = (SearchParserFactorySql)l_dbcon.sqlClassLookup( m_className );            
            l_rset                  = l_parserFactorySql.getAllParserFactoryRows( l_dbcon );
            while( l_rset.next() )
            {
                // Full-table rows are ordered id, name, class, extensions, MIME types, unlike the
                // finder queries below.
                int    l_parserFactoryID            = l_rset.getInt(1);
                String l_parserFactoryName          = l_rset.getString(2);
                String l_parserFactoryClass         = l_rset.getString(3);
                String l_fileExtensions             = l_rset.getString(4); 
                String l_mimeTypes                  = l_rset.getString(5); 
                
                // Each row is instantiated and populated from its own columns, so the returned
                // objects never query their own row.
                l_parserFactory = ContentParserFactoryBase.constructParserFactory(l_parserFactoryClass, l_parserFactoryID, l_parserFactoryName, l_fileExtensions, l_mimeTypes);
                l_factoryList.add( l_parserFactory );
            }
        }
        catch( Exception l_e )
        {
            if ( l_e instanceof InternalException )
            {
                throw new StorageServerException("ContentParserFactoryBase:382", l_e, p_context);
            }
            else if (l_e instanceof StorageServerException)
            {
                throw (StorageServerException)l_e;
            }
            else
            {
                throw new StorageServerException("ContentParserFactoryBase:358", l_e, p_context);
            }
        }
        finally
        {
            if ( l_rset != null )
            {
                try
                {
                    l_rset.close();
                }
                catch(InternalException l_ie)
                {
                    throw new StorageServerException("ContentParserFactoryBase:392", l_ie, p_context);
                }
            }
        }

        // Gives null rather than an empty array when no factories are defined.
        if ( l_factoryList.size() > 0 )
        {
            l_returnFactories = (ContentParserFactoryBase[])l_factoryList.toArray( new ContentParserFactoryBase[0]);
        }
        
        return l_returnFactories;
    }

    
    /**
     * Reflection failures are logged and replaced by a NullContentParserFactory carrying the class
     * name, so one bad row does not stop a listing.
     */
    private static ContentParserFactoryBase constructParserFactory(String p_className, int p_parserFactoryID, String l_parserFactoryName, String l_fileExtensions, String l_mimeTypes) 
    {
        ContentParserFactoryBase l_parserFactory = null;

        try 
        {
            Class l_parserFactoryClass = Class.forName(p_className);
            // Needs an accessible no-argument constructor; an exception thrown by that constructor
            // is not caught here.
            Object l_parserFactoryInstance = l_parserFactoryClass.newInstance();
            // The cast raises ClassCastException when the named class does not extend this base,
            // and that case is handled below.
            l_parserFactory = (ContentParserFactoryBase)l_parserFactoryInstance;
            
        } 
        catch (ClassNotFoundException l_cnfe) 
        {
            XSSLog.logException(50, "ContentParserFactoryBase:392", "ContentParserFactoryBase class " + p_className + " is not found", l_cnfe);
            l_parserFactory = new NullContentParserFactory( p_className );
        }
        catch (InstantiationException l_ie) 
        {
            XSSLog.logException(50, "ContentParserFactoryBase:396", "Exception instantiating ContentParserFactoryBase class " + p_className, l_ie);
            l_parserFactory = new NullContentParserFactory( p_className );
        }
        catch (IllegalAccessException l_iae) 
        {
            XSSLog.logException(50, "ContentParserFactoryBase:400", "IllegalAccessException instantiating ContentParserFactoryBase class " + p_className + ". Access should be public.", l_iae);
            l_parserFactory = new NullContentParserFactory( p_className );
        }
        catch (ClassCastException l_cnfe)
        {
            XSSLog.logException(50, "ContentParserFactoryBase:404", "Class " + p_className + " is not a ContentParserFactoryBase", l_cnfe);
            l_parserFactory = new NullContentParserFactory( p_className );
        }
        
        // Marks the instance loaded with the row's values; this also applies to the null fallback.
        l_parserFactory.populate(p_parserFactoryID, l_parserFactoryName, l_fileExtensions, l_mimeTypes);
        return l_parserFactory;
        
    }
    
    /**
     * Returns null when no row matches; only the first matching row is used.
     */
    protected static ContentParserFactoryBase findByClassName(String p_className, Context p_context) throws BridelinException 
    {
        JDBCConnection              l_dbcon             = null;
        ContentParserFactoryBase    l_parserFactory     = null;
        JDBCResultSetWrapper        l_rset              = null;
        
        
        try
        {
            l_dbcon                 = ((ContextImpl)p_context).getBaseDBConnection();
            SearchParserFactorySql l_parserFactorySql    = (SearchParserFactorySql)l_dbcon.sqlClassLookup( m_className );            
            l_rset                  = l_parserFactorySql.findByClassName( l_dbcon, p_className );
            if (l_rset.next())
            {
                int    l_parserFactoryID            = l_rset.getInt(1);
                String l_parserFactoryName          = l_rset.getString(2);
                // This query omits the class column, so the order is id, name, extensions, MIME
                // types.
                String l_fileExtensions             = l_rset.getString(3); 
                String l_mimeTypes                  = l_rset.getString(4); 
                
                l_parserFactory = ContentParserFactoryBase.constructParserFactory(p_className, l_parserFactoryID, l_parserFactoryName, l_fileExtensions, l_mimeTypes);
            }

            return l_parserFactory;
        }
        catch( Exception l_e )
        {
            if ( l_e instanceof InternalException )
            {
                throw new StorageServerException("ContentParserFactoryBase:483", l_e, p_context);
            }
            else if (l_e instanceof StorageServerException)
            {
                throw (StorageServerException)l_e;
            }
            else
            {
                throw new StorageServerException("ContentParserFactoryBase:441", l_e, p_context);
            }
        }
        finally
        {
            if ( l_rset != null )
            {
                try
                {
                    l_rset.close();
                }
                catch(InternalException l_ie)
                {
                    throw new StorageServerException("ContentParserFactoryBase:494", l_ie, p_context);
                }
            }
        }
        
    }
    
    /**
     * Returns null when no row matches the name; only the first row is used.
     */
    protected static ContentParserFactoryBase findByName(String p_name, Context p_context) throws BridelinException 
    {
        JDBCConnection              l_dbcon             = null;
        ContentParserFactoryBase    l_parserFactory     = null;
        JDBCResultSetWrapper        l_rset              = null;
        
        try
        {
            l_dbcon                 = ((ContextImpl)p_context).getBaseDBConnection();
            SearchParserFactorySql l_parserFactorySql    = (SearchParserFactorySql)l_dbcon.sqlClassLookup( m_className );            
            l_rset                  = l_parserFactorySql.findByName( l_dbcon, p_name );
            if (l_rset.next())
            {
                int    l_parserFactoryID            = l_rset.getInt(1);
                // Here column 2 is the class name, not the display name as in findByClassName.
                String l_parserFactoryClassName     = l_rset.getString(2); 
                String l_fileExtensions             = l_rset.getString(3); 
                String l_mimeTypes                  = l_rset.getString(4); 
                
                l_parserFactory = ContentParserFactoryBase.constructParserFactory(l_parserFactoryClassName, l_parserFactoryID, p_name, l_fileExtensions, l_mimeTypes);
            }

            return l_parserFactory;
        }
        catch( Exception l_e )
        {
            if ( l_e instanceof InternalException )
            {
                throw new StorageServerException("ContentParserFactoryBase:539", l_e, p_context);
            }
            else if (l_e instanceof StorageServerException)
            {
                throw (StorageServerException)l_e;
            }
            else
            {
                throw new StorageServerException("ContentParserFactoryBase:492", l_e, p_context);
            }
        }
        finally
        {
            if ( l_rset != null )
            {
                try
                {
                    l_rset.close();
                }
                catch(InternalException l_ie)
                {
                    throw new StorageServerException("ContentParserFactoryBase:550", l_ie, p_context);
                }
            }
        }
        
    }
    
    /**
     * Callers load the row before calling this, so the getters below read fields rather than
     * opening a second connection.
     */
    private void update( JDBCConnection p_dbcon ) throws BridelinException
    {
        SearchParserFactorySql l_parserFactorySql = (SearchParserFactorySql)p_dbcon.sqlClassLookup( m_className );
        l_parserFactorySql.update( p_dbcon, this.getID(), this.getName(), this.getClassName(), this.getFileExtensions(), this.getMimeTypes());
    }

    /**
     * Borrows a pool connection just for the load and gives it back in finally, even when the
     * query throws.
     */
    private void populateFromDB() throws InternalException
    {
        if( ! m_isPopulatedFromDB )
        {
            JDBCConnection       l_dbcon = null;
            try
            {
                l_dbcon = JDBCConnectionPool.borrowBaseConnection();
                populateFromDB( l_dbcon );
            }
            finally
            {
                if ( l_dbcon != null )
                {
                    JDBCConnectionPool.returnConnection( l_dbcon );
                }
            }
        }
    }

    /**
     * Looks up the row by the runtime subclass name, using the same column order as the static
     * findByClassName.
     */
    private void populateFromDB( JDBCConnection p_dbcon ) throws InternalException
    {
        if( ! m_isPopulatedFromDB )
        {
            JDBCResultSetWrapper l_rset = null;
            
            try
            {
                SearchParserFactorySql l_parserFactorySql    = (SearchParserFactorySql)p_dbcon.sqlClassLookup( m_className );
                l_rset                  = l_parserFactorySql.findByClassName( p_dbcon, this.getClass().getName() );
                
                if (l_rset.next())
                {
                    m_id                    = l_rset.getInt(1);
                    m_name                  = l_rset.getString(2);
                    m_fileExtensions        = l_rset.getString(3);
                    m_mimeTypes             = l_rset.getString(4);
                }
                
                // The flag is set even when no row matched, leaving id 0 and the strings null; if
                // the query throws, the flag stays false and a later call retries.
                m_isPopulatedFromDB = true;
            }
            finally
            {
                if ( l_rset != null )
                {
                    l_rset.close();
                }
            }
        }
        
    }

    private String getFileExtensions() throws InternalException
    {
        if( ! m_isPopulatedFromDB ){ populateFromDB(); }    
        return m_fileExtensions;
    }

    private String getMimeTypes() throws InternalException
    {
        if( ! m_isPopulatedFromDB ){ populateFromDB(); }    
        return m_mimeTypes;
    }

    /**
     * Sets the fields directly and marks the object loaded, so no lookup by class name happens
     * later.
     */
    protected void populate(int p_parser_factory_id, String p_parser_factory_name, String p_file_extensions, String p_mime_types )
    {
        m_isPopulatedFromDB = true;
        m_id = p_parser_factory_id;
        m_name = p_parser_factory_name;
        m_fileExtensions = p_file_extensions;
        m_mimeTypes = p_mime_types;        
    }
    
    
    /**
     * The nested try blocks close the result set before the connection goes back to the pool.
     */
    private void populateAttrFromDB() throws InternalException
    {
        if( ! m_isAttrPopulatedFromDB )
        {
            JDBCConnection       l_dbcon  = null;
            JDBCResultSetWrapper l_rset = null;

            try
            {
                try
                {
                    l_dbcon = JDBCConnectionPool.borrowBaseConnection();
                    // Loads the main row on the same connection first, because the attribute query
                    // needs the id.
                    if( ! m_isPopulatedFromDB ){ populateFromDB(l_dbcon); }

                    SearchParserFactorySql  l_parserFactorySql = (SearchParserFactorySql)l_dbcon.sqlClassLookup( m_className );            
                    // Attribute rows carry the name in column 2 and the value in column 3.
                    l_rset                  = l_parserFactorySql.getRowsAttr(l_dbcon, getID() );
                    HashMap  l_temp_hash    = new HashMap();
                    while( l_rset.next() )
                    {
                        String l_attr_name   = l_rset.getString(2);
                        String l_attr_val    = l_rset.getString(3);
                        
                        // Null values become "", and rows with a null name are skipped.
                        if( l_attr_val == null ){ l_attr_val = ""; }
                        if( l_attr_name != null ){ l_temp_hash.put( l_attr_name, l_attr_val ); }
                    }
                    // Only declared names are kept. For example, with declared {"depth"} and
                    // stored rows depth=null and other="x", the map becomes {depth=""}.
                    m_attributesHash = new HashMap();
                    
                    // get the Array of attributes
                    String[] l_attrs = this.getAttributeNames();
                    for(int i=0; i<l_attrs.length; i++)
                    {
                        String l_attr_val = (String) l_temp_hash.get( l_attrs[i] );
                        if( l_attr_val == null ){ l_attr_val = ""; }
                        m_attributesHash.put(l_attrs[i], l_attr_val );
                    }

                    // Set only after the map is fully built, so a failure leaves the cache
                    // unloaded and a later call retries.
                    m_isAttrPopulatedFromDB = true;
                }
                finally
                {
                    if( l_rset != null )
                    {
                        l_rset.close();
                    }
                }
            }
            finally
            {
                if ( l_dbcon != null )
                {
                    JDBCConnectionPool.returnConnection( l_dbcon );
                }
            }
        }
    }
    
    private int getID() throws InternalException
    {
        // With no matching row, this gives 0 after the lazy load.
        if( ! m_isPopulatedFromDB ){ populateFromDB(); }    
        return m_id;
    }
    
    // returns true if the parser factory can be inserted in the DB
    private static boolean validateUniqueNameAndClass(String p_name, String p_className, Context p_context)  throws BridelinException 
    {
        JDBCConnection              l_dbcon             = null;
        JDBCResultSetWrapper        l_rset              = null;
                
        try
        {
            l_dbcon                 = ((ContextImpl)p_context).getBaseDBConnection();
            SearchParserFactorySql l_parserFactorySql    = (SearchParserFactorySql)l_dbcon.sqlClassLookup( m_className );            
            // The query matches on name or class; any returned row counts as a clash.
            l_rset                  = l_parserFactorySql.validateUniqueClass( l_dbcon, p_name, p_className);

            // only the first row matters: any match means a duplicate
            String l_temp_str = null;
            if( l_rset.next() )
            {
                l_temp_str = l_rset.getString(1);
            }

            // True when no row came back, or when the first column of the first row is null.
            return l_temp_str == null;
        }
        finally
        {
            // Only the result set is closed here, because the connection belongs to the context;
            // query errors propagate unwrapped to create, which maps them.
            if (l_rset != null) l_rset.close();
        }
        
    }
    
    private void createAttribute( String p_attrName, String p_attrVal, JDBCConnection p_dbcon) throws BridelinException
    {
        SearchParserFactorySql l_parserFactorySql = (SearchParserFactorySql)p_dbcon.sqlClassLookup( m_className );
        // Inserts one attribute row tied to this factory's id on the caller's connection.
        l_parserFactorySql.createAttr( p_dbcon, this.getID(), p_attrName, p_attrVal );
    }
    
}
