/*
 * Represents a named document class inside a virtual server: a database row with a name,
 * description, protected flag and optional retention schedule, plus an ordered set of class
 * properties held by a DocumentClassPropertyManager. Static create, find and getAllDocumentClasses
 * read or write the base database, then keep instances in DocumentClassCache, which can also
 * remember a class as REMOVED so a later lookup answers null without a query. Instance setters
 * check the modify ability and the protected flag, change the in-memory field, write the whole row
 * with updateDB, add a change event carrying the previous values, and flag the class cache for
 * reload. Static helpers find or create the per-virtual-server property definitions that record a
 * class on an entry, and build barcode header sheet files whose classification properties come
 * from a map keyed by property name.
 */
package com.bridelin.storageServer.classification;

import com.bridelin.common.InternalException;
import com.bridelin.common.SequenceGenerator;
import com.bridelin.common.VirtualServerImpl;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.MessageBundle;
import com.bridelin.common.api.MessageBundleFactory;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.caches.CacheMaster;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCResultSetWrapper;
import com.bridelin.common.properties.DeadPropertyDefinition;
import com.bridelin.fileSystem.DirectoryEntry;
import com.bridelin.fileSystem.events.DocumentClassChangedEventImpl;
import com.bridelin.fileSystem.events.DocumentClassCreatedEventImpl;
import com.bridelin.fileSystem.events.DocumentClassDeletedEventImpl;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.admin.api.DocumentStore;
import com.bridelin.storageServer.api.CantDeleteWhileInUseException;
import com.bridelin.storageServer.api.CreateFileData;
import com.bridelin.storageServer.api.FileSystem;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.FileSystemFile;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.api.classification.ClassificationManager;
import com.bridelin.storageServer.api.classification.ClassificationPermissionsException;
import com.bridelin.storageServer.api.classification.DocumentClass;
import com.bridelin.storageServer.api.classification.DuplicateDocumentClassException;
import com.bridelin.storageServer.api.classification.InvalidClassificationActionException;
import com.bridelin.storageServer.api.classification.RetentionSchedule;
import com.bridelin.storageServer.api.classification.properties.DocumentClassProperty;
import com.bridelin.storageServer.api.webApplication.ContextConfigData;
import com.bridelin.storageServer.classification.properties.DocumentClassPropertyManager;
import com.bridelin.storageServer.classification.sql.DocumentClassSql;
import com.bridelin.storageServer.permissions.AccessControlTemplateImpl;
import com.bridelin.storageServer.permissions.api.AccessControlTemplate;
import com.bridelin.storageServer.properties.api.BigDecimalProperty;
import com.bridelin.storageServer.properties.api.BooleanProperty;
import com.bridelin.storageServer.properties.api.LongArrayProperty;
import com.bridelin.storageServer.properties.api.LongProperty;
import com.bridelin.storageServer.properties.api.PropertyDefinition;
import com.bridelin.storageServer.properties.api.PropertyDefinitionManager;
import com.bridelin.storageServer.properties.api.PropertyDefinitionValidator2;
import com.bridelin.storageServer.properties.api.ShortStringArrayProperty;
import com.bridelin.storageServer.properties.api.ShortStringProperty;
import com.bridelin.storageServer.properties.api.StringArrayProperty;
import com.bridelin.storageServer.properties.api.StringProperty;
import com.bridelin.storageServer.properties.api.TimestampArrayProperty;
import com.bridelin.storageServer.properties.api.TimestampProperty;
import com.bridelin.storageServer.security.api.roles.Ability;
import com.bridelin.storageServer.security.api.roles.RolesManager;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Vector;

// Implementation of the com.bridelin.storageServer.api.classification.DocumentClass interface

public class DocumentClassImpl implements DocumentClass
{

    // Names of the PropertyDefinitions used to track document classes on a fileSystemEntry.
    public static final String ALLOWED_DOCUMENT_CLASS_PROPERTY_NAME = "XY_ALLOWED_DOCUMENT_CLASS_PROPERTY";

    /**
     * Name of the definition whose values are checked by isUsedAsDefault to see whether a
     * directory uses this class as its default.
     */
    public static final String DEFAULT_DOCUMENT_CLASS_PROPERTY_NAME = "XY_DEFAULT_DOCUMENT_CLASS_PROPERTY";

    /**
     * Name of the definition that records which class is assigned to an entry; isUsed searches
     * every document store for rows of it that hold this class's ID.
     */
    public static final String DOCUMENT_CLASS_PROPERTY_NAME = "XY_DOCUMENT_CLASS_PROPERTY";

    /**
     * getDocumentClassPropertyNamespace appends a virtual server ID to this prefix, so each
     * virtual server gets its own namespace; isAssignedDocumentClassProperty uses the bare prefix
     * as a cheap first filter.
     */
    public static final String DOCUMENT_CLASS_PROPERTY_NAMESPACE_PREFIX = "http://www.bridelin.com/documentClasses/";

    /**
     * Barcode IDs live in their own namespace, but getBarcodeIDPropertyDefinition also looks for
     * this name under the document class namespace and moves any match it finds.
     */
    public static final String BARCODE_ID_PROPERTY_NAME = "XY_BARCODE_HEADER_ID";

    /**
     * The barcode namespace is this prefix followed by the virtual server ID, built by
     * getBarcodeIDPropertyNamespace.
     */
    public static final String BARCODE_ID_PROPERTY_NAMESPACE_PREFIX = "http://www.bridelin.com/barcodes/";

    /**
     * Enforced by create and setDescription: a description of 2000 characters is accepted and one
     * of 2001 is rejected; a null description passes both checks.
     */
    public static final int DOCUMENT_CLASS_DESCRIPTION_MAX_LENGTH = 2000;

    /**
     * The DocumentClassPropertyManager object is used to manage the properties
     * assigned to this DocumentClass.
     */
    private DocumentClassPropertyManager m_propertyManager;

    /**
     * Holds the RetentionSchedule for this documentClass if one exists.
     */
    private RetentionSchedule m_retentionSchedule;

    /**
     * The name of this documentClass
     */
    private String m_name;

    /**
     * A short description of this documentClass.
     */
    private String m_description;


    /**
     * The id of the documentClass.  Each documentClass has a unique identifier.
     */
    private int m_id;

    /**
     * The virtual server this document class is defined within.
     */
    private VirtualServer m_virtualServer;

    /**
     * <code>true</code> if this document class cannot be modified.
     */
    private boolean m_isProtected;

    /**
     * Standard create that will add a DocumentClass of the specified name to a DocumentStore that
     * has an entry in the BASE DocumentStore
     *
     * @param p_name the name that the DocumentClass will have
     * @param p_description the description that the DocumentClass will have
     * @param p_virtualServer the VirtualServer that the DocumentClass will be a part of
     * @param p_context Context for the current user
     * @return a new DocumentClass
     * @exception BridelinException
     */
    public static DocumentClassImpl create( String p_name, String p_description, VirtualServer p_virtualServer, RetentionSchedule p_retentionSchedule, DocumentClassProperty[] p_properties, boolean p_protected, Context p_context ) throws BridelinException {
        // The ID is taken from the sequence before any check, so the value reaches both the insert
        // and the property manager.
        int l_docClassID = SequenceGenerator.getNextval( "xy_document_classes");

        // Class rows live in the base database, not in a document store; the SQL helper is looked
        // up by this class's name through m_className.
        JDBCConnection l_dbcon = ((ContextImpl) p_context).getBaseDBConnection();
        DocumentClassSql l_dcSql = (DocumentClassSql) l_dbcon.sqlClassLookup( m_className );
        Integer l_retentionScheduleId = null;
        if( p_retentionSchedule != null ) {
            // The schedule must be a RetentionScheduleImpl whose ID is an Integer; a null schedule
            // leaves the foreign key null in the inserted row.
            l_retentionScheduleId = (Integer) ((RetentionScheduleImpl) p_retentionSchedule).getID();
        }
        // Checked before the insert so an overlong description never reaches the database; the
        // message substitutes an empty string when the name is null.
        if( p_description!=null && p_description.length()>DOCUMENT_CLASS_DESCRIPTION_MAX_LENGTH ) {
            throw new InvalidClassificationActionException( "DocumentClassImpl:106-Length of description of document class '" + (p_name == null ? "" : p_name) + "' must not exceed " + DOCUMENT_CLASS_DESCRIPTION_MAX_LENGTH + " characters", p_context);
        }
        // Returns the number of rows inserted; only exactly 1 counts as success.
        int l_result = l_dcSql.create( l_dbcon, l_docClassID, p_name, p_description, p_virtualServer.getID(), p_protected, l_retentionScheduleId );

        // Any count other than 1 is reported as a duplicate name within the virtual server, and no
        // property manager, cache entry or event is produced.
        if( l_result != 1 ) {
            // The row was not inserted as expected, treat it as a duplicate name.
            throw new DuplicateDocumentClassException("DocumentClassImpl:72 - DocumentClass by the name " + p_name + " already exists in virtual server " + p_virtualServer.getName(), p_context);
        }

        // Properties are saved only after the class row exists, keyed by the new ID.
        DocumentClassPropertyManager l_propertyDefinitions = DocumentClassPropertyManager.create( l_docClassID, p_properties, p_context );

        // The in-memory object is built from the caller's values rather than re-read from the
        // database.
        DocumentClassImpl l_docClass = new DocumentClassImpl( p_name, l_docClassID, p_description, p_virtualServer, l_propertyDefinitions, p_retentionSchedule, p_protected );

        // Caching here means an immediate find by name or ID returns this same instance instead of
        // querying.
        DocumentClassCache.add( l_docClass, p_context );

        // Add DocumentClassCreatedEvent to event chain
        ((ContextImpl) p_context).addEvent( new DocumentClassCreatedEventImpl( l_docClass, p_context.getContextUser().getPrincipalID() ), true );

        // The created event is queued on the context together with any other events of the same
        // call.
        return l_docClass;
    }

