package blackboard.admin.snapshot.persist.impl;

import blackboard.admin.data.IAdminObject;
import blackboard.admin.data.course.CourseSite;
import blackboard.admin.data.course.Membership;
import blackboard.admin.data.course.Organization;
import blackboard.admin.data.datasource.DataSource;
import blackboard.admin.integration.IntegrationImportContext;
import blackboard.admin.manager.impl.TemporarySnapshotSessionManagerFactory;
import blackboard.admin.persist.datasource.DataSourceLoader;
import blackboard.admin.snapshot.persist.Results;
import blackboard.admin.snapshot.persist.SnapshotPersister;
import blackboard.base.AppVersion;
import blackboard.data.BbAttribute;
import blackboard.data.BbObject;
import blackboard.data.Identifiable;
import blackboard.data.ValidationException;
import blackboard.db.ConnectionNotAvailableException;
import blackboard.db.ConstraintViolationException;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.course.impl.CourseCache;
import blackboard.persist.impl.NewBaseDbPersister;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.platform.LicenseComponent;
import blackboard.platform.LicenseManagerFactory;
import blackboard.platform.RuntimeBbServiceException;
import blackboard.platform.batch.enroll.PostBatchEnrollMessageHandler;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.ExceptionUtil;
import blackboard.util.UuidFactory;

import java.util.List;
import java.util.Set;

/**
 * A Data Persister for course snapshots. This class does the
 * work of interfacing with the snapshot stored procedures in the database.
 */
