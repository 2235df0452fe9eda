/*
 * Writes and deletes metadata rows through the shared MetadataDbMap.MAP. Each one-argument
 * overload forwards a null connection to its two-argument form. Saving goes through the inherited
 * doPersist, while deleting runs a delete procedure query keyed on the id property after a
 * permission check.
 */
package blackboard.persist.content.metadata.impl;

import blackboard.base.AppVersion;
import blackboard.data.ValidationException;
import blackboard.data.content.metadata.Metadata;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.content.metadata.MetadataDbPersister;
import blackboard.persist.impl.DeleteProcedureQuery;
import blackboard.persist.impl.NewBaseDbPersister;
import blackboard.platform.security.SecurityUtil;

import java.sql.Connection;

/**
 * Metadata data store persister implementation.
 */
public class MetadataDbPersisterImpl extends NewBaseDbPersister<Metadata>
                                     implements MetadataDbPersister
{
  /**
   * @see blackboard.persist.PersisterImpl#init(BbPersistenceManager, blackboard.base.AppVersion)
   */
  @Override
  public void init( BbPersistenceManager pm, AppVersion appVersion )
  {
    super.init( pm, appVersion );
    // Permissions are set up under the name Metadata only after the base init has run.
    initPermissions( "Metadata" );
  }

  /**
   * @see MetadataDbPersister#persist(Metadata)
   */
  public void persist( Metadata target )
    throws ValidationException, PersistenceException
  {
    persist( target, (Connection)null );
  }

  /**
   * @see MetadataDbPersister#persist(Metadata, Connection)
   */
  public void persist( Metadata target, Connection con )
    throws ValidationException, PersistenceException
  {
    // Only MetadataDbMap.MAP is passed; neither CatalogEntryDbMap nor ContributorDbMap is used
    // anywhere in this persister.
    super.doPersist( MetadataDbMap.MAP, target, con );
  }

  /**
   * @see MetadataDbPersister#deleteById(Id)
   */
  public void deleteById( Id id )
    throws KeyNotFoundException, PersistenceException
  {
    deleteById( id, (Connection)null);
  }

  /**
   * @see MetadataDbPersister#deleteById(Id, Connection)
   */
  public void deleteById( Id id, Connection con )
    throws KeyNotFoundException, PersistenceException
  {
    // The permission check comes first, so no delete query is built or run until it returns.
    SecurityUtil.checkPermission( _deletePermission );
    DeleteProcedureQuery query = new DeleteProcedureQuery( MetadataDbMap.MAP );
    // The parameter name id refers to the mapping that MetadataDbMap binds to pk1.
    query.addParameter( "id", id );
    super.runQuery( query, con );
  }
}