    /**
     * Lookup by name within one virtual server; a cache hit returns at once, and the REMOVED
     * marker yields null without touching the database.
     */
    public static DocumentClassImpl find( String p_name, VirtualServer p_virtualServer, Context p_context ) throws BridelinException {
        // The cache has three outcomes: null means unknown, REMOVED means deleted, anything else
        // is the cached instance.
        Object l_cacheObj = DocumentClassCache.find( p_name, p_virtualServer, p_context );

        if( l_cacheObj != null ) {
            // If we found it in the cache, we either found the documentClass or found out that it has been removed previously.
            if( l_cacheObj.equals(DocumentClassCache.REMOVED) ) {
                // A class known to be deleted is reported as absent without a database query.
                return null;
            } else {
                // Cached instances are shared, so every caller that finds this class sees the same
                // object and its later changes.
                return (DocumentClassImpl) l_cacheObj;
            }
        }

        // We didn't find it in the cache so we'll go looking for it in the database.
        DocumentClassImpl l_docClass = findByNameInDB( p_name, p_virtualServer, p_context );

        if( l_docClass != null ) {
            // We found it in the database, add it to the cache
            DocumentClassCache.addFound( l_docClass, p_context );
        }

        // A miss in both cache and database returns null and caches nothing, so the next lookup
        // for that name queries again.
        return l_docClass;
    }

    /**
     * Same cache-then-database path as the name lookup, but keyed by the unique class ID, so the
     * virtual server is read from the row.
     */
    public static DocumentClassImpl find( int p_documentClassID, Context p_context ) throws StorageServerException, InternalException {
        // null means unknown, REMOVED means deleted, any other value is the instance.
        Object l_cacheObj = DocumentClassCache.find( p_documentClassID, p_context );

        if( l_cacheObj != null ) {
            // If we found it in the cache, we either found the documentClass or found out that it has been removed previously.
            if( l_cacheObj.equals(DocumentClassCache.REMOVED) ) {
                // Deleted classes resolve to null here as well.
                return null;
            } else {
                // A hit hands back the shared cached instance.
                return (DocumentClassImpl) l_cacheObj;
            }
        }

        // We didn't find it in the cache so we'll go looking for it in the database.
        DocumentClassImpl l_docClass = findByIdInDB( p_documentClassID, p_context );

        if( l_docClass != null ) {
            // We found it in the database, add it to the cache
            DocumentClassCache.addFound( l_docClass, p_context );
        }

        // Null when no row has this ID; only found classes are added to the cache.
        return l_docClass;
    }

    /**
     * Return an array of all DocumentClasses in the given VirtualServer
     *
     * @param p_virtualServer the VirtualServer to search for DocumentClasses in
     * @param p_context Context that holds authenticated user information
     * @return array of all DocumentClasses in the given VirtualServer
     * @exception BridelinException
     */
    static public DocumentClassImpl[] getAllDocumentClasses( VirtualServer p_virtualServer, Context p_context ) throws BridelinException {

        // Reads every class row of the virtual server from the base database and merges it with
        // objects already in the cache.
        JDBCConnection l_dbcon = ((ContextImpl) p_context).getBaseDBConnection();
        DocumentClassSql l_dcSql = (DocumentClassSql) l_dbcon.sqlClassLookup( m_className);
        JDBCResultSetWrapper l_jdbcRset = null;

        DocumentClassImpl[] l_all = null;

        // The finally block closes the result set even when building a class or its schedule
        // throws.
        try {
            // Each row carries the class columns 1 to 4 and, through column 5 onward, the optional
            // retention schedule columns.
            l_jdbcRset = l_dcSql.getAll( l_dbcon, ((VirtualServerImpl) p_virtualServer).getID());

            // Start value only; each loop pass overwrites it from column 1.
            int l_docClassID = -1;
            String l_docClassName;
            String l_description;

            // Collects classes in row order; converted to a typed array after the loop.
            Vector l_allDocClasses = new Vector();  // Stores DocumentClasses

            DocumentClassImpl l_docClass = null;

            while (l_jdbcRset.next()==true) {

                l_docClassID = l_jdbcRset.getInt(1);

                // An already cached class is reused as is, so its fields come from memory and the
                // rest of the row is skipped.
                l_docClass = (DocumentClassImpl) DocumentClassCache.find( l_docClassID, p_context );
                if( l_docClass == null ) {
                    //The DocumentClassCache does not have this DocumentClass object
                    l_docClassName = l_jdbcRset.getString(2);

                    l_description = l_jdbcRset.getString(3);

                    // Column 4 holds the protected flag; it is compared with "Y" further down.
                    String l_protectedFlag = l_jdbcRset.getString(4);
                    RetentionSchedule l_schedue = null;

                    // Column 5 is the schedule ID; wasNull tells a null foreign key apart from an
                    // ID of 0, and only a non-null ID builds a schedule.
                    final int p_rsId = l_jdbcRset.getInt( 5 );
                    if( !l_jdbcRset.wasNull() ) {

                        final String l_rsName = l_jdbcRset.getString( 6 );
                        final String l_rsDescription = l_jdbcRset.getString( 7 );
                        // Column 8 holds the ACL template ID, resolved to an object here.
                        final AccessControlTemplate l_rsAclTemplate = AccessControlTemplateImpl.findByID( l_jdbcRset.getInt( 8 ), p_context );
                        final ContextConfigData l_config = p_context.getContextConfigData();
                        // The owner principal is decoded by RetentionScheduleImpl from column 9,
                        // using the context configuration and this connection.
                        final String l_rsOwnerPrincipalID = RetentionScheduleImpl.getOwnerIDFromInternal( 9, l_jdbcRset, l_config, l_dbcon );
                        final int l_rsExpirationDays = l_jdbcRset.getInt( 10 );
                        final int l_rsExpirationMonths = l_jdbcRset.getInt( 11 );
                        final int l_rsExpirationYears = l_jdbcRset.getInt( 12 );
                        // Permanence is stored as a flag string; "Y" in any case counts as true.
                        final boolean l_rsPermanent = "Y".equalsIgnoreCase( l_jdbcRset.getString( 13 ) );

                        // The schedule is built from the joined columns, so no separate query is
                        // made for it.
                        l_schedue = new RetentionScheduleImpl( l_rsName, p_virtualServer, p_rsId, l_rsDescription, l_rsAclTemplate, l_rsOwnerPrincipalID, l_rsExpirationDays, l_rsExpirationMonths, l_rsExpirationYears, l_rsPermanent );

                    }

                    // Create a new DocumentClass in memory
                    l_docClass = construct( l_docClassID, l_docClassName, p_virtualServer, l_description, "Y".equals( l_protectedFlag ), l_schedue, p_context );

                    // addFound stores the class built from the database so later lookups by ID or
                    // name can reuse it.
                    DocumentClassCache.addFound( l_docClass, p_context);
                }

                // Cached and freshly built classes go into the same list.
                l_allDocClasses.add( l_docClass );
            }
            // Presizing the array lets toArray fill it with the DocumentClassImpl type; no rows
            // gives an empty array, not null.
            l_all = new DocumentClassImpl[ l_allDocClasses.size() ];
            l_all = (DocumentClassImpl[]) l_allDocClasses.toArray(l_all);
        }
        finally { if( l_jdbcRset != null) l_jdbcRset.close(); }

        // Non-null whenever the query returns, since the array is always built inside the try.
        return l_all;
    }