public abstract class SnapshotDbPersister<E extends Identifiable>
    extends NewBaseDbPersister<E>
    implements SnapshotPersister<E>
{
    // true when this persister generated the session id itself
    private boolean _uniqueSession = false;

    /* (non-Javadoc)
     * @see blackboard.persist.impl.BbDbPersister#init(blackboard.persist.BbPersistenceManager, blackboard.base.AppVersion)
     */
    @Override
    public void init(BbPersistenceManager pm, AppVersion appVersion)
    {
        super.init(pm, appVersion);
        try
        {
            this.checkApiLicensing();
        }
        catch (RuntimeBbServiceException exc)
        {
            // A licensing failure is rethrown only when INTEGRATION_APIS is licensed; otherwise
            // init continues unlicensed.
            if (LicenseManagerFactory.getInstance().isLicensed(LicenseComponent.INTEGRATION_APIS))
                throw exc;
        }
    }

    protected void checkApiLicensing()
    {
        // Offline imports skip the license assertion entirely.
        if (IntegrationImportContext.getInstance().getIsOfflineImport())
            return; // always allowed when importing
        // will error if not licensed
        LicenseManagerFactory.getInstance().runtimeAssertIsLicensed(LicenseComponent.INTEGRATION_APIS);
    }

    protected String _createSession(String dataSourceId, String tableName)
    throws PersistenceException
    {
        // A fresh UUID is the session id; the flag set next makes closeSession delete the
        // temporary session afterwards.
        final String sessionId = UuidFactory.createUuid();
        this._uniqueSession = true;
        this._createSession( dataSourceId, tableName, sessionId );
        return sessionId;
    }

    /**
     * Create a session in the database, using the specified Data Source batch uid and session id
     * 
     * @param dataSourceId   batch uid of the data source
     * @param tableName      table name for which the session id is being created
     * @param sessionId      session id for the data store
     * @throws PersistenceException
     */
    protected void _createSession(String dataSourceId, String tableName, String sessionId)
    throws PersistenceException
    {
        // The temporary session record is created before the data source lookup, so it exists even
        // if the lookup or procedure fails.
        TemporarySnapshotSessionManagerFactory.getInstance().createSnapshotSession(sessionId);

        // Lookup the Data Source, based on its batch uid
        final DataSourceLoader dLoader = DataSourceLoader.Default.getInstance();
        // The procedure takes the data source's primary key, not its batch uid, so the lookup must
        // come first.
        final DataSource dSource = dLoader.loadByBatchUid(dataSourceId);

        // create the session.  this uses dataSource ID(pk1)
        final SessionProcedureQuery sQuery = new SessionProcedureQuery( tableName, dSource.getId(), sessionId );
        sQuery.init( this._bbDatabase, this._pm.getContainer() );

        // run the query
        super.runQuery( sQuery, null );
    }

    /**
     * Closes the specified session in the database.
     *
     * @param strSessionId - the unique id of the snapshot session
     * @throws PersistenceException
     * @throws KeyNotFoundException
     */
    protected void closeSession(String strSessionId, String tableName)
    throws PersistenceException, KeyNotFoundException
    {
        // Create a SessionProcedureQuery for said specified session id
        final SessionProcedureQuery sQuery = new SessionProcedureQuery( tableName, strSessionId );
        sQuery.init( this._bbDatabase, this._pm.getContainer() );

        // run the query, then remove the session if it was created here
        super.runQuery( sQuery, null );

        // Only sessions generated by _createSession are deleted here; caller-supplied ids are left
        // in place.
        if( this._uniqueSession )
            TemporarySnapshotSessionManagerFactory.getInstance().deleteBySessionId(strSessionId);
    }

    /**
     * A singular (as opposed to batch) way of saving the object.
     *
     * @param map The mapping to be used.
     * @param obj The Blackboard persistent object that needs to be serialized.
     * @param strSessionId the current session
     * @throws PersistenceException
     * @throws KeyNotFoundException
     * @throws ValidationException
     */
    protected void save(DbObjectMap map, IAdminObject obj, String strSessionId )
    throws PersistenceException, KeyNotFoundException, ValidationException
    {
        // Clear-value tokens are turned into empty strings before validation so validate sees the
        // final value.
        handleAttributeTokens(obj);

        obj.validate();
        // create a SnapshotProcedureQuery for the specified object
        final SnapshotProcedureQuery sQuery = new SnapshotProcedureQuery(map, (BbObject)obj, strSessionId );
        sQuery.init( this._bbDatabase, this._pm.getContainer() );

        // save the object
        super.runQuery( sQuery, null );
    }

    /**
     * A batching way of saving the objects.
     *
     * @param map The mapping to be used.
     * @param objList the list of objects to be saved
     * @param strSessionId The id of the snapshot session to use.
     * @return List of errors that were encountered
     * @throws PersistenceException
     */
    protected Results save(DbObjectMap map, List<E> objList, final String strSessionId)
    throws PersistenceException
    {
        // The session id is fixed for the whole batch; the object is null here because
        // executeBatchQuery sets it per item.
        handleAttributeTokens(objList);
        // create a new SnapshotProcedureQuery to use in batch saving the supplied List
        final SnapshotProcedureQuery sQuery = new SnapshotProcedureQuery( map, null, strSessionId );
        sQuery.init( this._bbDatabase, this._pm.getContainer() );

        return sQuery.executeBatchQuery( objList );
    }

    /**
     * @param map
     * @param objList
     * @return errors that were encountered
     * @throws PersistenceException
     */
    protected Results remove(DbObjectMap map, List<E> objList) throws PersistenceException
    {
        // create a new SnapshotRemoveProcedureQuery to use in batch removing the supplied List
        final SnapshotRemoveProcedureQuery sQuery =
            new SnapshotRemoveProcedureQuery( map, null );
        sQuery.init( this._bbDatabase, this._pm.getContainer() );

        // Only ConnectionNotAvailableException is wrapped; other PersistenceExceptions pass
        // through unchanged.
        try
        {
            // execute the query
            return sQuery.executeBatchQuery( objList );
        }
        catch( ConnectionNotAvailableException cna )
        {
            // wrap the connection failure in a PersistenceException
            throw new PersistenceException(cna);
        }
    }

    /**
     * Flushes the course cache entry for course and organization objects.
     */
    protected void flushCacheById(Identifiable obj)
    {
        Id objId = obj.getId();

        try
        {
            // Only course and organization ids are flushed; other data types are ignored.
            if( objId.getDataType() == CourseSite.DATA_TYPE || objId.getDataType() == Organization.DATA_TYPE)
                CourseCache.getInstance().flushCourseById(objId.toExternalString());
        }
        catch( Exception exc )
        {
            // A failed flush is logged at debug level and never stops the save.
            LogServiceFactory.getInstance().logDebug("flush attempt failed", exc);
        }

    }

    /**
     * This should be used in the batching mode only.
     */
    protected void flushCacheById(List<? extends Identifiable> objList )
    {
        for( Identifiable obj : objList)
            flushCacheById(obj);
    }

    /**
     * Provide a check for Constraint Violation exceptions -- this looks for specific cases in which a check for Constraint
     * Violation Exceptions is treated differently than a standard PersistenceException.
     *
     * If no constraint violation is found, the given PersistenceException is rethrown.
     */
    protected void _checkForConstraintViolation( PersistenceException exc, String[] constraints) throws PersistenceException, ConstraintViolationException
    {
        // check first if it is a constraint violation.  If it is, make it a more
        // readable ConstraintViolationException, otherwise throw our exception
        if(ExceptionUtil.isSqlConstraintViolation(exc, constraints))
            throw new ConstraintViolationException(exc);
        else
            throw exc; // throw our original exception that we found
    }

    /**
     * Sends post processing events for the courses of the given enrollments, so that
     * group membership in those courses is updated.
     *
     * @param list
     */
    protected void sendPostEnrollmentEvents( List<? extends IAdminObject> list )
    {
        try
        {
            // A lookup failure is logged and no events are sent; the caller is not told.
            Set<String> courseIds = Membership.getCourseIdsSet(list);
            sendPostEnrollmentEvents( courseIds );
        }
        catch( PersistenceException e )
        {
            String msg = "Error gettings courses associated with committed enrollments. Could not post individual commit Snapshot Enrollment event.";
            LogServiceFactory.getInstance().logError(msg , e);
        }

    }

    /**
     * Simple call to post the course message again
     *
     * @see PostBatchEnrollMessageHandler
     *
     * @param courseIds
     */
    protected void sendPostEnrollmentEvents( Set<String> courseIds )
    {
        PostBatchEnrollMessageHandler.submit( courseIds, true );
    }

    /**
     * Gets the first object from a list of objects, throwing a KeyNotFoundException
     * if the list is empty.
     *
     * @param items
     * @param objTemplate
     * @return the first item
     * @throws KeyNotFoundException
     */
    protected E getSingleItem(List<E> items, E objTemplate )
    throws KeyNotFoundException
    {
        // An empty list throws with the template's id; with several items only the first is
        // returned.
        if( items.isEmpty() )
            throw new KeyNotFoundException(objTemplate.getId().toString());
        else
        {
            // get out the first one, and ignore the others
            final E item = items.get( 0 );
            return item;
        }
    }

    protected void handleAttributeTokens(List<E> items)
    {
        for (E oItem : items)
        {
            if (oItem instanceof IAdminObject)
                handleAttributeTokens((IAdminObject)oItem);
        }
    }

    // replaces the clear-value token in string attributes with an empty string
    protected void handleAttributeTokens(IAdminObject obj)
    {
        for (BbAttribute bbAttr : obj.getBbAttributes().getBbAttributeList())
        {
            // Only non-null STRING attributes equal to the exact token "{CLEAR_VALUE}" are
            // blanked, e.g. "{clear_value}" is left as is.
            if (bbAttr.getType() == BbAttribute.Type.STRING && bbAttr.getValue() != null &&
                ((String)bbAttr.getValue()).equals("{CLEAR_VALUE}"))
            {
                bbAttr.setValue("");
            }
        }
    }
}
