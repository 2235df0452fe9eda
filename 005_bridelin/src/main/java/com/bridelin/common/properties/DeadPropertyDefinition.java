/*
 * Persists WebDAV dead property definitions, caches them, and turns them into DASL search SQL.
 * Static factories insert a new definition row, or load existing rows by namespace and name, by
 * numeric ID or by wildcard pattern. Lookups consult DeadPropertyDefinitionCache before the base
 * database and add every object they build to it. A row flagged as indexed becomes an
 * IndexedDeadPropertyDefinition that carries its column. Most setters reject protected
 * definitions, write through DeadPropertyDefinitionSql, then update the field and flag the
 * property definition cache for reload. The search builders normalise a DASL literal by datatype
 * and validator, case-fold it, and pass it to DaslSql with a column index and a counter.
 */
package com.bridelin.common.properties;

import com.bridelin.common.InternalException;
import com.bridelin.common.SequenceGenerator;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.caches.CacheMaster;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCResultSetWrapper;
import com.bridelin.common.properties.sql.DaslSql;
import com.bridelin.common.properties.sql.DeadPropertyDefinitionSql;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.admin.api.DocumentStore;
import com.bridelin.storageServer.api.CantDeleteWhileInUseException;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.classification.DocumentClassImpl;
import com.bridelin.storageServer.properties.api.DuplicatePropertyDefinitionException;
import com.bridelin.storageServer.properties.api.IllegalPropertyDefinitionActionException;
import com.bridelin.storageServer.properties.api.PropertyDefinition;
import com.bridelin.storageServer.properties.api.PropertyDefinitionValidator2;
import com.bridelin.storageServer.properties.api.PropertyDefinitionValidatorBase;
import com.bridelin.storageServer.properties.api.PropertyInfos;
import com.bridelin.util.BigDecimalValueParser;
import com.bridelin.util.WebdavUtil;
import com.bridelin.util.XSSLog;
import com.bridelin.util.api.ServletUtil;
import com.bridelin.webdav.api.BadRequestException;
import com.bridelin.webdav.dasl.DaslSqlConstructor;

import java.lang.reflect.Constructor;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

/**
 * Definition of a dead property, identified by a PropertyID (namespace plus name) and by the
 * numeric m_ID that keys its database row. Instances are built only through the static factories
 * or subclasses, because the constructor is protected. Instances are shared through
 * DeadPropertyDefinitionCache, so the setters change the cached object in place.
 */