    /**
     * Deletes the class row only when nothing refers to the class and it is not protected; the
     * in-use check runs first.
     */
    public static void delete( DocumentClass p_documentClass, Context p_context ) throws BridelinException {

        // isUsed scans every document store, so a class assigned or allowed anywhere blocks
        // deletion.
        if( ((DocumentClassImpl) p_documentClass).isUsed( p_context ) ) {
            throw new CantDeleteWhileInUseException( "DocumentClassImpl:177", p_context );
        }
        // A class that is in use is reported as in use even when it is also protected, since that
        // check comes first.
        if( p_documentClass.isProtected() ) {
            throw new ClassificationPermissionsException("DocumentCalss:209 Cant delete protected DocumentClass.", p_context);
        }

        JDBCConnection l_dbcon = ((ContextImpl) p_context).getBaseDBConnection();
        DocumentClassSql l_dcSql = (DocumentClassSql) l_dbcon.sqlClassLookup( m_className );
        // Deletes by ID from the base database; the returned count is not inspected.
        l_dcSql.delete( l_dbcon, ((DocumentClassImpl) p_documentClass).m_id );

        // Updating the cache after the row is gone makes later finds answer according to
        // DocumentClassCache's handling of removal.
        DocumentClassCache.remove( p_documentClass, p_context );

        // Add DocumentClassDeletedEvent to the event chain
        ((ContextImpl) p_context).addEvent( new DocumentClassDeletedEventImpl( p_documentClass.getName(), p_documentClass.getDescription(), p_documentClass.getVirtualServer(), p_context.getContextUser().getPrincipalID() ), true );
    }

    /**
     * Finds the per-virtual-server definition that records the class assigned to an entry,
     * creating it on first use. It therefore never returns null unless creation returns null. Any
     * non-storage BridelinException is wrapped so callers see only StorageServerException.
     */
    public static PropertyDefinition getDocumentClassPropertyDefinition( VirtualServer p_vserver, Context p_context ) throws StorageServerException {
        // A miss in the namespace of this virtual server falls through to creating the definition,
        // so a second call finds the one made by the first.
        try {
            PropertyDefinition l_docClassPropDef = PropertyDefinitionManager.findPropertyDefinition(
                getDocumentClassPropertyNamespace(p_vserver), DOCUMENT_CLASS_PROPERTY_NAME, p_context );
            // Only created when absent; an existing definition is returned with whatever settings
            // it already has.
            if( l_docClassPropDef == null ) {

                l_docClassPropDef = PropertyDefinitionManager.createPropertyDefinition( getDocumentClassPropertyNamespace(p_vserver),
                            DOCUMENT_CLASS_PROPERTY_NAME, 4, false, false, false, false, false, false, null, p_context );
            }
            return l_docClassPropDef;
        }
        catch( BridelinException l_xe ) {
            // StorageServerException passes through unchanged; other BridelinException types are
            // wrapped with this one as the cause.
            if( l_xe instanceof StorageServerException )
                throw (StorageServerException) l_xe;
            else
                throw new StorageServerException("DocumentClassImpl:212", l_xe, p_context );
        }
    }

    /**
     * Finds or creates the definition for the default class of a directory, in the
     * per-virtual-server namespace, wrapping non-storage errors as StorageServerException.
     */
    public static PropertyDefinition getDefaultDocumentClassPropertyDefinition(VirtualServer p_vserver, Context p_context ) throws StorageServerException {
        try {

            // Same namespace as the assigned and allowed definitions; only the property name
            // differs.
            PropertyDefinition l_docClassPropDef = PropertyDefinitionManager.findPropertyDefinition(
                getDocumentClassPropertyNamespace(p_vserver), DEFAULT_DOCUMENT_CLASS_PROPERTY_NAME, p_context );
            // Created on first use, so after a successful call the definition exists for later
            // lookups.
            if( l_docClassPropDef == null ) {
                l_docClassPropDef = PropertyDefinitionManager.createPropertyDefinition( getDocumentClassPropertyNamespace(p_vserver),
                            DEFAULT_DOCUMENT_CLASS_PROPERTY_NAME, 3, false, false, false, false, false, false, null, p_context );
            }
            return l_docClassPropDef;
        }
        catch( BridelinException l_xe ) {
            // Keeps the thrown type uniform for callers such as isUsedAsDefault, which declare
            // only StorageServerException.
            if( l_xe instanceof StorageServerException )
                throw (StorageServerException) l_xe;
            else
                throw new StorageServerException("DocumentClassImpl:212", l_xe, p_context );
        }
    }

    /**
     * Finds or creates the definition that records the classes allowed on an entry; isUsed
     * searches it alongside the assigned definition.
     */
    public static PropertyDefinition getAllowedDocumentClassPropertyDefinition(VirtualServer p_vserver, Context p_context ) throws StorageServerException {
        try {

            // Looked up in the same per-virtual-server namespace as the other class definitions.
            PropertyDefinition l_docClassPropDef = PropertyDefinitionManager.findPropertyDefinition(
                getDocumentClassPropertyNamespace(p_vserver), ALLOWED_DOCUMENT_CLASS_PROPERTY_NAME, p_context );
            // Created on first use with the same arguments as the assigned definition apart from
            // its name.
            if( l_docClassPropDef == null ) {
                l_docClassPropDef = PropertyDefinitionManager.createPropertyDefinition( getDocumentClassPropertyNamespace(p_vserver),
                            ALLOWED_DOCUMENT_CLASS_PROPERTY_NAME, 4, false, false, false, false, false, false, null, p_context );

            }
            return l_docClassPropDef;
        }
        catch( BridelinException l_xe ) {
            // Non-storage errors are wrapped, keeping the original as the cause.
            if( l_xe instanceof StorageServerException )
                throw (StorageServerException) l_xe;
            else
                throw new StorageServerException("DocumentClassImpl:290", l_xe, p_context );
        }
    }

    /**
     * For example a virtual server with ID 7 gets the prefix with "7" appended; getID is called,
     * so p_vserver must not be null.
     */
    public static String getDocumentClassPropertyNamespace( VirtualServer p_vserver ) {
        return DOCUMENT_CLASS_PROPERTY_NAMESPACE_PREFIX + p_vserver.getID();
    }

    /**
     * Same pattern as the document class namespace but with the barcode prefix.
     */
    public static String getBarcodeIDPropertyNamespace( VirtualServer p_vserver ) {
        return BARCODE_ID_PROPERTY_NAMESPACE_PREFIX + p_vserver.getID();
    }

    /**
     * Finds the barcode ID definition in three steps: in the barcode namespace, then in the
     * document class namespace, then by creating it in the barcode namespace.
     */
    public static PropertyDefinition getBarcodeIDPropertyDefinition(VirtualServer p_vserver, Context p_context ) throws StorageServerException {
        try {

            // The barcode namespace is checked first; once a definition exists there, the other
            // steps are skipped.
            PropertyDefinition l_barcodeIDPropDef = PropertyDefinitionManager.findPropertyDefinition( getBarcodeIDPropertyNamespace( p_vserver ), BARCODE_ID_PROPERTY_NAME, p_context );
            // Only when the barcode namespace has nothing does the search fall back to the
            // document class namespace.
            if( l_barcodeIDPropDef == null ) {
                //Check for Barcode IDs that were created in the document class namespace and move them
                l_barcodeIDPropDef = PropertyDefinitionManager.findPropertyDefinition( getDocumentClassPropertyNamespace(p_vserver), BARCODE_ID_PROPERTY_NAME, p_context );
                if( l_barcodeIDPropDef != null ) {
                    // Renaming the namespace in place moves the definition, so the next call finds
                    // it at the first step.
                    l_barcodeIDPropDef.setPropertyNamespaceName( getBarcodeIDPropertyNamespace( p_vserver ), p_context );
                }
            }
            // Reached when neither namespace had the definition, so a new one is created in the
            // barcode namespace only.
            if( l_barcodeIDPropDef == null ) {
                l_barcodeIDPropDef = PropertyDefinitionManager.createPropertyDefinition( getBarcodeIDPropertyNamespace( p_vserver ), BARCODE_ID_PROPERTY_NAME, 9, false, true, false, false, false, false, null, p_context );
            }
            return l_barcodeIDPropDef;
        }
        catch( BridelinException l_xe ) {
            // StorageServerException is rethrown as is; other errors are wrapped.
            if( l_xe instanceof StorageServerException )
                throw (StorageServerException) l_xe;
            else
                throw new StorageServerException("DocumentClassImpl:284", l_xe, p_context );
        }
    }

    /**
     * Inspects a given PropertyDefinition and determines if the property name
     * is a DocumentClass property or not.
     *
     * @param p_propDef a PropertyDefiniton to inspect to determine if it is a
     * DocumentClass PropertyDefinition.
     * @param p_context Context
     * @return true if the PropertyDefinition represents a DocumentClass property, else false
     * @exception StorageServerException an exception when validating the property see getMessage() for details
     */
    public static boolean isAssignedDocumentClassProperty( PropertyDefinition p_propDef, Context p_context ) throws StorageServerException {
        // Any definition outside the document class prefix returns false without a query; a
        // definition whose namespace is null would throw here.
        if( !p_propDef.getPropertyNamespaceName().startsWith( DOCUMENT_CLASS_PROPERTY_NAMESPACE_PREFIX ) ) {
            // Optimization! Even if it is the name of a DocumentClass Property, it can't be assigned because
            // a DocumentClass Property must belong to a very specific namespace.
            return false;
        }

        // Inside the prefix, the answer depends on whether DocumentClassPropertyManager finds the
        // definition used by a class.
        return DocumentClassPropertyManager.isPropertyUsed( p_propDef, p_context );
    }

    // Methods of DocumentClass

    public int getID() {
        // The ID is also the basis of equals and hashCode.
        return m_id;
    }

    /**
     * Returns true on the first row found in any document store where the assigned or allowed
     * definition holds this class's ID; the scan covers all stores in order.
     */
    public boolean isUsed( Context p_context ) throws InternalException, StorageServerException {
        // Make sure we check if this docclass is being used as any assigned or allowed property.
        PropertyDefinition l_assignedPropDef = getDocumentClassPropertyDefinition(m_virtualServer, p_context);
        PropertyDefinition l_allowedPropDef = getAllowedDocumentClassPropertyDefinition(m_virtualServer, p_context);
        DocumentClassSql l_dcSql = null;
        JDBCConnection l_dbcon = null;
        if( l_assignedPropDef != null || l_allowedPropDef != null ) {
            // If the property definitions are null it means that they haven't been
            // created yet so we don't have to look for them in each document store.
            // Get all DocumentStoreNames, and then get a connection to each documentStore.
            // Peform a query on the document store to determine if the DocumentClass
            // is actually in use.

            JDBCResultSetWrapper l_jdbcRset = null;
            // Each document store has its own connection, so each is queried separately.
            String[] l_docstores = DocumentStore.getAllDocumentStoreNames( p_context );
            for( int i = 0; i < l_docstores.length; i++ ) {

                try{
                    // The connection and SQL helper are fetched anew for each store, since the
                    // helper depends on the connection.
                    l_dbcon = ((ContextImpl) p_context).getDBConnection( l_docstores[i] );
                    l_dcSql = (DocumentClassSql) l_dbcon.sqlClassLookup( m_className );
                    if( l_assignedPropDef != null ) {
                        // Searches for entries whose assigned class property holds this ID.
                        l_jdbcRset = l_dcSql.findDocumentStoreProperty( l_dbcon, ((DeadPropertyDefinition) l_assignedPropDef).getID(), m_id );

                        if( l_jdbcRset.next() ) {
                            // The finally block still closes the open result set on this early
                            // return.
                            return true;
                        }

                        // Closing and clearing the reference stops the finally block from closing
                        // the same result set a second time.
                        l_jdbcRset.close();
                        l_jdbcRset = null;
                    }

                    // The allowed property is searched in the same store after the assigned
                    // property.
                    if( l_allowedPropDef != null ) {
                        l_jdbcRset = l_dcSql.findDocumentStoreProperty( l_dbcon, ((DeadPropertyDefinition) l_allowedPropDef).getID(), m_id );

                        // Any allowed reference also counts as use.
                        if( l_jdbcRset.next() ) {
                            return true;
                        }
                        l_jdbcRset.close();
                        l_jdbcRset = null;
                    }
                }
                finally {
                // Closes a result set left open by an early return or an exception.
                if( l_jdbcRset != null ) l_jdbcRset.close(); }
            }
        }

        // Reached only when no store holds a reference through either definition.
        return false;
    }

    /**
     * Checked by permissionsCheck, which makes every other setter refuse while this is true.
     */
    public boolean isProtected() {
        return m_isProtected;
    }

    /**
     * Needs only the modify ability: unlike the other setters it skips the protected check, so a
     * protected class can be unprotected.
     */
    public void setProtected( boolean p_isProtected, Context p_context ) throws BridelinException {

        // a user can change the isProtected flag, regardless of protected status
        boolean l_hasMod = hasAbility( ClassificationManager.ABILITY_TO_MODIFY_DOCUMENT_CLASSES_NAME, m_virtualServer, p_context );
        if( !l_hasMod ) {
            throw new ClassificationPermissionsException("DocumentClassImpl:366 User Does Not Have Permission Modify DocumentClass.", p_context );
        }
        // The field changes before the write, so a failing updateDB leaves the object changed in
        // memory.
        m_isProtected = p_isProtected;
        updateDB( p_context );
        // No change event is queued here; only the cache reload is flagged.
        CacheMaster.setReloadDocumentClassCache( p_context );
    }

    /**
     * Returns true when any document store has a row in which the default class definition holds
     * this class's ID.
     */
    public boolean isUsedAsDefault( Context p_context ) throws InternalException, StorageServerException {
        // Like the other getters this may create the definition, so the null check normally
        // passes.
        PropertyDefinition l_propertyDef = getDefaultDocumentClassPropertyDefinition(m_virtualServer, p_context);
        DocumentClassSql l_dcSql = null;
        JDBCConnection l_dbcon = null;
        if( l_propertyDef != null ) {
            // If the property defintion is null it means that they haven't been
            // created yet so we don't have to look for them in each document store.
            // Get all DocumentStoreNames, and then get a connection to each documentStore.
            // Peform a query on the document store to determine if the DocumentClass is
            // actually the default DocumentClass for some directory within a documentstore.

            JDBCResultSetWrapper l_jdbcRset = null;
            String[] l_docstores = DocumentStore.getAllDocumentStoreNames( p_context );
            for( int i = 0; i < l_docstores.length; i++ ) {

                try{
                    l_dbcon = ((ContextImpl) p_context).getDBConnection( l_docstores[i] );
                    // The SQL helper is resolved for each store's connection.
                    l_dcSql = (DocumentClassSql) l_dbcon.sqlClassLookup( m_className );
                    // The same SQL query as isUsed, given the default definition's ID.
                    l_jdbcRset = l_dcSql.findDocumentStoreProperty( l_dbcon, ((DeadPropertyDefinition) l_propertyDef).getID(), m_id );

                    if( l_jdbcRset.next() ) {
                        // A single match in any store is enough; the finally block closes the
                        // result set.
                        return true;
                    }
                }
                finally {
                    if( l_jdbcRset != null )
                        l_jdbcRset.close(); }
            }
        }

        // False when no store has a directory defaulting to this class.
        return false;
    }

    /**
     * Checks this document class to make sure that all default required properties have default values
     * @param p_context Context
     * @return true if all default required properties have default values, else false
     * @throws BridelinException
     */
    public boolean isValidDefault( Context p_context ) throws BridelinException {
        // Uses the property list held in memory; no database query is made here.
        DocumentClassProperty[] l_properties = getDocumentClassProperties();
        PropertyDefinitionValidator2 l_validator = null;
        // Go through each DocumentClassProperty and see if there are default values.
        for( int i = 0; i < l_properties.length; i++ ) {
            // Non-mandatory properties never make the class invalid, and an empty list returns
            // true.
            if( l_properties[i].isMandatory() ) {
                l_validator = l_properties[i].getDefinition( p_context ).getPropertyDefinitionValidator2();
                // A mandatory property fails when it has no validator or its validator has no
                // default value.
                if( l_validator == null || l_validator.getDefaultValue() == null ) {
                    return false;
                }
            }
        }

        // Every mandatory property has a default, so the class can be applied to a directory as
        // its default.
        return true;
    }

    /**
     * Two instances are equal exactly when their IDs match, whatever their other fields hold.
     */
    public boolean equals( Object p_other ) {
        if( p_other != null && p_other instanceof DocumentClassImpl ) {
            return (((DocumentClassImpl)p_other).getID() == this.getID());
        }

        return false;
    }

    public int hashCode() {
        // Matches equals: equal IDs give equal hash codes, so instances work as keys in hash based
        // collections.
        return this.getID();
    }

    public String getName() {
        return m_name;
    }