public class DeadPropertyDefinition
    extends PropertyDefinitionImpl
    implements PropertyDefinition
{

    //**********************************************************
    //  Static Methods
    //**********************************************************

    public static DeadPropertyDefinition createPropertyDefinition(String p_namespace, String p_propertyName,
        int p_datatype, boolean p_isVersioned, boolean p_isReadable, boolean p_isWriteable,
        boolean p_isCaseSensitive, boolean p_isProtected, boolean p_isFullTextIndexed, boolean p_isDerived,
        String p_description, Context p_context)
        throws StorageServerException, DuplicatePropertyDefinitionException
    {
        // Any InternalException from the namespace, sequence or SQL layers is rewrapped as a
        // StorageServerException at the end of the method. The duplicate check and the SQL insert
        // are separate steps, so the insert runs only after the existence check has passed.
        try
        {
            //first get the right namespace
            Namespace l_namespace = Namespace.find(p_namespace);
            // An unknown namespace is created on the spot. A call for "urn:x" with no such
            // namespace therefore creates it first, and the namespace remains even if the
            // duplicate check below then throws.
            if (l_namespace == null)
            {
                l_namespace = Namespace.create(p_namespace);
            }

            // The namespace object plus the property name form the identity that the duplicate
            // check and the cache use. The numeric ID is drawn from the sequence only after this
            // check passes.
            PropertyID l_propID = new PropertyID(l_namespace, p_propertyName);

            //is there already one with that ID?
            if (PropertyDefinitionImpl.doesPropertyDefinitionExist(l_propID, p_context))
                throw new DuplicatePropertyDefinitionException("DeadPropertyDefintion:66", p_context);

            //get an ID for it
            int l_id = SequenceGenerator.getNextval("xy_property_definitions");

            //now go ahead and make it and add it to it to the database
            JDBCConnection l_connection = ((ContextImpl)p_context).getBaseDBConnection();
            // The connection maps the class name to its SQL helper. The lookup result is cast to
            // DeadPropertyDefinitionSql, which holds every statement this class runs.
            DeadPropertyDefinitionSql l_sql = (DeadPropertyDefinitionSql)l_connection.sqlClassLookup("com.bridelin.common.properties.DeadPropertyDefinition");

            //created as a non-indexed property, so no column is assigned
            l_sql.create(l_connection, l_id, l_namespace.getID(), p_propertyName, p_datatype, p_isVersioned, p_isReadable,
                    p_isWriteable, p_isCaseSensitive, false, p_isProtected, p_description, -1, p_isFullTextIndexed, p_isDerived);


            //and make it
            DeadPropertyDefinition l_return = new DeadPropertyDefinition(l_propID, l_id, p_datatype, p_isVersioned, p_isReadable,
                    p_isWriteable, p_isCaseSensitive, p_isProtected, p_isFullTextIndexed, p_isDerived, p_description);
            // A null class name makes populateValidator install a PropertyDefinitionValidatorBase,
            // so a new definition always starts with a non-null validator.
            l_return.setValidator(null, p_context);
            // The object is cached only after the insert succeeds. A failed insert therefore
            // leaves nothing in the cache.
            DeadPropertyDefinitionCache.addDefinition(l_return, p_context);

            //API properties need the property definition cache reloaded
            if ( PropertyInfos.isAPIProperty(p_propertyName, p_namespace) )
            {
                // Only property names that PropertyInfos reports as API properties trigger the
                // global reload here. Other new names are served through the dead definition cache
                // alone.
                CacheMaster.setReloadPropertyDefinitionCache(p_context);
            }

            // The returned object is the same instance that was just cached, so later lookups by
            // name or ID return this object.
            return l_return;
        }
        catch(com.bridelin.common.InternalException l_ie)
        {throw new com.bridelin.storageServer.api.StorageServerException("DeadPropertyDefinition:51", l_ie, p_context);}

    }

    //template method
    public static PropertyDefinitionImpl find(PropertyID p_propID, Context p_context)
        throws StorageServerException
    {
        // Wraps findDeadDefinition(PropertyID, Context) so that callers see only
        // StorageServerException. A null return means no definition exists for that namespace and
        // name.
        try
        {return findDeadDefinition(p_propID, p_context);}
        catch(InternalException l_ie)
        {throw new com.bridelin.storageServer.api.StorageServerException("DeadPropertyDefinition:100", l_ie, p_context);}
    }


    /**
     * Resolves a definition by namespace and name. The cache is checked first, then the cache's
     * record of known-missing names, then the database. A row found in the database is built,
     * given its validator, cached and returned. Returns null when no row exists.
     */
    public static DeadPropertyDefinition findDeadDefinition(PropertyID p_propID, Context p_context)
        throws com.bridelin.common.InternalException, StorageServerException
    {

        // A cache hit skips the database entirely. The validator and flags of a cached object
        // reflect its last in-memory update.
        DeadPropertyDefinition l_return = DeadPropertyDefinitionCache.find(p_propID, p_context);

        if (l_return == null)
        {
            // A name marked missing earlier is answered without a query. Only API property names
            // are ever marked missing in this method, so any other unknown name queries the
            // database on every call.
            if (DeadPropertyDefinitionCache.isCachedNonExistant(p_propID))
            {
                return null;
            }

            // The definitions live in the base database, not in any document store.
            JDBCConnection l_dbcon =  ((ContextImpl)p_context).getBaseDBConnection();
            DeadPropertyDefinitionSql l_sql = (DeadPropertyDefinitionSql)l_dbcon.sqlClassLookup("com.bridelin.common.properties.DeadPropertyDefinition");

            JDBCResultSetWrapper l_rset = null;

            try
            {
                //call the sql
                l_rset = l_sql.findFromName(l_dbcon, p_propID.getNamespace().getID(), p_propID.getPropertyName());
                // At most one row is read; the query is by namespace ID and name.
                if (l_rset.next())
                {
                    //make an instance of it
                    int l_id = l_rset.getInt(1);
                    // Column layout shared by every result set in this class: 1 is the ID, 2 the
                    // namespace ID, 3 the name, 4 the datatype, 5 to 9 and 12, 14 and 15 are
                    // flags, 10 the column, 11 the validator class and 13 the description.
                    int l_datatype = l_rset.getInt(4);

                    // A flag counts as true only for the exact string "Y"; "N", "y" or any other
                    // value reads as false. The flag columns must be non-null, because equals is
                    // called on them.
                    boolean l_isVers = (l_rset.getString(5).equals("Y") ? true : false );
                    boolean l_isRead = (l_rset.getString(6).equals("Y") ? true : false );
                    boolean l_isWrite = (l_rset.getString(7).equals("Y") ? true : false );
                    boolean l_isCase = (l_rset.getString(8).equals("Y") ? true : false );
                    boolean l_isIndexed = (l_rset.getString(9).equals("Y") ? true : false );
                    int l_column = l_rset.getInt(10);
                    String l_validatorClass = l_rset.getString(11);
                    boolean l_isProtected = ((l_rset.getString(12)).equals("Y"));
                    String l_description = l_rset.getString(13);
		    boolean l_isFullTextIndexed = ((l_rset.getString(14)).equals("Y"));
                    boolean l_isDerived = ((l_rset.getString(15)).equals("Y"));
		    // Create the correct kind of Definition.
                    if (l_isIndexed)
                    {
                        // The indexed subclass receives the stored column number. It takes no
                        // versioned or derived flag from this row.
                        l_return = new IndexedDeadPropertyDefinition(p_propID, l_id, l_datatype, l_isRead,
                                    l_isWrite, l_isCase, l_isProtected, l_isFullTextIndexed, l_description, l_column);
                    }
                    else
                    {
                        l_return = new DeadPropertyDefinition(p_propID, l_id, l_datatype, l_isVers, l_isRead, l_isWrite,
                                l_isCase, l_isProtected, l_isFullTextIndexed, l_isDerived, l_description);
                    }
		    // Set the PropertyDefinitionValidator if there is one
		    l_return.setValidator(l_validatorClass, p_context);
                    //add it to the cache
                    DeadPropertyDefinitionCache.addDefinition(l_return, p_context);
                }
                else if (PropertyInfos.isAPIProperty(p_propID.getPropertyName(), p_propID.getNamespaceName()))
                {
                    // if it's one we expect to exist it doesn't.
                    // mark it to speed things up.
                    DeadPropertyDefinitionCache.markDefinitionNonExistant(p_propID);
                }
            }
            finally
            {
                // The result set is closed on every path, including when building the definition
                // or its validator throws.
                if (l_rset != null)
                {
                    l_rset.close();
                }
            }

        }

        // Returns the cached object, the freshly built one, or null when the row is absent.
        return l_return;
    }

    /**
     * Resolves a definition by its numeric ID, following the same cache-then-database pattern as
     * the name lookup. Misses are never recorded here, so an unknown ID queries the database on
     * each call. Returns null when no row has that ID.
     */
    public static DeadPropertyDefinition findDeadDefinition(int p_defID, Context p_context)
        throws com.bridelin.common.InternalException, StorageServerException
    {

        // The cache can answer by ID as well as by PropertyID, so both lookups share one set of
        // cached objects.
        DeadPropertyDefinition l_return = DeadPropertyDefinitionCache.find(p_defID, p_context);

        if (l_return == null)
        {
            JDBCConnection l_dbcon =  ((ContextImpl)p_context).getBaseDBConnection();
            DeadPropertyDefinitionSql l_sql = (DeadPropertyDefinitionSql)l_dbcon.sqlClassLookup("com.bridelin.common.properties.DeadPropertyDefinition");

            JDBCResultSetWrapper l_rset = null;

            try
            {
                //call the sql
                l_rset = l_sql.findFromID(l_dbcon, p_defID);
                // The namespace and name come from columns 2 and 3, because only the ID is known
                // on entry.
                if (l_rset.next())
                {
                    //make an instance of it
                    int l_nsID = l_rset.getInt(2);
                    String l_propertyName = l_rset.getString(3);
                    int l_datatype = l_rset.getInt(4);

                    boolean l_isVers = (l_rset.getString(5).equals("Y") ? true : false );
                    boolean l_isRead = (l_rset.getString(6).equals("Y") ? true : false );
                    boolean l_isWrite = (l_rset.getString(7).equals("Y") ? true : false );
                    boolean l_isCase = (l_rset.getString(8).equals("Y") ? true : false );
                    boolean l_isIndexed = (l_rset.getString(9).equals("Y") ? true : false );
                    int l_column = l_rset.getInt(10);
                    String l_validatorClass = l_rset.getString(11);
                    boolean l_isProtected = ((l_rset.getString(12)).equals("Y"));
                    String l_description = l_rset.getString(13);
		    boolean l_isFullTextIndexed = ((l_rset.getString(14)).equals("Y"));
                    boolean l_isDerived = ((l_rset.getString(15)).equals("Y"));
		    // The namespace is resolved from its stored numeric ID to build the PropertyID that
		    // the name-based cache lookup uses.
		    Namespace l_ns = Namespace.find(l_nsID);
                    PropertyID l_propID = new PropertyID(l_ns, l_propertyName);

                    // Create the correct kind of Definition.
                    if (l_isIndexed)
                    {
                        // Same choice between the indexed subclass and the plain class as in the
                        // name lookup. The stored ID is reused rather than read back from column
                        // 1.
                        l_return = new IndexedDeadPropertyDefinition(l_propID, p_defID, l_datatype, l_isRead,
                                    l_isWrite, l_isCase, l_isProtected, l_isFullTextIndexed, l_description, l_column);
                    }
                    else
                    {
                        l_return = new DeadPropertyDefinition(l_propID, p_defID, l_datatype, l_isVers, l_isRead, l_isWrite,
                                l_isCase, l_isProtected, l_isFullTextIndexed, l_isDerived, l_description);
                    }
		    // Set the PropertyDefinitionValidator if there is one
		    l_return.setValidator(l_validatorClass, p_context);
                    //add it to the cache
                    DeadPropertyDefinitionCache.addDefinition(l_return, p_context);
                }
            }
            finally
            {
                // Closed in finally, so a failure in Namespace.find or setValidator cannot leak
                // the result set.
                if (l_rset != null)
                {
                    l_rset.close();
                }
            }

        }

        return l_return;
    }

    /**
     * Returns every definition whose name and namespace match the criteria, where '*' is a
     * wildcard. Rows already cached are reused and the rest are built and cached. Both criteria
     * must be non-null. A search with no matches returns an empty array, never null.
     */
    public static DeadPropertyDefinition[] searchForDeadPropertyDefinitions(String p_nameCriteria, String p_namespaceCriteria,
                                                                            boolean p_checkReadable, boolean p_checkWriteable,
                                                                            com.bridelin.security.api.Context p_context)
        throws StorageServerException
    {
        // The wildcard flags let the SQL layer choose between pattern and exact matching. For
        // example, "dc*" sets the flag and becomes "dc%", while "title" stays an exact value.
        boolean l_nameHasWildCards = ((p_nameCriteria.indexOf("*") != -1) ? true : false);
        boolean l_namespaceHasWildCards = ((p_namespaceCriteria.indexOf("*") != -1) ? true : false);
        // '*' becomes the SQL LIKE wildcard '%'. Other characters pass through unchanged, so a
        // literal '%' or '_' in the criteria also acts as a pattern character when a wildcard is
        // present.
        String l_sqlname = p_nameCriteria.replace('*', '%');
        String l_sqlnamespace = p_namespaceCriteria.replace('*', '%');
        try
        {
            //call the sql
            JDBCConnection l_dbcon =  ((ContextImpl)p_context).getBaseDBConnection();
            DeadPropertyDefinitionSql l_sql = (DeadPropertyDefinitionSql)l_dbcon.sqlClassLookup("com.bridelin.common.properties.DeadPropertyDefinition");

            JDBCResultSetWrapper l_rset = null;

            try
            {
                //call the sql
                l_rset = l_sql.search(l_dbcon, l_sqlname, l_sqlnamespace, l_nameHasWildCards,
                                      l_namespaceHasWildCards, p_checkReadable, p_checkWriteable);
                DeadPropertyDefinition l_definition = null;
                List<PropertyDefinition> l_return = new ArrayList<PropertyDefinition>();


                // Each row yields exactly one definition, so the array keeps the order and count
                // of the rows the SQL returns.
                while (l_rset.next())
                {
                    //make an instance of it
                    int l_id = l_rset.getInt(1);
                    // Reusing the cached instance keeps every caller on one shared object per ID.
                    // The remaining columns are read only on a cache miss.
                    l_definition = DeadPropertyDefinitionCache.find(l_id, p_context);

                    if (l_definition == null)
                    {
                        int l_nsID = l_rset.getInt(2);
                        String l_propertyName = l_rset.getString(3);
                        int l_datatype = l_rset.getInt(4);

                        boolean l_isVers = (l_rset.getString(5).equals("Y") ? true : false );
                        boolean l_isRead = (l_rset.getString(6).equals("Y") ? true : false );
                        boolean l_isWrite = (l_rset.getString(7).equals("Y") ? true : false );
                        boolean l_isCase = (l_rset.getString(8).equals("Y") ? true : false );
                        boolean l_isIndexed = (l_rset.getString(9).equals("Y") ? true : false );
                        int l_column = l_rset.getInt(10);
                        String l_validatorClass = l_rset.getString(11);
                        boolean l_isProtected = ((l_rset.getString(12)).equals("Y"));
                        String l_description = l_rset.getString(13);
			boolean l_isFullTextIndexed = ((l_rset.getString(14)).equals("Y"));
                        boolean l_isDerived = ((l_rset.getString(15)).equals("Y"));
			Namespace l_ns = Namespace.find(l_nsID);
                        PropertyID l_propID = new PropertyID(l_ns, l_propertyName);

                        // Create the correct kind of Definition.
                        if (l_isIndexed)
                        {
                            l_definition = new IndexedDeadPropertyDefinition(l_propID, l_id, l_datatype, l_isRead,
                                    l_isWrite, l_isCase, l_isProtected, l_isFullTextIndexed, l_description, l_column);
                        }
                        else
                        {
                            l_definition = new DeadPropertyDefinition(l_propID, l_id, l_datatype, l_isVers, l_isRead,
                                    l_isWrite, l_isCase, l_isProtected, l_isFullTextIndexed, l_isDerived, l_description);
                        }
			// Set the PropertyDefinitionValidator if there is one
			l_definition.setValidator(l_validatorClass, p_context);
                        //add it to the cache
                        DeadPropertyDefinitionCache.addDefinition(l_definition, p_context);
                    }

                    //make the array
                    l_return.add(l_definition);

                }

                // The list is declared over PropertyDefinition but holds only
                // DeadPropertyDefinition objects, so toArray into a DeadPropertyDefinition array
                // succeeds.
                DeadPropertyDefinition[] l_results = new DeadPropertyDefinition[l_return.size()];

                l_results = (l_return.toArray(l_results));

                return l_results;
            }
            finally
            {
                if (l_rset != null)
                {
                    l_rset.close();
                }
            }
        }
        catch (com.bridelin.common.InternalException l_ie)
        {
            // Only InternalException is rewrapped. StorageServerException from the per-row
            // building passes through unchanged.
            throw new StorageServerException("DeadPropertyDefinition:270", l_ie, p_context);
        }
    }


    //**********************************************************
    //  Public Methods
    //**********************************************************


    public void setPropertyName(String p_newName, Context p_context)
        throws DuplicatePropertyDefinitionException, IllegalPropertyDefinitionActionException, StorageServerException
    {
        // Protected definitions cannot be renamed. setIsProtected does not check this flag, so it
        // is the way to lift the protection.
        if (isProtected())
        {
            throw new IllegalPropertyDefinitionActionException("DeadPropertyDefinition:310 -- Definition Protected", p_context);
        }
        // The new identity keeps the current namespace and changes only the name.
        PropertyID l_propID = new PropertyID(getPropertyNamespace(), p_newName);
        //it already exists!
        if (PropertyDefinitionImpl.doesPropertyDefinitionExist(l_propID, p_context))
        {throw new DuplicatePropertyDefinitionException(p_context);}

        //ok, remove it from the cache
        DeadPropertyDefinitionCache.removeDefinition(this, p_context);

        try
        {
            //call the database
            JDBCConnection l_connection = ((ContextImpl)p_context).getBaseDBConnection();
            DeadPropertyDefinitionSql l_sql = (DeadPropertyDefinitionSql)l_connection.sqlClassLookup("com.bridelin.common.properties.DeadPropertyDefinition");
            // Only the database row changes here. The in-memory ID is switched after the update
            // succeeds, so a failed update leaves the object with its old name.
            l_sql.setPropertyName(l_connection, m_ID, p_newName);
        }
        catch(com.bridelin.common.InternalException l_ie)
        {
            throw new StorageServerException("DeadPropertyDefinition:214", l_ie, p_context);
        }

        //and set the pojo correctly
        m_propertyID = l_propID;

        //and re-add it
        DeadPropertyDefinitionCache.addDefinition(this, p_context);
        // The object is re-added under its new name, and the wider property definition cache is
        // flagged so that it also picks up the rename.
        CacheMaster.setReloadPropertyDefinitionCache(p_context);
    }


    /**
     * Moves the definition to another namespace and keeps its name. The sequence matches
     * setPropertyName: protection check, duplicate check, cache removal, database update, field
     * update, re-cache and reload flag.
     */
    public void setPropertyNamespaceName(String p_namespace, Context p_context)
        throws DuplicatePropertyDefinitionException, IllegalPropertyDefinitionActionException, StorageServerException
    {
        if (isProtected())
        {
            throw new IllegalPropertyDefinitionActionException("DeadPropertyDefinition:352 -- Definition Protected", p_context);
        }

        Namespace l_namespace = null;
        try
        {
            // A missing namespace is created before the duplicate check. A move that then fails as
            // a duplicate still leaves the new namespace in place.
            l_namespace = Namespace.find(p_namespace);
            if (l_namespace == null)
            {
                l_namespace = Namespace.create(p_namespace);
            }
        }
        catch(InternalException l_ie)
        {
            // The InternalException is not passed as the cause; only the property name goes into
            // the message.
            throw new StorageServerException("DeadPropertyDefinition:238 Error changing Namespace for property " + getPropertyName(), p_context);
        }
        PropertyID l_propID = new PropertyID(l_namespace, getPropertyName());
        //it already exists!
        if (PropertyDefinitionImpl.doesPropertyDefinitionExist(l_propID, p_context))
        {throw new DuplicatePropertyDefinitionException(p_context);}

        //ok, remove it from the cache
        DeadPropertyDefinitionCache.removeDefinition(this, p_context);

        try
        {
            //call the database
            JDBCConnection l_connection = ((ContextImpl)p_context).getBaseDBConnection();
            DeadPropertyDefinitionSql l_sql = (DeadPropertyDefinitionSql)l_connection.sqlClassLookup("com.bridelin.common.properties.DeadPropertyDefinition");
            // The row stores the namespace by its numeric ID, not by its name.
            l_sql.setPropertyNamespaceName(l_connection, m_ID, l_namespace.getID());
        }
        catch(com.bridelin.common.InternalException l_ie)
        {
            throw new StorageServerException("DeadPropertyDefinition:214", l_ie, p_context);
        }

        //and set the pojo correctly
        m_propertyID = l_propID;

        //and re-add it
        DeadPropertyDefinitionCache.addDefinition(this, p_context);
        CacheMaster.setReloadPropertyDefinitionCache(p_context);
    }

    public String getDescription()
    {
        // Holds whatever was last loaded or written; it may be null if the stored description is
        // null.
        return m_description;
    }

    /**
     * Updates the description in the database and then in memory. The cache entry is not removed,
     * because the PropertyID key is unchanged and the cached object is this same instance.
     */
    public void setDescription(String p_newDescription, Context p_context)
        throws IllegalPropertyDefinitionActionException, StorageServerException
    {
        if (isProtected())
        {
            throw new IllegalPropertyDefinitionActionException("DeadPropertyDefinition:404 -- Definition Protected", p_context);
        }

        try
        {
            //call the database
            JDBCConnection l_connection = ((ContextImpl)p_context).getBaseDBConnection();
            DeadPropertyDefinitionSql l_sql = (DeadPropertyDefinitionSql)l_connection.sqlClassLookup("com.bridelin.common.properties.DeadPropertyDefinition");
            // The field changes only after this update succeeds, so a failed write leaves the
            // in-memory description unchanged.
            l_sql.setPropertyDescription(l_connection, m_ID, p_newDescription);
        }
        catch(com.bridelin.common.InternalException l_ie)
        {
            throw new StorageServerException("DeadPropertyDefinition:214", l_ie, p_context);
        }

        //and set the pojo correctly
        m_description = p_newDescription;
        CacheMaster.setReloadPropertyDefinitionCache(p_context);
    }

    /**
     * Turns full-text indexing on or off in the stored definition. The flag is only stored here;
     * the shown code makes no change to any index.
     */
    public void setIsFullTextIndexed(boolean p_isFullTextIndexed, Context p_context)
        throws IllegalPropertyDefinitionActionException, StorageServerException
    {
        if (isProtected())
        {
            throw new IllegalPropertyDefinitionActionException("DeadPropertyDefinition:405 -- Definition Protected", p_context);
        }
	try
        {
            //call the database
            JDBCConnection l_connection = ((ContextImpl)p_context).getBaseDBConnection();
            DeadPropertyDefinitionSql l_sql = (DeadPropertyDefinitionSql)l_connection.sqlClassLookup("com.bridelin.common.properties.DeadPropertyDefinition");
            // The database update runs before the field change. An exception here leaves the
            // in-memory flag unchanged.
            l_sql.setIsFullTextIndexed(l_connection, m_ID, p_isFullTextIndexed);
        }
        catch(com.bridelin.common.InternalException l_ie)
        {
            throw new StorageServerException("DeadPropertyDefinition:214", l_ie, p_context);
        }

        //and set the pojo correctly
        m_isFullTextIndexed =  p_isFullTextIndexed;

        CacheMaster.setReloadPropertyDefinitionCache(p_context);
    }

    public boolean isFullTextIndexed()
    {
        // Reports the stored flag as last loaded or set through setIsFullTextIndexed.
        return m_isFullTextIndexed;
    }

    public boolean isProtected()
    { return m_isProtected; }

    /**
     * Sets or clears protection. No protection check is done, so this call is the only route to
     * unlock a protected definition.
     */
    public void setIsProtected(boolean p_newProtectedFlag, Context p_context)
        throws BridelinException
    {
        try
        {
            //call the database
            JDBCConnection l_connection = ((ContextImpl)p_context).getBaseDBConnection();
            DeadPropertyDefinitionSql l_sql = (DeadPropertyDefinitionSql)l_connection.sqlClassLookup("com.bridelin.common.properties.DeadPropertyDefinition");
            l_sql.setIsProtected(l_connection, m_ID, p_newProtectedFlag);
        }
        catch(com.bridelin.common.InternalException l_ie)
        {
            throw new StorageServerException("DeadPropertyDefinition:214", l_ie, p_context);
        }

        //and set the pojo correctly
        m_isProtected = p_newProtectedFlag;
        CacheMaster.setReloadPropertyDefinitionCache(p_context);
    }

    
    /**
     * Reports the derived flag as last loaded or set. Indexed definitions are built without this
     * flag.
     */
    public boolean isDerived() {
        return m_isDerived;
    }
    
    /**
     * Changes the derived flag on the definition and on every existing property of it. The
     * "BRIDELIN_POOL" store is updated first, then each store from DocumentStore in turn.
     */
    public void setDerived(boolean p_derived, Context p_context) throws BridelinException {
        try
        {
            //call the database
            JDBCConnection l_connection = ((ContextImpl)p_context).getBaseDBConnection();
            DeadPropertyDefinitionSql l_sql = (DeadPropertyDefinitionSql)l_connection.sqlClassLookup("com.bridelin.common.properties.DeadPropertyDefinition");
            // The definition row is written before any property rows. A failure in a later store
            // leaves earlier stores updated, and it also leaves m_isDerived unchanged, because the
            // field is set only after the loop.
            l_sql.setIsDerived(l_connection, m_ID, p_derived);
            //update the properties for the default file store
            DeadProperty.updateDerivedProperties("BRIDELIN_POOL", m_ID, p_derived, p_context);
            //now update for other file stores
            String[] l_docStores = DocumentStore.getAllDocumentStoreNames(p_context);
            // An empty store list means only the "BRIDELIN_POOL" store is updated.
            for (String l_docStore: l_docStores) {
                DeadProperty.updateDerivedProperties(l_docStore, m_ID, p_derived, p_context);
            }
        }
        catch(com.bridelin.common.InternalException l_ie)
        {
            throw new StorageServerException("DeadPropertyDefinition:511", l_ie, p_context);
        }

        //and set the pojo correctly
        m_isDerived = p_derived;
        CacheMaster.setReloadPropertyDefinitionCache(p_context);
    }


    /**
     * Adds an "is defined" test for this definition's ID to the statement under construction. It
     * takes a fresh counter from getNextSqlCounter for the operator, passes it to the builder, and
     * returns it to the caller.
     */
    public Integer isDefinedSql(DaslSql p_daslSql, DaslSqlConstructor p_sqlConstr, Integer p_operatorId)
        throws ParseException
    {
        Integer l_counter = getNextSqlCounter(p_operatorId);
        p_daslSql.deadPropertyIsDefinedSql(p_sqlConstr, m_ID, l_counter,
                                           needsJoin(p_operatorId), 0);

        return l_counter;
    }

    /**
     * Negated form of isDefinedSql. Unlike isDefinedSql, it passes no join flag, so needsJoin is
     * not consulted for this operator.
     */
    public Integer isNotDefinedSql(DaslSql p_daslSql, DaslSqlConstructor p_sqlConstr, Integer p_operatorId)
        throws ParseException
    {
        Integer l_counter = getNextSqlCounter(p_operatorId);
        p_daslSql.deadPropertyIsNotDefinedSql(p_sqlConstr, m_ID, l_counter, 0);

        return l_counter;
    }

    /**
     * Adds an ORDER BY on this definition's value. The datatype chooses the value column through
     * getColumnUsed, and isSqlCaseSensitive decides how the comparison handles case.
     */
    public Integer orderBySql(DaslSql p_daslSql, DaslSqlConstructor p_sqlConstr, boolean p_isCaseless, Integer p_operatorId)
        throws ParseException, BadRequestException
    {
        Integer l_ret = getNextSqlCounter(p_operatorId);


        // The flag arrives as the negation of the caseless attribute, so it is taken as case
        // sensitivity, as the other orderBySql implementations take it.
        boolean l_caseSensitive  = isSqlCaseSensitive(p_isCaseless);

        //now do the sql
        p_daslSql.deadPropertyOrderBySql(p_sqlConstr, l_caseSensitive,
                                         getID(), l_ret, getColumnUsed());

        return l_ret;
    }

    /**
     * Adds a comparison for one literal. The literal is validated and converted first, so a bad
     * value throws BadRequestException before a counter is taken. For example, a case-insensitive
     * datatype 1 property searched for "abc" sends "ABC" with case sensitivity false.
     */
    public Integer whereSql(DaslSql p_daslSql, DaslSqlConstructor p_sqlConstr, String p_value, int p_operator,
                            boolean p_isCaseSensitive, boolean p_isNot, Integer p_operatorId)
      throws BadRequestException, ParseException
    {
        // The column index depends only on the datatype. For example, datatype 3 uses 1 and
        // datatype 12 uses 4.
        int l_columnUsed = getColumnUsed();

        String l_value = processLiteralValue(p_value, p_sqlConstr);

        //now figure out if it is case sensitive for the sql statement
        boolean l_caseSensitive  = isSqlCaseSensitive(p_isCaseSensitive);

        Integer l_ret = getNextSqlCounter(p_operatorId);

	//now do the sql
        p_daslSql.deadPropertyWhereSql(p_sqlConstr, l_value, p_operator, l_caseSensitive, m_ID,
                                       l_ret, needsJoin(p_operatorId), l_columnUsed,
                                       p_isNot, 0);

        return l_ret;
    }

    /**
     * Adds a range test between two literals. Each end is converted and case-folded on its own, so
     * either one can throw BadRequestException. The counter is taken only after both ends are
     * accepted.
     */
    public Integer rangeSql(DaslSql p_daslSql, DaslSqlConstructor p_sqlConstr, String p_startValue, String p_endValue,
		     boolean p_isInclusive, boolean p_isCaseSensitive, boolean p_isNot, Integer p_operatorId)
        throws BadRequestException, ParseException
    {
        int l_columnUsed = getColumnUsed();

        // The start value is converted first. An invalid start stops the call before the end value
        // is examined.
        String l_startValue = processLiteralValue(p_startValue, p_sqlConstr);

        String l_endValue = processLiteralValue(p_endValue, p_sqlConstr);

        //now figure out if it is case sensitive for the sql statement
        boolean l_caseSensitive  = isSqlCaseSensitive(p_isCaseSensitive);

        Integer l_ret = getNextSqlCounter(p_operatorId);

        //now do the sql
        p_daslSql.deadPropertyRangeSql(p_sqlConstr, l_startValue, l_endValue, p_isInclusive, l_caseSensitive,
                                       m_ID, l_ret, needsJoin(p_operatorId), l_columnUsed,
                                       p_isNot, 0);

        return l_ret;

    }

    public boolean isVersioned()
    { return m_isVersioned; }

    public boolean isCaseSensitive()
    { return m_isCaseSensitive; }


    public int getID()
    { return m_ID; }



    /**
     * Deletes the definition row only when the definition is unprotected, unassigned to any
     * document class, and used by no stored property. Otherwise it throws, with nothing changed.
     */
    public void delete(Context p_context)
        throws BridelinException
    {
        if (isProtected())
        {
            throw new IllegalPropertyDefinitionActionException("DeadPropertyDefinition:577 -- Definition Protected", p_context);
        }
        // Both checks run before any deletion. definesProperties queries every document store and
        // then the base database, so this check can take several queries.
        if (!DocumentClassImpl.isAssignedDocumentClassProperty(this, p_context) &&
            !definesProperties(p_context))
        {
            JDBCConnection l_dbcon = ((ContextImpl)p_context).getBaseDBConnection();
            DeadPropertyDefinitionSql l_sql = (DeadPropertyDefinitionSql)l_dbcon.sqlClassLookup("com.bridelin.common.properties.DeadPropertyDefinition");

            //call the sql
            l_sql.delete(l_dbcon, getID());

            //and delete it from the cache
            DeadPropertyDefinitionCache.removeDefinition(this, p_context);
            
            CacheMaster.setReloadPropertyDefinitionCache(p_context);

        }
        else
        {throw new CantDeleteWhileInUseException("DeadPropertyDefintion:334 You can not delete this Property Definition because it defines Properties in the system.", p_context);}
    }

    public PropertyDefinitionValidator2 getPropertyDefinitionValidator2()
        throws BridelinException
    {
	// Returns the validator set by populateValidator. It can be null if a stored validator class
	// could not be loaded or was not a PropertyDefinitionValidator2.
	return m_validator2;
    }


    /**
     * Replaces the validator with an instance of the named class and stores the class name on the
     * row. A null name installs the base validator. The class is loaded and instantiated before
     * the database is touched, so a missing class changes neither the row nor the cache.
     */
    public void setPropertyDefinitionValidator2(String p_validatorClass, Context p_context)
        throws BridelinException
    {
        if(isProtected()) {
            throw new IllegalPropertyDefinitionActionException("DeadPropertyDefinition:603 -- Definition Locked", p_context);
        }

        try {
            //init the validator class in memory
            populateValidator(p_validatorClass, p_context);

        } catch (ClassNotFoundException l_cnfe) {
            // Only ClassNotFoundException is translated here.
            // IllegalPropertyDefinitionActionException from a failed instantiation passes straight
            // through to the caller.
            throw new IllegalPropertyDefinitionActionException("DeadPropertyDefinition:526 - PropertyDefinitionValidator class " + p_validatorClass + " not found.", p_context);
        }

        try {
            //Change the value in the database
            JDBCConnection l_dbcon = ((ContextImpl)p_context).getBaseDBConnection();
            DeadPropertyDefinitionSql l_sql = (DeadPropertyDefinitionSql)l_dbcon.sqlClassLookup("com.bridelin.common.properties.DeadPropertyDefinition");
            // The in-memory validator is already replaced at this point. A failure in this update
            // or in the reloads is reported after m_validator2 has changed.
            l_sql.setPropertyDefinitionValidator(l_dbcon, p_validatorClass, m_ID);
            //refresh the definition cache
            DeadPropertyDefinitionCache.reload();
            // New PropertyValidators may mean new DaslProperties
            CacheMaster.setReloadPropertyDefinitionCache(p_context);
        } catch (Exception l_e) {
            // StorageServerException passes through unchanged. Any other exception, runtime
            // exceptions included, is wrapped with its cause.
            if (l_e instanceof StorageServerException) {
                throw (StorageServerException)l_e;
            } else {
                throw new StorageServerException("DeadPropertyDefinition:516 - Unexpected exception occurred: ", l_e, p_context);
            }
        }
    }


    //**********************************************************
    //  Protected Methods
    //**********************************************************


    protected DeadPropertyDefinition(PropertyID p_propID, int p_ID, int p_datatype, boolean p_isVersioned, boolean p_isReadable, boolean p_isWriteable, boolean p_isCaseSensitive, boolean p_isProtected, boolean p_isFullTextIndexed, boolean p_isDerived, String p_description)
    {
        // The superclass receives the identity, datatype and access flags. The remaining
        // attributes are kept in this class's fields and are not sent to the database here.
        super(p_propID, p_datatype, p_isReadable, p_isWriteable, p_isReadable);
        m_isVersioned = p_isVersioned;
        m_isCaseSensitive = p_isCaseSensitive;
        m_ID = p_ID;
        m_isProtected = p_isProtected;
	m_isFullTextIndexed = p_isFullTextIndexed;
	m_isDerived = p_isDerived;
	m_description = p_description;
    }


    //process the incoming dasl literal, return it in a canonical form that
    //can be used as a literal in a sql query.
    //all this function does is change the literal from the canonical display
    //form (WebDAV form) to the internal rep
    //NOTE: if there is extra case canonicalization to be done (besides
    //toUpperCase, toLoweCase), it should  be done later on in processLiteralValue
    protected String convertAndValidateDASLLiteral(String p_value, DaslSqlConstructor p_sqlConstr)
        throws BadRequestException
    {
        // The virtual server and context come from the SQL constructor, so the validator sees the
        // same request scope as the search.
        VirtualServer l_server = p_sqlConstr.getVirtualServer();
        com.bridelin.security.api.Context l_context = p_sqlConstr.getContext();

        String l_value = p_value;

	try
	  {
	    // After setValidator or populateValidator this is usually the base validator. It is null
	    // only when a stored class failed to load, and then the raw value is used.
	    PropertyDefinitionValidator2 l_validator = getPropertyDefinitionValidator2();

	    //now we have to do some conversion.  No case koversion here, that happens later based on dbms.
	    if (getDatatype() == 1 || getDatatype() == 2 || getDatatype() == 0 ||
	       getDatatype() == 9 || getDatatype() == 10)
	      {
		//conver the val using the property validator
		if (l_validator != null)
		  l_value = (String)l_validator.interpretSearchValueFromDisplayValue(l_value, this, l_server, l_context);
	      }
	    else if (getDatatype() == 7 || getDatatype() == 8)
	      {
		//only the lower case true and false are accepted
		if (l_value.trim().equals("true")) l_value = "Y";
		else if (l_value.trim().equals("false")) l_value = "N";
		else throw new BadRequestException("Value does not match Boolean Definition");
	      }
	    else if (getDatatype() == 3 || getDatatype() == 4)
	      {
		try
		  {
		    // Long.valueOf does not trim, so " 42" is rejected while "42" stays "42", unless the
		    // validator maps it to another Long.
		    Long l_longValue = Long.valueOf(l_value);

		    //convert the val using the property validator
		    if (l_validator != null)
		      l_longValue = (Long)l_validator.interpretSearchValueFromDisplayValue(l_longValue, this,
									     l_server, l_context);

		    // The stored form is the plain decimal text of the Long, so "+42" becomes "42".
		    l_value = l_longValue.toString();
		  }
		catch(NumberFormatException l_nfe)
		  {throw new BadRequestException("Value does not match Long Definition");}
	      }
	    else if (getDatatype() != 11 && getDatatype() != 12)
	      {
		//any other datatype is taken as an ISO 8601 timestamp
		try
		  {
		    // The value is parsed, optionally reinterpreted by the validator, and then
		    // reformatted, so equal instants written differently reach SQL as one form.
		    Timestamp l_timeValue = WebdavUtil.convertISO8601ToTimeStamp(l_value);

		    //convert the val using the property validator
		    if (l_validator != null)
		      l_timeValue = (Timestamp)l_validator.interpretSearchValueFromDisplayValue(l_timeValue, this, l_server, l_context);

		    //convert back to db format
		    l_value = ServletUtil.formatDateToISO8601(l_timeValue);
		  }
		catch(IllegalArgumentException l_iae)
		  {throw new BadRequestException("Value does not match Timestamp Definition");}
	      }
	    else
	      {
		try
		  {
		    // The text goes through BigDecimalValueParser, then the validator, then
		    // BigDecimal.toString, which can produce exponent notation for some scales.
		    BigDecimal l_decValue = BigDecimalValueParser.normalizefromString(l_value);

		    //convert the val using the property validator
		    if (l_validator != null)
		      l_decValue = (BigDecimal)l_validator.interpretSearchValueFromDisplayValue(l_decValue, this,
										 l_server, l_context);

		    //convert back to db format
		    l_value = l_decValue.toString();
		  }
		catch(NumberFormatException l_nfe)
		  {throw new BadRequestException("Value does not match Big Decimal Definition");}
	      }
	}
        catch(BadRequestException l_exRequest)
          {
            // A BadRequestException is rethrown as is, so it is not wrapped by the BridelinException
            // clause below, which would also catch it.
            throw l_exRequest;
          }
        catch(BridelinException l_exBridelin)
          {
            // Any other BridelinException, for example one raised by a validator, becomes a
            // BadRequestException with the original as its cause.
            throw new BadRequestException("DeadPropertyDefintion:583 - Failed to process DASL request.", l_exBridelin);
          }

	// Returns the canonical text for SQL, still without case folding.
	return l_value;
    }


    /**
     * Reports whether any stored property uses this definition. Each document store is checked
     * through its own connection, then the base database. The search stops at the first hit.
     * Errors other than StorageServerException are wrapped.
     */
    protected boolean definesProperties(Context p_context)
        throws StorageServerException
    {
        // If there are no document stores, the loop is skipped and only the base database is
        // queried.
        String[] l_docstores = DocumentStore.getAllDocumentStoreNames(p_context);
        JDBCConnection l_dbcon = null;
        JDBCResultSetWrapper l_rset = null;

        try
        {
            try
	    {
		//first look for the entity in any document store
		for (int i = 0; i < l_docstores.length; ++i)
		    {
			// Each store has its own connection. The variable is reused, so only the last result
			// set needs closing in finally.
			l_dbcon =  ((ContextImpl)p_context).getDBConnection(l_docstores[i]);
			DeadPropertyDefinitionSql l_sql = (DeadPropertyDefinitionSql)l_dbcon.sqlClassLookup("com.bridelin.common.properties.DeadPropertyDefinition");

			l_rset = l_sql.findExistingDefinedProperties(l_dbcon, getID());

			if (l_rset.next())
			{
			    return true;
			}
                        // Each store's result set is closed before the next store is queried. It
                        // is then nulled so that finally does not close it again.
                        l_rset.close();
                        l_rset = null;


		    }

		//then look in the main db if it couldn't find it in there
		l_dbcon = ((ContextImpl)p_context).getBaseDBConnection();
		DeadPropertyDefinitionSql l_sql = (DeadPropertyDefinitionSql)l_dbcon.sqlClassLookup("com.bridelin.common.properties.DeadPropertyDefinition");

		l_rset = l_sql.findExistingDefinedProperties(l_dbcon, getID());
		if (l_rset.next())
		{
		    return true;
		}
		return false;
            }
            finally
            {
               // This covers the open result set on the early true returns and on exceptions.
               if (l_rset != null)
               {
                   l_rset.close();
                   l_rset = null;
               }
            }
        }
        catch(BridelinException l_xe)
        {
            if (l_xe instanceof StorageServerException)
            {
                throw (StorageServerException)l_xe;
            }
            else
            {
                // Wraps non-storage failures, keeping the original as the cause.
                throw new StorageServerException("PropertyDefinitionImpl:290", l_xe, p_context);
            }
        }

    }


    /**
     * Installs the validator named by a stored row or, for null, the base validator. A class that
     * cannot be found is logged and skipped, so the definition still loads. m_validator2 keeps its
     * earlier value, which is null for a freshly built definition.
     */
    protected void setValidator(String p_className, Context p_context)
	throws StorageServerException, InternalException
    {
	try {
            //init the validator class in memory
            populateValidator(p_className, p_context);
        } catch (ClassNotFoundException l_cnfe) {
	    //If we can't load the validator, not much we can do without throwing a ClassNotFoundException
	    //Warn but keep going
	    XSSLog.log(9,
		       "DeadPropertyDefinition:613",
		       "PropertyDefinitionValidator Class " + p_className + " not found.");
	} catch (IllegalPropertyDefinitionActionException l_ipdae) {
	    //There's no way that an IPDAE should be thrown when this code is called or it's a coding error
	    throw new InternalException("DeadPropertyDefinition:490 Error Setting PropertyDefinitionValidator " + p_className, l_ipdae);
	}
    }


    //pass in the case sensitivity, return if the sql should be run case sensitive or not
    protected boolean isSqlCaseSensitive(boolean p_isCaseSensitive)
    {
        // Strings of datatypes 0, 1, 2, 9 and 10 can be compared without regard to case. Every
        // other datatype returns true, so its values are compared exactly.
        if (getDatatype() == 1 || getDatatype() == 2 || getDatatype() == 0 ||
            getDatatype() == 9 || getDatatype() == 10)
        {
            // For a caseless request, both branches return false, so the SQL compares without
            // regard to case.
            if (!p_isCaseSensitive)
            {
                //case insensitive search on a case sensitive property
                if (isCaseSensitive())
                    return false;

                //case insensitive search on a case insensitive property
                else
                {
                    // For a case-insensitive property every string type reports false. Values of
                    // datatypes 1 and 2 are stored as given, so both sides are upper-cased, as
                    // processLiteralValue upper-cases their literal.
                    return false;
                }
            }
            else
            {
                //case sensitive search on a case insensitive property
                if (!isCaseSensitive())
                {
                    // For a case-sensitive request on a caseless property, datatypes 1 and 2 still
                    // return false. Datatypes 0, 9 and 10 return true, because processLiteralValue
                    // has already lower-cased the literal.
                    if (getDatatype() == 1 || getDatatype() == 2)
                    {return false;}
                    else
                    { return true; }
                }
                else
                    return true;
            }
        }
        else
            return true;
    }


    //process the sql value once placed into the dasl sql statment, return the value in the
    //canonical sql statement case,  this is called when the sql value needs to be case converted for the db
    //This should never be run on values that are not strings, since all incoming dasl values were smashed into
    //canonical form in convertAndValidateDASLLiteral(), and this converstion is only applied to string core properties

    //NOTE: this should only call toUpperCase, toLowerCase
    protected String processLiteralValue(String p_value, DaslSqlConstructor p_sqlConstr)
        throws BadRequestException
    {
        // Conversion and validation come first, so the case folding below sees the canonical
        // value. For example, for datatype 7 it sees "Y" rather than "true".
        String l_value = convertAndValidateDASLLiteral(p_value, p_sqlConstr);

        // Only datatypes 0, 1, 2, 9 and 10 are ever case-folded. Numeric, boolean and timestamp
        // values are returned as conversion left them.
        if (getDatatype() == 1 || getDatatype() == 2 || getDatatype() == 0 ||
            getDatatype() == 9 || getDatatype() == 10)
        {
            // A case-sensitive property keeps the literal exactly as written.
            if (!isCaseSensitive())
            {
                //the property is case insensitive:
                //toUpperCase for datatypes 1 and 2, toLowerCase for the other string types
                if (getDatatype() != 1 && getDatatype() != 2)
                    l_value = l_value.toLowerCase();
                else
                {
                    // With datatype 2 and a caseless property, "Hello" becomes "HELLO". Datatype 9
                    // would give "hello" instead.
                    l_value = l_value.toUpperCase();
                }
            }
        }

        // This value goes straight into the where or range builders.
        return l_value;
    }

    /**
     * Maps the datatype to the value-column index that the DASL builders use. Datatypes 3 and 4
     * give 1, datatypes 5 and 6 give 2, datatypes 7 to 10 give 3, and datatypes 11 and 12 give 4.
     * Datatypes 0, 1 and 2, and any unlisted code, fall through to 0.
     */
    protected int getColumnUsed()
    {
        if (getDatatype() == 3 || getDatatype() == 4)
        {
            return 1;
        }
        else if (getDatatype() == 7 || getDatatype() == 8)
            return 3;
        else if (getDatatype() == 11 || getDatatype() == 12)
            return 4;
	else if (getDatatype() == 5 || getDatatype() == 6)
	    return 2;
        else if (getDatatype() == 9 || getDatatype() == 10)
            return 3;
        else //NOTHING WAS FOUND
        {
            return 0;
        }
    }

    /**
     * Sets m_validator2 from a class name. A null name gives the base validator. Otherwise the
     * named class is loaded and built through a (PropertyDefinition, Context) constructor, or
     * failing that a no-argument one. Construction failures become
     * IllegalPropertyDefinitionActionException, and a class that cannot be loaded throws
     * ClassNotFoundException.
     */
    private void  populateValidator(String p_validatorClass, Context p_context)
	throws ClassNotFoundException, IllegalPropertyDefinitionActionException, StorageServerException
    {
	if (p_validatorClass == null) {
	    // No Class found, make a base one.
	    try {
		// The base validator is constructed with this definition and the context.
		m_validator2 = new PropertyDefinitionValidatorBase(this, p_context);
	    } catch (BridelinException l_xe) {
		// The two expected exception types are rethrown as they are. Any other BridelinException
		// is wrapped as a StorageServerException.
		if (l_xe instanceof IllegalPropertyDefinitionActionException) {
		    throw (IllegalPropertyDefinitionActionException)l_xe;
		} else if ( l_xe instanceof StorageServerException ) {
		    throw (StorageServerException)l_xe;
		} else {
		    throw new com.bridelin.storageServer.api.StorageServerException("DeadPropertyDefinition:651", l_xe, p_context);
		}
	    }
	} else {
	    // We have a class, initialize it.
	    Class<?> l_validatorClass = Class.forName(p_validatorClass);

	    //It must be an instance of PropertyDefinitionValidator2
	    //Try to instantiate with expected constructor:
	    //l_validatorClass(PropertyDefinition, Context) or l_validatorClass()
	    Constructor l_constr = null;
	    try {
		// The two-argument public constructor is preferred. Only if it is absent does
		// NoSuchMethodException send control to the no-argument attempt.
		l_constr = l_validatorClass.getConstructor(new Class[]{PropertyDefinition.class,Context.class});
		Object l_validatorObject = null;
		try {
		    l_validatorObject = l_constr.newInstance(new Object[]{this,p_context});
		    // An object that is not a PropertyDefinitionValidator2 is silently ignored, leaving
		    // m_validator2 as it was.
		    if (l_validatorObject instanceof PropertyDefinitionValidator2) {
			m_validator2 = (PropertyDefinitionValidator2)l_validatorObject;
		    }
		} catch (Exception l_e) {
		    // Any exception from the constructor, including one it throws itself, becomes an
		    // IllegalPropertyDefinitionActionException that includes the original message.
		    throw new IllegalPropertyDefinitionActionException("PropertyDefinitionValidator:640 Error: Can't instatiate " + p_validatorClass + " : " + l_e.getMessage(), p_context);
		}
	    } catch (NoSuchMethodException l_nsme) {
		try {
		    // Fallback: a public no-argument constructor. The instance then receives neither this
		    // definition nor the context.
		    l_constr = l_validatorClass.getConstructor(new Class[]{});
		    Object l_validatorObject = null;
		    try {
			l_validatorObject = l_constr.newInstance( new Object[]{} );
			if (l_validatorObject instanceof PropertyDefinitionValidator2) {
			    m_validator2 = (PropertyDefinitionValidator2)l_validatorObject;
			}
		    } catch (Exception l_e) {
			throw new IllegalPropertyDefinitionActionException("PropertyDefinitionValidator:651 Error: Can't instatiate " + p_validatorClass + " : " + l_e.getMessage(), p_context);
		    }
		} catch (NoSuchMethodException l_nsme2) {
		    // Reached only when the class has neither public constructor.
		    throw new IllegalPropertyDefinitionActionException("PropertyDefinitionValidator:654 Error: Class" + p_validatorClass + " must contain a no argument constructor or extend PropertyDefinitionValidatorBase.", p_context);
		}
	    }
	}
    }


    //**********************************************************
    //  Protected Members
    //**********************************************************
    protected boolean m_isVersioned;

    /**
     * Case-sensitivity flag read by isCaseSensitive and used in the SQL case decisions.
     */
    protected boolean m_isCaseSensitive;

    protected boolean m_isReadable;

    protected boolean m_isWriteable;

    /**
     * Primary key of the definition row. Every SQL call that changes or queries this definition
     * uses it.
     */
    protected int m_ID;

    /**
     * Validator that converts search literals. It is replaced by populateValidator and read
     * through getPropertyDefinitionValidator2.
     */
    protected PropertyDefinitionValidator2 m_validator2;

    /**
     * When true, most changes throw IllegalPropertyDefinitionActionException. Only setIsProtected
     * and setDerived skip the check.
     */
    protected boolean m_isProtected;

    /**
     * Free-text description, loaded from column 13 or set through setDescription.
     */
    protected String m_description;

    /**
     * Full-text indexing flag, loaded from column 14 or set through setIsFullTextIndexed.
     */
    protected boolean m_isFullTextIndexed;

    /**
     * Derived flag, loaded from column 15 or set through setDerived.
     */
    protected boolean m_isDerived;

    //Utility
    protected static final String m_className = "com.bridelin.common.properties.DeadPropertyDefinition";

    static
    {ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/properties/DeadPropertyDefinition.java#27 $");}

}