    public void setName( String p_name, Context p_context ) throws BridelinException {
        // The integer only tags the exception message text; the check needs the modify ability and
        // a class that is not protected.
        permissionsCheck( p_context, this.getVirtualServer(), 304);

        // The old name is kept both for the rollback below and for the change event.
        String l_name = m_name;
        m_name = p_name;

        // updateDB writes every column and returns the row count, which is how a name clash is
        // detected.
        int l_updateRowCount = updateDB( p_context );

        // Any count other than 1 is treated as a duplicate name within the virtual server.
        if( l_updateRowCount != 1 ) {

            // Restores the old name so the cached object matches the row that was not changed.
            m_name = l_name;
            throw new DuplicateDocumentClassException("DocumentClassImpl:309 - Can not setName of DocumentClass to " + p_name + " a DocumentClass by that name already exists.", p_context);
        }

        // Add an DocumentClassChangedEvent to the event chain.
        ((ContextImpl) p_context).addEvent( new DocumentClassChangedEventImpl( this, l_name, m_description, getDocumentClassProperties(), getRetentionSchedule(), p_context.getContextUser().getPrincipalID() ), true );
        // The event is built with the previous name, letting listeners see what changed.
        CacheMaster.setReloadDocumentClassCache( p_context );
    }

    public String getDescription() {
        return m_description;
    }

    public void setDescription( String p_description, Context p_context ) throws BridelinException {
        // Permission and protection are checked before the length check.
        permissionsCheck( p_context, this.getVirtualServer(), 316);

        // Same limit as create: a description of up to 2000 characters, or null, is accepted.
        if( p_description!=null && p_description.length()>DOCUMENT_CLASS_DESCRIPTION_MAX_LENGTH ) {
            throw new InvalidClassificationActionException("DocumentClassImpl:548 - Length of description of document class must not exceed " + DOCUMENT_CLASS_DESCRIPTION_MAX_LENGTH + " characters", p_context);
        }
        // Kept so the change event can report the previous description.
        String l_description = m_description;
        m_description = p_description;
        // The update's row count is not checked here, unlike setName.
        updateDB( p_context );

        // Add an DocumentClassChangedEvent to the event chain.
        ((ContextImpl) p_context).addEvent( new DocumentClassChangedEventImpl( this, m_name, l_description, getDocumentClassProperties(), getRetentionSchedule(), p_context.getContextUser().getPrincipalID() ), true );
        // Flags the class cache for reload after the change event is queued.
        CacheMaster.setReloadDocumentClassCache( p_context );
    }

    public VirtualServer getVirtualServer() {
        return m_virtualServer;
    }

    /**
     * May be null when the class has no schedule.
     */
    public RetentionSchedule getRetentionSchedule() {
        return m_retentionSchedule;
    }

    public void setRetentionSchedule( RetentionSchedule p_retentionSchedule, Context p_context ) throws BridelinException {
        // The schedule may be null, which clears the foreign key when updateDB writes the row.
        permissionsCheck( p_context, this.getVirtualServer(), 344);

        // The previous schedule is passed to the change event, while the other event arguments are
        // current values.
        RetentionSchedule l_retentionScheduleBefore = getRetentionSchedule();
        m_retentionSchedule = p_retentionSchedule;
        // updateDB requires a RetentionScheduleImpl with an Integer ID for a non-null schedule.
        updateDB( p_context );

        // Add an DocumentClassChangedEvent to the event chain.
        ((ContextImpl) p_context).addEvent( new DocumentClassChangedEventImpl( this, m_name, m_description, getDocumentClassProperties(), l_retentionScheduleBefore, p_context.getContextUser().getPrincipalID() ), true );
        CacheMaster.setReloadDocumentClassCache( p_context );
    }

    public DocumentClassProperty[] getDocumentClassProperties() {
        // Delegates to the property manager, which holds the properties in memory.
        return m_propertyManager.getDocClassProperties();
    }

    public void setDocumentClassProperties( DocumentClassProperty[] p_documentClassProperties, Context p_context ) throws BridelinException {
        // Replaces the whole property list after permission, namespace and mandatory checks, in
        // that order.
        permissionsCheck( p_context, this.getVirtualServer(), 363);

        // A null array skips the namespace loop and is handed on to the mandatory check and the
        // manager.
        if( p_documentClassProperties != null ) {
            for( int i = 0; i < p_documentClassProperties.length; i++ ) {
                // Each property must belong to this class's virtual server namespace; the first
                // failing one throws before anything is saved.
                verifyPropertyNamespace( p_documentClassProperties[i], p_context );
            }
        }

        // The previous list is captured before the manager replaces it, so the event can report
        // it.
        DocumentClassProperty[] l_propsBefore = m_propertyManager.getDocClassProperties();
        // Blocks adding a mandatory property without a default only when some directory uses this
        // class as its default.
        verifyMandatoryProperties( p_documentClassProperties, p_context );
        // The manager stores the new list; the class row itself is not rewritten.
        m_propertyManager.setDocumentClassProperties( p_documentClassProperties, p_context );

        // Add an DocumentClassChangedEvent to the event chain.
        ((ContextImpl) p_context).addEvent( new DocumentClassChangedEventImpl( this, m_name, m_description, l_propsBefore, getRetentionSchedule(), p_context.getContextUser().getPrincipalID() ), true );
        CacheMaster.setReloadDocumentClassCache( p_context );
    }

    public void addDocumentClassProperty( DocumentClassProperty p_documentClassProperty, Context p_context ) throws BridelinException {
        // Adds one property after the same namespace and mandatory checks used by
        // setDocumentClassProperties.
        permissionsCheck( p_context, this.getVirtualServer(), 370);

        verifyPropertyNamespace( p_documentClassProperty, p_context );
        // The single property is wrapped in an array because the check takes a list.
        verifyMandatoryProperties( new DocumentClassProperty[] {p_documentClassProperty}, p_context );

        // The previous list is captured for the change event before the add.
        DocumentClassProperty[] l_propsBefore = m_propertyManager.getDocClassProperties();
        m_propertyManager.addDocumentClassProperty( p_documentClassProperty, p_context );

        // Add an DocumentClassChangedEvent to the event chain.
        ((ContextImpl) p_context).addEvent( new DocumentClassChangedEventImpl( this, m_name, m_description, l_propsBefore, getRetentionSchedule(), p_context.getContextUser().getPrincipalID() ), true );
        CacheMaster.setReloadDocumentClassCache( p_context );
    }

    /**
     * Inserts one property at p_position; the range of accepted positions is decided by the
     * property manager.
     */
    public void insertDocumentClassProperty( DocumentClassProperty p_documentClassProperty, int p_position, Context p_context ) throws BridelinException {
        permissionsCheck( p_context, this.getVirtualServer(), 377);

        verifyPropertyNamespace( p_documentClassProperty, p_context );
        // Same mandatory-without-default rule as for adding a property.
        verifyMandatoryProperties( new DocumentClassProperty[] {p_documentClassProperty}, p_context );

        DocumentClassProperty[] l_propsBefore = m_propertyManager.getDocClassProperties();

        // The insert comes after both checks, so a rejected property leaves the list unchanged.
        m_propertyManager.insertDocumentClassProperty( p_documentClassProperty, p_position, p_context );

        // Add an DocumentClassChangedEvent to the event chain.
        ((ContextImpl) p_context).addEvent( new DocumentClassChangedEventImpl( this, m_name, m_description, l_propsBefore, getRetentionSchedule(), p_context.getContextUser().getPrincipalID() ), true );
        CacheMaster.setReloadDocumentClassCache( p_context );
    }

    /**
     * Removes one property; no namespace or mandatory check is needed since nothing is being
     * added.
     */
    public void removeDocumentClassProperty( DocumentClassProperty p_documentClassProperty, Context p_context ) throws BridelinException {
        permissionsCheck( p_context, this.getVirtualServer(), 384);

        // Snapshot of the list before removal for the change event.
        DocumentClassProperty[] l_propsBefore = m_propertyManager.getDocClassProperties();
        m_propertyManager.deleteDocumentClassProperty( p_documentClassProperty, p_context );

        // Add an DocumentClassChangedEvent to the event chain.
        ((ContextImpl) p_context).addEvent( new DocumentClassChangedEventImpl( this, m_name, m_description, l_propsBefore, getRetentionSchedule(), p_context.getContextUser().getPrincipalID() ), true );
        CacheMaster.setReloadDocumentClassCache( p_context );
    }

    public void moveDocumentClassProperty( DocumentClassProperty p_documentClassProperty, int p_moveToPosition, Context p_context ) throws BridelinException {
        // Reordering uses only the permission check; the property manager handles the target
        // position.
        permissionsCheck( p_context, this.getVirtualServer(), 391);
        DocumentClassProperty[] l_propsBefore = m_propertyManager.getDocClassProperties();
        m_propertyManager.moveDocumentClassProperty( p_documentClassProperty, p_moveToPosition, p_context );

        // Add an DocumentClassChangedEvent to the event chain.
        ((ContextImpl) p_context).addEvent( new DocumentClassChangedEventImpl( this, m_name, m_description, l_propsBefore, getRetentionSchedule(), p_context.getContextUser().getPrincipalID() ), true );
        CacheMaster.setReloadDocumentClassCache( p_context );
    }

    /**
     * Changes whether one property of the class can be deleted.
     */
    public void setDocumentClassPropertyDeleteable( DocumentClassProperty p_documentClassProperty, boolean p_deleteable, Context p_context ) throws BridelinException {
        permissionsCheck( p_context, this.getVirtualServer(), 545);

        DocumentClassProperty[] l_propsBefore = m_propertyManager.getDocClassProperties();
        m_propertyManager.setDocumentClassPropertyDeleteable( p_documentClassProperty, p_deleteable, p_context );

        // Add an DocumentClassChangedEvent to the event chain.
        ((ContextImpl) p_context).addEvent( new DocumentClassChangedEventImpl( this, m_name, m_description, l_propsBefore, getRetentionSchedule(), p_context.getContextUser().getPrincipalID() ), true );
        CacheMaster.setReloadDocumentClassCache( p_context );
    }

    public void setDocumentClassPropertyMandatory( DocumentClassProperty p_documentClassProperty, boolean p_mandatory, Context p_context ) throws BridelinException {
        // Marks or clears a property as mandatory; only the permission check runs here, not
        // verifyMandatoryProperties.
        permissionsCheck( p_context, this.getVirtualServer(), 545);

        // The list before the flag change goes into the change event.
        DocumentClassProperty[] l_propsBefore = m_propertyManager.getDocClassProperties();
        m_propertyManager.setDocumentClassPropertyMandatory( p_documentClassProperty, p_mandatory, p_context );

        // Add an DocumentClassChangedEvent to the event chain.
        ((ContextImpl) p_context).addEvent( new DocumentClassChangedEventImpl( this, m_name, m_description, l_propsBefore, getRetentionSchedule(), p_context.getContextUser().getPrincipalID() ), true );
        CacheMaster.setReloadDocumentClassCache( p_context );
    }

    /**
     * Takes the context from the entry itself, so p_entry must be a DirectoryEntry or the cast
     * throws.
     */
    public boolean isClassificationValid( FileSystemEntry p_entry ) throws BridelinException {
        Context l_context = ((DirectoryEntry) p_entry).getContextImpl();
        return isClassificationValid( p_entry, l_context );
    }

    public boolean isClassificationValid( FileSystemEntry p_entry, Context p_context ) throws BridelinException
    {
        // Reads the entry's own properties through p_context and lets the property manager judge
        // them against this class's property rules.
        return m_propertyManager.arePropertiesValid( p_entry.getProperties( false, p_context ), p_context );
    }

    /**
     * Creates a text file in p_parentFullPath classified with p_docClass, stamps it with a
     * generated barcode ID and then copies the class's property values from p_propValues.
     */
    public static FileSystemFile createBarcodeHeaderSheet( String p_parentFullPath, String p_fileName, VirtualServer p_vServer, DocumentClass p_docClass, HashMap p_propValues, Context p_context ) throws BridelinException {
        // Create the barcode header sheet

        //Get template file for barcode sheet
        String l_langCode = p_context.getContextUser().getLanguageCode();
        // The template text comes from the common message bundle in the current user's language.
        MessageBundle l_msgBundle = MessageBundleFactory.getMessageBundle("com.bridelin.storageServer.messages.Common", l_langCode);
        // The template string is encoded as UTF-8 bytes to become the file's content.
        ByteArrayInputStream l_in = new ByteArrayInputStream ( l_msgBundle.getString("BARCODE_HEADER_TEMP_FILE").getBytes(StandardCharsets.UTF_8));
        CreateFileData l_fileData = new CreateFileData( p_vServer, p_parentFullPath, p_fileName, "text/plain", p_context.getContextUser().getPrincipalID(), l_in );
        // The class must be set at creation, because setClassificationProperties later reads the
        // class back from the file.
        l_fileData.setDocumentClass( p_docClass );
        // With overwrite off, an existing file of the same name is not replaced; what createFile
        // does then is up to it.
        l_fileData.setOverwriteFlag( false );
        // The file exists from here on, so a failure in the later steps leaves it in place.
        FileSystemFile l_file = FileSystem.createFile( l_fileData, p_context ) ;

        // Generate a barcode ID for the sheet
        String l_barcodeID = generateBarcodeID();
        // Finding this definition may move or create it, as getBarcodeIDPropertyDefinition
        // describes.
        PropertyDefinition l_propDef = getBarcodeIDPropertyDefinition( p_vServer, p_context);
        // Stored as a single short string property of the new file.
        l_file.addShortStringProperty( l_propDef, l_barcodeID, false, p_context );

        // Add the file's classification properties now that it is classified
        setClassificationProperties( l_file, p_propValues, p_context );
        // Returns the file object that was created and given its properties.
        return l_file;
    }

    public boolean applyDefaultValuesToMandatoryProperties( FileSystemEntry p_entry, Context p_context ) throws StorageServerException {
        // Delegates to the property manager, which decides how defaults are applied and what its
        // boolean result means.
        return m_propertyManager.applyDefaultsToMandatory( p_entry, p_context );
    }

    /**
     * Creates a DocumentClassImpl object in memory.
     */
    protected DocumentClassImpl( String p_name, int p_id, String p_description, VirtualServer p_virtualServer, DocumentClassPropertyManager p_propertyDefinitions, RetentionSchedule p_retentionSchedule, boolean p_isProtected ) {

        // The constructor does no database work; create and construct persist or load the data
        // first.
        m_name = p_name;
        m_id = p_id;
        m_description = p_description;
        m_virtualServer = p_virtualServer;
        m_retentionSchedule = p_retentionSchedule;
        m_propertyManager = p_propertyDefinitions;
        m_isProtected = p_isProtected;
    }

    /**
     * Helper method to check the property type and see if it supports multiple values.
     *
     * @param p_dataType Property data type to check
     * @return true if the property supports multiple values, else false
     */
    protected static boolean isMultiValue( int p_dataType ) {
        // Only these five type codes make setClassificationProperties treat a map value as an
        // Object array; any other code expects a single value.
        return p_dataType == 8
            || p_dataType == 4
            || p_dataType == 2
            || p_dataType == 10
            || p_dataType == 6;
    }

    /**
     * Reads one class by name and virtual server from the base database; null when no row matches.
     */
    private static DocumentClassImpl findByNameInDB( String p_name, VirtualServer p_virtualServer, Context p_context ) throws BridelinException {
        JDBCConnection l_dbcon = ((ContextImpl) p_context).getBaseDBConnection();
        DocumentClassSql l_dcSql = (DocumentClassSql) l_dbcon.sqlClassLookup( m_className );

        DocumentClassImpl l_docClass = null;
        JDBCResultSetWrapper l_jdbcRset = null;

        try {
            // The name is the lookup key, so the row has no name column and the schedule columns
            // start at 4, one earlier than in the ID lookup.
            l_jdbcRset = l_dcSql.find( l_dbcon, p_name, p_virtualServer.getID() );

            // Only the first row is read, since a name is unique within its virtual server.
            if( l_jdbcRset.next() == true ) {
                // Extract ID and Description from result set.
                int l_docClassID = l_jdbcRset.getInt(1); // The ID is the first entry in the result set.
                String l_description = l_jdbcRset.getString(2); // The description is the second entry in the result set.
                // Any case of "Y" counts as protected; every other value, including null, as not
                // protected.
                boolean l_protectedFlag = "Y".equalsIgnoreCase(l_jdbcRset.getString(3)); // The protected flag is the third entry in the result set.
                // wasNull on the next line tells a missing schedule from an ID of 0.
                final int p_rsId = l_jdbcRset.getInt( 4 );
                RetentionSchedule l_schedue = null;
                // Only rows with a schedule ID build the schedule object from the joined columns.
                if( !l_jdbcRset.wasNull() ) {
                    final String p_rsName = l_jdbcRset.getString( 5 );
                    final String p_rsDescription = l_jdbcRset.getString( 6 );
                    // Column 7 holds the ACL template ID, resolved to an object here.
                    final AccessControlTemplate p_rsAclTemplate = AccessControlTemplateImpl.findByID( l_jdbcRset.getInt( 7 ), p_context );
                    final ContextConfigData l_config = p_context.getContextConfigData();
                    // The owner ID is decoded by RetentionScheduleImpl from column 8.
                    final String p_rsOwnerPrincipalID = RetentionScheduleImpl.getOwnerIDFromInternal( 8, l_jdbcRset, l_config, l_dbcon );
                    final int p_rsExpirationDays = l_jdbcRset.getInt( 9 );
                    final int p_rsExpirationMonths = l_jdbcRset.getInt( 10 );
                    final int p_rsExpirationYears = l_jdbcRset.getInt( 11 );
                    // Any case of "Y" marks the schedule permanent.
                    final boolean p_rsPermanent = "Y".equalsIgnoreCase( l_jdbcRset.getString( 12 ) );

                    // The schedule gets the caller's virtual server, the same one the class
                    // belongs to.
                    l_schedue = new RetentionScheduleImpl( p_rsName, p_virtualServer, p_rsId, p_rsDescription, p_rsAclTemplate, p_rsOwnerPrincipalID, p_rsExpirationDays, p_rsExpirationMonths, p_rsExpirationYears, p_rsPermanent );
                }
                // Create a new DocumentClass in memory
                l_docClass = construct( l_docClassID, p_name, p_virtualServer, l_description, l_protectedFlag, l_schedue, p_context );
            }
        } finally { if( l_jdbcRset != null) l_jdbcRset.close(); }

        // Null when no row matched; the caller leaves such misses uncached.
        return l_docClass;
    }

    /**
     * Reads one class by ID; the virtual server comes from the row, not from the caller.
     */
    private static DocumentClassImpl findByIdInDB( int p_documentClassID, Context p_context ) throws InternalException, StorageServerException {
        JDBCConnection l_dbcon = ((ContextImpl) p_context).getBaseDBConnection();
        DocumentClassSql l_dcSql = (DocumentClassSql) l_dbcon.sqlClassLookup( m_className);

        DocumentClassImpl l_docClass = null;
        JDBCResultSetWrapper l_jdbcRset = null;

        try {
            // Columns are name, virtual server ID, description, protected flag, then the optional
            // schedule columns from 5 on.
            l_jdbcRset = l_dcSql.find( l_dbcon, p_documentClassID);

            if( l_jdbcRset.next() == true ) {
                // Extract name, virtual server and description from result set.
                String l_docClassName = l_jdbcRset.getString(1); // The name is the first entry in the result set.
                // Column 2 is a virtual server ID, resolved without the context.
                VirtualServer l_virtualServer = VirtualServerImpl.find( l_jdbcRset.getInt(2) );
                String l_description = l_jdbcRset.getString(3); // The description is the third entry in the result set.
                // Any case of "Y" counts as protected.
                boolean l_protectedFlag = "Y".equalsIgnoreCase(l_jdbcRset.getString(4)); // The protected flag is the fourth entry in the result set.
                RetentionSchedule l_schedue = null;
                // wasNull after this read decides whether a schedule exists.
                final int p_rsId = l_jdbcRset.getInt( 5 );
                if( !l_jdbcRset.wasNull() ) {
                    final String p_rsName = l_jdbcRset.getString( 6 );
                    final String p_rsDescription = l_jdbcRset.getString( 7 );
                    // Column 8 holds the ACL template ID.
                    final AccessControlTemplate p_rsAclTemplate = AccessControlTemplateImpl.findByID( l_jdbcRset.getInt( 8 ), p_context );
                    final ContextConfigData l_config = p_context.getContextConfigData();
                    // The owner ID comes from column 9 through RetentionScheduleImpl.
                    final String p_rsOwnerPrincipalID = RetentionScheduleImpl.getOwnerIDFromInternal( 9, l_jdbcRset, l_config, l_dbcon );
                    final int p_rsExpirationDays = l_jdbcRset.getInt( 10 );
                    final int p_rsExpirationMonths = l_jdbcRset.getInt( 11 );
                    final int p_rsExpirationYears = l_jdbcRset.getInt( 12 );
                    // Any case of "Y" marks the schedule permanent.
                    final boolean p_rsPermanent = "Y".equalsIgnoreCase( l_jdbcRset.getString( 13 ) );

                    // The schedule shares the virtual server read from column 2.
                    l_schedue = new RetentionScheduleImpl( p_rsName, l_virtualServer, p_rsId, p_rsDescription, p_rsAclTemplate, p_rsOwnerPrincipalID, p_rsExpirationDays, p_rsExpirationMonths, p_rsExpirationYears, p_rsPermanent );
                }
                // Create a new DocumentClass in memory
                l_docClass = construct( p_documentClassID, l_docClassName, l_virtualServer, l_description, l_protectedFlag, l_schedue, p_context );
            }
        } finally { if( l_jdbcRset != null) l_jdbcRset.close(); }

        // Null when no row has this ID.
        return l_docClass;
    }

    /**
     * Shared by the three database readers: loads the property manager for the ID, then builds the
     * object.
     */
    private static DocumentClassImpl construct( int p_docClassID, String p_docClassName, VirtualServer p_virtualServer, String p_desc, boolean p_protected, RetentionSchedule p_schedule, Context p_context ) throws InternalException, StorageServerException {
        // A separate query per class, made before the object is created.
        DocumentClassPropertyManager l_docClassProps = DocumentClassPropertyManager.initialize( p_docClassID, p_context );
        return new DocumentClassImpl( p_docClassName, p_docClassID, p_desc, p_virtualServer, l_docClassProps, p_schedule, p_protected );
    }

    /**
     * Runs before every modifying setter except setProtected; the integer only tags the exception
     * message text.
     */
    private void permissionsCheck( Context p_context, VirtualServer p_vServer, int p_lineNumber) throws BridelinException, ClassificationPermissionsException {
        // A missing ability is reported before protection, so a user without the ability never
        // learns whether the class is protected.
        boolean l_hasMod = hasAbility( ClassificationManager.ABILITY_TO_MODIFY_DOCUMENT_CLASSES_NAME, p_vServer, p_context );
        if( !l_hasMod ) {
            throw new ClassificationPermissionsException("DocumentClassImpl:" + p_lineNumber + " User Does Not Have Permission Modify DocumentClass.", p_context );
        }

        // Read from this object's field, so it reflects the last setProtected done on this cached
        // instance.
        if( m_isProtected ) {
            throw new ClassificationPermissionsException("DocumentClassImpl:"+p_lineNumber+" Can not modify Protected DocumentClass.", p_context);
        }
    }

    /**
     * Resolves the ability by name within the virtual server, then asks the context whether the
     * current user has it.
     */
    private static boolean hasAbility( String p_abilityName, VirtualServer p_virtualServer, Context p_context ) throws BridelinException {

        Ability l_ability = RolesManager.findAbility( p_abilityName, p_virtualServer, p_context );
        // An ability not defined in this virtual server means nobody has it, so the result is
        // false.
        if( l_ability != null ) {
            return p_context.hasAbility( l_ability, p_context );
        }
        return false;
    }

    private void verifyPropertyNamespace( DocumentClassProperty p_property, Context p_context ) throws BridelinException, InvalidClassificationActionException {
        // Case-insensitive comparison against the namespace of this class's own virtual server, so
        // a property from another virtual server's namespace is refused.
        if( !p_property.getDefinition( p_context ).getPropertyNamespaceName().equalsIgnoreCase( DocumentClassImpl.getDocumentClassPropertyNamespace(m_virtualServer) ) ) {
            throw new InvalidClassificationActionException( "DocumentClassImpl:556 - DocumentClassProperty has incorrect namespace.", p_context);
        }
    }

    private void verifyMandatoryProperties( DocumentClassProperty[] p_properties, Context p_context ) throws InvalidClassificationActionException, InternalException, StorageServerException {
        // isUsedAsDefault scans every document store, so it runs only when the list holds a
        // mandatory property without a default.
        if( DocumentClassPropertyManager.checkForMandatoryWithoutDefaults( p_properties, p_context ) ) {
            // The pair is refused because a default class must have defaults for all mandatory
            // properties, as isValidDefault requires.
            if(isUsedAsDefault(p_context)){
                throw new InvalidClassificationActionException("DocumentClassImpl:754 - You can not set a Mandatory Property without a Default Value on a DocumentClass that is being used as a Default DocumentClass by a Directory.", p_context);
            }
        }
    }

    /**
     * Writes every field of this object to its row in one update; callers change the fields first
     * and call this afterwards.
     */
    private int updateDB( Context p_context ) throws InternalException, StorageServerException {
        JDBCConnection l_dbcon = ((ContextImpl) p_context).getBaseDBConnection();
        // The SQL helper is resolved for the base connection from m_className.
        DocumentClassSql l_dcSql = (DocumentClassSql) l_dbcon.sqlClassLookup( m_className );

        Integer l_retentionScheduleID = null;
        if( m_retentionSchedule != null ) {
            // A schedule of another RetentionSchedule type, or one whose ID is not an Integer,
            // throws ClassCastException here.
            l_retentionScheduleID = (Integer) ((RetentionScheduleImpl) m_retentionSchedule).getID();
        }

        // Returns the updated row count; setName alone treats a count other than 1 as a name
        // clash.
        return l_dcSql.update( l_dbcon, m_id, m_name, m_description, m_virtualServer.getID(), m_isProtected, l_retentionScheduleID );

    }

    /**
     * The class comes from the file, so the file must already be classified; map keys are property
     * names and absent or null values are skipped.
     */
    private static void setClassificationProperties(FileSystemFile p_file, HashMap p_props, Context p_context) throws BridelinException {
        DocumentClass l_docClass = p_file.getDocumentClass();
        DocumentClassProperty[] l_docClassProps = l_docClass.getDocumentClassProperties();

        PropertyDefinition l_prop = null;
        Object l_value = null;
        Object[] l_multiValues = null;
        // Walks the class's properties in order; map entries with no matching class property are
        // ignored.
        for( int i = 0; i < l_docClassProps.length; i++ ) {
            l_prop = l_docClassProps[i].getDefinition( p_context );
            // The type code decides whether the map value is read as an array or a single object.
            if( isMultiValue( l_prop.getDatatype() ) ) {
                // A multi-valued entry must be an Object array of the matching element type, for
                // example Long[] for the Long array branch; anything else throws
                // ClassCastException.
                l_multiValues = (Object[]) p_props.get( l_prop.getPropertyName() );
                // Empty arrays are skipped as well as nulls, so an existing value is left
                // unchanged.
                if( l_multiValues != null && l_multiValues.length > 0 ) {
                    setMultiClassificationProperty( p_file, l_prop, l_multiValues, p_context );
                }
            } else {
                // Single values are cast later by setClassificationProperty according to the type
                // code.
                l_value = p_props.get( l_prop.getPropertyName() );
                if( l_value != null ) {
                    setClassificationProperty( p_file, l_prop, l_value, p_context );
                }
            }
        }
    }

    /**
     * Sets an array property on the file, updating the existing property or adding one when the
     * file has none.
     */
    private static void setMultiClassificationProperty( FileSystemFile p_file, PropertyDefinition p_propDef, Object[] p_multiValues, Context p_context ) throws BridelinException {
        int l_dataType = p_propDef.getDatatype();

        // Each branch casts the array to its element type; a plain Object[] of the right values
        // still fails the cast.
        if( l_dataType == 4 ) {
            // Longs
            LongArrayProperty l_laProp = (LongArrayProperty) p_file.getProperty( p_propDef, true, p_context );
            if( l_laProp == null ) {
                p_file.addLongArrayProperty( p_propDef, (Long[]) p_multiValues, true, p_context );
            } else {
                l_laProp.setLongValues( (Long[]) p_multiValues, true, p_context );
            }
        } else if( l_dataType == 2 ) {
            // Strings
            StringArrayProperty l_saProp = (StringArrayProperty) p_file.getProperty( p_propDef, true, p_context );
            if( l_saProp == null ) {
                p_file.addStringArrayProperty( p_propDef, (String[]) p_multiValues, true, p_context );
            } else {
                l_saProp.setStringValues( (String[]) p_multiValues, true, p_context );
            }
        } else if( l_dataType == 10 ) {
            // Short Strings
            ShortStringArrayProperty l_ssaProp = (ShortStringArrayProperty) p_file.getProperty( p_propDef, true, p_context );
            if( l_ssaProp == null ) {
                p_file.addShortStringArrayProperty( p_propDef, (String[]) p_multiValues, true, p_context );
            } else {
                l_ssaProp.setStringValues( (String[]) p_multiValues, true, p_context );
            }
        } else if( l_dataType == 6 ) {
            // Timestamps
            TimestampArrayProperty l_taProp = (TimestampArrayProperty) p_file.getProperty( p_propDef, true, p_context );
            if( l_taProp == null ) {
                p_file.addTimestampArrayProperty( p_propDef, (Timestamp[]) p_multiValues, true, p_context );
            } else {
                l_taProp.setTimestampValues( (Timestamp[]) p_multiValues, true, p_context );
            }
        }
    }

    /**
     * Sets a single-valued property on the file, updating an existing value or adding a new one;
     * the value must be the Java type of its branch.
     */
    private static void setClassificationProperty( FileSystemFile p_file, PropertyDefinition p_propDef, Object p_value, Context p_context ) throws BridelinException {

        int l_dataType = p_propDef.getDatatype();

        // A type code not handled by any branch below leaves the file unchanged.
        if( l_dataType == 7 ) {

            // Booleans
            BooleanProperty l_booleanProp = (BooleanProperty) p_file.getProperty( p_propDef, true, p_context );
            if( l_booleanProp == null ) {
                p_file.addBooleanProperty( p_propDef, (Boolean) p_value, true, p_context );
            } else {
                l_booleanProp.setBooleanValue( (Boolean) p_value, true, p_context );
            }
        } else if( l_dataType == 3 ) {

            // Longs
            LongProperty l_longProp = (LongProperty) p_file.getProperty( p_propDef, true, p_context );
            if( l_longProp == null ) {
                p_file.addLongProperty( p_propDef, (Long) p_value, true, p_context );
            } else {
                l_longProp.setLongValue( (Long) p_value, true, p_context );
            }
        } else if( l_dataType == 11 ) {

            // Big Decimals
            BigDecimalProperty l_bdProp = (BigDecimalProperty) p_file.getProperty( p_propDef, true, p_context );
            if( l_bdProp == null ) {
                p_file.addBigDecimalProperty( p_propDef, (BigDecimal) p_value, true, p_context );
            } else {
                l_bdProp.setBigDecimalValue( (BigDecimal) p_value, true, p_context );
            }
        } else if( l_dataType == 9 ) {

            // Short Strings
            ShortStringProperty l_shortStringProp = (ShortStringProperty) p_file.getProperty( p_propDef, true, p_context );
            if( l_shortStringProp == null ) {
                p_file.addShortStringProperty( p_propDef, (String) p_value, true, p_context );
            } else {
                l_shortStringProp.setPropertyValue( (String) p_value, true, p_context );
            }
        } else if( l_dataType == 1 ) {

            // Strings
            StringProperty l_stringProp = (StringProperty) p_file.getProperty( p_propDef, true, p_context );
            if( l_stringProp == null ) {
                p_file.addStringProperty( p_propDef, (String) p_value, true, p_context );
            } else {
                l_stringProp.setPropertyValue( (String) p_value, true, p_context );
            }
        } else if( l_dataType == 5 ) {

            // Timestamps
            TimestampProperty l_timestampProp = (TimestampProperty) p_file.getProperty( p_propDef, true, p_context );
            if( l_timestampProp == null ) {
                p_file.addTimestampProperty( p_propDef, (Timestamp) p_value, true, p_context );
            } else {
                l_timestampProp.setTimestampValue( (Timestamp) p_value, true, p_context );
            }
        }
    }

    /**
     * generateBarcodeID keeps at most this many trailing digits of the clock value.
     */
    private static final int BARCODE_ID_LENGTH  = 12;

    /**
     * Builds an ID from the last 12 digits of the current time in milliseconds; IDs made within
     * the same millisecond are equal.
     */
    private static String generateBarcodeID() {
        String l_return = Long.toString( System.currentTimeMillis() );
        // For example a 13-digit value 1234567890123 gives offset 1 and the ID "234567890123".
        int l_offset = l_return.length() - BARCODE_ID_LENGTH;
        // A clock value with fewer than 12 digits gives a negative offset, so the whole string is
        // used instead.
        if( l_offset < 0 ) {
            l_offset = 0;
        }
        return l_return.substring( l_offset );

    }

    /**
     * Key used with sqlClassLookup to get the DocumentClassSql helper for each connection.
     */
    private static String m_className = "com.bridelin.storageServer.classification.DocumentClassImpl";

    static {
        // Registers this class with ClassVersionCache when the class is loaded.
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/classification/DocumentClassImpl.java#71 $");
    }
}
